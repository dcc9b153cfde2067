package com.melveto.galaxycallrecorder;

public final class BuildConfig {
    public final static boolean DEBUG = Boolean.parseBoolean(null);
}
