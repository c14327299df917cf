package com.renvilia.mpa.app;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
