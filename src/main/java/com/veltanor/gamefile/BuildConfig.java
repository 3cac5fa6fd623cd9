package com.veltanor.gamefile;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
