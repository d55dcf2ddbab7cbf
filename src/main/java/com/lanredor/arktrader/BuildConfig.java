package com.lanredor.arktrader;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.tradeyaar.tradeyaar";
    public static final String BUILD_TYPE = "release";
    public static final int VERSION_CODE = 2068;
    public static final String VERSION_NAME = "7.0.2068";
}
