package com.welvorix.cloudlife;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
