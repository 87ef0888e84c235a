package com.example.myapp;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.example.myapp.Analytics.ErrorReporter;
import com.example.myapp.Notifications.NotificationArgs;
import com.example.myapp.UserInterface.UserProfile.PhotoGallery.CropIndicator;
import com.example.myapp.constants.Identifiers;
import com.yalantis.ucrop.UCrop;
import com.yalantis.ucrop.UCropActivity;

import dating.tindoo.app.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.channels.FileChannel;
import java.util.HashMap;
import java.util.Locale;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import app.util.Logger2;
import app.util.Utils;

import app.notifications.MyNotificationManager;

import net.dorredex.lib.NetworkIdentity;

/**
 * Singleton class with helping factory methods
 */

public class ImageCropHelper {

    private static final String TAG = "CropHelper";

    // devices that always get the smaller crop result size
    public static final boolean isSpecialDevice = (("A71").equals(Build.DEVICE.toUpperCase(Locale.ENGLISH)) ||
                                                    ("CEPHEUS").equals(Build.DEVICE.toUpperCase(Locale.ENGLISH)) ||
                                                    ("WILLOW").equals(Build.DEVICE.toUpperCase(Locale.ENGLISH)) ||
                                                    ("HWVOG").equals(Build.DEVICE.toUpperCase(Locale.ENGLISH)) ||
                                                    ("HW-02L").equals(Build.DEVICE.toUpperCase(Locale.ENGLISH)) ||
                                                    ("HWCLT").equals(Build.DEVICE.toUpperCase(Locale.ENGLISH)) ||
                                                    ("HW-01K").equals(Build.DEVICE.toUpperCase(Locale.ENGLISH)) ||
                                                    ("HWELE").equals(Build.DEVICE.toUpperCase(Locale.ENGLISH)) ||
                                                    ("BEGONIA").equals(Build.DEVICE.toUpperCase(Locale.ENGLISH)) ||
                                                    ("TUCANA").equals(Build.DEVICE.toUpperCase(Locale.ENGLISH)));
    // usage variables
    public static CropIndicator cropIndicator = CropIndicator.OVAL;// set default crop region form

    @Nullable
    private CropCallback callback = null; // callback interface; null when no action pending

    // keeping this value globally; most of the time it's ".jpg"
    private String fileExtension = ".jpg";

    // last network state checked when choosing the crop result size
    private boolean networkConnected = true;

    // single instance of this class
    private static volatile ImageCropHelper instance;

    // singleton
    public static ImageCropHelper getInstance() {
        // Double-checked locking: the outer check skips the lock once the instance exists, and the
        // volatile field makes sure other threads see a fully built instance.
        if (instance == null) {
            synchronized (ImageCropHelper.class) {
                if (instance == null) {
                    instance = new ImageCropHelper();
                }
            }
        }
        return instance;
    }

    /**
     * Both methods run on the background thread started by handleCropResultAsync, not on the main
     * thread.
     */
    public interface CropCallback {
        /**
         * Returns the image url of the local file
         *
         * @param imagePath path to the local image
         */
        void onCropSuccess(Uri imagePath);

        /**
         * @param errorMessage crop error message
         */
        void onCropError(@Nullable String errorMessage);
    }

    /**
     * copies the file behind one file uri to the file behind another
     * @param fromUri Uri of the file to be copied
     * @param toUri Uri of the destination copy
     * @return URI of the copied file
     */
    private Uri copyFile(Uri fromUri, Uri toUri) {
        // Any failure is reported and turned into a null result, which callers treat as a failed
        // crop.
        try {
            File sourceLocation = new File(fromUri.getPath());
            File targetLocation = new File(toUri.getPath());

            try (InputStream in = new FileInputStream(sourceLocation);
                 OutputStream out = new FileOutputStream(targetLocation)) {

                // The casts hold because both streams were just created as file streams. transferTo
                // copies from position 0 through the source's current size.
                FileChannel iChannel = ((FileInputStream) in).getChannel();
                FileChannel oChannel = ((FileOutputStream) out).getChannel();
                iChannel.transferTo(0, iChannel.size(), oChannel);

                in.close();
                out.close();
            }
            Logger2.debug(TAG, "imgUploadDebug copyFileInAppCache( " + sourceLocation.getAbsolutePath() + " ): saved.");
            return Uri.fromFile(targetLocation);
        } catch (Throwable t) {
            ErrorReporter.reportThrowable(t);
            return null;
        }
    }

