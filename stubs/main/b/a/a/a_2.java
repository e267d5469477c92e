package b.a.a;

/**
 * Stand-in for the Amplitude analytics entry point (obfuscated name): a() gives the one client.
 */
public class a_2 {
    private static final c_2 INSTANCE = new c_2();

    public static c_2 a() {
        return INSTANCE;
    }
}
