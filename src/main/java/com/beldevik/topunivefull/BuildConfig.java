package com.beldevik.topunivefull;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