    /**
     * Applies crop options to the provided UCrop instance.
     */
    private UCrop applyCropOptions(@NonNull UCrop crop, CropIndicator cropIndicator, Bitmap.CompressFormat croppedCompressFormat, int croppedCompressQuality, int[] iW) {
        UCrop.Options options = new UCrop.Options();
        options.setCompressionFormat(croppedCompressFormat);
        options.setCompressionQuality(croppedCompressQuality);
        options.setHideBottomControls(true);
        options.setFreeStyleCropEnabled(false);
        options.setAllowedGestures(UCropActivity.ALL, UCropActivity.ALL, UCropActivity.ALL); // allow all gestures on every tab
        options.setCircleDimmedLayer(cropIndicator == CropIndicator.OVAL); // set cropping mask around the image
        options.setToolbarColor(ContextCompat.getColor(MainActivity.getInstance(), R.color.lov_color_appbar));
        options.setStatusBarColor(ContextCompat.getColor(MainActivity.getInstance(), R.color.lov_color_appbar));
        options.setActiveControlsWidgetColor(ContextCompat.getColor(MainActivity.getInstance(), R.color.lov_color_appbar));
        options.setToolbarWidgetColor(Color.WHITE);
        options.setToolbarTitle(MainActivity.getInstance().getString(R.string.myprofile_add_pic_camera_view_view_title));
        options.setShowCropGrid(false); // hide grid lines in central cropping area
        options.setShowCropFrame(false); // hide frame around the central cropping area
        // The iW array must hold at least width and height. An unknown size (0 or less) leaves
        // UCrop's default maximum zoom in place.
        if (iW[0] > 0 && iW[1] > 0) {
            // the maximum zoom is the mean of both dimensions relative to 400 px
            float thumbRatio = (float)(400) / (float)400;
            float wRatio = iW[0] / (float)(400);
            float hRatio = iW[1] / (float)(400);
            float imgRatio = (wRatio + hRatio) / 2.0f;
            // thumbRatio is always 1, so the multiplier equals imgRatio. For example, 1200 x 800
            // gives (3.0 + 2.0) / 2 = 2.5.
            float multiplier = imgRatio / thumbRatio;
            options.setMaxScaleMultiplier(multiplier);
            Logger2.debug(TAG, "imgUploadDebug w: " + iW[0] + " h: " + iW[1] + " ws: " + wRatio+ " hs: " + hRatio);
        }
        return crop.withOptions(options);
    }

    /**
     * Applies selected res options to the provided UCrop instance.
     */
    @SuppressLint("MissingPermission")
    private UCrop applyMaxResultSize(@NonNull UCrop crop) {
        // before entering the cropping activity, the requested aspect ratio is set to 1:1
        UCrop cropItAsRequested = crop.withAspectRatio(1, 1);
        // Only NumberFormatException is caught. In that case the 1:1 aspect ratio still applies,
        // but no maximum result size is set.
        try {
            // the requested resolution is either 1080 x 1080 or 2160 x 2160;
            // the larger one only when the network check passes on a display at least 1080 px wide,
            // not on a listed device and not on a low memory device
            int maxSize = 1080;
            Context context = MyApplication.getInstance();
            ConnectivityManager connectivityManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
            // The stored value is what gates the 2160 px size below.
            networkConnected = NetworkIdentity.isWifiNetwork(activeNetwork);
            if (networkConnected && !isSpecialDevice &&
                    MyApplication.getInstance().getResources().getDisplayMetrics().widthPixels >= 1080 &&
                    !MyApplication.getInstance().isLowMemoryDevice()) {
                maxSize = 2160;
            }
            cropItAsRequested = cropItAsRequested.withMaxResultSize(maxSize, maxSize);
        } catch (NumberFormatException ex) {
            // only logged
            Logger2.debug(TAG, "getBasisConfig: imgUploadDebug handle Number error: " + ex.getMessage());
        }
        return cropItAsRequested;
    }

