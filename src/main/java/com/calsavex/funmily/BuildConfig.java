package com.calsavex.funmily;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.calsavex.funmily";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "com";
    public static final int VERSION_CODE = 34100;
    public static final String VERSION_NAME = "3.4.1";
}
