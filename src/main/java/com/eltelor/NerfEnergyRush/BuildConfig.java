package com.eltelor.NerfEnergyRush;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
