/*
 * Exercises FacebookActivity and TwitterActivity2, the two share screens, against a StandInServer
 * that answers both badge requests and posts. A screen is given either a badge request (url and
 * data extras, the data being JSON built here), a photo file or a video path. It shows the badge
 * or media in imageViewBadge, and send types a message, presses send and waits for the screen to
 * finish. What was posted is read back as files under a folder per network in the app's files
 * directory, numbered 1, 2 in posting order. Sharing needs Wi-Fi, set by wifi, or the mobile.share
 * preference; otherwise the screen only shows an alert.
 */
package com.norvolia.android.beretta.gunpod2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaMetadataRetriever;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.ImageView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ShareTest {
    private StandInServer server;
    private Context app;

    @Before
    public void logIn() {
        server = StandInServer.start(new File("stubs/server"));
        // The server is started before the login.
        Host.logIn(Robolectric.buildActivity(MainActivity.class).setup().get(), "anna", "anna-pass");
        app = MainApplication.getInstance();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private void wifi() {
        // Registers a connected Wi-Fi network; tests that skip this call have none.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setNetworkInfo(ConnectivityManager.TYPE_WIFI,
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    }

    /**
     * Badge request data. type names the network, and event carries the shot, target, shotgun and
     * position the badge is drawn from.
     */
    private static String eventBadge() throws Exception {
        return new JSONObject().put("usr", "anna").put("type", "facebook").put("lang", "en-US")
                .put("event", new JSONObject().put("timestamp", 1700000000L).put("shot", 7)
                        .put("target", new JSONObject().put("hit", 1).put("name", "Rabbit"))
                        .put("shotgun", new JSONObject().put("name", "Field gun").put("gauge", "12"))
                        .put("position", new JSONObject().put("x", 9.19).put("y", 45.46))).toString();
    }

    /**
     * A solid 400 by 300 JPEG, so the widths and heights asserted later come straight from it.
     */
    private File photo() throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLUE);
        File file = new File(app.getExternalCacheDir(), "photo.jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file;
    }

    private static Bitmap shown(Activity screen) {
        BitmapDrawable drawable = (BitmapDrawable) ((ImageView) screen.findViewById(R.id.imageViewBadge)).getDrawable();
        // Null while no badge or preview has been set yet; the tests poll on this.
        return drawable == null ? null : drawable.getBitmap();
    }

    private static void send(Activity screen, String message) {
        ((TextView) screen.findViewById(R.id.editTextMessage)).setText(message);
        screen.findViewById(R.id.buttonSend).performClick();
        // The screen finishing is taken as the sign that the post is done.
        Host.waitUntil(screen::isFinishing);
    }

    private File posted(String network, String name) {
        return new File(new File(app.getFilesDir(), network), name);
    }

    @Test
    public void facebookPostsAnEventBadgeWithItsMessage() throws Exception {
        wifi();
        Activity screen = Robolectric.buildActivity(FacebookActivity.class, new Intent(app, FacebookActivity.class)
                .putExtra("url", "https://share.example/public/badge_event.php").putExtra("data", eventBadge())).setup().get();
        Host.waitUntil(() -> shown(screen) != null);
        // The badge from the server is shown 600 px wide.
        assertEquals(600, shown(screen).getWidth());
        assertEquals("Stand-in User", ((TextView) screen.findViewById(R.id.textViewUser)).getText().toString());
        send(screen, "Got the rabbit");
        // The posted badge image is 315 px high.
        assertEquals(315, BitmapFactory.decodeFile(posted("facebook", "1.png").getPath()).getHeight());
        // Image posts store the message as a message= field followed by a newline.
        assertEquals("message=Got the rabbit\n", new String(Files.readAllBytes(posted("facebook", "1.txt").toPath()), "UTF-8"));
    }

    @Test
    public void facebookPostsAPhotoAndAVideoWithTheirMessages() throws Exception {
        wifi();
        Activity screen = Robolectric.buildActivity(FacebookActivity.class, new Intent(app, FacebookActivity.class)
                .putExtra("file", photo().getPath())).setup().get();
        // A photo is shown at its own 400 px width and posted at its own 300 px height.
        assertEquals(400, shown(screen).getWidth());
        send(screen, "Blue sky");
        assertEquals(300, BitmapFactory.decodeFile(posted("facebook", "1.png").getPath()).getHeight());
        assertEquals("message=Blue sky\n", new String(Files.readAllBytes(posted("facebook", "1.txt").toPath()), "UTF-8"));

        File video = new File(app.getExternalCacheDir(), "clip.mp4");
        Files.write(video.toPath(), new byte[] {0, 0, 0, 24, 'f', 't', 'y', 'p'});
        // The metadata registered for the path gives a 320 by 240 clip lasting 2000 ms. The frame
        // is registered at 1,000,000 µs, one second in, so a preview can be drawn.
        ShadowMediaMetadataRetriever.addMetadata(video.getPath(), MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "320");
        ShadowMediaMetadataRetriever.addMetadata(video.getPath(), MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "240");
        ShadowMediaMetadataRetriever.addMetadata(video.getPath(), MediaMetadataRetriever.METADATA_KEY_DURATION, "2000");
        Bitmap frame = Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888);
        frame.eraseColor(Color.GREEN);
        ShadowMediaMetadataRetriever.addFrame(video.getPath(), 1000000, frame);
        Activity videoScreen = Robolectric.buildActivity(FacebookActivity.class, new Intent(app, FacebookActivity.class)
                .putExtra("video", video.getPath())).setup().get();
        assertNotNull(shown(videoScreen));
        send(videoScreen, "Last round");
        // The video is posted as the eight bytes written at 670, numbered 2 after the photo's 1.
        assertEquals(8, Files.readAllBytes(posted("facebook", "2.mp4").toPath()).length);
        // Videos carry the text as description= instead of message=.
        assertEquals("description=Last round\n", new String(Files.readAllBytes(posted("facebook", "2.txt").toPath()), "UTF-8"));
    }

    @Test
    public void twitterPostsASessionBadgeAndAPhotoThenLogsOut() throws Exception {
        // mobile.share is set instead of Wi-Fi, and it is enough for the Twitter screen to share.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("mobile.share", true).commit();
        String session = new JSONObject().put("usr", 1).put("type", "twitter").put("lang", "en-US")
                .put("session", new JSONObject().put("timestamp", 1700000000L).put("duration", 3600).put("distance", 420)
                        .put("title", "Morning round").put("shots", new JSONObject().put("total", 25).put("successful", 19))).toString();
        Activity screen = Robolectric.buildActivity(TwitterActivity2.class, new Intent(app, TwitterActivity2.class)
                .putExtra("url", "https://badges.example/public/badge_session.php").putExtra("data", session)).setup().get();
        Host.waitUntil(() -> shown(screen) != null);
        send(screen, "19 of 25");
        assertEquals(600, BitmapFactory.decodeFile(posted("twitter", "1.png").getPath()).getWidth());
        // Twitter posts store the bare message, with no field name or newline.
        assertEquals("19 of 25", new String(Files.readAllBytes(posted("twitter", "1.txt").toPath()), "UTF-8"));

        Activity photoScreen = Robolectric.buildActivity(TwitterActivity2.class, new Intent(app, TwitterActivity2.class)
                .putExtra("file", photo().getPath())).setup().get();
        // The photo screen shows the account signed in on the earlier screen without a new login.
        assertEquals("standin_user", ((TextView) photoScreen.findViewById(R.id.textViewUser)).getText().toString());
        send(photoScreen, "Blue sky");
        assertEquals(400, BitmapFactory.decodeFile(posted("twitter", "2.png").getPath()).getWidth());

        Activity logout = Robolectric.buildActivity(TwitterActivity2.class, new Intent(app, TwitterActivity2.class)).setup().get();
        // Logging out finishes the screen, and the next screen shows no user.
        assertTrue(shadowOf(logout).clickMenuItem(R.id.action_logout));
        assertTrue(logout.isFinishing());
        Activity after = Robolectric.buildActivity(TwitterActivity2.class, new Intent(app, TwitterActivity2.class)).setup().get();
        assertEquals("", ((TextView) after.findViewById(R.id.textViewUser)).getText().toString());
    }

    @Test
    public void withoutWifiOrMobileShareBothScreensOnlyAlert() {
        for (Class<? extends Activity> type : List.of(FacebookActivity.class, TwitterActivity2.class)) {
            Activity screen = Robolectric.buildActivity(type, new Intent(app, type).putExtra("file", "photo.jpg")).setup().get();
            // Without a network or mobile.share the screen shows no send button, only an alert
            // whose close button finishes it.
            assertNull(screen.findViewById(R.id.buttonSend));
            ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.buttonClose).performClick();
            assertTrue(screen.isFinishing());
        }
    }

    @Test
    public void aBadgeAppearsOnceTheBadgeServerAnswersAndTheScreenAnswersMeanwhile() throws Exception {
        wifi();
        for (Class<? extends Activity> type : List.of(FacebookActivity.class, TwitterActivity2.class)) {
            // The server is stopped before the screen is built, so its badge request fails.
            server.stop();
            Activity screen = Robolectric.buildActivity(type, new Intent(app, type)
                    .putExtra("url", "https://share.example/public/badge_event.php").putExtra("data", eventBadge())).setup().get();
            // For 1.5 s the main looper is idled in 100 ms slices while the longest real time any
            // slice took is recorded. Staying under 500 ms shows the badge request never holds the
            // main thread.
            long failing = System.currentTimeMillis() + 1500;
            long longest = 0;
            while (System.currentTimeMillis() < failing) {
                long start = System.currentTimeMillis();
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                longest = Math.max(longest, System.currentTimeMillis() - start);
                Thread.sleep(20);
            }
            assertTrue("the screen was held for " + longest + " ms", longest < 500);
            assertNull(shown(screen));
            // The new server is stored in the field, so @After stops the running instance and the
            // next pass of the loop stops it first.
            server = StandInServer.start(new File("stubs/server"));
            Host.waitUntil(() -> {
                // The looper is idled inside the wait so the retried request and its result can
                // run on the main thread.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                return shown(screen) != null;
            });
            assertEquals(600, shown(screen).getWidth());
        }
    }
}
