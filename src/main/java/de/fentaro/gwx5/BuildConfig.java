package de.fentaro.gwx5;

public final class BuildConfig {
    public static final boolean DEBUG = false;
}
