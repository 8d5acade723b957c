package com.facebook;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.facebook.model.GraphUser;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;

/**
 * Stand-in for the Facebook SDK's Graph API request (no Facebook service is reachable from these
 * hosts). The "me" request answers with the session's stand-in user. An upload is posted to the
 * folder "facebook" in the app's files folder: post N is N.png (the photo) or N.<extension> (a
 * copy of the video) and N.txt, its text parameters ("message", "description") as key=value lines.
 * Callbacks run on the main thread.
 */
public class Request {
    public interface Callback {
        void onCompleted(Response response);
    }

    public interface GraphUserCallback {
        void onCompleted(GraphUser user, Response response);
    }

    private final Session session;
    private final Bitmap photo;
    private final File video;
    private final Callback callback;
    private final GraphUserCallback userCallback;
    private final Bundle parameters = new Bundle();

    private Request(Session session, Bitmap photo, File video, Callback callback, GraphUserCallback userCallback) {
        this.session = session;
        this.photo = photo;
        this.video = video;
        this.callback = callback;
        this.userCallback = userCallback;
    }

    public static Request newUploadPhotoRequest(Session session, Bitmap image, Callback callback) {
        return new Request(session, image, null, callback, null);
    }

    public static Request newUploadVideoRequest(Session session, File file, Callback callback) throws FileNotFoundException {
        if (!file.isFile()) {
            throw new FileNotFoundException(file.getPath());
        }
        return new Request(session, null, file, callback, null);
    }

    public static Request newMeRequest(Session session, GraphUserCallback callback) {
        return new Request(session, null, null, null, callback);
    }

    public Bundle getParameters() {
        return parameters;
    }

    /**
     * Unlike the SDK, whose executeAsync returns a RequestAsyncTask and works off the calling
     * thread, this stub returns nothing and writes the upload on the caller's thread. Only the
     * callback is posted to the main looper.
     */
    public void executeAsync() {
        Exception error = null;
        if (!session.isOpened()) {
            error = new IllegalStateException("Session is not open");
        } else if (userCallback == null) {
            try {
                upload();
            } catch (IOException | RuntimeException e) {
                error = e;
            }
        }
        Response response = new Response(error);
        // A me request is not sent anywhere: on success the user's name is always
        // Session.USER_NAME.
        GraphUser user = error == null ? () -> Session.USER_NAME : null;
        new Handler(Looper.getMainLooper()).post(() -> {
            if (userCallback != null) {
                userCallback.onCompleted(user, response);
            } else {
                callback.onCompleted(response);
            }
        });
    }

    private void upload() throws IOException {
        File folder = new File(session.context.getFilesDir(), "facebook");
        folder.mkdirs();
        String post = String.valueOf(folder.list((dir, name) -> name.endsWith(".txt")).length + 1);
        if (video != null) {
            String name = video.getName();
            int dot = name.lastIndexOf('.');
            Files.copy(video.toPath(), new File(folder, post + (dot < 0 ? "" : name.substring(dot))).toPath());
        } else {
            try (OutputStream out = new FileOutputStream(new File(folder, post + ".png"))) {
                if (!photo.compress(Bitmap.CompressFormat.PNG, 100, out)) {
                    throw new IOException("The photo was not written");
                }
            }
        }
        StringBuilder text = new StringBuilder();
        for (String key : parameters.keySet()) {
            text.append(key).append('=').append(parameters.getString(key)).append('\n');
        }
        Files.write(new File(folder, post + ".txt").toPath(), text.toString().getBytes("UTF-8"));
    }
}
