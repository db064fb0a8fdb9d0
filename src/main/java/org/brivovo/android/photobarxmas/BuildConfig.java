package org.brivovo.android.photobarxmas;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
