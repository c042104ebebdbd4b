package weltavo.bca;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
