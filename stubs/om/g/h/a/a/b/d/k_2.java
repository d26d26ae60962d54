/* Stand-in for the OM (Open Measurement) SDK, under the obfuscated names the tracker imports: each call logs one line under the tag OMID. */
package g.h.a.a.b.d;

import java.net.URL;

/** Verification script resource. */
public class k_2 {
    private final String text;

    private k_2(String text) {
        this.text = text;
    }

    public static k_2 a(String vendorKey, URL url, String parameters) {
        // An empty vendorKey or parameters string passes here, while the OM SDK rejects both.
        return new k_2("script " + vendorKey + " " + url + " " + parameters);
    }

    public static k_2 b(URL url) {
        return new k_2("script " + url);
    }

    @Override
    public String toString() {
        return text;
    }
}