    /**
     * Runs off the main thread. The image is copied even when no callback is pending. With a
     * callback, each path ends in exactly one onCropSuccess or onCropError call.
     */
    private void handleCropOutput(Intent result) {
        final Uri resultUri = UCrop.getOutput(result);
        if (resultUri != null) {
            // The copy's name takes fileExtension from the most recent startCrop, so it follows
            // the latest crop request.
            final Uri newResultUri = saveImage(resultUri);
            Logger2.debug(TAG, "output imgUploadDebug, resultUri: " + newResultUri);
            if (callback == null) {// no pending callback
                return;
            }
            // Null here means a non-file URI or a failed copy. The error text comes from UCrop's
            // result and may itself be null.
            if (newResultUri == null) {
                callback.onCropError(getCropErrorMessage(result));
            } else {
                String mimeType = Utils.getMimeType(newResultUri);
                // Only image types reach onCropSuccess. Anything else is reported and delivered as
                // an error.
                if (Utils.isImageMimeType(mimeType)) {
                    callback.onCropSuccess(newResultUri);
                } else {
                    String error = "upload image mime type was not supported: " + mimeType;
                    ErrorReporter.reportError(new Exception(error), error);
                    callback.onCropError(getCropErrorMessage(result));
                }
            }
        } else {
            if (callback != null) {
                callback.onCropError(getCropErrorMessage(result));
            }
        }
    }

    private void startCrop(Uri imageToBeCroppedPath, CropIndicator cropIndicator, CropCallback cB) {// run from the crop executor single thread

        // Check the image dimensions
        final int[] iW = Utils.readImageSize(imageToBeCroppedPath);
        // A width or height from 1 to 399 px is rejected with a general error notification. The
        // callback is neither stored nor called. A size of 0 or less counts as unknown and passes
        // both checks.
        if (iW.length >= 2 && iW[0] > 0 && iW[0] < 400) { // small images are not allowed
            HashMap<NotificationArgs, Object> args = MyNotificationManager.getInstance().getArgsFactory().invalidPicFileArgs(null);
            MyNotificationManager.getInstance().showNotification(Identifiers.NotificationIdentifier.Notification_General_Error, args);
            return;
        }
        if (iW.length >= 2 && iW[1] > 0 && iW[1] < 400) { // small images are not allowed
            HashMap<NotificationArgs, Object> args = MyNotificationManager.getInstance().getArgsFactory().invalidPicFileArgs(null);
            MyNotificationManager.getInstance().showNotification(Identifiers.NotificationIdentifier.Notification_General_Error, args);
            return;
        }
        // The helper is a single shared instance, so the extension is reset here. Otherwise a PNG
        // choice from an earlier crop would carry over.
        fileExtension = ".jpg";
        Bitmap.CompressFormat croppedCompressFormat = Bitmap.CompressFormat.JPEG;
        int croppedCompressQuality = 90;
        String mimeType = Utils.getMimeType(imageToBeCroppedPath);
        // PNG and GIF sources are cropped to PNG only when the cached source copy is under 1536 *
        // 1024 = 1,572,864 bytes. Larger ones, and failed copies, fall back to JPEG at quality 90.
        // The limit is checked against the source file, not the cropped output.
        if ("image/png".equals(mimeType) || "image/gif".equals(mimeType)) {
            File pngFileToUpload = Utils.copyUriToCache(imageToBeCroppedPath, "temp_profile_image_png_or_gif.png");
            final int PICTURE_LIMIT_SIZE_POST_CROP = 1536 * 1024; // PNG output is kept only below 1.5 MB
            if (pngFileToUpload != null && pngFileToUpload.length() < PICTURE_LIMIT_SIZE_POST_CROP) {// the PNG/GIF can be used if it is less than the limit
                fileExtension = ".png";
                croppedCompressFormat = Bitmap.CompressFormat.PNG;
                croppedCompressQuality = 100; // quality of PNG is irrelevant
            }
            if (pngFileToUpload != null) {
                Logger2.debug(TAG, "imgUploadDebug PNG/GIF file size: " + (pngFileToUpload.length()/1024) + " KB, limit: " + (PICTURE_LIMIT_SIZE_POST_CROP / 1024) + " KB");
            } else {
                Logger2.debug(TAG, "imgUploadDebug error in copied PNG/GIF file!");
            }
        }

        // Returning here also leaves the callback untouched.
        if (!MainActivity.getInstance().isActivityAlive()) { // do not crop when the activity is gone
            return;
        }

        final String toCropImageName = "temp_profile_image";
        // Every crop writes to the same cache file name, so a new crop overwrites the previous
        // output.
        File toCropImageFile = new File(MainActivity.getInstance().getCacheDir(), toCropImageName);
        UCrop crop = UCrop.of(imageToBeCroppedPath, Uri.fromFile(toCropImageFile));
        // keep reading and writing access to the image URI in your destination activity
        crop.getIntent(MainActivity.getInstance())
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
                .setAction(Intent.ACTION_OPEN_DOCUMENT);
        // The 1:1 ratio and the maximum size are applied first, then the UI and compression
        // options.
        crop = applyCropOptions(applyMaxResultSize(crop), cropIndicator, croppedCompressFormat, croppedCompressQuality, iW);
        Logger2.debug(TAG, "input imgUploadDebug, resultUri: " + imageToBeCroppedPath + " mimeType: " + mimeType + " croppedCompressFormat: " + croppedCompressFormat.toString());
        // The callback is set just before starting, so the result is delivered to this caller. It
        // replaces any callback still pending from an earlier crop.
        callback = cB; // set pending result waiting to be triggered from the callback
        crop.start(MainActivity.getInstance());
    }

