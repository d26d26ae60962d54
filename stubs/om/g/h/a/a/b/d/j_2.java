/* Stand-in for the OM (Open Measurement) SDK, under the obfuscated names the tracker imports: each call logs one line under the tag OMID. */
package g.h.a.a.b.d;

/** Partner. */
public class j_2 {
    private final String text;

    private j_2(String text) {
        this.text = text;
    }

    public static j_2 a(String name, String version) {
        // Empty name or version is accepted, while the OM SDK throws.
        return new j_2("partner " + name + " " + version);
    }

    @Override
    public String toString() {
        return text;
    }
}
