package com.dorvatix.edrem;

public final class BuildConfig {
    public static final boolean DEBUG = false;
}
