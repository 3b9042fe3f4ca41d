package com.meltetor.dolly;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.meltetor.dolly";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "1058";
    public static final int VERSION_CODE = 3;
    public static final String VERSION_NAME = "2.0.4";
}
