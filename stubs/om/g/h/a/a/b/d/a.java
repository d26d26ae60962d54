/* Stand-in for the OM (Open Measurement) SDK, under the obfuscated names the tracker imports: each call logs one line under the tag OMID. */
package g.h.a.a.b.d;

import android.util.Log;

/** Ad events of one session. */
public class a {
    private final b session;

    private a(b session) {
        this.session = session;
    }

    public static a a(b session) {
        Log.i("OMID", "adEvents " + session);
        return new a(session);
    }

    /** Impression. */
    public void b() {
        Log.i("OMID", "impression " + session);
    }

    /** Loaded. */
    public void c() {
        Log.i("OMID", "loaded " + session);
    }
}
