/*
 * Runs an image-picking flow and hands the chosen image's Uri to a listener. popUp checks the
 * storage permission on API 23 and above, then offers the camera or the gallery; the host activity
 * must pass its results to onActivityResult. That method either forwards the Uri at once or sends
 * it through UCrop first, square or 2:1 depending on widthHeight, and forwards the cropped file's
 * Uri when UCrop returns. The crop settings and the in-flight Uris are static, so getInstance must
 * set the crop mode before the flow starts, and every holder of the singleton shares them.
 * compress separately downsamples and re-encodes a picked image, correcting its EXIF rotation, and
 * getUriFromFile picks a FileProvider or file Uri for sharing files with other apps.
 */
package com.dravatro.bullbear.utils;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;
import android.util.Log;

import com.dravatro.bullbear.R;
import com.dravatro.bullbear.core.Params;
import com.dravatro.bullbear.page.BaseApp;
import com.yalantis.ucrop.UCrop;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class GraphUtil {

    private final static String TAG = "GraphUtil";
    /**
     * Set to the camera's target file when the camera is launched and to the picked image when a
     * gallery result arrives; onActivityResult forwards or crops whatever it holds.
     */
    private static Uri inputUri;
    /**
     * Destination file of the latest crop request, written into BaseApp.FILE_DIR.
     */
    private static Uri outputUri;
    private static GraphUtil instance;
    /**
     * Receives the final Uri, either the raw pick or the crop output; with no listener set,
     * results are dropped.
     */
    private OnGraphOKListener listener;
    private static boolean needCrop = false;
    /**
     * 1 crops square, 2 crops 2:1; with cropping on, any other value starts no crop and calls no
     * listener.
     */
    private static int widthHeight = 1;

    public interface OnGraphOKListener {
        void onGraphOK(Uri uri);
    }

    private GraphUtil() {

    }

    /**
     * Lazily creates the single instance, but every call overwrites the static crop settings, even
     * when the instance already exists.
     */
    public static GraphUtil getInstance(boolean ifCrop, int xoy) {
        if (instance == null) {
            instance = new GraphUtil();
        }
        needCrop = ifCrop;
        widthHeight = xoy;
        return instance;
    }

    public void setOnGraphOKListener(OnGraphOKListener listener) {
        this.listener = listener;
    }

    /**
     * Decodes at a quarter of the width and height, so 4000x3000 becomes 1000x750. It writes a
     * JPEG named by the current time into FILE_DIR and, if the source has EXIF rotation,
     * overwrites that file with an upright copy.
     */
    public static File compress(Context context, Uri uri) throws IOException {
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inSampleSize = 4;
        InputStream in = context.getContentResolver().openInputStream(uri);
        Bitmap bmp = BitmapFactory.decodeStream(in, null, opts);
        in.close();
        File file = new File(BaseApp.FILE_DIR.getPath() + File.separator + System.currentTimeMillis() + ".jpg");

        FileOutputStream fos = new FileOutputStream(file);
        // getByteCount is the decoded pixel memory: 1000x750 at the default 4 bytes per pixel is
        // 3,000,000 bytes, about 2929 KiB, above the 2048 KiB limit, so quality drops to 75.
        if (bmp.getByteCount() / 1024 > 2048) {
            bmp.compress(Bitmap.CompressFormat.JPEG, 75, fos);
        } else {
            bmp.compress(Bitmap.CompressFormat.JPEG, 100, fos);
        }
        fos.close();

        // The rotation is read from the source Uri, because the re-encoded file carries no EXIF. A
        // rotated result is re-encoded at quality 100 over the first file.
        int degree = readPictureDegree(context, uri);
        if (degree != 0) {
            FileOutputStream fos2 = new FileOutputStream(file);
            Bitmap rotateBmp = rotatePicture(bmp, degree);
            rotateBmp.compress(Bitmap.CompressFormat.JPEG, 100, fos2);
            fos2.close();
            rotateBmp.recycle();
        }
        bmp.recycle();
        return file;
    }

    /**
     * Reads the picked image itself, as the re-encoded copy has no EXIF. Returns 0 for normal,
     * flipped or unknown orientations and when the image cannot be read. Before Android 7 only a
     * file Uri (the camera's there) can be read.
     */
    private static int readPictureDegree(Context context, Uri uri) {
        int degree = 0;
        InputStream in = null;
        try {
            in = context.getContentResolver().openInputStream(uri);
            ExifInterface exifInterface = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? new ExifInterface(in) : new ExifInterface(uri.getPath());
            int orientation = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    degree = 90;
                    break;

                case ExifInterface.ORIENTATION_ROTATE_180:
                    degree = 180;
                    break;

                case ExifInterface.ORIENTATION_ROTATE_270:
                    degree = 270;
                    break;
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            closeQuietly(in);
        }
        return degree;
    }

    /**
     * createBitmap with a matrix resizes the output to the rotated bounds, so a 1000x750 bitmap
     * turned 90 degrees comes out 750x1000; the true flag smooths the resampling.
     */
    private static Bitmap rotatePicture(Bitmap bitmap, int rotate) {
        Matrix matrix = new Matrix();
        matrix.postRotate(rotate);
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        return Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, true);
    }

    /**
     * Opens this app's system detail page. Because the result comes back under
     * APPLICATION_SETTINGS_REQUEST, onActivityResult then calls popUp again to recheck the
     * permission.
     */
    private static void startAppSetting(Activity activity) {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        Uri uri = Uri.fromParts("package", activity.getPackageName(), null);
        intent.setData(uri);
        activity.startActivityForResult(intent, Params.APPLICATION_SETTINGS_REQUEST);
    }

