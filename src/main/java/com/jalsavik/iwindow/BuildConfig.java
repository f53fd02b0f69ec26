package com.jalsavik.iwindow;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