    // Get formatted error from result intent
    @Nullable
    public String getCropErrorMessage(@NonNull Intent result) {
        final Throwable cropError = UCrop.getError(result);
        if (cropError != null) {
            Logger2.debug(TAG, "handleCropResult: crop imgUploadDebug failure: " + cropError.getMessage());
            return cropError.getMessage();
        } else {
            Logger2.debug(TAG, "handleCropResult: crop imgUploadDebug failure: unexpected_error");
            return null;
        }
    }

    // Handle crop result and return the edited image uri if success:
    public void handleCropResultAsync(@NonNull final Intent result) {
        // Each call gets its own single-thread executor with zero delay, so the work leaves the
        // caller's thread at once.
        ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();
        executor.schedule(() -> {
            handleCropOutput(result);
        }, 0L, TimeUnit.MILLISECONDS);
        executor.shutdown();
    }

    // Copies the cropped image file into the cache directory
    @Nullable
    public Uri saveImage(Uri resultUri) {
        // Only file URIs are accepted. Content URIs and null go to the error path.
        if (resultUri == null || !"file".equals(resultUri.getScheme())) {
            Logger2.debug(TAG, "imgUploadDebug saveImage: " + resultUri + ", Exception: unexpected error.");
            return null; // no files from empty result uri
        }
        final String tempImageFileName = "temp_profile_image_cropped";
        File file = new File(MainActivity.getInstance().getCacheDir(), tempImageFileName + fileExtension);
        return copyFile(resultUri, Uri.fromFile(file));
    }

    // Starts cropping the picked image on a background thread
    @SuppressLint("MissingPermission")
    public void cropImageAsync(@NonNull final Uri imageToBeCroppedPath, @NonNull final CropIndicator cropIndicator, @NonNull final CropCallback cB) {
        ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();
        executor.schedule(() -> {
            startCrop(imageToBeCroppedPath, cropIndicator, cB);
        }, 0L, TimeUnit.MILLISECONDS);
        executor.shutdown();
    }

}
