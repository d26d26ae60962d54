/* Stand-in for the OM (Open Measurement) SDK, under the obfuscated names the tracker imports: each call logs one line under the tag OMID. */
package g.h.a.a.b.d;

/** Impression type. */
public enum h_2 {
    /**
     * This has fewer impression types than the OM SDK's enum.
     */
    UNSPECIFIED, BEGIN_TO_RENDER, VIEWABLE, OTHER, ONE_PIXEL
}
