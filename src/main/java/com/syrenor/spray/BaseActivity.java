/*
 * Abstract activity base that handles picking and taking pictures, opening a room's comments,
 * showing an image full size, and a forced-update prompt. Between onResume and onPause it is
 * registered on the EventBusProvider bus, and it dispatches BaseEvent types to camera, gallery or
 * chooser intents. onActivityResult maps each request code back to a Bitmap for pictureSelected,
 * or, for account images, uploads the picture through UserApi and reports the outcome to
 * onAccountImageSaved. Subclasses override those two empty hooks to receive results. On each
 * resume it compares the installed version code with a stored minimum and shows a non-cancelable
 * update dialog when the app is older.
 */
package com.syrenor.spray;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog;

import com.syrenor.spray.api.UserApi;
import com.syrenor.spray.api.parse.UserParse;
import com.syrenor.spray.sqlite.models.Room;
import com.syrenor.spray.ui.modules.comment.CommentActivity;
import com.syrenor.spray.ui.modules.image.ZoomImageActivity;
import com.syrenor.spray.util.AnalyticsConstants;
import com.syrenor.spray.util.BaseEvent;
import com.syrenor.spray.util.EventBusProvider;
import com.syrenor.spray.util.SettingsManager;
import com.syrenor.spray.util.StorageUtils;
import com.syrenor.spray.util.Utils;
import com.google.inject.Inject;
import com.parse.ParseFile;
import com.parse.ParseUser;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import rx.Subscriber;

public abstract class BaseActivity extends ObservableActivity {

    /**
     * Request codes for startActivityForResult; onActivityResult switches on them, so each handled
     * code must stay distinct.
     */
    private final int GET_PICTURE_CODE = 12;
    private final int GET_FILE_CODE = 13;
    private final int GET_NEW_PICTURE = 14;
    private final int DBX_CHOOSER_REQUEST = 15;
    private final int GET_PICTURE_ACCOUNT_CODE = 16;
    private final int GET_PICTURE_MESSAGE_CODE = 17;
    /**
     * Target file for the camera intents built by selectOrTakePicture; onActivityResult reads it
     * back when a chooser result carries no data Uri.
     */
    protected Uri outputFileUri;
    /**
     * The force-update dialog, kept so forceUpdate does not stack a second one and onPause can
     * dismiss it.
     */
    private Dialog dialog;

    @Inject
    private UserApi userApi;

    public BaseActivity() {
    }