//    WRITE_EXTERNAL_STORAGE
    public static void popUp(final Activity activity) {
        // Runtime permissions exist only from API 23; older versions go straight to the source
        // chooser.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int storage = ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (storage != PackageManager.PERMISSION_GRANTED) {
                // The system asks for a rationale after an earlier denial. The dialog requests the
                // permission only when confirmed, and the stored flag records that the rationale
                // stage was reached.
                if (activity.shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    BaseApp.showAlert(activity, R.string.title_permission, R.string.message_permission,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                                        activity.requestPermissions(new String[]
                                                {Manifest.permission.WRITE_EXTERNAL_STORAGE}, Params.EXTERNAL_STORAGE_PERMIT_REQUEST);
                                }
                            });
                    BaseApp.LogE("Graph Util", "should show request");
                    StoreUtil.setBool(activity, Params.KEY_STORAGE_PERMISSION, true);
                } else {
                    // No rationale while the flag is set means the rationale stage was passed and
                    // the system now declines to ask, so the user is sent to the settings page
                    // instead.
                    if (StoreUtil.getBoolDefaultFalse(activity, Params.KEY_STORAGE_PERMISSION)) {
                        BaseApp.showSettingAlert(activity, R.string.title_permission, R.string.message_permission_setting,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        startAppSetting(activity);
                                    }
                                });
                    } else {
                        // First request: the flag is cleared so a later denial can be told apart
                        // from this state.
                        activity.requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, Params.EXTERNAL_STORAGE_PERMIT_REQUEST);
                        BaseApp.LogE("Graph Util", "request permission");
                        StoreUtil.setBool(activity, Params.KEY_STORAGE_PERMISSION, false);
                    }
                }
                // Without the permission no chooser is shown; it appears only on a later popUp
                // call once the permission is granted.
                return;
            } else {
                BaseApp.LogE("Graph Util", "has permission");
            }
        }
        // The item order fixes the indices checked below: 0 is the camera and 1 is the gallery.
        String[] listStr = {activity.getString(R.string.take_photo), activity.getString(R.string.from_library)};
        new AlertDialog.Builder(activity)
                .setTitle(R.string.upload_image)
                .setItems(listStr, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (which == 0) {
                            Intent photoIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                            // Each capture gets a fresh file named by the current time. Its Uri is
                            // kept in the static inputUri because the camera's result is read from
                            // that file, not from the returned intent.
                            File photo = new File(BaseApp.FILE_DIR, System.currentTimeMillis() + ".jpg");
                            inputUri = getUriFromFile(activity, photo);
                            photoIntent.putExtra(MediaStore.EXTRA_OUTPUT, inputUri);
                            // Lets the camera app use the FileProvider Uri handed to it.
                            photoIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            activity.startActivityForResult(photoIntent, Params.TAKE_PHOTO_REQUEST);
                        } else if (which == 1) {
                            try {
                                Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                                activity.startActivityForResult(intent, Params.PICK_IMAGE_REQUEST);
                            } catch (Exception e) {
                                BaseApp.longToast(R.string.gallery_not_supported);
                            }
                        }
                    }
                })
                .setPositiveButton(R.string.cancel, null)
                .show();
    }

    /**
     * Square crop capped at 900x900; UCrop answers under UCrop.REQUEST_CROP, handled in
     * onActivityResult.
     */
    private void goPhotoCrop(Activity activity, Uri tempUri) {
        outputUri = Uri.fromFile(new File(BaseApp.FILE_DIR, System.currentTimeMillis() + ".jpg"));
        UCrop.of(tempUri, outputUri)
                .withAspectRatio(1, 1)
                .withMaxResultSize(900, 900)
                .start(activity);
    }

    /**
     * 2:1 crop capped at 1400x700, for wide images.
     */
    private void goImageCrop(Activity activity, Uri tempUri) {
        outputUri = Uri.fromFile(new File(BaseApp.FILE_DIR, System.currentTimeMillis() + ".jpg"));
        UCrop.of(tempUri, outputUri)
                .withAspectRatio(2, 1)
                .withMaxResultSize(1400, 700)
                .start(activity);
    }

    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        //no resultCode here
        if (requestCode == Params.APPLICATION_SETTINGS_REQUEST) {
            popUp(activity);
        } else if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case Params.TAKE_PHOTO_REQUEST:
                    if (!needCrop) {
                        if (listener != null) {
                            listener.onGraphOK(inputUri);
                        }
                    } else {
                        if (widthHeight == 1) {
                            goPhotoCrop(activity, inputUri);
                        }
                        if (widthHeight == 2) {
                            goImageCrop(activity, inputUri);
                        }
                    }
                    break;
                case Params.PICK_IMAGE_REQUEST:
                    // The gallery returns its Uri in the intent, replacing any earlier camera Uri.
                    inputUri = data.getData();
                    if (!needCrop) {
                        if (listener != null) {
                            listener.onGraphOK(inputUri);
                        }
                    } else {
                        if (widthHeight == 1) {
                            goPhotoCrop(activity, inputUri);                
                        }
                        if (widthHeight == 2) {
                            goImageCrop(activity, inputUri);
                        }
                    }
                    break;
                // UCrop.getOutput reads the cropped file's Uri from the result intent.
                case UCrop.REQUEST_CROP:
                    if (listener != null) {
                        listener.onGraphOK(UCrop.getOutput(data));
                    }
                    break;
            }
        } else if (resultCode == UCrop.RESULT_ERROR) {
            BaseApp.LogE("crop", UCrop.getError(data));
        }
    }

    /**
     * using FileProvider from <code>android.support.v4.content</code>
     */
    public static Uri getUriFromFile(@NonNull Context context, @NonNull File file) {
        Uri result;
        // From API 24 on, file Uris given to other apps raise FileUriExposedException, so a
        // FileProvider content Uri under the "<package>.provider" authority is used; API 23 and
        // below use a plain file Uri.
        if(Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
            return getUriForFile(context,
                    context.getApplicationContext().getPackageName() + ".provider", file);
        } else {
            result = Uri.fromFile(file);
        }
        return result;

    }

    private static final String HUAWEI_MANUFACTURER = "Huawei";

    /**
     * Only when Build.MANUFACTURER matches HUAWEI_MANUFACTURER, ignoring case, is FileProvider's
     * IllegalArgumentException caught; on other devices it propagates to the caller.
     */
    private static Uri getUriForFile(
            @NonNull Context context, @NonNull String authority, @NonNull File file) {
        Uri result;

        if(HUAWEI_MANUFACTURER.equalsIgnoreCase(Build.MANUFACTURER)) {
            Log.w(TAG, "Using a Huawei device Increased likelihood of failure...");

            try {
                result = FileProvider.getUriForFile(context, authority, file);
            } catch(IllegalArgumentException activeHuaweiBug) {
                // only attempt to resolve the bug if you are running N+
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    Log.w(TAG, "ANR Risk -- Copying the file the location cache to avoid Huawei " +
                            "'external-files-path' bug for N+ devices", activeHuaweiBug);

                    // Copies the file into the cache directory under a subfolder named by the
                    // constant and asks FileProvider for a Uri to the copy instead.
                    File cacheFolder = new File(context.getCacheDir(), HUAWEI_MANUFACTURER);
                    File cacheLocation = new File(cacheFolder, file.getName());
                    InputStream inputStream = null;
                    OutputStream outputStream = null;
                    try {
                        inputStream = new FileInputStream(file);
                        outputStream = new FileOutputStream(cacheLocation);
                        copy(inputStream, outputStream);

                        Log.i(TAG, "Completed Android N+ Huawei file copy. " +
                                "Attempting to return the cached file");

                        result = FileProvider.getUriForFile(context, authority, cacheLocation);
                    } catch(IOException ioException) {
                        Log.e(TAG, "Failed to copy the Huawei file. Re-throwing exception",
                                ioException);
                        // A failed copy surfaces as IllegalArgumentException, the same type
                        // FileProvider throws, so callers see one failure type.
                        throw new IllegalArgumentException("Huawei devices are unsupported for " +
                                "Android N", ioException);

                    } finally {
                        // closeQuietly makes closing streams safe and easy
                        closeQuietly(inputStream);
                        closeQuietly(outputStream);
                    }
                } else {
                    Log.w(TAG, "Returning Uri.fromFile to avoid Huawei 'external-files-path' " +
                            "bug for pre-N devices", activeHuaweiBug);
                    // Below API 24 file Uris are still allowed, so the original file is shared
                    // directly.
                    result = Uri.fromFile(file);
                }
            }
        } else {
            result = FileProvider.getUriForFile(context, authority, file);
        }

        return result;
    }

    /**
     * Copies all of the bytes from <code>input</code> out to <code>output</code>
     */
    private static long copy(@NonNull InputStream input, @NonNull OutputStream output)
            throws IOException {
        // Copies in 4096-byte blocks until read returns -1: a 10000-byte file takes reads of 4096,
        // 4096 and 1808, and 10000 is returned.
        byte[] buffer = new byte[4096];
        long totalBytesCopied = 0;
        while(true) {
            final int bytesCountRead = input.read(buffer);
            if(-1 == bytesCountRead) {
                break;
            }
            output.write(buffer, 0, bytesCountRead);
            totalBytesCopied += bytesCountRead;
        }
        return totalBytesCopied;
    }

    /**
     * Closes the <code>closeable</code> and ignore any {@link IOException}
     * that is thrown by {@link Closeable#close()} on the given {@link Closeable} object.
     */
    private static void closeQuietly(@Nullable Closeable closeable) {
        try {
            // Null is skipped, so finally blocks can pass streams that never got opened.
            if(closeable != null) {
                closeable.close();
            }
        } catch(IOException ignored) {
        }
    }
}
