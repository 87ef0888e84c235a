/*
 * Loads, transforms and caches images for the app through one Picasso instance, whose memory cache
 * is sized from the device's memory class and whose executor depends on the low-memory flag. Loads
 * that end in a callback all go into the same Target and report to a single callback field, so
 * each new request sends its result to the latest caller; displayImageInImageView2 instead loads
 * straight into a view and handles placeholders, blur, fades, the busy indicator and an optional
 * second pass with sharpening. downloadProfileImage fetches a profile photo on a one-shot
 * background thread, re-encodes it into the temp_images cache folder when it is too large or too
 * small, stores its URI in pendingUris and then calls uploadPendingImages. The remaining helpers
 * start gallery or camera intents, delete files, cache indicator drawables in static fields and
 * map the screen width onto fixed width buckets.
 */
package app.util;

import android.animation.Animator;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.MimeTypeMap;
import android.widget.ImageView;

import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.core.graphics.BitmapCompat;
import androidx.fragment.app.Fragment;

import com.airbnb.lottie.LottieAnimationView;
import com.airbnb.lottie.LottieDrawable;
import com.example.myapp.Analytics.ErrorReporter;
import com.example.myapp.DataServices.DataModel.NumericIdentifier.GenderIdentifier;
import com.example.myapp.DataServices.DataService;
import com.example.myapp.ImageCropHelper;
import com.example.myapp.MainActivity;
import com.example.myapp.MyApplication;
import com.example.myapp.Shared.ImageOperations.MyImageView;
import com.example.myapp.Shared.ResultAction;
import com.example.myapp.UserInterface.UserProfile.PhotoGallery.CropIndicator;
import com.example.myapp.ViewManager;
import com.example.myapp.constants.Identifiers;
import com.google.common.io.ByteStreams;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.squareup.picasso.Target;

import app.auth.GoogleLoginManager;
import app.transform.SharpenTransformation;
import image.transform.BlurTransformation;
import image.transform.CropCircleTransformation;

import dating.tindoo.app.R;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import net.dorredex.lib.ApiClient;
import net.dorredex.lib.XBRZ;

import okhttp3.CacheControl;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Callers normally obtain the instance through getInstance, which builds it on the application
 * context. The public constructor also accepts any context, and getDisplayWidth reads the display
 * metrics of whichever context that was.
 */
public class ImageHelper {

    /**
     * Volatile so that a thread reading it outside the synchronized block in getInstance sees a
     * fully published instance.
     */
    private static volatile ImageHelper instance = null;

