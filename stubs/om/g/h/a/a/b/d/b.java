/* Stand-in for the OM (Open Measurement) SDK, under the obfuscated names the tracker imports: each call logs one line under the tag OMID. */
package g.h.a.a.b.d;

import android.util.Log;
import android.view.View;

/** Ad session. */
public class b {
    private static int count;
    private final String name;

    private b(String name) {
        this.name = name;
    }

    /**
     * This makes a session even if a.a(Context) was never called, while the OM SDK throws an
     * IllegalStateException before activation.
     */
    public static b b(c config, d context) {
        b session = new b("session" + (++count));
        Log.i("OMID", "createSession " + session + " " + config + " " + context);
        return session;
    }

    /** Start. */
    public void d() {
        Log.i("OMID", "start " + this);
    }

    /** Registers the ad view. */
    public void c(View view) {
        Log.i("OMID", "registerAdView " + this + " " + view);
    }

    /** Adds a friendly obstruction. */
    public void a(View view, g_2 purpose, String reason) {
        Log.i("OMID", "addFriendlyObstruction " + this + " " + view + " " + purpose + " " + reason);
    }

    @Override
    public String toString() {
        return name;
    }
}
