package com.hg.gunsandglory2free;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
