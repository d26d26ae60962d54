/* Stand-in for the OM (Open Measurement) SDK, under the obfuscated names the tracker imports: each call logs one line under the tag OMID. */
package g.h.a.a.b.d;

/** Friendly obstruction purpose. */
public enum g_2 {
    /**
     * The OM SDK's enum has more purposes than this one.
     */
    VIDEO_CONTROLS
}
