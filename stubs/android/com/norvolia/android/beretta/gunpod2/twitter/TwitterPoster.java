package com.norvolia.android.beretta.gunpod2.twitter;

import android.app.Activity;
import android.content.Intent;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Stand-in for the app's Twitter helper that signs in and posts (no library serves it; Twitter is
 * not reachable from these hosts). When nobody is signed in (TwitterSession) it signs in as a
 * stand-in user. A post goes to the folder "twitter" in the app's files folder: post N is N.txt
 * (the text) and N.png (the image, when there is one). Its progress goes out as the broadcast
 * com.norvolia.android.beretta.gunpod2.twitter with one boolean extra: "show" (the sign-in page),
 * "loading", then "done" or "error".
 */
public class TwitterPoster {
    private final Activity activity;

    public TwitterPoster(Activity activity, int webViewId, String consumerKey, String consumerSecret) {
        this.activity = activity;
    }

    /** Posts the text with the image (none when null). */
    public void post(String text, File image) {
        TwitterSession session = new TwitterSession(activity);
        if (session.getScreenName() == null) {
            send("show");
            session.signIn("standin_user");
        }
        send("loading");
        try {
            File folder = new File(activity.getFilesDir(), "twitter");
            folder.mkdirs();
            String post = String.valueOf(folder.list((dir, name) -> name.endsWith(".txt")).length + 1);
            if (image != null) {
                Files.copy(image.toPath(), new File(folder, post + ".png").toPath());
            }
            Files.write(new File(folder, post + ".txt").toPath(), text.getBytes(StandardCharsets.UTF_8));
            send("done");
        } catch (IOException e) {
            send("error");
        }
    }

    private void send(String state) {
        activity.sendBroadcast(new Intent("com.norvolia.android.beretta.gunpod2.twitter").putExtra(state, true));
    }
}