    /**
     * Every callback-style load goes into this one Target, which reads the callback field when
     * Picasso delivers the result rather than when the request was made. Picasso holds targets
     * only weakly, and keeping the Target in a final field keeps it reachable for as long as the
     * helper is.
     */
    private final Target picassoListener = new Target() {
        @Override public void onBitmapFailed(Exception exception, Drawable errorDrawable) {
            // A failure with no callback set is dropped silently.
            if(callback != null)
                callback.onError(exception, errorDrawable);
        }
        @Override
        public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
            // A null bitmap produces neither onBitmapLoaded nor onError, so the caller gets no
            // result at all in that case.
            if (callback != null && bitmap != null) {
                callback.onBitmapLoaded(bitmap, from);
            }
        }
        // Only logged; the placeholder drawable is not used by any caller.
        @Override public void onPrepareLoad(Drawable placeHolderDrawable) {
            Logger2.debug("PICASSO", "onPrepareLoad");
        }
    };

    /**
     * Each call to loadBitmapFromFile, loadImageUrlWithCallback or loadImageWithCallback
     * overwrites this field. When two loads overlap, both results therefore reach whichever
     * callback was set last.
     */
    private ImageLoadCallback callback;
    private Context context = null;
    private Picasso picasso = null;
    private MemoryCache memoryCache = null;
    /**
     * Written by the download thread in downloadProfileImage and read by uploadPendingImages,
     * which clears it only after handing it to DataService. If no session or API key exists at
     * that point, the URIs stay here until a later call.
     */
    private Uri[] pendingUris;
    /**
     * Resolved lazily from a string resource and compared against view tags to choose the slow
     * fade-in and the busy-indicator fade.
     */
    private String fadeInTag;
    /**
     * Set only as the last step of the constructor, after Picasso has been built; isReady and
     * getInstance test it.
     */
    private final boolean ready;

    //region drawables
    private static Drawable deactivatedDrawable = null;
    /**
     * These indicator drawables are static, so all instances share them; each one is loaded on the
     * first call to its getter and reused after that.
     */
    private static Drawable justLeftIndicator = null;
    private static Drawable offlineIndicator = null;
    private static Drawable onlineIndicator = null;
    //endregion

    public ImageHelper(@NonNull Context ctx) {
            this.context = ctx;
        // getMemoryClass returns megabytes, and the multiplications turn that into bytes. For
        // example, a memory class of 256 gives 268,435,456 bytes before the divisor below is
        // applied.
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        int memClass = am.getMemoryClass() * 1024 * 1024;
        // The cache fraction grows with the platform on devices that are not low on memory. With
        // 268,435,456 bytes: on Android 10 or later it is divided by 5, giving 53,687,091; on
        // Android 9 by 8, giving 33,554,432; on low-memory or older devices by 10, giving
        // 26,843,545.
        if(!MyApplication.getInstance().isLowMemoryDevice()
                && android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P
        ) {
            if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
                memClass /= 5;
            }
            else {
                memClass /= 8;
            }
        }
        else {
            memClass /= 10;
        }
        // The cache is kept in a field and also handed to Picasso, so clearMemoryCache and
        // isInMemoryCache act on the same cache that Picasso fills.
        memoryCache = new MemoryCache(memClass);
        Picasso.Builder builder = new Picasso.Builder(ctx);
        if(!MyApplication.getInstance().isLowMemoryDevice()) {
            // Up to six decode or download tasks run at the same time on devices that are not low
            // on memory.
            builder.executor(Executors.newWorkStealingPool(6));
            Logger2.info("imageCacheDebug", "picasso will use a newWorkStealingPool.");
        }
        else {
            // On low-memory devices images are fetched and decoded one at a time, which limits how
            // many bitmaps are being built at once.
            builder.executor(Executors.newSingleThreadExecutor());
            Logger2.info("imageCacheDebug", "picasso will use a newSingleThreadExecutor.");
        }
            picasso = builder
                    .memoryCache(memoryCache)
                    .listener(this::onImageLoadFailed)
                    .build();
        // Assigned last so that ready is never true while picasso is still null.
        ready = true;
    }

    /**
     * When the failure was caused by an OutOfMemoryError, the whole memory cache is emptied to
     * release bitmaps and the error is reported. Other failures are only logged, and a null
     * exception is ignored.
     */
    private void onImageLoadFailed(Picasso picasso, Uri uri, Exception ex){
        if(ex != null) {
            Logger2.info("imageCacheDebug", "picasso onImageLoadFailed. uri: " + (uri != null ? uri.toString() : null) + " | exception = " + ex.getMessage());
            if(ex.getCause() instanceof OutOfMemoryError){
                clearMemoryCache();
                ErrorReporter.report(ex);
            }
        }
    }

    /**
     * Returns true only on a low-memory device whose view carries the string tag from the
     * skip_hardware_bitmap_config_on_low_memory resource. A null view, a missing tag or a tag that
     * is not a String all give false.
     */
    private boolean hasSkipHardwareTag(ImageView imageView){
        return MyApplication.getInstance().isLowMemoryDevice()
                && imageView != null
                && imageView.getTag() instanceof String
                && imageView.getTag().equals(MyApplication.getInstance().getString(R.string.skip_hardware_bitmap_config_on_low_memory));
    }

    /** @noinspection SameParameterValue*/
    private @Nullable Uri getTempImageUri(int imageSourceType, Context context)
    {
        // createTempImageFile only handles source type 1, which yields a File in the activity's
        // cache directory; for any other type it returns null, and so does this method.
        File imageFile = createTempImageFile(imageSourceType, null);
        if(imageFile != null){
            // The authority is the package name plus a fixed suffix. It has to match a
            // FileProvider declared in the manifest, otherwise getUriForFile throws
            // IllegalArgumentException.
            return FileProvider.getUriForFile(context,
                    context.getApplicationContext().getPackageName() + ".com.example.myapp.provider", imageFile);
        }
        else {
            return null;
        }
    }

    /**
     * Double-checked lazy creation. The outer test also enters the lock when an instance exists
     * but is not ready; the inner test checks only for null, so such an instance is returned
     * unchanged.
     */
    public static ImageHelper getInstance() {
        if (instance == null || !instance.ready) {
            synchronized (ImageHelper.class) {
                if (instance == null) {
                    // Built on the application context, so the singleton does not hold on to an
                    // activity.
                    instance = new ImageHelper(MyApplication.getInstance());
                }
            }
        }
        return instance;
    }

    public static File getTempImageDir() {
        // A fixed subfolder of the app cache directory. Downloaded profile photos are written
        // here, named after their encoded URL.
        File outDir = new File(MyApplication.getInstance().getCacheDir(), "temp_images");
        if(!outDir.exists()) {
            //noinspection ResultOfMethodCallIgnored
            outDir.mkdir();
        }
        return outDir;
    }

    public static boolean isReady() {
        // False both before the first getInstance call and while the constructor is still running.
        return instance != null && instance.ready;
    }

    /**
     * Checks whether the provided string resembles the URL of a placeholder avatar.
     * @param url the string to be checked.
     * @return true if url contains one of the placeholder avatar markers
     */
    public static boolean isPlaceholderUrl(String url) {
        // A null URL gives false. Each marker is a resource string, and matching is a plain
        // substring test, so a marker anywhere in the URL counts.
        return (url != null
                && (url.contains(MyApplication.getInstance().getString(R.string.placeholder_avatar_contains_1))
                || url.contains(MyApplication.getInstance().getString(R.string.placeholder_avatar_contains_2)))
        );
    }

    /**
     * Result hook for displayImageInImageView2. onSuccess runs after the fade and indicator
     * handling have been scheduled, and onError forwards Picasso's exception unchanged.
     */
    public interface ImageLoadListener {
        void onError(Exception e);
        void onSuccess();
    }

    //region FILES
    public void loadBitmapFromFile(@NonNull File downloadFile, int minImgWidth, boolean useResize, ImageLoadCallback imageLoadCallback) {

        Logger2.debug("ImageHelper", "FirebaseDebug:    ImageHelper - loadBitmapForUrl");
        // If Picasso is missing, nothing is loaded and the callback is neither stored nor called.
        if (picasso != null) {

            callback = imageLoadCallback;

            // A height of 0 tells Picasso to keep the aspect ratio. With minImgWidth 600,
            // useResize false scales the image to 600 pixels wide at its own proportions, while
            // useResize true resizes it to 600x600.
            int maxHeightPixels = useResize ? minImgWidth : 0;
            Logger2.debug("ImageHelper", "FirebaseDebug:    ImageHelper - loadBitmapForUrl - absolutePath = " + downloadFile.getAbsolutePath());
            if (minImgWidth > 0) {
                // RGB_565 stores two bytes per pixel instead of four and has no alpha channel,
                // which halves the bitmap memory.
                picasso.load(downloadFile).resize(minImgWidth, maxHeightPixels)
                        .config(Bitmap.Config.RGB_565).into(picassoListener);
            } else {
                picasso.load(downloadFile)
                        .config(Bitmap.Config.RGB_565).into(picassoListener);
            }
        }
    }
    //endregion

    //region URL
    public void loadImageUrl(String imageUrlString, int minImgWidth, boolean useResize, ImageLoadCallback imageLoadCallback) {
        // Always goes through thumbor, so the server does the sizing and no local resize is
        // applied.
        loadImageUrlWithCallback(imageUrlString, minImgWidth, useResize, true, imageLoadCallback);
    }

    public void loadImageUrlWithCallback(String strImageUrl, int minImgWidth, boolean useResize, boolean useThumbor, ImageLoadCallback imageLoadCallback) {

        Logger2.debug("ImageHelper", "FirebaseDebug:    ImageHelper - loadBitmapForUrl - strImageUrl = " + strImageUrl);
        if (picasso != null && strImageUrl != null) {
            Logger2.debug("ImageHelper", "FirebaseDebug:    ImageHelper - loadBitmapForUrl - strImageUrl = " + strImageUrl + " all conditions fulfilled");

            // Replaces any callback still waiting on an earlier load.
            callback = imageLoadCallback;

            String targetUrl;
            int maxHeightPixels = useResize ? minImgWidth : 0;
            if (useThumbor) {
                // The video time argument is 0 here, so only the size goes into the thumbor URL.
                targetUrl = Utils.buildThumborUrlSized(minImgWidth, maxHeightPixels, 0, strImageUrl);
            } else {
                targetUrl = strImageUrl;
            }
            Logger2.debug("ImageHelper", "FirebaseDebug:    ImageHelper - loadBitmapForUrl - requestImageUrl = " + targetUrl);
            // With thumbor the server already returns the requested size. Without thumbor and with
            // a width of 0 or less, there is no valid size to resize to, so the image is loaded as
            // it is.
            if (useThumbor || minImgWidth <= 0) {
                picasso.load(targetUrl)
                        .config(Bitmap.Config.RGB_565).into(picassoListener);
            } else {
                picasso.load(targetUrl)
                        .resize(minImgWidth, maxHeightPixels)
                        .config(Bitmap.Config.RGB_565).into(picassoListener);
            }
        }
    }

    /**
     * Loads a circle-cropped image straight into the Picasso target of the given MyImageView
     * without touching the shared callback field, so it can run alongside callback loads.
     */
    public void loadImageIntoView(
            String strImageUrl,
            int minImgWidth,
            int imageSize,
            boolean useResize,
            MyImageView imageView,
            int placeholderImageId
    ) {
        if (picasso != null && strImageUrl != null) {
            int maxHeightPixels = useResize ? minImgWidth : 0;
            // Always requests through thumbor, with a square size when useResize is set and width
            // only when it is not.
            String thumborUrl = Utils.buildThumborUrlSized(minImgWidth, maxHeightPixels, 0, strImageUrl);
            RequestCreator requestCreator = picasso
                    .load(thumborUrl)
                    .transform(new CropCircleTransformation())
                    .config(Bitmap.Config.RGB_565)
                    .noFade();
            // The local resize is square and uses imageSize rather than minImgWidth, so the server
            // size and the local size can differ.
            if (useResize && imageSize > 0) {
                requestCreator.resize(imageSize, imageSize);
            }
            // 0 means no placeholder; otherwise the same drawable is shown while loading and on
            // failure.
            if (placeholderImageId != 0) {
                requestCreator.placeholder(placeholderImageId)
                        .error(placeholderImageId);
            }
            requestCreator.into(imageView.getTarget());
        }
    }

    /**
     * Circle-cropped thumbor load whose result goes to the shared callback field through
     * picassoListener. imageHeight sets a square local resize, but only when useResize is also set
     * and imageHeight is positive.
     */
    public void loadImageWithCallback(String strImageUrl, int minImgWidth, int imageHeight, boolean useResize, ImageLoadCallback imageResultCallback) {

        if (picasso != null && picassoListener != null && strImageUrl != null) {
            callback = imageResultCallback;

            int maxHeightPixels = useResize ? minImgWidth : 0;
            String thumborUrl = Utils.buildThumborUrlSized(minImgWidth, maxHeightPixels, 0, strImageUrl);
            if (useResize && imageHeight > 0) {
                picasso.load(thumborUrl)
                        .config(Bitmap.Config.RGB_565)
                        .transform(new CropCircleTransformation())
                        .resize(imageHeight, imageHeight)
                        .into(picassoListener);
            } else {
                picasso.load(thumborUrl)
                        .config(Bitmap.Config.RGB_565)
                        .transform(new CropCircleTransformation())
                        .into(picassoListener);
            }
        }
    }

    public void loadImageSimple(String strImageUrl, int minImgWidth, boolean useResize, ImageLoadCallback imageResultCallback) {
        // Passes an image height of 0, so no local resize is applied and only thumbor sizes the
        // image.
        loadImageWithCallback(strImageUrl, minImgWidth, 0, useResize, imageResultCallback);
    }

    /**
     * Decides whether the Google profile photo is a placeholder and then always opens the
     * registration overview. Without a stored URL this happens at once on the calling thread; with
     * one, the check and the navigation run on a background thread.
     */
    public void removeLastLargeGoogleImageUrlIfPlaceholderAndOpenRegPage() {
        if (GoogleLoginManager.getInstance().getImageUrl() != null && !GoogleLoginManager.getInstance().getImageUrl().isEmpty()) {
            // A new single-thread executor is created for each call. shutdown right after
            // scheduling still lets the queued task run and then allows the thread to end.
            ScheduledExecutorService loginImageExecutor = Executors.newSingleThreadScheduledExecutor();
            loginImageExecutor.schedule(new Runnable() {

                @Override
                public void run() {
                    try {
                        // FORCE_NETWORK skips the HTTP cache, so the headers describe the current
                        // image and not a cached copy.
                        okhttp3.Request imageRequest = new Request.Builder().url(GoogleLoginManager.getInstance().getImageUrl()).get().cacheControl(CacheControl.FORCE_NETWORK).build();
                        okhttp3.Response response = ApiClient.createClient(2000).newCall(imageRequest).execute();
                        String sizeInBytes = response.header("Content-Length");
                        String mimeType = response.header("Content-Type");
                        // Only the headers are needed, so the response is closed before the body
                        // is read. Status code and success flag are still read afterwards for
                        // logging and for the check.
                        response.close();
                        String fileExtension = MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType);
                        long fileSizeInBytes;
                        try {
                            // A missing Content-Length header makes parseLong throw. The size then
                            // becomes 0, which is below the limit, so a PNG without a length
                            // header also counts as a placeholder.
                            fileSizeInBytes = Long.parseLong(sizeInBytes);
                        }
                        catch (Throwable ex){
                            ErrorReporter.report(ex);
                            // The limit is 55 * 1000 = 55,000 bytes: a 54,000-byte PNG clears the
                            // stored URL, while a 55,000-byte PNG or a JPEG of any size keeps it.
                            fileSizeInBytes = 0L;
                        }
                        Logger2.debug("ImageHelper", "imageDebug:    removeLastLargeGoogleImageUrlIfPlaceholderAndOpenRegPage " +
                                "size in bytes: " + sizeInBytes +
                                " mime type: " + mimeType +
                                " file extension: " + fileExtension +
                                " status: " + response.code());
                        // small PNG images are treated as placeholders
                        if (response.isSuccessful() && "image/png".equals(mimeType) && fileSizeInBytes < 55 * 1000) {
                            Logger2.debug("ImageHelper", "imageDebug:    uploadProfileImage is probably a placeholder");
                            GoogleLoginManager.getInstance().setImageUrl(null);
                        }
                    }
                    catch (Throwable ex){
                        ErrorReporter.report(ex);
                    }
                    finally {
                        // Runs in finally, so navigation happens even when the request throws. If
                        // the login page is current it is popped first, so that going back from
                        // the registration page does not return to the login page.
                        if (ViewManager.getInstance().getCurrentPage2() == Identifiers.PageIdentifier.PAGE_LOGIN) {
                            ViewManager.getInstance().goBackOnce();
                        }
                        ViewManager.getInstance().goToPage2(Identifiers.PageIdentifier.PAGE_REGISTRATION_FACEBOOK_OVERVIEW, null);
                    }
                }
            }, 0, TimeUnit.MILLISECONDS);
            loginImageExecutor.shutdown();
        }
        else {
            if (ViewManager.getInstance().getCurrentPage2() == Identifiers.PageIdentifier.PAGE_LOGIN) {
                ViewManager.getInstance().goBackOnce();
            }
            ViewManager.getInstance().goToPage2(Identifiers.PageIdentifier.PAGE_REGISTRATION_FACEBOOK_OVERVIEW, null);
        }
    }

    /**
     * Returns true only when the guards pass and startActivityForResult returns without throwing;
     * every other path returns false. The request code is the ordinal of
     * ResultAction.UserProfileTakePictureFromGallery.
     */
    public boolean pickPictureFromGallery(Fragment fragment, boolean oval) {
        if(MainActivity.getInstance() != null && MainActivity.getInstance().isActivityAlive() && fragment.getActivity() != null && !fragment.getActivity().isFinishing()
                && !fragment.isRemoving()
                && !fragment.isDetached()
        ) {
            try {
                Intent pickPictureIntent = new Intent(Intent.ACTION_GET_CONTENT);
                pickPictureIntent.setType("image/*");
                pickPictureIntent.putExtra(Intent.EXTRA_MIME_TYPES,
                        new String[]{"image/jpeg", "image/png", "image/webp", "image/x-xbitmap",
                                "image/x-portable-bitmap", "image/bitmap", "image/bmp", "image/vnd.wap.wbmp", "image/x-bmp",
                                "image/x-ms-bmp", "image/x-portable-bitmap", "image/x-xbitmap", "image/x-win-bitmap",
                                "image/x-windows-bmp", "image/ms-bmp", "application/bmp", "application/x-bmp",
                                "application/x-win-bitmap"});
                pickPictureIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                pickPictureIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                // The crop shape is stored in a static field of ImageCropHelper before the picker
                // starts, so it is already set when the result comes back.
                if (oval) {
                    ImageCropHelper.cropIndicator = CropIndicator.OVAL;
                } else {
                    ImageCropHelper.cropIndicator = CropIndicator.RECTANGLE;
                }
                try {
                    fragment.startActivityForResult(pickPictureIntent, ResultAction.UserProfileTakePictureFromGallery.ordinal());
                    return true;
                } catch (Throwable t) {
                    ErrorReporter.report(t);
                    return false;
                }
            } catch (Throwable t) {
                ErrorReporter.report(t);
                return false;
            }
        }
        return false;
    }

    /**
     * Downloads a profile photo on a background thread, skips small PNGs when checkPlaceholder is
     * set, re-encodes images outside the size limits, and queues the file for upload. An empty or
     * null URL does nothing, and errors are reported but never passed back to the caller.
     */
    public void downloadProfileImage(final String imageUrlString, final boolean checkPlaceholder) {
        if (imageUrlString != null && !imageUrlString.isEmpty()) {
            ScheduledExecutorService downloadExecutor = Executors.newSingleThreadScheduledExecutor();
            downloadExecutor.schedule(new Runnable() {

                @Override
                public void run() {
                    // os is reassigned when the file is rewritten. The finally block closes
                    // whichever stream is current at that point.
                    FileOutputStream os = null;
                    okhttp3.Response response = null;
                    try {
                        okhttp3.Request imageRequest = new Request.Builder().url(imageUrlString).get().cacheControl(CacheControl.FORCE_NETWORK).build();
                        response = ApiClient.createClient(2000).newCall(imageRequest).execute();
                        String sizeInBytes = response.header("Content-Length");
                        String mimeType = response.header("Content-Type");
                        String fileExtension = MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType);
                        // Stays 0 when the header is missing or cannot be parsed, which counts as
                        // below the placeholder limit.
                        long fileSizeInBytes = 0L;
                        try {
                            fileSizeInBytes = Long.parseLong(sizeInBytes);
                        }
                        catch (Throwable ex){
                            ErrorReporter.report(ex);
                        }
                        Logger2.debug("ImageHelper", "imageDebug:    uploadProfileImage " +
                                "size in bytes: " + sizeInBytes +
                                " mime type: " + mimeType +
                                " file extension: " + fileExtension +
                                " status: " + response.code());
                        // small PNG images are treated as placeholders
                        if (checkPlaceholder && "image/png".equals(mimeType) && fileSizeInBytes < 55 * 1000) {
                            Logger2.debug("ImageHelper", "imageDebug:    uploadProfileImage is probably a placeholder");
                            // Nothing is written or uploaded for a placeholder. This test comes
                            // before the success check, so a small PNG error response is also
                            // skipped here.
                            os = null;
                        }
                        else if (response.isSuccessful()) {
                            // The file name is the encoded URL plus an extension taken from the
                            // MIME type, so downloading the same URL again reuses the same file
                            // name.
                            String filenameBase64 = Utils.encodeBase64(imageUrlString);
                            File downloadFile = new File(getTempImageDir(), filenameBase64 + "." + fileExtension);
                            os = new FileOutputStream(downloadFile);

                            // The whole body is copied to disk before anything is checked;
                            // copiedSize is used only in the log below.
                            long copiedSize = ByteStreams.copy(response.body().byteStream(), os);

                            boolean isFileSizeTooBig = downloadFile.length() >= 1536 * 1024; // 1.5MB = 1536KB = 1572864B

                            // The array is read as width at index 0 and height at index 1, as the
                            // log labels them.
                            int[] fileImageSizes = Utils.readFileImageSize(downloadFile);
                            // Examples: 3000x2000 is too big; 300x1000 is too small but not way
                            // too small; 150x800 is way too small. Way too small also implies too
                            // small, which is why that case is tested first below.
                            boolean isImageTooBig = fileImageSizes[0] > 2160 || fileImageSizes[1] > 2160;
                            boolean isImageTooSmall = (fileImageSizes[0] < 400 || fileImageSizes[1] < 400);
                            boolean isImageWayTooSmall = (fileImageSizes[0] < 200 || fileImageSizes[1] < 200);

                            // Way-too-small images are not re-encoded, and the test at the end
                            // keeps them from being uploaded; the file stays in the temp folder.
                            if(isImageWayTooSmall){
                                Logger2.debug("ImageHelper", "imageDebug:    uploadProfileImage way too small");
                            }
                            // re-encode if the file is above 1.5MB or the dimensions are too big or too small.
                            else if (isFileSizeTooBig || isImageTooBig || isImageTooSmall) {
                                Bitmap resultBitmap;
                                Bitmap originalBitmap = BitmapFactory.decodeFile(downloadFile.getAbsolutePath());
                                // Too-small images are upscaled with XBRZ at the Times2 setting,
                                // even when the file or the dimensions are also too big.
                                if(isImageTooSmall) {
                                    Logger2.debug("ImageHelper", "imageDebug:    uploadProfileImage too small. scaling up by 2");
                                    XBRZ libScaler = new XBRZ();
                                    resultBitmap = libScaler.scaleImage(originalBitmap, XBRZ.ScaleSize.Times2);
                                }
                                else {

                                    int w = originalBitmap.getWidth();
                                    int h = originalBitmap.getHeight();
                                    // The image is halved only once. A 5000x3000 image becomes
                                    // 2500x1500, which is still larger than 2160 and is written at
                                    // that size.
                                    if (w > 2160 || h > 2160) {
                                        w /= 2;
                                        h /= 2;
                                    } else if (isFileSizeTooBig && ("image/jpeg".equals(mimeType) || "image/webp".equals(mimeType))
                                    ) {
                                        // A JPEG or WebP of at least 1.5 MB within the dimension
                                        // limits is reported, then re-encoded below at its current
                                        // size.
                                        String exceptionMsg = "image with mimeType " + mimeType + " was too big";
                                        ErrorReporter.report(new Throwable(exceptionMsg), exceptionMsg);
                                    }
                                    Logger2.debug("ImageHelper", "imageDebug:    uploadProfileImage isFileSizeTooBig? " + isFileSizeTooBig + " saving as a jpg in size of " + w + "x" + h);

                                    // When no halving took place, w and h are the original size,
                                    // so this copy changes only the encoding applied below.
                                    resultBitmap = Bitmap.createScaledBitmap(originalBitmap, w, h, true);
                                }

                                // close used resources
                                try {
                                    // The first stream is closed before the file is deleted and
                                    // recreated, so the new stream starts on an empty file.
                                    os.flush();
                                    os.close();
                                }
                                catch (Throwable ignored) {
                                    ErrorReporter.report(ignored);
                                }

                                // replace the downloaded file with a fresh one
                                if (downloadFile.delete()) {
                                    downloadFile.createNewFile();
                                }

                                // write new file to the disk
                                os = new FileOutputStream(downloadFile);
                                // Results larger than 1080 on either side are written at quality
                                // 80, others and all upscaled images at 90. For example, 2500x1500
                                // gets 80 and 1000x800 gets 90.
                                if (!isImageTooSmall && (resultBitmap.getWidth() > 1080 || resultBitmap.getHeight() > 1080)) {
                                    resultBitmap.compress(Bitmap.CompressFormat.JPEG, 80, os);
                                }
                                else {
                                    resultBitmap.compress(Bitmap.CompressFormat.JPEG, 90, os);
                                }
                            }

                            Logger2.debug("ImageHelper", "imageDebug:    uploadProfileImage "
                                    + "copiedSize in KB: " + copiedSize/1024
                                    + " final file size in KB: " + downloadFile.length()/1024
                                    + " original w: " + fileImageSizes[0] + " original h: " + fileImageSizes[1]
                                    + " file: " + downloadFile.getAbsolutePath() + "/" + downloadFile.getName());

                            // Only images at least 200 pixels on both sides are queued and
                            // uploaded.
                            if(!isImageWayTooSmall) {
                                pendingUris = new Uri[]{Uri.fromFile(downloadFile)};
                                uploadPendingImages();
                            }
                        }
                    }
                    catch (Throwable ex){
                        ErrorReporter.report(ex);
                    }
                    finally {
                        // Closes the response and the current stream on every path, including
                        // after an exception.
                        if (response != null) {
                            response.close();
                        }
                        if(os != null) {
                            try {
                                os.flush();
                                os.close();
                            } catch (Throwable e) {
                                ErrorReporter.report(e);
                            }
                        }
                    }
                }
            }, 0, TimeUnit.MILLISECONDS);
            downloadExecutor.shutdown();
        }
    }

    public void uploadPendingImages(){
        // Uploads only when a session with an API key exists, and clears pendingUris afterwards.
        // Otherwise the URIs stay pending for the next call.
        if (pendingUris != null && DataService.getInstance().getSession() != null && DataService.getInstance().getSession().getApiKey() != null) {
            DataService.getInstance().uploadProfileImages(pendingUris, false, true);
            pendingUris = null;
        }
    }

    public void clearMemoryCache() {
        // Empties only the in-memory bitmap cache; files on disk are not touched.
        if(memoryCache != null){
            memoryCache.clear();
        }
    }
    //endregion

    public void deleteFiles(@NonNull Uri[] images) {
        // Up to three deletions per URI: the plain path, the canonical path if the file still
        // exists, and finally an app-private file of the same name through Context.deleteFile.
        // Exceptions are swallowed for each URI, so one failure does not stop the loop.
        for (Uri image : images) {
            try {

                File externalFileToDelete = new File(image.getPath());
                // first, delete. If it fails, maybe only the reference is there.
                externalFileToDelete.delete();
                if (externalFileToDelete.exists()) {
                    externalFileToDelete.getCanonicalFile().delete();
                    if (externalFileToDelete.exists()) {
                        MyApplication.getInstance().deleteFile(externalFileToDelete.getName());
                    }
                }
            } catch (Exception e) {
            }
        }
    }

    //region DISPLAY

    public void displayImage(String url, int minImgWidth, ImageView imageView, View imageBusyIndicator, GenderIdentifier genderIdentifier) {
        // Thumbor-sized load without resizing, blur or placeholder, with the busy indicator hidden
        // once the image has loaded.
        displayImageInImageView2(url, minImgWidth, false, false, false, 0, imageView, 0, null, imageBusyIndicator, null, genderIdentifier);
    }

    /**
     * @see #displayImageInImageView2 to retrieve animation listener callback.
     */
    public void displayImageWithSize(String url, int minImgWidth, boolean showBusyIndicator, boolean useResize, ImageView imageView, int placeholderId) {
        // Passes no busy indicator and no listener, so showBusyIndicator has no effect, and
        // useResize switches to the full-size URL.
        displayImageInImageView2(url, minImgWidth, showBusyIndicator, false, useResize, 0, imageView, placeholderId, null, null, null, null);
    }

    /**
     * Loads the image at the given URL into the image view, optionally resized, blurred or sharpened.
     * @param imageBusyIndicator if not null, it is hidden once the image has been loaded.
     * @param listener if not null, it is notified about the load result.
     */
    public void displayImageInImageView2(
            String strUrl,
            int minImgDisplayWidth,
            boolean pictureOfUser,
            boolean noLock,
            boolean useResize,
            int videoTimeMillis,
            ImageView outputImageView,
            int placeholderId,
            @Nullable Drawable placeHolderDrawable,
            @Nullable View imageBusyIndicator,
            @Nullable ImageLoadListener listener,
            @Nullable GenderIdentifier genderIdentifier
    ) {
        // An empty or null URL, a null view or a missing Picasso means nothing happens, and the
        // listener is not called.
        if(picasso != null && outputImageView != null && strUrl != null && !strUrl.isEmpty()){
            if(imageBusyIndicator != null
                    && imageBusyIndicator.getId() == R.id.match_game_card_loading_lottie_anim_view
            ){
                Logger2.debug("ImageHelper", "matchGameSkeletonLoadingDebug:     displayImageInImageView() started");
            }

            boolean isPlaceholderUrl = isPlaceholderUrl(strUrl);

            boolean sharpenEligible = !isPlaceholderUrl;

            // Chosen before the URL, using the view's tag and the video time; see getBitmapConfig.
            Bitmap.Config prevConfig = getBitmapConfig(pictureOfUser, videoTimeMillis, outputImageView);

            // A user picture asks for a square size; otherwise the height is 0 and only the width
            // limits the image.
            int maxHeightPixels = pictureOfUser ? minImgDisplayWidth : 0;

            String requestImageUrl;
            // Three URL choices: the full-size URL when resizing locally, the raw URL when noLock
            // is set, the thumbor URL otherwise, and a placeholder avatar always as it is.
            // Sharpening is ruled out for full-size and placeholder URLs.
            if (useResize) {
                requestImageUrl = Utils.buildFullSizeImageUrl(strUrl);
                sharpenEligible = false;
            }
            else if (!isPlaceholderUrl) {
                // without local resizing the image is requested with thumbor
                requestImageUrl = noLock ? strUrl :
                        Utils.buildThumborUrlSized(minImgDisplayWidth, maxHeightPixels, videoTimeMillis, strUrl);
            }
            else {
                // prevent pixelation of placeholders.
                sharpenEligible = false;
                requestImageUrl = strUrl;
            }
            Logger2.debug("ImageHelper", "imageCacheDebug displayImageInImageView - Thumbor URL: " + requestImageUrl + " config: " + prevConfig.name());

            RequestCreator requestCreator = picasso
                    .load(requestImageUrl)
                    .config(prevConfig);
            // Only noLock requests, which load the raw URL, are resized on the device.
            if (noLock && minImgDisplayWidth > 0) {
                requestCreator.resize(minImgDisplayWidth, maxHeightPixels);
            }
            // A placeholder drawable takes precedence. A placeholder resource id is applied only
            // when the view is a CircleImageView.
            if(placeHolderDrawable != null){
                requestCreator.placeholder(placeHolderDrawable);
            } else if (placeholderId != 0 && outputImageView instanceof CircleImageView) {
                requestCreator.placeholder(placeholderId);
            }

            if(videoTimeMillis > 0){
                // A positive video time adds a blur and rules out sharpening; the same value also
                // goes into the thumbor URL above.
                requestCreator.transform(new BlurTransformation(context, videoTimeMillis));
                sharpenEligible = false;
            }
            else if (useResize || minImgDisplayWidth < 540
                    || minImgDisplayWidth < getDisplayWidth(Identifiers.ImageWidthIdentifier.QUARTER_DISPLAY_WIDTH)) {
                // Sharpening needs a requested width of at least 540 and of at least a quarter of
                // the display. On a 1080-pixel screen the quarter bucket is 360, so 480 is ruled
                // out and 720 remains eligible.
                sharpenEligible = false;
            }
            // A view that has not been laid out yet reports width 0, which is never above the
            // quarter bucket, so such views are never sharpened.
            if (outputImageView.getWidth() <= getDisplayWidth(Identifiers.ImageWidthIdentifier.QUARTER_DISPLAY_WIDTH)) {
                sharpenEligible = false;
            }

            boolean finalFadeInTimers;
            if(outputImageView.getTag() instanceof String) {
                if(fadeInTag == null){
                    fadeInTag = MyApplication.getInstance().getString(R.string.always_slow_fade_in);
                }
                // The slow fade applies only when the view's tag is exactly the
                // always_slow_fade_in string.
                finalFadeInTimers = outputImageView.getTag().equals(fadeInTag);
            }
            else {
                finalFadeInTimers = false;
            }

            // Without any of these needs, Picasso receives a null callback and nothing runs after
            // the load.
            boolean shouldBuildListener = imageBusyIndicator != null || listener != null || finalFadeInTimers
                    || outputImageView instanceof CircleImageView
                    || sharpenEligible;

            Callback picassoFinalListener = null;
            if(shouldBuildListener){
                // used to skip the fade-in when the image loads almost instantly
                long enterTime = System.currentTimeMillis();
                boolean finalSharpenEligible = sharpenEligible;
                String strUrlFinal = requestImageUrl;
                picassoFinalListener = new Callback() {
                    // Hides the view, drops a Lottie composition and clears an ImageView's
                    // drawable so the indicator stops holding animation data or a bitmap.
                    private void hideViewWithDispose(View view) {
                        view.setVisibility(View.GONE);
                        if (view instanceof LottieAnimationView) {
                            Drawable drawable = ((LottieAnimationView)view).getDrawable();
                            if (drawable instanceof LottieDrawable) {
                                ((LottieDrawable) drawable).clearComposition();
                            }
                        }
                        if(view instanceof ImageView){
                            ((ImageView)view).setImageDrawable(null);
                        }
                    }
                    @Override
                    public void onSuccess() {
                        boolean shouldRunFadeInAnimation = finalFadeInTimers;
                        if(!shouldRunFadeInAnimation && outputImageView instanceof CircleImageView){
                            // A CircleImageView fades in only when the load took more than 50 ms,
                            // so images served from memory appear without a flash.
                            shouldRunFadeInAnimation = outputImageView.getContext() != null && (System.currentTimeMillis() - enterTime > 50);
                        }
                        if(shouldRunFadeInAnimation) {
                            Animation fadeAnimation = AnimationUtils.loadAnimation(outputImageView.getContext(), R.anim.fadein_pic);
                            if(finalFadeInTimers){
                                // The tagged slow fade lasts 600 ms and the normal fade 250 ms,
                                // both after a 100 ms start delay.
                                fadeAnimation.setDuration(600);
                            }
                            else {
                                fadeAnimation.setDuration(250); // duration - quarter second
                            }
                            fadeAnimation.setStartOffset(100);
                            outputImageView.setAnimation(fadeAnimation);
                            // With a fade, the busy indicator fades out over 200 ms only after the
                            // image has finished fading in, and is disposed when that ends.
                            if(imageBusyIndicator != null) {
                                fadeAnimation.setAnimationListener(new Animation.AnimationListener() {
                                    @Override
                                    public void onAnimationStart(Animation animation) {}

                                    @Override
                                    public void onAnimationEnd(Animation animation) {
                                        int animationDuration = 200;
                                        imageBusyIndicator.animate().alpha(0f)
                                                .setDuration(animationDuration)
                                                .setListener(new Animator.AnimatorListener() {
                                                    @Override
                                                    public void onAnimationCancel(@NonNull Animator animation) {}
                                                    @Override
                                                    public void onAnimationEnd(@NonNull Animator animation) {
                                                        hideViewWithDispose(imageBusyIndicator);
                                                    }
                                                    @Override
                                                    public void onAnimationRepeat(@NonNull Animator animation) {}
                                                    @Override
                                                    public void onAnimationStart(@NonNull Animator animation) {}
                                                })
                                                .start();
                                    }
                                    @Override
                                    public void onAnimationRepeat(Animation animation) {}});
                            }
                            fadeAnimation.start();
                        }
                        else {
                            if(imageBusyIndicator != null) {
                                if(fadeInTag == null){
                                    fadeInTag = MyApplication.getInstance().getString(R.string.always_slow_fade_in);
                                }
                                // Without a fade, an indicator tagged for the slow fade fades out
                                // over 200 ms. Any other indicator is hidden after 0 ms for a
                                // CircleImageView and after 600 ms for other views.
                                if(fadeInTag.equals(imageBusyIndicator.getTag())) {
                                    int animationDuration = 200;
                                    imageBusyIndicator.animate().alpha(0f)
                                            .setDuration(animationDuration)
                                            .setListener(new Animator.AnimatorListener() {
                                                @Override
                                                public void onAnimationCancel(@NonNull Animator animation) {}
                                                @Override
                                                public void onAnimationEnd(@NonNull Animator animation) {
                                                    hideViewWithDispose(imageBusyIndicator);
                                                }
                                                @Override
                                                public void onAnimationRepeat(@NonNull Animator animation) {}
                                                @Override
                                                public void onAnimationStart(@NonNull Animator animation) {}
                                            })
                                            .start();
                                }
                                else {
                                    long delayMillis;
                                    if (outputImageView instanceof CircleImageView) {
                                        delayMillis = 0;
                                    } else {
                                        delayMillis = 600;
                                    }
                                    imageBusyIndicator.postDelayed(() -> hideViewWithDispose(imageBusyIndicator), delayMillis);
                                }
                            }
                        }
                        if(listener != null){
                            // Called after the animations have been scheduled, not after they
                            // finish.
                            listener.onSuccess();
                        }
                        // Sharpening is a second pass that runs only after the first load has put
                        // a bitmap into the view.
                        if(finalSharpenEligible && outputImageView.getContext() != null){

                            Drawable outputImageViewDrawable = outputImageView.getDrawable();
                            if(outputImageViewDrawable instanceof BitmapDrawable) {
                                Bitmap outputBmp = ((BitmapDrawable) outputImageViewDrawable).getBitmap();

                                // Example: with a requested width of 720, a 476-pixel-wide bitmap
                                // has a ratio of about 0.66 and is sharpened, while a 720-pixel
                                // bitmap is over 476 and is not. Square 388x388 bitmaps are always
                                // excluded.
                                if (outputBmp != null
                                        && outputBmp.getWidth() <= 476
                                        && (!(outputBmp.getWidth() == 388 && outputBmp.getHeight() == 388))
                                        // output must be smaller than the input.
                                        && outputBmp.getWidth() / (float) minImgDisplayWidth < 1f
                                ) {

                                    // The same request is issued again without a callback, so this
                                    // onSuccess cannot trigger itself again. Only Android 9 or
                                    // later on devices that are not low on memory add
                                    // SharpenTransformation; elsewhere the request is simply
                                    // repeated as it is.
                                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P && !MyApplication.getInstance().isLowMemoryDevice()) {
                                        requestCreator
                                            .transform(new SharpenTransformation())
                                            .into(outputImageView);
                                    } else {
                                        requestCreator
                                            .into(outputImageView);
                                    }

                                    Logger2.debug("SharpenTransformation", "displayImageInImageView - nodelay" +
                                            " - minImgWidth: " + minImgDisplayWidth
                                            + " bitmapW: " + outputBmp.getWidth()
                                            + " - Thumbor URL: " + strUrlFinal
                                            + " config: " + outputBmp.getConfig().name());
                                }
                            }
                        }
                    }
                    @Override
                    public void onError(Exception ex) {
                        // Errors reach only the listener; the busy indicator stays visible after a
                        // failure.
                        if(listener != null){
                            listener.onError(ex);
                        }
                    }
                };
            }

            // Starting the request also cancels any earlier Picasso request for this view.
            requestCreator.into(outputImageView, picassoFinalListener);
        }
    }

    public void displayImageWithoutCallback(
            String strImageUrl,
            int minImgWidth,
            boolean showBusyIndicator,
            boolean useResize,
            boolean pictureOfUser,
            ImageView imageView,
            @DrawableRes int placeholderId
    ) {
        // No busy indicator, listener, blur or placeholder drawable; showBusyIndicator is accepted
        // but not used.
        displayImageInImageView2(
                strImageUrl,
                minImgWidth,
                pictureOfUser,
                false,
                useResize,
                0,
                imageView, placeholderId,
                null,
                null,
                null,
                null
        );
    }
    //endregion

    public Bitmap.Config getBitmapConfig(
            boolean pictureOfUser,
            int videoTimeMillis,
            ImageView imageView) {
        // Hardware bitmaps are used on Android 9 or later unless a blur is applied, since a
        // transformation has to read pixels, which hardware bitmaps do not allow, or the view has
        // the skip tag. Otherwise a low-memory device gets RGB_565 for images that are not user
        // pictures and are not blurred, and everything else gets ARGB_8888. Example: Android 11,
        // no blur, no tag gives HARDWARE; the same on a low-memory device with the skip tag gives
        // RGB_565 for a non-user image and ARGB_8888 for a user picture.
        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P
                && videoTimeMillis <= 0
                && !hasSkipHardwareTag(imageView)
        ) {
            return Bitmap.Config.HARDWARE;
        } else if (!pictureOfUser && videoTimeMillis <= 0 && MyApplication.getInstance().isLowMemoryDevice()) {
            return Bitmap.Config.RGB_565;
        }
        return Bitmap.Config.ARGB_8888;
    }

    //region DRAWABLES
    public Drawable getDeactivatedDrawable() {
        // Loaded from a color resource, so ContextCompat returns a ColorDrawable, which is then
        // shared through the static field.
        if (deactivatedDrawable == null) deactivatedDrawable = ContextCompat.getDrawable(MyApplication.getInstance(), R.color.lov_color_redesign_deactivated);

        return deactivatedDrawable;
    }

    /**
     * Returns the content URI that the camera app should write to. It returns null when the guards
     * fail, when no temp file can be made, or when the launch throws. A null URI with the guards
     * passing means no intent is started.
     */
    public Uri takePictureFromCamera(Fragment fragment, boolean oval) {
        Uri uri = null;
        if(MainActivity.getInstance() != null && MainActivity.getInstance().isActivityAlive() && fragment.getActivity() != null && !fragment.getActivity().isFinishing()
                && !fragment.isRemoving()
                && !fragment.isDetached()
        ) {
            Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

            takePictureIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            takePictureIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            // Source type 1 is the only type createTempImageFile handles; it gives a time-stamped
            // file in the activity's cache directory.
            uri = getTempImageUri(1, MainActivity.getInstance());
            // Drops any cached bitmap stored under this URI, so a later load reads the new capture
            // rather than an older image.
            picasso.invalidate(uri);
            if (uri != null) {
                if (oval) {
                    ImageCropHelper.cropIndicator = CropIndicator.OVAL;
                } else {
                    ImageCropHelper.cropIndicator = CropIndicator.RECTANGLE;
                }
                // EXTRA_OUTPUT makes the camera write the full-size photo to this URI, and the
                // grant flags above let it write there.
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, uri);

                try {
                    fragment.startActivityForResult(takePictureIntent, ResultAction.UserProfileTakePictureFromCamera.ordinal());
                } catch (Throwable t) {
                    ErrorReporter.report(t);
                    return null;
                }
            }
        }
        return uri;
    }

    public Drawable getJustLeftDrawable() {
        // Each indicator is loaded once from the application context and the same drawable object
        // is returned afterwards.
        if (justLeftIndicator == null) justLeftIndicator = ContextCompat.getDrawable(MyApplication.getInstance(), R.drawable.ic_indicator_just_left);
        return justLeftIndicator;
    }

    public Drawable getOfflineDrawable() {
        if (offlineIndicator == null) offlineIndicator = ContextCompat.getDrawable(MyApplication.getInstance(), R.drawable.ic_indicator_offline);
        return offlineIndicator;
    }

    public Drawable getOnlineDrawable() {
        if (onlineIndicator == null) onlineIndicator = ContextCompat.getDrawable(MyApplication.getInstance(), R.drawable.ic_indicator_online);
        return onlineIndicator;
    }
    //endregion

    public int getDisplayWidth(Identifiers.ImageWidthIdentifier imageWidthIdentifier) {
        // Maps the screen width onto fixed size buckets rather than returning a fraction of it. On
        // a 1080-pixel screen: extra full 1440 (or 1080 on low memory), full 1080, half 720,
        // quarter 360, eighth 180. On a 1440-pixel screen full is 1440; above 1800 pixels full is
        // 2160 unless memory is low, half 1080, quarter 720, eighth 360.
        int displayWidth = context.getResources().getDisplayMetrics().widthPixels;
        switch (imageWidthIdentifier) {
            case EXTRA_FULL_DISPLAY_WIDTH:
                // Screens of 720 pixels or less, and low-memory devices, are capped at 1080.
                if (displayWidth > 720 && !MyApplication.getInstance().isLowMemoryDevice()) {
                    if (displayWidth <= 1080) {
                        return 1440;
                    }
                    return 2160;
                }
                return 1080;
            case FULL_DISPLAY_WIDTH:
                if (displayWidth <= 720) {
                    return 720;
                }
                if (displayWidth <= 1280) {
                    return 1080;
                }
                if (displayWidth > 1800 && !MyApplication.getInstance().isLowMemoryDevice()) {
                    return 2160;
                }
                return 1440;
            case HALF_DISPLAY_WIDTH:
                if (displayWidth <= 720) {
                    return 360;
                }
                if (displayWidth <= 1280) {
                    return 720;
                }
                if (displayWidth <= 1800) {
                    return 720;
                }
                return 1080;
            case QUARTER_DISPLAY_WIDTH:
                if (displayWidth <= 720) {
                    return 180;
                }
                if (displayWidth <= 1280) {
                    return 360;
                }
                if (displayWidth <= 1800) {
                    return 360;
                }
                return 720;
            case EIGHTH_DISPLAY_WIDTH:
                if (displayWidth <= 720) {
                    return 180;
                }
                if (displayWidth <= 1280) {
                    return 180;
                }
                if (displayWidth <= 1800) {
                    return 180;
                }
                return 360;
            default:
                // Identifiers without a bucket get the raw screen width in pixels.
                return displayWidth;
        }
    }

    @Nullable
    public File createTempImageFile(int imageSourceType, @Nullable String filenameTemplate) {
        // Without a template the name is IMG_temp_ followed by the current milliseconds and .jpg,
        // so names differ between calls made at different milliseconds.
        if(filenameTemplate == null){
            String fileName = "IMG_temp_" + "timestamp" + ".jpg";
            filenameTemplate = fileName.replace("timestamp", String.valueOf(System.currentTimeMillis()));
        }
        @Nullable File tempImageDir = null;
        // Only creates a File object; nothing is written to disk. Any source type other than 1
        // returns null.
        switch (imageSourceType) {
            case 1:
                tempImageDir = new File(MainActivity.getInstance().getCacheDir(), filenameTemplate);
                break;
            default:
        }
        return tempImageDir;
    }

    public Picasso getPicasso() {
        // Returns the shared instance, so requests made through it use the same cache, executor
        // and failure listener.
        return picasso;
    }

    public boolean isInMemoryCache(String uniqueKey) {
        // Delegates to the cache's contains check with the caller's key, and returns false when no
        // cache exists.
        return memoryCache != null && memoryCache.contains(uniqueKey);
    }
}
