package com.lorratro;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
