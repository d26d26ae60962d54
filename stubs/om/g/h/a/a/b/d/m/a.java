/* Stand-in for the OM (Open Measurement) SDK, under the obfuscated names the tracker imports: each call logs one line under the tag OMID. */
package g.h.a.a.b.d.m;

import android.util.Log;

/** Media events of one video session. */
public class a {
    private final g.h.a.a.b.d.b session;

    private a(g.h.a.a.b.d.b session) {
        this.session = session;
    }

    public static a d(g.h.a.a.b.d.b session) {
        Log.i("OMID", "mediaEvents " + session);
        return new a(session);
    }

    private void log(String event) {
        Log.i("OMID", "media " + session + " " + event);
    }

    public void k(float position, float volume) {
        // There are no range checks here, while the OM SDK throws when the first value is not
        // above zero or the volume lies outside 0 to 1.
        log("start " + position + " " + volume);
    }

    public void e() {
        log("firstQuartile");
    }

    public void f() {
        log("midpoint");
    }

    public void l() {
        log("thirdQuartile");
    }

    public void a() {
        log("complete");
    }

    public void j() {
        log("skipped");
    }

    public void m(float volume) {
        log("volumeChange " + volume);
    }

    public void g() {
        log("pause");
    }

    public void i() {
        log("resume");
    }

    public void h(b state) {
        log("playerStateChange " + state);
    }
}
