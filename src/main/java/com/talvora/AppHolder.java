/*
 * Holds a single app instance in a static field, returned by getApp.
 */
package com.talvora;

public final class AppHolder {

    public static TalvoRaApp app;

    public static final TalvoRaApp getApp() {
        TalvoRaApp talvoRaApp = app;
        return talvoRaApp;
    }
}
