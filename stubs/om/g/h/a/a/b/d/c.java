/* Stand-in for the OM (Open Measurement) SDK, under the obfuscated names the tracker imports: each call logs one line under the tag OMID. */
package g.h.a.a.b.d;

/** Session configuration. */
public class c {
    private final String text;

    private c(String text) {
        this.text = text;
    }

    public static c a(f_2 creativeType, h_2 impressionType, i_2 impressionOwner, i_2 mediaOwner,
                      boolean ownerOverride) {
        // There are no argument checks here, while the OM SDK rejects an impression owner of NONE.
        return new c("config " + creativeType + " " + impressionType + " " + impressionOwner + " "
                + mediaOwner + " " + ownerOverride);
    }

    @Override
    public String toString() {
        return text;
    }
}
