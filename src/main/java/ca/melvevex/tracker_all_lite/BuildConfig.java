package ca.melvevex.tracker_all_lite;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
