package calrorel.spt.tvisbeta;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
