/* Stand-in for the OM (Open Measurement) SDK, under the obfuscated names the tracker imports: each call logs one line under the tag OMID. */
package g.h.a.a.b;

import android.content.Context;
import android.util.Log;

/** SDK activation. */
public class a {
    public static void a(Context context) {
        if (context == null) throw new IllegalArgumentException("Application Context cannot be null");
        Log.i("OMID", "activate " + context.getClass().getName());
    }
}
