package com.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Facebook SDK session (no Facebook service is reachable from these hosts): the
 * one active session of the app, opened as a stand-in user without a login screen. Its requests
 * (Request) post into the app's files folder.
 */
public class Session {
    static final String USER_NAME = "Stand-in User";

    private static Session activeSession = new Session();

    private SessionState state = SessionState.CLOSED;
    private final List<String> permissions = new ArrayList<>();
    Context context;

    public interface StatusCallback {
        void call(Session session, SessionState state, Exception exception);
    }

    public static class NewPermissionsRequest {
        private final List<String> permissions;
        private StatusCallback callback;

        public NewPermissionsRequest(Activity activity, List<String> permissions) {
            this.permissions = permissions;
        }

        public NewPermissionsRequest setCallback(StatusCallback callback) {
            this.callback = callback;
            return this;
        }
    }

    public static Session getActiveSession() {
        return activeSession;
    }

    /** Opens the active session as the stand-in user; the callback runs on the main thread. */
    public static Session openActiveSession(Activity activity, boolean allowLoginUI, StatusCallback callback) {
        activeSession.context = activity.getApplicationContext();
        activeSession.state = SessionState.OPENED;
        activeSession.post(callback);
        return activeSession;
    }

    public static boolean isPublishPermission(String permission) {
        return permission != null && permission.startsWith("publish");
    }

    /** The stand-in starts no login screen, so no activity result is the session's. */
    public boolean onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        return false;
    }

    public boolean isOpened() {
        return state == SessionState.OPENED;
    }

    public List<String> getPermissions() {
        return permissions;
    }

    public void requestNewPublishPermissions(NewPermissionsRequest request) {
        permissions.addAll(request.permissions);
        post(request.callback);
    }

    public void closeAndClearTokenInformation() {
        state = SessionState.CLOSED;
        permissions.clear();
    }

    private void post(StatusCallback callback) {
        new Handler(Looper.getMainLooper()).post(() -> callback.call(this, state, null));
    }
}
