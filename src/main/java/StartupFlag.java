/**
 * Constructing it sets a private static flag to true.
 */
public final class StartupFlag {
    private static boolean ready;

    public StartupFlag() {
        ready = true;
    }
}
