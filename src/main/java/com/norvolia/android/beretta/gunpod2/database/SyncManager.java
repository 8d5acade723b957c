package com.norvolia.android.beretta.gunpod2.database;

import android.content.Context;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Log;

import com.norvolia.android.beretta.gunpod2.MainApplication;
import com.norvolia.android.beretta.gunpod2.MediaUtils;
import com.norvolia.android.beretta.gunpod2.api.ApiService;
import com.norvolia.android.beretta.gunpod2.model.StaticTablesRequest;
import com.norvolia.android.beretta.gunpod2.network.ApiProvider;
import com.norvolia.android.beretta.gunpod2.network.RetrofitFactory;

import androidx.collection.LongSparseArray;

import io.reactivex.Completable;
import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.functions.Function;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;
import timber.log.Timber;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles synchronization business here
 */
public class SyncManager implements MediaScannerConnection.MediaScannerConnectionClient {
    // GMT Timestamp from last synchronization
    private long lastSyncTime = (System.currentTimeMillis() / 1000L);

    /**
     * This stays null until a sync response builds the media queue, and start() resets it.
     */
    private      LongSparseArray<HashMap<String, ArrayList<JSONObject>>>     pendingQueue;
    /**
     * 0 means no session start broadcast is currently open.
     */
    private      long                                            currentSession;
    private      MediaScannerConnection                          scanner;
    private      long                                            userId;
    private      RetrofitFactory                                 api           = ApiProvider.getInstance();
    private      CompositeDisposable                             disposables   = new CompositeDisposable();
    private      boolean                                         syncing;


    public SyncManager() {
    }

    /**
     * Called from MediaScanner that connected end ready to scan
     */
    @Override
    public void onMediaScannerConnected() {
        Log.d("Synchronization", "onMediaScannerConnected");
    }

    /**
     * After media scanner end scanning of file, it call this method with file details
     * here. On this point the media record of the file is updated in the database
     *
     * @param path location on file system
     * @param uri  uri that scanner give to access this file
     */
    @Override
    public void onScanCompleted(String path, Uri uri) {
        Log.d("Synchronization", "onScanCompleted:" + path + " " + uri.toString());
        final File mediaFile = new File(path);
        // The file may be gone by the time the scan reports back; in that case the database is
        // left untouched.
        if (mediaFile.exists()) {
            // The row's name is the file's name without the extension the download added.
            Log.d("Synchronization", "Media update:" + MainApplication.getInstance().getDbHelper().updateMediaUrl(
                    userId,
                    mediaFile.getName().substring(0, mediaFile.getName().lastIndexOf('.')),
                    uri.toString()
            ));
        }
    }

    /**
     * Starts data synchronization with the server through the API
     *
     * @param userId  id of user on local database
     * @param context context (not used)
     * @return true if synchronise start and false if it could not run now
     */
    public boolean start(long userId, Context context) {
        // First check if we already sync
        if (syncing) {
            return false;
        }
        // The flag is set before any asynchronous work, so a second start() returns false until a
        // "finished" broadcast path clears it.
        syncing = true;
        currentSession = 0L;
        this.userId = userId;
        // Each run starts with no queue and no active session, so nothing from a previous run is
        // reused.
        pendingQueue = null;

        // The scanner reports back to onScanCompleted(), which writes media rows using the userId
        // stored just above. The previous run's connection is let go first.
        if (scanner != null) {
            scanner.disconnect();
        }
        scanner = new MediaScannerConnection(MainApplication.getInstance(), this);
        scanner.connect();
        // Start with static data checking
        checkSyncStatus();
        return true;
    }

    /**
     * Check if we need to update static tables in local database
     * with data from server (with API)
     */
    @SuppressWarnings("ResultOfMethodCallIgnored")
    private void checkSyncStatus() {
        // A mutable holder is needed because locals captured by lambdas must be effectively final.
        final AtomicBoolean hasResponse = new AtomicBoolean(false);
        String md5 = MediaUtils.md5(ShootingSession.getInstance().getUsername() + "SALT_PLACEHOLDER");

        StaticTablesRequest request = new StaticTablesRequest(
                ShootingSession.getInstance().getUsername(),
                md5,
                0
        );


        disposables.add(api.getRetrofit().create(ApiService.class)
                .syncStaticTables(request)
                .observeOn(AndroidSchedulers.mainThread())
                .flatMapCompletable(response -> {
                    return Completable.fromAction(() -> {
                        hasResponse.set(true);
                        storeRecords(new JSONArray(response));
                        // The lookup caches are read from these tables
                        MainApplication.getInstance().getDbHelper().loadCaches();
                    });

                })
                .doOnError((throwable) -> {
                    Timber.e(throwable);
                    throwable.printStackTrace();
                })
                .doFinally(() -> {
                    // hasResponse is set only inside the deferred store step, so false means no
                    // response body was processed. Clearing syncing here allows start() to run
                    // again.
                    if (!hasResponse.get()) {
                        // Signal that we stop synchronization
                        syncing = false;
                        currentSession = 0L;
                        MainApplication.getInstance().sendBroadcast(new Intent("com.norvolia.android.beretta.gunpod2.data.synchronization.finished"));
                    } else {
                        // Go to dynamic tables synchronization
                        syncData();
                    }
                })
                .subscribe(() -> {
                }, Timber::e));
    }

