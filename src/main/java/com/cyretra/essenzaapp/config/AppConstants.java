package com.cyretra.essenzaapp.config;

/**
 * Build-wide constants. This is a development build, so the debug screen is reachable.
 */
public class AppConstants {
    public static final boolean DEBUG = true;
}
