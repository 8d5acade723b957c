/*
 * Static helpers for media, dialogs, device state and display text, with no state shared between
 * calls. For thumbnails, createThumbnail picks the image or video path by MIME prefix. Each path
 * reads the file path from the content resolver, tries the stored MediaStore thumbnail, then
 * builds one from the file. Every result is cropped to a square 80 dp on a side, converted with
 * dpToPx. The dialog methods all start from createWarningDialog and add buttons, and formatTimeAgo
 * feeds an elapsed time into formatDuration.
 */
package com.norvolia.android.beretta.gunpod2;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.media.ThumbnailUtils;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import timber.log.Timber;

public class MediaUtils {

    /**
     * mimeType must not be null; any type not starting with "image" or "video" returns null
     * without querying anything.
     */
    public static Bitmap createThumbnail(Context context, Uri uri, String mimeType) {
        Bitmap bitmap = null;

        if (mimeType.startsWith("image")) {
            bitmap = getImageThumbnail(context, uri);
        } else if (mimeType.startsWith("video")) {
            bitmap = getVideoThumbnail(context, uri);
        }

        return bitmap;
    }
    /**
     * applyDimension multiplies dp by the screen density and the cast truncates, so 80 dp at
     * density 2.625 gives 210 px.
     */
    public static int dpToPx(Context context, int dp){
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,dp,displayMetrics);
    }
    /**
     * Every file is treated as a video, so the result is null when the file is missing or the
     * platform cannot extract a frame; a frame that is found is center-cropped to an 80 dp square.
     */
    public static Bitmap getFileThumbnail(Context context, File file){
        final int thumbnailSize = 80;
        Bitmap ret=null;
        if (file.exists()) {
            try {
                ret = ThumbnailUtils.createVideoThumbnail(file.getAbsolutePath(), MediaStore.Video.Thumbnails.MINI_KIND);
                if (ret != null) {
                    ret = ThumbnailUtils.extractThumbnail(ret, dpToPx(context, thumbnailSize), dpToPx(context, thumbnailSize));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return ret;
    }
    /**
     * Three sources are tried in order, each only while ret is still null: the external thumbnails
     * table, the internal one, then a decode of the original file. Only the last step applies the
     * row's orientation, since it works from the raw pixels.
     */
    private static Bitmap getImageThumbnail(Context context, Uri uri){
        Bitmap ret=null;
        final String[] mediaData = { MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA, MediaStore.Images.Media.ORIENTATION };
        Cursor cursor = context.getContentResolver().query(uri, mediaData, null, null, null);
        if (cursor != null) {
            // a row without a file path gives no thumbnail
            if (cursor.moveToFirst() && !cursor.isNull(1)) {
                long id = cursor.getLong(0);
                File file = new File(cursor.getString(1));
                int orientation = 0;
                if (!cursor.isNull(2)) {
                    orientation = cursor.getInt(2);
                }

                Log.v("Thumb", "orientation:"+orientation);

                final String[] thumbData = { MediaStore.Images.Thumbnails.DATA };
                // Stored thumbnails are matched by the image id, not the path, so the first row
                // for that id is used.
                Cursor thumbCursor = context.getContentResolver().query(MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI, thumbData, MediaStore.Images.Thumbnails.IMAGE_ID + "=?", new String[]{ String.valueOf(id) }, null);
                if (thumbCursor != null) {
                    if (thumbCursor.moveToFirst()) {
                        ret = ThumbnailUtils.extractThumbnail(BitmapFactory.decodeFile(thumbCursor.getString(0)), dpToPx(context, 80), dpToPx(context, 80));
                        Log.i("Thumb", "Found in EXTERNAL_CONTENT_URI");
                    }
                    thumbCursor.close();
                }
                if (ret == null) {
                    thumbCursor = context.getContentResolver().query(MediaStore.Images.Thumbnails.INTERNAL_CONTENT_URI, thumbData, MediaStore.Images.Thumbnails.IMAGE_ID + "=?", new String[]{ String.valueOf(id) }, null);
                    if (thumbCursor != null) {
                        if (thumbCursor.moveToFirst()) {
                            ret = ThumbnailUtils.extractThumbnail(BitmapFactory.decodeFile(thumbCursor.getString(0)), dpToPx(context, 80), dpToPx(context, 80));
                            Log.i("Thumb", "Found in INTERNAL_CONTENT_URI");
                        }
                        thumbCursor.close();
                    }
                }
                if (ret == null) {
                    if (file.exists()) {
                        try {
                            int thumbSize = dpToPx(context, 80);
                            BitmapFactory.Options options = new BitmapFactory.Options();
                            // A bounds-only decode fills outWidth and outHeight without allocating
                            // pixels, so the sample size can be picked before the real decode.
                            options.inJustDecodeBounds = true;

                            BitmapFactory.decodeFile(file.getAbsolutePath(), options);

                            int width = options.outWidth;
                            int height = options.outHeight;
                            options.inJustDecodeBounds = false;

                            // The shorter side is halved until it is at or below thumbSize, and
                            // each halving adds one to sampleDepth. At density 2.0, thumbSize is
                            // 160, and a 1000x3000 image goes 1000, 500, 250, 125. That is depth 4
                            // and inSampleSize 1 << 3 = 8.
                            int sampleDepth = 1;
                            int size = width < height ? width : height;
                            while (size > thumbSize) {
                                sampleDepth++;
                                size /= 2;
                            }

                            // An image whose shorter side already fits keeps sampleDepth 1 and
                            // decodes at full size.
                            options.inSampleSize = 1 << (sampleDepth - 1);
                            Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath(), options);
                            ret = ThumbnailUtils.extractThumbnail(bitmap, thumbSize, thumbSize);
                            Log.i("Thumb", "Generated");
                            // The thumbnail is square, so rotating it by the stored degrees keeps
                            // its width and height.
                            if (orientation != 0) {
                                // rotate image
                                Matrix matrix = new Matrix();
                                matrix.postRotate(orientation);

                                ret = Bitmap.createBitmap(ret, 0, 0, ret.getWidth(), ret.getHeight(), matrix, true);
                                Log.i("Thumb", "Rotated");
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
            cursor.close();
        }
        return ret;
    }
    /**
     * Same lookup as getImageThumbnail without an orientation column: the external video
     * thumbnails table first, then a frame from the file itself. Both results are cropped to an 80
     * dp square.
     */
    private static Bitmap getVideoThumbnail(Context context, Uri uri){
        Bitmap ret=null;
        final String[] mediaData = { MediaStore.Video.Media._ID, MediaStore.Video.Media.DATA };
        Cursor cursor = context.getContentResolver().query(uri, mediaData, null, null, null);
        if (cursor != null) {
            // a row without a file path gives no thumbnail
            if (cursor.moveToFirst() && !cursor.isNull(1)) {
                long id = cursor.getLong(0);
                File file = new File(cursor.getString(1));

                final String[] thumbData = { MediaStore.Video.Thumbnails.DATA };
                Cursor thumbCursor = context.getContentResolver().query(MediaStore.Video.Thumbnails.EXTERNAL_CONTENT_URI, thumbData, MediaStore.Video.Thumbnails.VIDEO_ID + "=?", new String[]{ String.valueOf(id) }, null);
                if (thumbCursor != null) {
                    if (thumbCursor.moveToFirst()) {
                        ret = ThumbnailUtils.extractThumbnail(BitmapFactory.decodeFile(thumbCursor.getString(0)), dpToPx(context, 80), dpToPx(context, 80));
                    }
                    thumbCursor.close();
                }
                if (ret == null) {
                    if (file.exists()) {
                        try {
                            // MINI_KIND asks the platform for a medium-size frame, which
                            // extractThumbnail then crops to the square.
                            ret = ThumbnailUtils.createVideoThumbnail(file.getAbsolutePath(), MediaStore.Video.Thumbnails.MINI_KIND);
                            if (ret != null) {
                                ret = ThumbnailUtils.extractThumbnail(ret, dpToPx(context, 80), dpToPx(context, 80));
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
            cursor.close();
        }
        return ret;
    }
    /**
     * The message is a string resource id resolved through the application context. No buttons are
     * set, so callers add them.
     */
    private static AlertDialog createWarningDialog(Activity activity, int message) {
        AlertDialog dialog = new AlertDialog.Builder(activity).create();
        dialog.setTitle(R.string.warning);
        dialog.setMessage(activity.getApplicationContext().getResources().getString(message));
        return dialog;
    }
    /**
     * The dialog is returned unshown and its neutral OK button only dismisses it, so the caller
     * decides when to call show().
     */
    static AlertDialog createOkDialog(Activity activity, int message) {
        AlertDialog dialog = createWarningDialog(activity, message);
        dialog.setButton(DialogInterface.BUTTON_NEUTRAL, activity.getApplicationContext().getResources().getString(R.string.OK),  (dialoginterface, i) -> dialog.dismiss());
        return dialog;
    }

    /**
     * The neutral OK button always just dismisses. A close button that runs onClickListener is
     * added only when a listener is passed, and the dialog is shown at once.
     */
    static void showAlertDialog(Activity activity, int message, DialogInterface.OnClickListener onClickListener) {
        AlertDialog dialog = createWarningDialog(activity, message);
        dialog.setButton(DialogInterface.BUTTON_NEUTRAL, activity.getApplicationContext().getResources().getString(R.string.OK), (dialoginterface, i) -> dialog.dismiss());
        if (onClickListener != null) {
            dialog.setButton(DialogInterface.BUTTON_NEGATIVE, activity.getApplicationContext().getResources().getString(R.string.close), onClickListener);
        }
        dialog.show();
    }
    /**
     * OK is the positive button and runs onClickListener. The close button appears only when
     * onCancelListener is non-null.
     */
    public static void showConfirmDialog(Activity activity, int message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnClickListener onCancelListener) {
        AlertDialog dialog = createWarningDialog(activity, message);
        dialog.setButton(DialogInterface.BUTTON_POSITIVE, activity.getApplicationContext().getResources().getString(R.string.OK), onClickListener);
        if (onCancelListener != null) {
            dialog.setButton(DialogInterface.BUTTON_NEGATIVE, activity.getApplicationContext().getResources().getString(R.string.close), onCancelListener);
        }
        dialog.show();
    }

    /**
     * Reads the DATA column of the first row, and returns null when the query gives no cursor or
     * no rows.
     */
    public static File getFilePathFromUri(Context context, Uri uri) {
        File ret=null;
        String[] projection = { MediaStore.Images.Media.DATA };
        Cursor cursor = context.getContentResolver().query(uri, projection, null, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                ret = new File(cursor.getString(0));
            }
            cursor.close();
        }
        return ret;
    }
    /**
     * Reads the default adapter twice; the first read guards the second against a device with no
     * adapter.
     */
    static boolean isBluetoothEnabled() {
        // a phone without Bluetooth has no adapter
        return BluetoothAdapter.getDefaultAdapter() != null && BluetoothAdapter.getDefaultAdapter().isEnabled();
    }
    /**
     * Returns true below Android M, for a null activity or array, and for an empty list. Otherwise
     * it stops at the first permission that is not granted.
     */
    public static boolean hasPermissions(Activity activity, String... permissions) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && activity != null && permissions != null) {
            for (String permission : permissions) {
                if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            }
        }
        return true;
    }
    /**
     * Either location permission is enough.
     */
    public static boolean hasLocationPermission(Context context) {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }
    /**
     * From KitKat, a missing LOCATION_MODE setting counts as disabled. Older versions treat any
     * non-empty list of allowed providers as enabled.
     */
    public static boolean isLocationEnabled(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            try {
                return Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.LOCATION_MODE) != Settings.Secure.LOCATION_MODE_OFF;
            } catch (Settings.SettingNotFoundException e) {
                e.printStackTrace();
                return false;
            }
        } else {
            String providers = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
            return !TextUtils.isEmpty(providers);
        }
    }
    /**
     * Each larger unit is split out only once the smaller one overflows. 3725 s gives minutes 62,
     * remainder 5, then hours 1 and minutes 2, so "1h 2m 5s". 90061 s gives "1 1h 1m 1s", with
     * days first. A negative input takes the first branch.
     */
    @SuppressLint("DefaultLocale")
    public static String formatDuration(long seconds) {
        String ret;
        if (seconds < 60) {
            ret = String.format("%ds", seconds);
        }
        else {
            long minutes = seconds/60;
            long remainingSeconds = seconds - minutes*60;
            if (minutes < 60) {
                ret = String.format("%dm %ds", minutes, remainingSeconds);
            }
            else {
                long hours = minutes/60;
                minutes -= hours*60;
                if (hours < 24) {
                    ret = String.format("%dh %dm %ds", hours, minutes, remainingSeconds);
                }
                else {
                    long days = hours/24;
                    hours -= days*24;
                    ret = String.format("%d %dh %dm %ds", days, hours, minutes, remainingSeconds);
                }
            }
        }
        return ret;
    }
    /**
     * The whole degrees, whole minutes and rounded seconds come from the absolute value, and the
     * sign only picks N or S. 45.5125 gives 45, then 30.75 minutes, so 30 and round(0.75 * 60) =
     * 45, printing 45°30'45" N; -33.25 prints 33°15'0" S.
     */
    @SuppressLint("DefaultLocale")
    public static String formatLatitude(double latitude) {
        double absLatitude = Math.abs(latitude);

        int l_deg = (int) Math.floor(absLatitude);
        int l_min = (int) Math.floor((absLatitude - l_deg) * 60.0d);
        int l_sec = (int) Math.round((((absLatitude - l_deg) * 60.0d) - l_min) * 60.0d);

        String nsSign = "N";
        if (latitude < 0) {
            nsSign = "S";
        }
        String ret;
        // An exact 0.0 is shown as "N/A" rather than as a coordinate.
        if (0.0 == latitude) {
            ret = "N/A";
        }
        else {
            ret = String.format("%d°%d'%d\" %s", l_deg, l_min, l_sec, nsSign);
        }
        return ret;
    }
    /**
     * Same arithmetic as formatLatitude, with E for non-negative and W for negative values; an
     * exact 0.0 also gives "N/A".
     */
    @SuppressLint("DefaultLocale")
    public static String formatLongitude(double longitude) {
        double absLongitude = Math.abs(longitude);

        int l_deg = (int) Math.floor(absLongitude);
        int l_min = (int) Math.floor((absLongitude - l_deg) * 60.0d);
        int l_sec = (int) Math.round((((absLongitude - l_deg) * 60.0d) - l_min) * 60.0d);

        String ewSign = "E";
        if (longitude < 0) {
            ewSign = "W";
        }
        String ret;
        if (0.0 == longitude) {
            ret = "N/A";
        }
        else {
            ret = String.format("%d°%d'%d\" %s", l_deg, l_min, l_sec, ewSign);
        }
        return ret;
    }
    /**
     * Each digest byte is masked to 0-255 and zero-padded to two hex digits, so the 16-byte MD5
     * always becomes 32 lowercase characters. The string is hashed with the platform default
     * charset, and "" is returned if MD5 is unavailable.
     */
    public static final String md5(final String s) {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            digest.update(s.getBytes());
            byte messageDigest[] = digest.digest();

            StringBuffer hexString = new StringBuffer();
            for (int i=0; i<messageDigest.length; i++) {
                String h = Integer.toHexString(0xFF & messageDigest[i]);
                while (h.length() < 2)
                    h = "0" + h;
                hexString.append(h);
            }
            return hexString.toString();

        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return "";
    }
    @SuppressLint("DefaultLocale")
    public static String formatPercent(long position, long duration) {
        String ret = "0%";
        if (duration > 0 && position > 0) {
            float percent = 100.0f * (float) position / (float) duration;
            if (percent != (long)percent) {
                ret = String.format("%.1f%%", percent);
            }
            else {
                ret = String.format("%d%%", (long)percent);
            }
        }
        return ret;
    }
    @SuppressLint("DefaultLocale")
    public static String formatDistance(long distance) {
        String ret;
        if (distance < 1000) {
            ret = String.format("%dm", distance);
        }
        else {
            long km = distance/1000;
            long remainM = distance-(km*1000);
            ret = String.format("%skm %dm", NumberFormat.getNumberInstance(Locale.getDefault()).format(km), remainM);
        }
        return ret;
    }
    /**
     * A null type from the resolver falls back to the generic binary type, so callers always get a
     * non-null string.
     */
    public static String getMimeType(Context context, Uri uri) {
        String ret = context.getContentResolver().getType(uri);
        if (ret == null) {
            ret = "application/octet-stream";
        }
        return ret;
    }
    /**
     * Returns a downscaled, EXIF-rotated JPEG copy in the app cache directory. The input file is
     * returned instead when it cannot be decoded or the copy fails or comes out empty.
     */
    public static File compressImageFile(File imageFile, int imageMaxSize) {
        File ret = imageFile;
        // First decode with inJustDecodeBounds=true to check dimensions
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(imageFile.getAbsolutePath(), options);
        int currentSize = Math.max(options.outWidth, options.outHeight);
        // An imageMaxSize of 0 or 1 caps the longer side at 640 px; any other value caps it at
        // 2048.
        int maxSize = (imageMaxSize == 0 || imageMaxSize == 1) ? 640 : 2048;
        // Decode bitmap with inSampleSize set
        options.inJustDecodeBounds = false;
        options.inSampleSize = 1;
        // Each halving of the longer side doubles inSampleSize, e.g. 4000 px against 2048
        // becomes 2000 after one pass, giving inSampleSize 2.
        while (currentSize > maxSize) {
            currentSize /= 2;
            options.inSampleSize *= 2;
        }
        Matrix rotateMatrix=null;
        try {
            // Only the three rotate values set a matrix; any other orientation, or a failure
            // reading EXIF, leaves it null and the pixels are kept as decoded.
            ExifInterface exif = new ExifInterface(imageFile.getAbsolutePath());
            int rotation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);
            switch (rotation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    rotateMatrix = new Matrix();
                    rotateMatrix.postRotate(90);
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    rotateMatrix = new Matrix();
                    rotateMatrix.postRotate(180);
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    rotateMatrix = new Matrix();
                    rotateMatrix.postRotate(270);
                    break;
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        Bitmap bitmap = BitmapFactory.decodeFile(imageFile.getAbsolutePath(), options);
        if (bitmap != null) {
            File tempFile=null;
            try {
                tempFile = File.createTempFile("IMG_", ".jpg", MainApplication.getInstance().getCacheDir());
                Bitmap rotatedBitmap = bitmap;
                if (rotateMatrix != null) {
                    // Rotate the bitmap
                    rotatedBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), rotateMatrix, true);
                }
                // Quality 90 JPEG, with the stream closed before the size check so the written
                // length is final.
                FileOutputStream fileOutputStream = new FileOutputStream(tempFile);
                rotatedBitmap.compress(Bitmap.CompressFormat.JPEG, 90, fileOutputStream);
                fileOutputStream.close();
                if (tempFile.exists() && tempFile.length() > 0) {
                    ret = tempFile;
                }
            }
            catch (Exception e) {
                e.printStackTrace();
                // A partly written temp file is removed on failure, and the original file is still
                // returned.
                if (tempFile != null) {
                    tempFile.delete();
                }
            }
        }
        return ret;
    }
    /**
     * True while the device has a connected network of any kind.
     */
    public static boolean isNetworkAvailable(Context context) {
        // getActiveNetworkInfo returns null when there is no default network, which counts as
        // unavailable here.
        NetworkInfo networkInfo = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }
    /**
     * Calls the connectivity manager's getMobileDataEnabled method by reflection, through its
     * runtime class. Any lookup, access or invocation failure is logged and reported as false.
     */
    public static boolean isMobileDataEnabled(Context context){
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        boolean mobileDataEnabled = false;
        try {
            Class cmClass = Class.forName(cm.getClass().getName());
            Method method = cmClass.getDeclaredMethod("getMobileDataEnabled");
            method.setAccessible(true);
            mobileDataEnabled = (Boolean)method.invoke(cm);
        }
        catch (Exception e) {
            Timber.e(e);
        }
        return mobileDataEnabled;
    }
    /**
     * The pattern comes from the app's string resources and the zone is fixed to GMT, so the same
     * epoch value prints the same text on any device. Each call builds its own formatter, so none
     * is shared between threads.
     */
    public static String formatDateTime(long utcTime) {
        SimpleDateFormat date_format = new SimpleDateFormat(MainApplication.getInstance().getResources().getString(R.string.date_time_format));
        date_format.setTimeZone(TimeZone.getTimeZone("GMT+00"));
        return date_format.format(new Date(utcTime));
    }
    /**
     * Same query as getFilePathFromUri: the DATA column of the first row, or null when there is no
     * cursor or no row.
     */
    public static File getFileFromUri(Context context, Uri uri) {
        File ret=null;
        String[] projection = { MediaStore.Images.Media.DATA };
        Cursor cursor = context.getContentResolver().query(uri, projection, null, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                ret = new File(cursor.getString(0));
            }
            cursor.close();
        }

        return ret;
    }

    /**
     * Argument order is source first; dst is overwritten, and any exception returns false.
     */
    public static boolean copyFile(File src, File dst) {
        int length;
        // Copies in 4 KiB chunks. The output stream is opened first, so dst is created or
        // truncated even when src cannot be opened.
        byte data[] = new byte[4*1024];
        try (FileOutputStream fos = new FileOutputStream(dst); FileInputStream fis = new FileInputStream(src)) {
            while ((length = fis.read(data)) != -1) {
                fos.write(data, 0, length);
            }
            return true;
        }
        catch(Exception e) {
            e.printStackTrace();
        }
        return false;
    }
    /**
     * Elapsed milliseconds are truncated to whole seconds, so 90500 ms ago prints "1m 30s". A time
     * in the future gives a negative count, printed as plain seconds.
     */
    public static String formatTimeAgo(long utcTime) {
        long durationSeconds = (System.currentTimeMillis() - utcTime)/1000;
        return formatDuration(durationSeconds);
    }
}