    /**
     * Trying to store static tables data, fetched from server
     *
     * @param data data of tables from uptade, fetched from server
     */
    private void storeRecords(JSONArray data) {
        for (int i = 0; i < data.length(); i++) {
            JSONObject items = data.optJSONObject(i);
            // Each element is expected to be an object whose first key is the table name. Elements
            // that are not objects, or that have no keys, are skipped.
            if (items == null || !items.keys().hasNext()) continue;
            String tableName = items.keys().next().toString();
            JSONArray records = items.optJSONArray(tableName);
            if (records == null) continue;
            for (int j = 0; j < records.length(); j++) {
                // optJSONObject returns null for entries that are not objects, and that null is
                // passed on unchanged.
                MainApplication.getInstance().getDbHelper().replaceFromJson(tableName, records.optJSONObject(j), userId);

            }
        }
    }

    private void syncData() {

        lastSyncTime = System.currentTimeMillis() / 1000L;
        try {
            final AtomicBoolean hasResponse = new AtomicBoolean(false);
            String md5 = MediaUtils.md5(ShootingSession.getInstance().getUsername() + "SALT_PLACEHOLDER");
            JSONObject rawData = new JSONObject();
            String lastSyncPreferenceLabel = ShootingSession.getInstance().getUsername() + "-last_sync";
            // Do not use last sync time if debugging wants to force synchronization
            final long lastSyncTime = PreferenceManager.getDefaultSharedPreferences(MainApplication.getInstance()).getLong(lastSyncPreferenceLabel, 0);
            // When the debug flag is set, last_sync becomes 0, so the filters below become
            // "ABS(last_modified)>0" and every row is sent. Otherwise, with a stored value of
            // 1000, only rows with ABS(last_modified) above 1000 are sent.
            final long desiredLastSyncTime = PreferenceManager.getDefaultSharedPreferences(MainApplication.getInstance()).getBoolean("debug.force.synchronization", false) ? 0 : lastSyncTime;
            rawData.put("username", ShootingSession.getInstance().getUsername());
            rawData.put("md5", md5);
            rawData.put("last_sync", desiredLastSyncTime);
            rawData.put("use_gmt", true);
            JSONObject collectedData = new JSONObject();
            // userId is a long, so it can be concatenated without quoting. The device table gets
            // no id_user condition and is filtered by modification time only.
            final String filterClause = "id_user=" + userId + " AND ABS(last_modified)>" + desiredLastSyncTime;
            final String filterClauseDeviceTable = "ABS(last_modified)>" + desiredLastSyncTime;

            collectedData.put("user_shotguns", MainApplication.getInstance().getDbHelper().queryTableAsJson("user_shotguns", filterClause));
            collectedData.put("sessions", MainApplication.getInstance().getDbHelper().queryTableAsJson("sessions", filterClause));
            collectedData.put("events", MainApplication.getInstance().getDbHelper().queryTableAsJson("events", filterClause));
            collectedData.put("media", MainApplication.getInstance().getDbHelper().queryTableAsJson("media", filterClause));
            collectedData.put("dinema_devices", MainApplication.getInstance().getDbHelper().queryTableAsJson("dinema_devices", filterClauseDeviceTable));
            collectedData.put("media", MainApplication.getInstance().getDbHelper().queryTableAsJson("media", filterClause));
            collectedData.put("paths", MainApplication.getInstance().getDbHelper().queryTableAsJson("paths", filterClause));
            collectedData.put("session_equipment", MainApplication.getInstance().getDbHelper().queryTableAsJson("session_equipment", filterClause));

            rawData.put("data", collectedData);

            disposables.add(api.getRetrofit().create(ApiService.class).syncTables(rawData.toString(0))
                    .observeOn(AndroidSchedulers.mainThread())
                    .flatMapCompletable(response -> {
                        return Completable.fromAction(() -> {
                            hasResponse.set(true);
                            // Server send now response message, need to store this data and commit changes
                            if (!response.equals("[]")) {
                                JSONObject responseObject = new JSONObject(response);
                                Iterator<String> iter = responseObject.keys();
                                while (iter.hasNext()) {
                                    String key = iter.next().toString();
                                    JSONArray records = responseObject.optJSONArray(key);
                                    if (records == null) continue;
                                    for (int i = 0; i < records.length(); i++) {
                                        MainApplication.getInstance().getDbHelper().replaceFromJson(key, records.optJSONObject(i), userId);
                                    }
                                }
                                // Devices that came down join the device caches
                                MainApplication.getInstance().getDbHelper().loadCaches();
                            }
                            String lastSyncKey = ShootingSession.getInstance().getUsername() + "-last_sync";
                            // This reads the preference before the completion handler
                            // overwrites it, so the media queue is built from the previous
                            // sync time, whatever the server sent back.
                            final long previousSyncTime = PreferenceManager.getDefaultSharedPreferences(MainApplication.getInstance()).getLong(lastSyncKey, 0);
                            // Now get a list of media objects to sync if exist
                            MainApplication.getInstance().getDbHelper().clearMissingMediaUrls(userId);
                            pendingQueue = MainApplication.getInstance().getDbHelper().getMediaChanges(
                                    userId, previousSyncTime
                            );
                        });
                    })
                    .doFinally(() -> {
                        // Same rule as in checkSyncStatus(): if no response was handled, the run
                        // ends without saving a new sync time.
                        if (!hasResponse.get()) {
                            // Signal that we stop synchronization
                            syncing = false;
                            currentSession = 0L;
                            MainApplication.getInstance().sendBroadcast(new Intent("com.norvolia.android.beretta.gunpod2.data.synchronization.finished"));
                        } else {
                            String lastSyncKey = ShootingSession.getInstance().getUsername() + "-last_sync";
                            // This saves the field captured at the start of syncData(), not the
                            // preference value read into the local of the same name. Changes made
                            // after that moment will have a later last_modified and will be sent
                            // on the next run. The value is only saved when a response was
                            // actually processed.
                            PreferenceManager.getDefaultSharedPreferences(MainApplication.getInstance()).edit()
                                    .putLong(lastSyncKey, this.lastSyncTime)
                                    .apply();

                            // Signal that we stop dynamic tables synchronization
                            MainApplication.getInstance().sendBroadcast(new Intent("com.norvolia.android.beretta.gunpod2.data.synchronization.dynamic.tables.stop"));
                            // Need to check if we got queued media
                            if (!processPendingQueue()) {
                                // Nope we do not have it then notify application that we end synchronization
                                syncing = false;
                                currentSession = 0L;
                                MainApplication.getInstance().sendBroadcast(new Intent("com.norvolia.android.beretta.gunpod2.data.synchronization.finished"));
                            }
                        }
                    })
                    .subscribe(() -> {
                    }, e -> Timber.e(e)));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public boolean isSyncing() {
        return syncing;
    }

    /**
     * Takes the first pending upload (or, if there is none, the first pending download)
     * of the first session in the queue and starts it. Sessions without pending items
     * are removed from the queue.
     *
     * @return true if processed some items in queue, or false if there is no items in this queue
     */
    @SuppressWarnings("ConstantConditions")
    boolean processPendingQueue() {
        if (pendingQueue != null)
            while (pendingQueue.size() > 0) {
                // Peek first element and do as it is (if it dont work continue with next element)
                long sessionId = pendingQueue.keyAt(0);
                HashMap<String, ArrayList<JSONObject>> elem = pendingQueue.get(sessionId);
                if (elem == null) continue;
                ArrayList<JSONObject> uploadQueue = elem.get("upload");
                if (uploadQueue != null && !uploadQueue.isEmpty()) {
                    // Session broadcasts bracket transfers. A "stop" is sent only when switching
                    // away from a real session, because 0 means no session is active.
                    if (currentSession != sessionId) {
                        if (currentSession != 0) {
                            MainApplication.getInstance().sendBroadcast(new Intent("com.norvolia.android.beretta.gunpod2.data.synchronization.session.stop"));
                        }
                        currentSession = sessionId;
                        MainApplication.getInstance().sendBroadcast(new Intent("com.norvolia.android.beretta.gunpod2.data.synchronization.session.start"));
                    }
                    // Call upload method, and return true to prevent that work be started twice
                    uploadMedia(uploadQueue.get(0));
                    // Only one transfer is started at a time. Its completion handler removes the
                    // item it sent and calls this method again for the next one.
                    return true;
                }

                // Downloads for a session are only reached once its upload list is empty.
                ArrayList<JSONObject> downloadQueue = elem.get("download");
                if (downloadQueue != null && !downloadQueue.isEmpty()) {
                    if (currentSession != sessionId) {
                        if (currentSession != 0) {
                            MainApplication.getInstance().sendBroadcast(new Intent("com.norvolia.android.beretta.gunpod2.data.synchronization.session.stop"));
                        }
                        currentSession = sessionId;
                        MainApplication.getInstance().sendBroadcast(new Intent("com.norvolia.android.beretta.gunpod2.data.synchronization.session.start"));
                    }
                    // Call download method, and return true to prevent that work be started twice
                    downloadMedia(downloadQueue.get(0));
                    return true;
                }

                // Clear queue and go to next one
                pendingQueue.removeAt(0);
            }
        return false;
    }

    /**
     * This method start upload of media file to cloud server
     *
     * @param objects contains info about file
     */
    @SuppressWarnings("unchecked")
    private void uploadMedia(JSONObject... objects) {
        // Here we go to next element in queue; an item that can't be sent goes the same way
        final Runnable next = () -> {
            if (pendingQueue != null) {
                boolean handlerWork = false;
                // Peek first element and do as it is (if it dont work continue with next element)
                long sessionId = pendingQueue.keyAt(0);
                HashMap<String, ArrayList<JSONObject>> elem = pendingQueue.get(sessionId);
                ArrayList<JSONObject> uploadQueue = elem != null ? elem.get("upload") : null;
                // The item just sent was index 0 of the first session's upload
                // list, so that entry is removed. If the session has no upload
                // list, the whole session is dropped.
                if (uploadQueue != null) {
                    if (uploadQueue.size() > 0)
                        uploadQueue.remove(0);
                } else {
                    pendingQueue.removeAt(0);
                }

                handlerWork = processPendingQueue();
                if (handlerWork) return;
            }
            // Nope we do not have it then notify application that we end synchronization
            syncing = false;
            currentSession = 0L;
            MainApplication.getInstance().sendBroadcast(new Intent("com.norvolia.android.beretta.gunpod2.data.synchronization.finished"));
        };
        try {
            final String url = objects[0].optString("u", null);
            final String name = objects[0].optString("n", null);
            final String mime = objects[0].optString("m", null);
            // All three keys are required. optString with a null fallback yields null when a key
            // is missing, and the item is skipped.
            if (url == null || name == null || mime == null) {
                next.run();
                return;
            }
            File mediaFile = null;
            // Images are recompressed using the "image.quality" preference, which defaults to 1.
            // Any mime that is neither image nor video leaves mediaFile null, so nothing is sent.
            if (mime.startsWith("image")) {
                // Prepare image
                mediaFile = MediaUtils.compressImageFile(MediaUtils.getFilePathFromUri(MainApplication.getInstance(), Uri.parse(url)), PreferenceManager.getDefaultSharedPreferences(MainApplication.getInstance()).getInt("image.quality", 1));
            } else if (mime.startsWith("video")) {
                mediaFile = MediaUtils.getFileFromUri(MainApplication.getInstance(), Uri.parse(url));
            }

            // check if file exist
            if (mediaFile != null && mediaFile.exists()) {

                // create request body instance from file
                RequestBody requestFile =
                        RequestBody.create(MediaType.parse("multipart/form-data"), mediaFile);

                RequestBody sourceName =
                        RequestBody.create(MediaType.parse("multipart/form-data"), url);
                RequestBody staticName =
                        RequestBody.create(MediaType.parse("multipart/form-data"), name);

                RequestBody mimeType = RequestBody.create(MediaType.parse("multipart/form-data"), mime);

                MultipartBody.Part filePart = MultipartBody.Part.createFormData(
                        "files", // form field name on the server
                        name,
                        requestFile);

                disposables.add(api.getRetrofit().create(ApiService.class).syncFile(
                        sourceName,
                        staticName,
                        mimeType,
                        filePart
                )
                        .doFinally(next::run)
                        .subscribe(id -> {
                        }, Timber::e));
            } else {
                next.run();
            }
        } catch (Exception e) {
            e.printStackTrace();
            next.run();
        }
    }

    /**
     * This method start download of media file to local storage
     *
     * @param objects contains info about file
     */
    @SuppressWarnings("unchecked")
    private void downloadMedia(JSONObject... objects) {
        // Here we go to next element in queue; an item that can't be fetched goes the same way
        final Runnable next = () -> {
            if (pendingQueue != null) {
                boolean handlerWork = false;
                // Peek first element and do as it is (if it dont work continue with next element)
                long sessionId = pendingQueue.keyAt(0);
                HashMap<String, ArrayList<JSONObject>> elem = pendingQueue.get(sessionId);
                // Mirrors the upload handler: the download just started was the head
                // of the first session's download list.
                ArrayList<JSONObject> downloadQueue = elem != null ? elem.get("download") : null;
                if (downloadQueue != null) {
                    if (downloadQueue.size() > 0)
                        downloadQueue.remove(0);
                } else {
                    pendingQueue.removeAt(0);
                }

                handlerWork = processPendingQueue();
                if (handlerWork) return;
            }
            // Nope we do not have it then notify application that we end synchronization
            syncing = false;
            currentSession = 0L;
            MainApplication.getInstance().sendBroadcast(new Intent("com.norvolia.android.beretta.gunpod2.data.synchronization.finished"));

        };
        try {
            // A missing name resolves to the folder itself, which fails the check below because
            // the path must lie strictly inside the folder.
            final String name = objects[0].optString("n", "");
            final File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "/GunPod2/" + name);
            // The name comes from the server's media queue. It is checked before mkdirs() and
            // delete() so those calls only touch paths inside the media folder. The IOException is
            // caught below, so no download is started for this item and the queue moves on.
            if (!isInMediaFolder(file)) {
                throw new IOException("Invalid media name: " + name);
            }
            file.mkdirs();
            if (file.exists()) {
                file.delete();
            }
            String urlString = "https://media.example/media/" + name.toLowerCase();
            URL url = new URL(urlString);

            // The request uses the lower-cased name, but the file is stored under the name as
            // received.
            disposables.add(api.getRetrofit().create(ApiService.class).downloadMedia(name.toLowerCase())
                    .flatMap((Function<ResponseBody, ObservableSource<Boolean>>) (body) -> {
                        return downloadFile(body, name);

                    })
                    .doFinally(next::run).subscribe(result -> Timber.d("ottoilcanotto %s", result ? "yep" : "nope"), Timber::e));

        } catch (Exception e) {
            e.printStackTrace();
            next.run();
        }
    }

    /**
     * This method get body and store it on file system
     *
     * @param body  body of responce
     * @param label file name to store file
     * @return single emitting true if the file was stored, false otherwise
     */
    private Observable<Boolean> downloadFile(ResponseBody body, String label) {
        try {
            File mediaFile = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "/GunPod2/" + label + "." + body.contentType().subtype());
            // The check runs again because the final path adds a suffix taken from the response
            // content type to the label. A failing path gives false rather than an exception, so
            // the completion handler still runs.
            if (!isInMediaFolder(mediaFile)) {
                return Observable.just(false);
            }
            com.blankj.utilcode.util.FileUtils.createFileByDeleteOldFile(mediaFile);

            InputStream inputStream = null;
            OutputStream outputStream = null;
            try {
                // The body is copied in 4096-byte chunks until read() returns -1. The sizes are
                // used only for logging.
                byte[] fileReader = new byte[4096];

                long fileSize = body.contentLength();
                long fileSizeDownloaded = 0;

                inputStream = body.byteStream();
                outputStream = new FileOutputStream(mediaFile);

                while (true) {
                    int read = inputStream.read(fileReader);

                    if (read == -1) {
                        break;
                    }

                    outputStream.write(fileReader, 0, read);

                    fileSizeDownloaded += read;

                    Log.d("Synchronization", "file download: " + fileSizeDownloaded + " of " + fileSize);
                }

                outputStream.flush();
                // The scan gives the file its content Uri, which onScanCompleted stores
                scanner.scanFile(mediaFile.getAbsolutePath(), null);

                return Observable.just(true);
            } catch (IOException e) {
                // Any I/O failure during the copy yields false. The finally block closes both
                // streams, and a failure while closing reaches the outer catch, which also yields
                // false.
                return Observable.just(false);
            } finally {
                if (inputStream != null) {
                    inputStream.close();
                }

                if (outputStream != null) {
                    outputStream.close();
                }
            }
        } catch (IOException e) {
            return Observable.just(false);
        }
    }

    /**
     * Checks that the given file lies inside the GunPod2 media folder
     *
     * @param file file to check
     * @return true if the file is located inside the media folder
     */
    private static boolean isInMediaFolder(File file) throws IOException {
        File base = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "GunPod2");
        // The separator is appended so that only paths strictly inside the folder match. Without
        // it a sibling such as "Pictures/GunPod2x/a.jpg" would pass, because its path starts with
        // ".../GunPod2". Canonical paths also resolve ".." segments, so a name like "../x.jpg" is
        // rejected.
        String basePath = base.getCanonicalPath() + File.separator;
        return file.getCanonicalPath().startsWith(basePath);
    }
}