    /**
     * Called by the bus only while registered, between onResume and onPause. The numeric event
     * type selects the action; types 10 and 19 are passed on unchanged as the code that
     * selectOrTakePicture maps to a request code.
     */
    public void onEvent(BaseEvent event) {
        switch (event.getTypeOfEvent()) {
            case 5:
                selectPicture(GET_PICTURE_CODE);
                break;
            case 8:

                // To upload picture for Android 6 need to ask permissions
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !hasReadWritePermission()) {
                    // This branch only requests the permissions; nothing here opens the camera
                    // once they are granted, so the event has to arrive again.
                    askForPermissions();
                } else {
                    googleAnalyticsProvider.sendEvent(AnalyticsConstants.EVENT_TAKE_PICTURE_TRIGGERED);
                    openNativeCamera();
                }
                break;
            case 10:
                selectOrTakePicture(10);
                break;
            case 14:
                showFullImageSize(event.getPathToImageThumbnail(), event.getPathToImage(), event.getImageBackgroundColor());
                break;
            case 19:
                selectOrTakePicture(19);
                break;
            default:
                break;
        }
    }

    protected void openNativeCamera() {
        File sdImageMainDirectory = new File(StorageUtils.getPathToTemporaryFile(this));
        // A local Uri, not the outputFileUri field; the GET_NEW_PICTURE branch rebuilds the same
        // temporary path from StorageUtils rather than reading the field.
        Uri outputFileUri = Uri.fromFile(sdImageMainDirectory);
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, outputFileUri);
        startActivityForResult(intent, GET_NEW_PICTURE);
    }

    /**
     * The caller's code comes back as requestCode; event 5 passes GET_PICTURE_CODE, which has its
     * own branch in onActivityResult.
     */
    protected void selectPicture(int code) {
        startActivityForResult(
                new Intent(Intent.ACTION_PICK,
                        android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI),
                code);
    }

    /**
     * Builds a chooser whose main entry is the gallery, with extra initial entries holding one
     * explicit capture intent per installed camera app, each writing to outputFileUri. Code 19
     * starts it as GET_PICTURE_MESSAGE_CODE and code 10 as GET_PICTURE_ACCOUNT_CODE; any other
     * code builds the chooser but starts nothing.
     */
    protected void selectOrTakePicture(int code) {
        // To upload picture for Android 6 need to ask permissions
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !hasReadWritePermission()) {
            askForPermissions();
        } else {     // List of take or select picture
            File dir = new File(StorageUtils.getMainEnvironment(this));
            // Creates the storage directory first so the camera app can write the temporary file
            // there; mkdirs returns false without error if it already exists.
            dir.mkdirs();
            File sdImageMainDirectory = new File(StorageUtils.getPathToTemporaryFile(this));
            outputFileUri = Uri.fromFile(sdImageMainDirectory);

            // Camera.
            final List<Intent> cameraIntents = new ArrayList<Intent>();
            final Intent captureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            final PackageManager packageManager = getPackageManager();
            final List<ResolveInfo> listCam = packageManager.queryIntentActivities(captureIntent, 0);

            // Targeting each resolved activity by component lists every camera app as its own
            // chooser entry.
            for (ResolveInfo res : listCam) {
                final String packageName = res.activityInfo.packageName;
                final Intent intent = new Intent(captureIntent);
                intent.setComponent(new ComponentName(res.activityInfo.packageName, res.activityInfo.name));
                intent.setPackage(packageName);
                intent.putExtra(MediaStore.EXTRA_OUTPUT, outputFileUri);
                cameraIntents.add(intent);
            }

            // Filesystem.
            final Intent galleryIntent = new Intent(Intent.ACTION_PICK,
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI);

            // Chooser of filesystem options.
            final Intent chooserIntent = Intent.createChooser(galleryIntent,
                    getString(R.string.message_select_or_take_photo));

            // Add the camera options.
            chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, cameraIntents.toArray(new Parcelable[cameraIntents.size()]));
            // With no camera apps installed the array is empty and the chooser offers only the
            // gallery.
            if (code == 19) {
                startActivityForResult(chooserIntent, GET_PICTURE_MESSAGE_CODE);
            } else if (code == 10) {
                startActivityForResult(chooserIntent, GET_PICTURE_ACCOUNT_CODE);
            }
        }
    }

    /**
     * A null room is ignored; otherwise CommentActivity receives the room id under the key roomId.
     */
    protected void openSpray(Room room) {
        if (room != null) {
            Intent intent = new Intent(this, CommentActivity.class);
            intent.putExtra("roomId", room.getId());
            startActivity(intent);
        }
    }

    /**
     * A new dialog is built only when none is showing, so repeated onResume calls while it is open
     * do not stack dialogs. Making it non-cancelable stops back presses and outside taps from
     * dismissing it.
     */
    protected void forceUpdate() {
        if (dialog == null || !dialog.isShowing()) {
            dialog = createForceUpdateDialog();
            dialog.setCancelable(false);
            if (!dialog.isShowing()) {
                dialog.show();
            }
        }
    }

    /**
     * The update button tries the store app through a market URI and falls back to the web store
     * page when no activity handles that URI. The dialog offers no other button.
     */
    private Dialog createForceUpdateDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.force_update_warning))
                .setPositiveButton(getString(R.string.update), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        final String appPackageName = getPackageName(); // package name of the app
                        try {
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                        } catch (ActivityNotFoundException anfe) {
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
                        }
                    }
                });
        return builder.create();
    }

    /**
     * ****************************************************************************
     * Lifecycle
     * *****************************************************************************
     */

    @Override
    protected void onResume() {
        // A missing key_spray_min_version setting defaults to 0, which a positive version code is
        // never below, so no dialog appears. Example: stored minimum 42 and installed version code
        // 40 gives 40 < 42 and calls forceUpdate.
        super.onResume();
        EventBusProvider.getInstance().register(this);
        int minVersion = SettingsManager.getInstance(this).getIntegerSettingWithDefault("key_spray_min_version", 0);
        PackageInfo packageInfo;
        try {
            packageInfo = getPackageManager().getPackageInfo(this.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            // The lookup is for the app's own package, so a failure is rethrown unchecked instead
            // of being handled.
            throw new RuntimeException("Package name not found", e);
        }
        int currentVersion = packageInfo.versionCode;
        if (currentVersion < minVersion) {
            forceUpdate();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pairs with the register in onResume, so only the resumed activity receives events. The
        // dismissed dialog is rebuilt on the next resume if the version is still too old.
        EventBusProvider.getInstance().unregister(this);
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            // Gallery pick from event 5: the returned content Uri is resolved to a file and
            // decoded as is, with no rotation step.
            case GET_PICTURE_CODE: {
                if (resultCode == RESULT_OK) {
                    Uri path = data.getData();
                    File file = Utils.getFileFromUri(this, path);
                    Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
                    pictureSelected(bitmap);
                }
                break;
            }
            // Capture from openNativeCamera: the image is read from the fixed temporary path,
            // rotated by Utils.getRotatedBitmap, passed to pictureSelected, and the file is then
            // deleted.
            case GET_NEW_PICTURE: {
                if (resultCode == RESULT_OK) {
                    File sdImageMainDirectory = new File(StorageUtils.getPathToTemporaryFile(this));
                    if (sdImageMainDirectory != null && sdImageMainDirectory.exists()) {
                        Bitmap bitmap = Utils.getRotatedBitmap(sdImageMainDirectory.getAbsolutePath());
                        pictureSelected(bitmap);
                    }
                    // Deleting after decoding means the next capture starts with no leftover file
                    // at that path.
                    sdImageMainDirectory.delete();
                }
                break;
            }
            // Both chooser results share one path and differ only in which handler gets the Uri.
            case GET_PICTURE_ACCOUNT_CODE:
            case GET_PICTURE_MESSAGE_CODE: {
                if (resultCode == RESULT_OK) {
                    // A null result intent, or one whose action is ACTION_IMAGE_CAPTURE, counts as
                    // camera; a non-null intent with no action counts as gallery.
                    final boolean isCamera;
                    if (data == null) {
                        isCamera = true;
                    } else {
                        final String action = data.getAction();
                        if (action == null) {
                            isCamera = false;
                        } else {
                            isCamera = action.equals(MediaStore.ACTION_IMAGE_CAPTURE);
                        }
                    }

                    Uri selectedImageUri;
                    if (isCamera) {
                        selectedImageUri = outputFileUri;
                    } else {
                        // A gallery result without a data Uri falls back to outputFileUri, the
                        // camera's target file.
                        if (data != null && data.getData() != null) {
                            selectedImageUri = data.getData();
                        } else {
                            selectedImageUri = outputFileUri;
                        }
                    }

                    if (requestCode == GET_PICTURE_MESSAGE_CODE) {
                        messagePictureTaken(selectedImageUri, isCamera);
                    } else {
                        accountPictureSelected(selectedImageUri);
                    }
                } else {
                    // Any non-OK result from either chooser, including a cancelled message
                    // picture, reports onAccountImageSaved(false).
                    onAccountImageSaved(false);
                }
                break;

            }
        }
    }

    /**
     * Empty hook for subclasses; receives the decoded Bitmap from the gallery, camera and
     * message-picture paths.
     */
    protected void pictureSelected(Bitmap bitmap) {
    }

    /**
     * Requires a logged-in user and a non-null Uri; otherwise it returns without calling
     * onAccountImageSaved. It builds a scaled image and a thumbnail from the Uri, sets both on the
     * current user and saves the user, with the save bound to the activity lifecycle; onNext
     * reports true and onError reports false.
     */
    public void accountPictureSelected(Uri path) {
        if (ParseUser.getCurrentUser() != null && path != null) {
            ParseFile image = Utils.getFileFromScaledBitmap(this, path);
            ParseFile imageThumbnail = Utils.getUserThumbnailFromUri(this, path);

            // If either file could not be made, the user is left unchanged and failure is
            // reported.
            if (image != null && imageThumbnail != null) {
                ((UserParse) ParseUser.getCurrentUser()).setImage(image);
                ((UserParse) ParseUser.getCurrentUser()).setImageThumbnail(imageThumbnail);

                bindToLifecycle(userApi.save((UserParse) ParseUser.getCurrentUser())).subscribe(new Subscriber<Void>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable error) {
                        onAccountImageSaved(false);
                    }

                    @Override
                    public void onNext(Void aVoid) {
                        onAccountImageSaved(true);
                    }
                });
            } else {
                onAccountImageSaved(false);
            }
        }
    }

    /**
     * Empty hook for subclasses, told whether the account image was stored; it gets false on a
     * cancelled chooser, a failed conversion or a failed save.
     */
    protected void onAccountImageSaved(boolean imageSaved) {
    }

    /**
     * ****************************************************************************
     * Private methods
     * *****************************************************************************
     */
    @TargetApi(23)
    private void askForPermissions() {
        // Requests both storage permissions together under request code 1.
        ActivityCompat.requestPermissions(BaseActivity.this,
                new String[]{
                        Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE},
                1);
    }

    @TargetApi(23)
    private boolean hasReadWritePermission() {
        return checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) ==
                PackageManager.PERMISSION_GRANTED
                && checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) ==
                PackageManager.PERMISSION_GRANTED;
    }


    /**
     * Camera results are read from the file behind the Uri and skipped if that file does not
     * exist; gallery results go through the media store's real path. A null bitmap from either
     * route means pictureSelected is not called.
     */
    private void messagePictureTaken(Uri path, boolean isCamera) {
        Bitmap bitmap = null;
        if (isCamera) {
            final File f = Utils.getFileFromUri(this, path);
            if (f != null && f.exists()) {
                bitmap = Utils.getRotatedBitmap(f.getAbsolutePath());
            }
        } else {
            bitmap = Utils.getRotatedBitmap(Utils.getRealPathFromImageURI(this, path));
        }

        if (bitmap != null) {
            pictureSelected(bitmap);
        }
    }

    /**
     * Passes the event's image paths and background colour to ZoomImageActivity as string extras
     * under these three keys.
     */
    private void showFullImageSize(String pathToImageThumbnail, String pathToImage, String imageBackgroundColor) {
        final Intent intent = new Intent(this, ZoomImageActivity.class);
        intent.putExtra("path_to_image", pathToImage);
        intent.putExtra("path_to_image_thumbnail", pathToImageThumbnail);
        intent.putExtra("image_background_color", imageBackgroundColor);
        startActivity(intent);
    }
}
