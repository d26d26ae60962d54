/* Stand-in for the OM (Open Measurement) SDK, under the obfuscated names the tracker imports: each call logs one line under the tag OMID. */
package g.h.a.a.b.d;

/** Owner. */
public enum i_2 {
    /**
     * This lacks the OM SDK's JAVASCRIPT owner.
     */
    NATIVE, NONE
}
