/*
 * Collects static helpers for an Android chat app on a Parse backend: screen sizing, image loading
 * and compression, distance formatting, keyboard, notification, connectivity and location checks,
 * activity navigation and phone-number prefixing. Images go from a Uri to a file path through
 * MediaStore, then to an EXIF-rotated and height-capped bitmap, then to JPEG bytes, and finally
 * into a ParseFile for upload. setScreenSize writes shared mutable statics
 * (DeviceUtils.SCREEN_WIDTH, ROOM_WIDTH, CONTACT_WIDTH), so those widths keep their defaults of
 * 100 until it has run. The navigation helpers read the current Parse user to choose between the
 * inbox and profile editing.
 */
package com.syrenor.spray.util;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Point;
import android.location.LocationManager;
import android.media.ExifInterface;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.Log;
import android.view.Display;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.syrenor.spray.R;
import com.syrenor.spray.api.CodeArea;
import com.syrenor.spray.api.parse.UserParse;
import com.syrenor.spray.database.models.ParcelableContactUser;
import com.syrenor.spray.realm.dao.NotificationDao;
import com.syrenor.spray.realm.models.ContactUser;
import com.syrenor.spray.sqlite.models.Room;
import com.syrenor.spray.sqlite.models.User;
import com.syrenor.spray.ui.modules.chat.ChatActivity;
import com.syrenor.spray.ui.modules.login.LoginActivity;
import com.syrenor.spray.ui.modules.tabs.TabsActivity;
import com.syrenor.spray.ui.modules.user.EditProfileActivity;
import com.parse.ParseFile;
import com.parse.ParseInstallation;
import com.parse.ParseUser;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class Utils
{
    /**
     * Item widths in pixels; setScreenSize replaces the default of 100 with a quarter and a fifth
     * of the screen width.
     */
    public static int ROOM_WIDTH=100;
    public static int CONTACT_WIDTH=100;
    public static float ELEVATION_HEIGHT=0;
    /**
     * Conversion constants: formatImperialDistance splits feet from miles at FEET_IN_A_MILE, and
     * feetFromMeters multiplies by FEET_IN_A_METER.
     */
    public static int FEET_IN_A_MILE=5280;
    public static float FEET_IN_A_METER=(float)3.28;
    public static int SPRAY_STARTERS_DELAY = 10 * 1000;
    /**
     * Side length in pixels of the square avatar that getThumbnailToSend produces.
     */
    public static int AVATAR_THUMBNAIL_SIZE = 160;
    public static String DEFAULT_FILE_NAME = "image.jpg";
    /**
     * JPEG settings for the compress loops: start at QUALITY_DEFAULT and step down while the
     * output exceeds MAX_FILE_BYTES and the quality is still above QUALITY_MIN.
     */
    public static int QUALITY_DEFAULT = 75;
    public static int QUALITY_MIN = 40;
    public static int MAX_FILE_BYTES = 250000;
    public static int MAX_NEARBY_PEOPLE_LIMIT = 99;
    public static User sLastSelectedUser;
    /**
     * Notification type codes; cancelGroupNotification uses the messages code both as the system
     * notification id and as the stored record type.
     */
    public static int NOTIFICATIONS_TYPE_MESSAGES = 2;
    public static int NOTIFICATIONS_TYPE_FRIEND_REQUESTS = 3;

    /**
     * Reads the default display size in pixels and derives the list item widths; for a 1080 px
     * wide screen, ROOM_WIDTH becomes 270 and CONTACT_WIDTH becomes 216.
     */
    public static void setScreenSize( Activity activity )
    {
        Display display = activity.getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        DeviceUtils.SCREEN_WIDTH = size.x;

        // A zero width leaves the previous item widths in place rather than setting them to zero.
        if ( DeviceUtils.SCREEN_WIDTH > 0 ) {
            ROOM_WIDTH = (int) ( DeviceUtils.SCREEN_WIDTH / 4f );
            CONTACT_WIDTH = (int) ( DeviceUtils.SCREEN_WIDTH / 5f );
        }

    }

    /**
     * Hashes the string's bytes in the platform default charset and returns 32 lowercase hex
     * characters; if no MD5 provider exists, the result stays the empty string.
     */
    public static String md5(String s) {
        String string = "";
        try
        {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            digest.update(s.getBytes());
            byte messageDigest[] = digest.digest();

            StringBuilder hexString = new StringBuilder();

            for (byte aMessageDigest : messageDigest) {

                // Masking with 0xFF stops sign extension, so byte -1 becomes "ff" instead of
                // "ffffffff"; the padding loop turns 0x0a's "a" into "0a", which keeps two
                // characters per byte.
                String h = Integer.toHexString(0xFF & aMessageDigest);

                while (h.length() < 2)
                    h = "0" + h;

                hexString.append(h);
            }
            string = hexString.toString();

        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }

        return string;
    }

    /**
     * Reads the stream to its end in 16 KB chunks and returns all bytes in one array; any
     * IOException makes the result null.
     */
    public static byte[] getBytesFromInputStream(InputStream inputStream)
    {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();

        byte[] data = new byte[16384];

        try
        {
            int nRead;
            // read returns -1 only at end of stream, and a read may fill only part of the buffer,
            // so only the first nRead bytes are copied each time.
            while ((nRead = inputStream.read(data, 0, data.length)) != -1) {
                buffer.write(data, 0, nRead);
            }

            buffer.flush();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }

        return buffer.toByteArray();
    }

    /**
     * get File from {@link Uri}
     * @param context
     * @param fileUri
     * @return {@link File}
     */
    public static File getFileFromUri( Context context, Uri fileUri ){

        // content: Uris are resolved through a MediaStore query and file: Uris through their path;
        // a null Uri, a missing scheme, any other scheme, no path or a file that does not exist
        // all give null, so callers only ever get an existing file.
        if (  fileUri != null && fileUri.getScheme() != null )
        {

            File file = null;

            String path = null;

            if (fileUri.getScheme().equals("content")) {
                path = getRealPathFromImageURI(context, fileUri);

            } else if (fileUri.getScheme().equals("file")) {
                path = fileUri.getPath();
            }

            if (path != null) {
                file = new File(path);
                if (!file.exists())
                    file = null;
            }

            return file;

        }else
        {
            return null;
        }
    }

    /**
     * get path from {@link Uri}
     * @param context
     * @param contentUri
     * @return image Path
     */
    public static String getRealPathFromImageURI(Context context, Uri contentUri)
    {
        // Asks for the DATA column, newest row first by DATE_ADDED, and reads the first row;
        // BUCKET_DISPLAY_NAME is requested but never read.
        String[] proj = { MediaStore.Images.Media.DATA, MediaStore.Images.Media.BUCKET_DISPLAY_NAME };

        Cursor cursor = context.getContentResolver().query(contentUri, proj, null, null, MediaStore.Images.Media.DATE_ADDED + " DESC");
        if ( cursor == null)
        {
            // When the resolver returns no cursor at all, the Uri's own path is used as the file
            // path.
            return contentUri.getPath();

        } else
        {
            try
            {
                // An empty cursor or one without the data column gives no path.
                boolean hasRow = cursor.moveToFirst();
                int idx = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
                return hasRow && idx != -1 ? cursor.getString(idx) : null;

            } finally
            {
                // Closing in finally releases the cursor on every return and also when getString
                // throws.
                cursor.close();
            }
        }
    }

    /**
     * A Uri that resolves to a local file is decoded with EXIF rotation and capped at 800 px
     * height. Otherwise only the two listed content-provider authorities are read as raw bytes and
     * decoded without rotation or scaling; any other Uri gives null.
     */
    public static Bitmap getBitmapFromUri( Context context, Uri imageUri )
    {
        Bitmap originalBitmap = null;

        File imageFile = getFileFromUri( context, imageUri );

        if ( imageFile !=null  && imageFile.exists())
        {
            originalBitmap = getScaledImage(getRotatedBitmap(imageFile.getAbsolutePath()));
        }
        else
        {
            if ( imageUri.toString().contains( "content://com.google.android.apps.photos.content" ) ||
                    imageUri.toString().contains( "content://com.sec.android.gallery3d.provider" ) ) {

                try {

                    InputStream inputStream = context.getContentResolver().openInputStream(imageUri);
                    byte[] imageBuff = Utils.getBytesFromInputStream( inputStream );
                    originalBitmap = BitmapFactory.decodeByteArray(imageBuff, 0, imageBuff.length);
                } catch (FileNotFoundException e )
                {
                    e.printStackTrace();
                }
            }
        }
        return originalBitmap;
    }

    /**
     * Builds an avatar ParseFile by center-cropping the decoded image to a square, scaling it to
     * 160x160 and encoding it as JPEG at quality 75 under DEFAULT_FILE_NAME. A null bitmap or an
     * OutOfMemoryError yields null.
     */
    public static ParseFile getUserThumbnailFromUri( Context context, Uri imageUri )
    {
        ParseFile userThumbnail = null;
        try
        {
            Bitmap bmp = getBitmapFromUri( context, imageUri );
            if ( bmp != null )
            {
                Bitmap thumbnailToSend = getThumbnailToSend( bmp );
                userThumbnail = new ParseFile(DEFAULT_FILE_NAME, getBytesFromBitmapWithCompress(thumbnailToSend));
            }

        } catch ( OutOfMemoryError e )
        {
            e.printStackTrace();
        }
        return  userThumbnail;
    }


    /**
     * get {@link ParseFile} from {@link Uri} and do compress
     * @param context
     * @param imageUri
     * @return compressed {@link ParseFile} else null
     */
    public static ParseFile getFileFromScaledBitmap(Context context, Uri imageUri )
    {
        // Follows the same two branches as getBitmapFromUri but returns an upload-ready ParseFile.
        // Here the provider-stream branch is also capped at 800 px height; each failure path
        // returns null.
        File imageFile = getFileFromUri( context, imageUri );

        if ( imageFile !=null  && imageFile.exists())
        {
            Bitmap scaledBitmap = Utils.getScaledImage( Utils.getRotatedBitmap( imageFile.getAbsolutePath() ) );
            return scaledBitmap != null ? new ParseFile( Utils.DEFAULT_FILE_NAME, Utils.getBytesFromBitmapWithCompress(scaledBitmap) ) : null;

        }
        else
        {
            if ( imageUri.toString().contains( "content://com.google.android.apps.photos.content" ) ||
                    imageUri.toString().contains( "content://com.sec.android.gallery3d.provider" ) ) {

                try {

                    InputStream inputStream = context.getContentResolver().openInputStream(imageUri);
                    byte[] imageBuff = Utils.getBytesFromInputStream( inputStream );
                    Bitmap originalBitmap = BitmapFactory.decodeByteArray(imageBuff, 0, imageBuff.length);

                    if ( originalBitmap != null ) {

                        Bitmap scaledBitmap = Utils.getScaledImage( originalBitmap );
                        return new ParseFile( Utils.DEFAULT_FILE_NAME, Utils.getBytesFromBitmapWithCompress( scaledBitmap ));
                    }
                    else
                    {
                        return null;
                    }

                } catch (FileNotFoundException e )
                {
                    e.printStackTrace();
                    return null;
                }

            }else
            {
                return null;
            }

        }
    }

    /**
     * get rotated {@link Bitmap} from a file path
     * @param imageFile
     * @return rotated {@link Bitmap} else null
     */
    public static Bitmap getRotatedBitmap( String imageFile )
    {
        // A null path, a missing file or unreadable EXIF data gives null. Only the 90 and 270
        // degree orientation tags rotate; every other tag, such as 180 or mirrored, decodes as
        // stored.
        if ( imageFile == null ){
            return null;
        }

        if ( new File( imageFile ).exists() == false )
        {
            return null;
        }

        ExifInterface ei = null;
        try
        {
            ei = new ExifInterface(imageFile);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        int orientation = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                ExifInterface.ORIENTATION_NORMAL);

        int angleToRotate = 0;
        switch ( orientation)
        {
            case ExifInterface.ORIENTATION_ROTATE_90:
                angleToRotate = 90;
                break;
            case ExifInterface.ORIENTATION_ROTATE_270:
                angleToRotate = 270;
                break;
        }
        try {
            // With no rotation, the decoded bitmap is returned directly, which skips an extra
            // full-size copy.
            if (angleToRotate == 0) {
                return BitmapFactory.decodeFile(imageFile);
            }
            Matrix mat = new Matrix();
            mat.postRotate( angleToRotate );

            Bitmap originalBitmap = BitmapFactory.decodeFile(imageFile);
            if (originalBitmap == null) {
                return null;
            }
            // Rotating by 90 or 270 swaps the sides, so a 4000x3000 decode becomes 3000x4000;
            // filter=true smooths the resampling.
            return Bitmap.createBitmap(originalBitmap, 0, 0, originalBitmap.getWidth(), originalBitmap.getHeight(), mat, true);
        } catch ( OutOfMemoryError e)
        {
            e.printStackTrace();
            return null;
        }

    }

    /**
     * scale {@link Bitmap}
     * @param bmp
     * @return scaled {@link Bitmap}
     */
    public static Bitmap getScaledImage( Bitmap bmp )
    {
        // Scales down only, to a height of 800 with the width kept proportional and truncated;
        // 1200x1600 gives ratio 0.5 and a 600x800 result, while any height of 800 or less is
        // returned unchanged.
        int maxHeight = 800;
        // A bitmap that could not be decoded or rotated (null) stays null.
        if ( bmp != null && bmp.getHeight() > maxHeight )
        {
            float ratio = (float) maxHeight / (float) bmp.getHeight();
            int maxWidth = (int)( bmp.getWidth() * ratio );
            return Bitmap.createScaledBitmap( bmp, maxWidth, maxHeight, true );

        }else
        {
            return bmp;
        }

    }

    public static Bitmap getThumbnailToSend( Bitmap bmp )
    {
        Bitmap squareBitmap ;

        // Crops a centered square whose side is the shorter side; for 400x300 the left offset is
        // 200-150=50, giving a 300x300 square that is then scaled to the avatar size.
        if ( bmp.getWidth() >= bmp.getHeight()  )
        {
            squareBitmap = Bitmap.createBitmap(

                    bmp,
                    bmp.getWidth()/2 - bmp.getHeight()/2,
                    0,
                    bmp.getHeight(),
                    bmp.getHeight()
            );
        }
        else
        {
            squareBitmap = Bitmap.createBitmap(
                    bmp,
                    0,
                    bmp.getHeight()/2 - bmp.getWidth()/2,
                    bmp.getWidth(),
                    bmp.getWidth()
            );
        }

        return Bitmap.createScaledBitmap( squareBitmap, AVATAR_THUMBNAIL_SIZE, AVATAR_THUMBNAIL_SIZE, true );


    }


    /**
     * scale {@link Bitmap}
     * @param bmp
     * @param maxWidth
     * @return
     */
    public static Bitmap getScaledImageToThumbnail( Bitmap bmp, int maxWidth )
    {
        // Caps the width at maxWidth and scales the height by the same ratio; 960x720 with
        // maxWidth 480 gives ratio 0.5 and 480x360. Narrower bitmaps come back unchanged, and bmp
        // must not be null.
        if ( bmp.getWidth() > maxWidth )
        {
            float ratio = (float) maxWidth / (float) bmp.getWidth();
            int maxHeight = (int)( bmp.getHeight() * ratio );
            return Bitmap.createScaledBitmap( bmp, maxWidth, maxHeight, true );

        }else
        {
            return bmp;
        }

    }

    /**
     * scale {@link Bitmap} to the image to send
     * @param bmp
     * @return
     */
    public static Bitmap getScaledChatImage( Bitmap bmp )
    {
        // Leaves images with both sides under 2048 as they are; otherwise the longer side becomes
        // 2048, so 4096x3072 gives ratio 0.5 and 2048x1536. A side of exactly 2048 takes the
        // scaling branch with ratio 1.
        int maxSize = 2048;

        if ( bmp.getWidth() < maxSize && bmp.getHeight() < maxSize )
        {
            return bmp;

        }else
        {
            int largeSide = bmp.getWidth() > bmp.getHeight() ? bmp.getWidth() : bmp.getHeight();

            float ratio = maxSize / (float) largeSide;

            int finalWidth = (int)( bmp.getWidth() * ratio );
            int finalHeight = (int)( bmp.getHeight() * ratio );

            return Bitmap.createScaledBitmap( bmp, finalWidth, finalHeight, true );
        }

    }

    // scaled bitmap to the largest side
    public static Bitmap getScaledImage( Bitmap bmp, int maxSize )
    {
        // Same as getScaledChatImage but with a caller-chosen limit: once either side reaches
        // maxSize, the longer side is set to maxSize.
        if ( bmp.getWidth() < maxSize && bmp.getHeight() < maxSize )
        {
            return bmp;

        }else
        {
            int largeSide = bmp.getWidth() > bmp.getHeight() ? bmp.getWidth() : bmp.getHeight();

            float ratio = maxSize / (float) largeSide;

            int finalWidth = (int)( bmp.getWidth() * ratio );
            int finalHeight = (int)( bmp.getHeight() * ratio );

            return Bitmap.createScaledBitmap( bmp, finalWidth, finalHeight, true );
        }

    }

    // scaled bitmap to the smallest side
    public static Bitmap getScaledImageToSmallestSide( Bitmap bmp, int maxSize )
    {
        // Once either side reaches maxSize, the shorter side is set to maxSize, which can enlarge
        // the image: with 800, 1600x1200 becomes 1066x800, but 1000x500 becomes 1600x800.
        if ( bmp.getWidth() < maxSize && bmp.getHeight() < maxSize )
        {
            return bmp;

        }else
        {
            int smallSide = bmp.getWidth() < bmp.getHeight() ? bmp.getWidth() : bmp.getHeight();

            float ratio = maxSize / (float) smallSide;

            int finalWidth = (int)( bmp.getWidth() * ratio );
            int finalHeight = (int)( bmp.getHeight() * ratio );

            return Bitmap.createScaledBitmap( bmp, finalWidth, finalHeight, true );
        }

    }



    /**
     * compress {@link Bitmap} to byte array
     * @param bmp
     * @return
     */
    public static byte[] getBytesFromBitmapWithCompress(  Bitmap bmp )
    {
        // Makes a single JPEG pass at QUALITY_DEFAULT with no size limit, unlike the loops in
        // getBytesForSendingBitmap and getBytesFromThumbnailBitmap.
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        bmp.compress(  Bitmap.CompressFormat.JPEG, QUALITY_DEFAULT, outputStream );

        return outputStream.toByteArray();
    }

    public static byte[] getBytesForSendingBitmap( Bitmap bitmap )
    {
        // Normalizes the shorter side to 800 before compressing, so the byte-size loop starts from
        // a bounded resolution.
        Bitmap scaledBitmap = getScaledImageToSmallestSide( bitmap, 800 );

        int quality = QUALITY_DEFAULT;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        scaledBitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);

        Log.w("SPRAY", "bitmap default compress " + out.size() );

        // Each pass lowers the quality by 10 while the output is over 250000 bytes; the quality
        // check comes before the decrement, so the attempts run 75, 65, 55, 45 and then 35 at
        // most, and the last result is returned even if it is still too large.
        while ( out.size() > MAX_FILE_BYTES && quality > QUALITY_MIN  ){

            try
            {
                // reset empties the buffer so the next compress replaces the previous attempt
                // instead of appending to it.
                out.close();
                // smaller Quality
                out.reset();
                out.flush();
            }
            catch (IOException e) {
                e.printStackTrace();
                // A new empty stream gives the same fresh start if the reset path throws.
                out = new ByteArrayOutputStream();
            }

            // lower quality by 10
            quality -= 10;

            scaledBitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);

            Log.w("SPRAY", "bitmap resized to " + out.size() );


        }

        return out.toByteArray();

    }

    /**
     * Caps the thumbnail width at 480 px, keeping the aspect ratio.
     */
    public static Bitmap getThumbnailBitmap( Bitmap bitmap )
    {
        int maxSize = 480;

        return getScaledImageToThumbnail( bitmap, maxSize );

    }

    /**
     * Uses the same quality-lowering loop as getBytesForSendingBitmap but with no scaling first;
     * the caller passes an already scaled bitmap, for example from getThumbnailBitmap.
     */
    public static byte[] getBytesFromThumbnailBitmap( Bitmap scaledBitmap )
    {

        int quality = QUALITY_DEFAULT;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        scaledBitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);

        Log.w("SPRAY", "bitmap default compress " + out.size() );

        while ( out.size() > MAX_FILE_BYTES && quality > QUALITY_MIN  ){

            try
            {
                out.close();
                // smaller Quality
                out.reset();
                out.flush();
            }
            catch (IOException e) {
                e.printStackTrace();
                out = new ByteArrayOutputStream();
            }

            // lower quality by 10
            quality -= 10;

            scaledBitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);

            Log.w("SPRAY", "bitmap resized to " + out.size() );


        }

        return out.toByteArray();

    }

    /**
     * Formats the bitmap size as "{width, height}", for example "{480, 360}".
     */
    public static String getThumbnailSizeText( Bitmap bmp )
    {
        return "{" + bmp.getWidth() +", " + bmp.getHeight() +"}";
    }

    public static String getThumbnailSizeTextFromConstants(int w, int h )
    {
        return "{" + w +", " + h +"}";
    }

    /**
     * Hides the soft keyboard using the field's window token; a null field or context makes this a
     * no-op.
     */
    public static void hideKeyboard(EditText editText, Context context)
    {
        if ( editText != null && context !=null )
        {
            InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow( editText.getWindowToken(), 0 );

        }
    }

    public static void manageKeyboard(EditText editText, Context context, boolean isShow )
    {
        if ( editText != null && context !=null )
        {
            InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
            if ( isShow )
            {
                // Focus is requested first so the input method has a focused view to show against.
                editText.requestFocus();
                imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
            }
            else
            {
                imm.hideSoftInputFromWindow( editText.getWindowToken(), 0 );
            }

        }
    }

    /**
     * Takes meters: below 1000 the value is truncated to whole meters, 1000 up to 9999.9 passes
     * kilometers to the decimal format (2500 gives 2.5), and 10000 or more uses the format without
     * decimals.
     */
    public static  String formatMetricDistance(float distance, Context context ) {
        String s;
        if(distance >= 1000 && distance <10000) {
            s = String.format( context.getResources().getString( R.string.meters_format ), distance / 1000);
        } else if(distance >= 10000) {
            s = String.format( context.getResources().getString( R.string.meters_format_without_decimal ), distance / 1000);
        } else {
            int _distance = (int)distance;
            s = String.format( context.getResources().getString( R.string.distance_format ), _distance );
        }

        return s;
    }

    /**
     * Whole-number variant: 1000 or more is integer-divided into kilometers, so 1999 becomes 1.
     */
    public static String formatMetricDistanceInteger( int distance, Context context ) {
        String s;
        if(distance >= 1000) {
            s = String.format( context.getResources().getString( R.string.meters_format_integer ), distance / 1000);
        } else {
            s = String.format( context.getResources().getString( R.string.distance_format ), distance );
        }

        return s;
    }

    /**
     * Takes feet: below 5280 the value is truncated to whole feet, 5280 up to 52799 passes miles
     * to the decimal format (7920 gives 1.5), and 52800 or more uses the format without decimals.
     */
    public static String formatImperialDistance(float distance,
                                                Context context )
    {
        String s;
        if(distance >= FEET_IN_A_MILE &&
                distance < FEET_IN_A_MILE * 10) {
            s = String.format( context.getResources().getString( R.string.miles_format ),
                    distance / FEET_IN_A_MILE);
        } else if(distance >= FEET_IN_A_MILE) {
            s = String.format( context.getResources().getString( R.string.miles_format_without_decimal ),
                    distance / FEET_IN_A_MILE);
        } else {
            s = String.format(
                    context.getResources().getString( R.string.feet_format_without_decimal ),
                    (int)distance );
        }
        return s;
    }

    /**
     * Like formatImperialDistance but without the decimal-miles range; any distance of at least a
     * mile uses the format without decimals.
     */
    public static String formatImperialDistanceInteger(float distance,
                                                Context context )
    {
        String s;
        if(distance >= FEET_IN_A_MILE) {
            s = String.format( context.getResources().getString( R.string.miles_format_without_decimal ), distance / FEET_IN_A_MILE);
        } else {
            s = String.format(
                    context.getResources().getString( R.string.feet_format_without_decimal ),
                    (int)distance );
        }
        return s;
    }

    /**
     * The input is meters; the imperial path first converts to whole feet, so the fraction is lost
     * before formatting.
     */
    public static String formatDistance( float distance, Context context, boolean showMiles ){
        String distanceString ;
        if(showMiles) {
            distanceString = formatImperialDistance(feetFromMeters(distance), context);
        }
        else {
            distanceString = formatMetricDistance(distance, context);
        }

        return distanceString;

    }

    /**
     * get distance in feets from meters
     * @param distanceInMeters
     * @return
     */
    public static int feetFromMeters( float distanceInMeters )
    {
        // Multiplies by 3.28 and truncates toward zero, so 10.5 m (34.44 ft) gives 34.
        return (int) ( FEET_IN_A_METER * distanceInMeters );
    }

    /**
     * Creates a new MediaPlayer for each call and resets and releases it in its completion
     * listener, so each playback frees its own player; a null context plays nothing.
     */
    public static void playSound( Context context, int idResource ){
        if(context != null){
            MediaPlayer mp = MediaPlayer.create(context, idResource );
            mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
            {
                @Override
                public void onCompletion( MediaPlayer mp )
                {
                    mp.reset();
                    mp.release();
                }
            });
            mp.start();
        }
    }

    /**
     * Removes the posted notification by its tag (the room id) and its id, then deletes the
     * matching stored record so the two stay in step.
     */
    public static void cancelNotification(Context ctx, String roomId, int notifyId, NotificationDao repo )
    {
        String ns = Context.NOTIFICATION_SERVICE;
        NotificationManager nMgr = (NotificationManager) ctx.getSystemService(ns);
        nMgr.cancel(roomId, notifyId);

        repo.deleteNotification( notifyId, roomId );
    }

    /**
     * Removes only the posted notification; the stored record in repo is left as it is.
     */
    public static void cancelNotificationWithoutDeleting(Context ctx, String roomId, int notifyId, NotificationDao repo )
    {
        String ns = Context.NOTIFICATION_SERVICE;
        NotificationManager nMgr = (NotificationManager) ctx.getSystemService(ns);
        nMgr.cancel(roomId, notifyId);
    }

    public static void cancelGroupNotification(Context context, NotificationDao repo )
    {
        String ns = Context.NOTIFICATION_SERVICE;
        NotificationManager nMgr = (NotificationManager) context.getSystemService(ns);
        // Cancels the messages summary (tagged with its group, id NOTIFICATIONS_TYPE_MESSAGES) and
        // removes every stored record of that type.
        nMgr.cancel("group_messages", NOTIFICATIONS_TYPE_MESSAGES );
        repo.deleteNotificationsForType(NOTIFICATIONS_TYPE_MESSAGES);
    }




    /**
     * True only when there is an active network that is connected or connecting; a null context or
     * no active network gives false.
     */
    public static boolean isConnection(Context context) {
        boolean isConnection = false;
        if ( context != null ) {
            ConnectivityManager conMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = conMgr.getActiveNetworkInfo();
            if ( info != null && info.isConnectedOrConnecting() ) {
                isConnection = true;
            }
        }
        return isConnection;
    }

    /**
     * Enabled when either the GPS or the network provider is on; an exception from either check
     * counts as that provider being off.
     */
    public static boolean isLocationEnabled( Context context ){
        boolean location_enabled = false;
        if ( context != null ) {
            LocationManager lm = null;
            boolean gps_enabled = false, network_enabled = false;

            if (lm == null) {
                lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            }

            try {
                gps_enabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            try {
                network_enabled = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            if (gps_enabled || network_enabled) {
                location_enabled = true;
            }
        }
        return location_enabled;
    }

    /**
     * A disabled account shows the localized deleted-user string instead of its stored name.
     */
    public static String getDisplayNameForUser(User user, Context context ){
        if ( user.isDisabled() )
        {
            return context.getString(R.string.user_deleted);
        }
        else
        {
            return user.getDisplayName();
        }
    }

    /**
     * Strips characters that are neither alphanumeric nor whitespace, splits on spaces and drops
     * empty pieces, then uppercases the first letters of the first and last words. "  anna-maria
     * van dijk!" gives "AD"; null, or text with no alphanumerics such as "!!!", gives "?".
     */
    public static String getInitials(String s) {
        String initials = "?";
        if (s != null) {
            s = s.replaceAll( "[^\\p{Alnum}\\s]", "" );
            String[] strings = s.split(" ");
            List<String> list = removeEmptyString(strings);
            try {
                if (list != null && list.size() > 0) {
                    if (list.size() == 1) {
                        initials = list.get(0).substring(0, 1);
                    } else {
                        initials = list.get(0).substring(0, 1) + list.get(list.size() - 1).substring(0, 1);
                    }
                }
            } catch (StringIndexOutOfBoundsException sioobe) {
                sioobe.printStackTrace();
            }
            initials = initials.toUpperCase();
        }
        return initials;
    }

    /**
     * Never returns null; null or empty input gives an empty list.
     */
    private static List<String> removeEmptyString(String[] items) {
        List<String> strings = new ArrayList<String>();
        if ( items != null && items.length > 0 )
        {
            for ( String item : items ) {
                if ( !item.isEmpty() ) {
                    strings.add(item);
                }
            }
        }

        return strings;
    }

    /**
     * Looks up the platform's status_bar_height dimension by name; returns 0 when it is not found
     * or the context is null.
     */
    public static int getStatusBarHeight( Context context) {
        int result = 0;
        if ( context != null )
        {
            int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
            if (resourceId > 0) {
                result = context.getResources().getDimensionPixelSize(resourceId);
            }
        }

        return result;
    }

    /**
     * Resolves actionBarSize from the current theme in pixels, with 0 when the theme does not
     * define it; recycle hands the TypedArray back after use.
     */
    public static int getActionBarHeight( Context context )
    {
        int result = 0;
        if ( context != null ) {
            TypedArray styledAttributes = context.getTheme().obtainStyledAttributes(new int[]{android.R.attr.actionBarSize});
            result = (int) styledAttributes.getDimension(0, 0);
            styledAttributes.recycle();
        }

        return result;
    }

    /**
     * Avoids repeating the manufacturer when the model already begins with it (a case-sensitive
     * check); manufacturer "acme" with model "X1" gives "Acme X1".
     */
    public static String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL ;
        if (model.startsWith(manufacturer)) {
            return capitalize(model);
        } else {
            return capitalize(manufacturer) + " " + model;
        }
    }


    /**
     * Uppercases only the first character; null or empty input gives "".
     */
    private static String capitalize(String s) {
        if (s == null || s.length() == 0) {
            return "";
        }
        char first = s.charAt(0);
        if (Character.isUpperCase(first)) {
            return s;
        } else {
            return Character.toUpperCase(first) + s.substring(1);
        }
    }

    /**
     * Finishing the caller after opening the tabs screen keeps Back from returning to it.
     */
    public static void openInbox( Activity activity )
    {
        Intent mainActivity = new Intent(activity, TabsActivity.class);

        activity.startActivity( mainActivity );
        activity.finish();
    }

    /**
     * True when the current Parse user has a display name that is not blank; a logged-in user must
     * exist, since the result of getCurrentUser is dereferenced directly.
     */
    public static boolean isCurrentUserAvailable()
    {
        UserParse userParse = (UserParse) ParseUser.getCurrentUser();
        if ( userParse.getDisplayName() != null && !userParse.getDisplayName().trim().isEmpty() )
        {
            return true;
        }
        else
         {
             return false;
         }
    }

    /**
     * Opens profile editing with edit_mode set to 1, finishes the caller and replaces the default
     * transition with a fade.
     */
    public static void openUserProfile( Activity activity )
    {
        Intent editProfileIntent = new Intent(activity, EditProfileActivity.class);
        editProfileIntent.putExtra( "edit_mode", 1 );

        activity.startActivity( editProfileIntent );
        activity.finish();
        activity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    /**
     * Unlike openInbox and openUserProfile, this leaves the calling activity running.
     */
    public static void openLoginActivity( Activity activity )
    {
        Intent loginActivity = new Intent(activity, LoginActivity.class);

        activity.startActivity( loginActivity );
    }


    /**
     * Sends users who have a display name to the inbox and the rest to profile editing; both paths
     * finish the caller.
     */
    public static void checkUserAndOpenNextActivity( Activity activity )
    {
        if ( activity != null  )
        {
            if ( Utils.isCurrentUserAvailable() )
            {
                Utils.openInbox(activity);

            }
            else
            {
                Utils.openUserProfile(activity);
            }
        }
    }

    public static void openChat( Room room, Activity activity )
    {
        Utils.openChatWithContactUsers( null, room, activity );
    }

    /**
     * Passes the room id, and adds the contacts as a parcelable list only when the list is
     * non-empty; a null room or activity logs an error and opens nothing.
     */
    public static void openChatWithContactUsers( List<ContactUser> usersList, Room room, Activity activity )
    {
        if ( room != null && activity != null  ) {

            Intent intent = new Intent( activity, ChatActivity.class );
            intent.putExtra( "roomId", room.getId() );

            if ( usersList != null && usersList.size() > 0 )
            {
                intent.putParcelableArrayListExtra( "ParcelableContactUser", ParcelableContactUser.getParcelableContactUserList( usersList ) );
            }

            activity.startActivity( intent );
        }
        else
        {
            Log.e("SPRAY", "cannot open chat: room or activity is null");
        }
    }

    /**
     * Builds an intent to this app's system details screen, identified by its package name in the
     * data Uri.
     */
    public static Intent getIntentToOpenAppSettings()
    {
        Intent settingsIntent = new Intent();
        settingsIntent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        settingsIntent.setData( Uri.parse( "package:com.syrenor.spray" ) );

        return settingsIntent;
    }

    /**
     * Each CountryCodes entry is read as "dialCode,countryId"; an entry such as "44,GB" that
     * matches the default locale's country yields a CodeArea with "+44", "GB" and the country's
     * localized display name. No match gives null.
     */
    public static CodeArea getCurrentCodeArea( Context context )
    {
        Locale locale = Locale.getDefault();

        String countryID = locale.getCountry().toUpperCase();

        String[] countryCodes = context.getResources().getStringArray(R.array.CountryCodes);

        for ( int i = 0; i < countryCodes.length; i++ )
        {
            String[] parts = countryCodes[ i ].split(",");
            if ( parts[ 1 ].trim().equals( countryID.trim() ) )
            {
                Locale countryLocale = new Locale( "", parts[ 1 ] );
                return new CodeArea( "+" + parts[ 0 ], parts[ 1 ], countryLocale.getDisplayName() );
            }
        }

        return null;

    }

    /**
     * Links the installation to the current user and to the invitation code under campaignId when
     * they are present, records the device name and SDK level, and saves without blocking the
     * caller.
     */
    public static void setParseInstallation( String invitationCode )
    {

        ParseInstallation installation = ParseInstallation.getCurrentInstallation();
        if ( UserParse.getCurrentUser() != null )
            installation.put("user", UserParse.getCurrentUser());

        if( invitationCode != null )
            installation.put("campaignId", invitationCode);

        installation.put("deviceModel", Utils.getDeviceName());
        installation.put("systemVersion", Build.VERSION.SDK_INT);
        installation.saveInBackground();
    }

    /**
     * The result takes first's runtime array type and has first's elements followed by second's;
     * [a, b] and [c] give [a, b, c].
     */
    public static <T> T[] concat(T[] first, T[] second) {
        T[] result = Arrays.copyOf(first, first.length + second.length);
        System.arraycopy(second, 0, result, first.length, second.length);
        return result;
    }

    /**
     * Returns -1, 0 or 1 for less than, equal to or greater than.
     */
    public static int compare(long x, long y) {
        return (x < y) ? -1 : ((x == y) ? 0 : 1);
    }

    /**
     * Numbers that already start with "+" are returned unchanged. Others get the given countryCode
     * prefixed exactly as passed, or the dial code from the device locale, for example "+44" +
     * "5551234"; when neither is available, the original is returned. A null number gives null.
     */
    public static String preparePhoneNumber( String cellFromDB, String countryCode, Context context )
    {
        String preparedPhone = null;
        if ( cellFromDB != null && cellFromDB.substring( 0, 1 ).equals( "+" ) == false ) {
            if ( countryCode != null ) {

                preparedPhone = countryCode + cellFromDB;
            } else {

                CodeArea cdArea = getCurrentCodeArea(context);

                if ( cdArea != null ){
                    preparedPhone = cdArea.getCode() +  cellFromDB;
                }
            }
        }

        if( preparedPhone != null )
            return preparedPhone;
        else
            return cellFromDB;
    }
}
