/* Stand-in for the OM (Open Measurement) SDK, under the obfuscated names the tracker imports: each call logs one line under the tag OMID. */
package g.h.a.a.b.d;

import java.util.List;

/** Session context. */
public class d {
    private final String text;

    private d(String text) {
        this.text = text;
    }

    public static d a(j_2 partner, String omidJs, List<k_2> scripts, String contentUrl,
                      String customReferenceData) {
        // Null arguments are accepted here, while the OM SDK rejects them.
        return new d("context " + partner + " js=" + omidJs + " scripts=" + scripts
                + " contentUrl=" + contentUrl + " customReferenceData=" + customReferenceData);
    }

    @Override
    public String toString() {
        return text;
    }
}
