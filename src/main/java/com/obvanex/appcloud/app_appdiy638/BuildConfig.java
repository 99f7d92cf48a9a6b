package com.obvanex.appcloud.app_appdiy638;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
