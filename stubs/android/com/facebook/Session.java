package com.facebook;

/**
 * Stand-in for the Facebook SDK session (no Facebook service is reachable from these hosts): the
 * one active session of the app, opened as a stand-in user.
 */
public class Session {
    private static Session activeSession = new Session();

    private boolean opened;

    public static Session getActiveSession() {
        return activeSession;
    }

    public void closeAndClearTokenInformation() {
        opened = false;
    }
}
