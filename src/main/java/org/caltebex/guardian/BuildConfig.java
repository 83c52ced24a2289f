package org.caltebex.guardian;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
