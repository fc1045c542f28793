/*
 * Lets an activity get image files from the camera or from a multi-select album screen, and offers
 * helpers to decode, rotate, downscale and save images. showAlertPicker shows a list dialog, and
 * the chosen button notifies the optional listener and starts an activity for result with
 * RequestCode_Camera or RequestCode_Album. The host activity must pass its own onActivityResult
 * call to this object's onActivityResult, which turns the result into a list of File objects. For
 * the camera, the target path is kept both in uploadImageUrl and in the "MyImagePicker"
 * preferences, so a new instance can recover it after the activity is recreated.
 */
package com.telroren.app.framework.ImagePicker;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.view.View;

import com.darsh.multipleimageselect.activities.AlbumSelectActivity;
import com.darsh.multipleimageselect.models.Image;
import com.telroren.app.R;
import com.telroren.app.framework.alertview.weDateAlertView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

public class ImagePicker {

    /**
     * Values for the type argument of showAlertPicker; any value other than the camera-only or
     * album-only ones gives both choices.
     */
    public final static int Type_CameraAndAlbum = 0;
    public final static int Type_CameraOnly = 1;
    public final static int Type_AlbumOnly = 2;
    /**
     * Request codes passed to startActivityForResult and matched in onActivityResult; results with
     * other codes do not belong to this picker.
     */
    public final static int RequestCode_Camera = 4001;
    public final static int RequestCode_Album = 4002;
    public final static String SharedPreferences_ImagePicker_Url = "SharedPreferences_ImagePicker_Url";

    /**
     * Absolute path of the JPEG the camera app is asked to write; it is set when the camera button
     * is pressed and read back in onCaptureImageResult.
     */
    public String uploadImageUrl;

    /**
     * Sent as the "limit" extra to the album screen, capping how many images can be chosen.
     */
    public int canSelectFileCount = 1;
    public ImagePickerListener mListener;
    /**
     * String resource IDs, used both to look up label text and as the keys passed to addButton and
     * removeButton; because they are public and static, changing one affects every picker.
     */
    public static int String_FromAlbum = R.string.general_album;
    public static int String_FromCamera = R.string.general_camera;
    public static int String_FromCancel = R.string.general_cancel;

    public interface ImagePickerListener {
        void didImagePickerChooseCamera(ImagePicker picker);
        void didImagePickerChooseAlbum(ImagePicker picker);
        void didImagePickerCancelled(ImagePicker picker);
    }


    public void showAlertPicker(Activity activity, int  type, String title) {
        ArrayList<CharSequence> itemArray = new ArrayList<>();
        if(type == Type_CameraOnly) itemArray.add(activity.getResources().getString(String_FromCamera));
        else if(type == Type_AlbumOnly) itemArray.add(activity.getResources().getString(String_FromAlbum));
        else {
            itemArray.add(activity.getResources().getString(String_FromCamera));
            itemArray.add(activity.getResources().getString(String_FromAlbum));
        }
        itemArray.add(activity.getResources().getString(String_FromCancel));
        CharSequence[] itemButtonArray = itemArray.toArray(new CharSequence[itemArray.size()]);

        weDateAlertView mAlert = new weDateAlertView(activity);
        mAlert.setTitle(title);

        // Both buttons are registered first; the one that type does not want is taken off by its
        // key further down.
        mAlert.addButton(String_FromCamera, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener is told before the intent starts, so it learns of the choice even
                // if the camera never returns.
                if(mListener != null) mListener.didImagePickerChooseCamera(ImagePicker.this);
                Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                // Photos go into an app-specific external "browser-photos" folder, and mkdirs does
                // nothing when it already exists. The file name is the current time in
                // milliseconds, so each capture gets a new file.
                File file = new File(activity.getApplicationContext().getExternalFilesDir(Environment.DIRECTORY_PICTURES).getAbsolutePath() + File.separator + "browser-photos");
                file.mkdirs();

                ImagePicker.this.uploadImageUrl = file.getAbsolutePath() + File.separator + System.currentTimeMillis() + ".jpg";

                // commit writes synchronously, so the path is stored before the camera app takes
                // over and this process may be killed.
                SharedPreferences myPrefs = activity.getSharedPreferences("MyImagePicker", Context.MODE_PRIVATE);
                SharedPreferences.Editor prefsEditor = myPrefs.edit();
                prefsEditor.putString(SharedPreferences_ImagePicker_Url, ImagePicker.this.uploadImageUrl);
                prefsEditor.commit();

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    File imagePath = new File(ImagePicker.this.uploadImageUrl);
                    takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileprovider", imagePath));
                } else {
                    takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(uploadImageUrl)));
                }

                activity.startActivityForResult(takePictureIntent, RequestCode_Camera);

            }
        });

        mAlert.addButton(String_FromAlbum, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(mListener != null) mListener.didImagePickerChooseAlbum(ImagePicker.this);
                // Opens the library's album screen, which returns the selection under the "images"
                // extra that onSelectImagesFromGalleryResult reads.
                Intent intent = new Intent(activity, AlbumSelectActivity.class);
                intent.putExtra("limit", ImagePicker.this.canSelectFileCount);
                activity.startActivityForResult(intent, RequestCode_Album);
            }
        });

        if(type == Type_CameraOnly) mAlert.removeButton(String_FromAlbum);
        else if(type == Type_AlbumOnly) mAlert.removeButton(String_FromCamera);

        mAlert.addButton(String_FromCancel, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(mListener != null) mListener.didImagePickerCancelled(ImagePicker.this);
            }
        });

        mAlert.setIsList(true);
        mAlert.show(activity);
    }

    /**
     * Returns null when the request code is not one of this picker's, an empty list when the user
     * cancelled, and otherwise the picked files, so callers can tell "not mine" from "nothing
     * picked" by checking for null.
     */
    public ArrayList<File> onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {

        if(requestCode == RequestCode_Album){
            if (resultCode == Activity.RESULT_OK) {
                return onSelectImagesFromGalleryResult(data);
            }else{
                return new ArrayList<>();
            }
        }else if(requestCode == RequestCode_Camera){
            if(resultCode == Activity.RESULT_OK){
                return onCaptureImageResult(activity);
            }else{
                return new ArrayList<>();
            }
        }else{
            return null;
        }
    }

    /**
     * The camera writes to the path chosen before launch, so no intent data is read. The field is
     * reloaded from preferences only when it is null, as after the activity was recreated, and the
     * stored key is then cleared. Whether the file exists is not checked.
     */
    private ArrayList<File> onCaptureImageResult(Activity activity) {

        ArrayList<File> files = new ArrayList<>();

        if(this.uploadImageUrl == null) {
            SharedPreferences myPrefs = activity.getSharedPreferences("MyImagePicker", Context.MODE_PRIVATE);
            this.uploadImageUrl = myPrefs.getString(SharedPreferences_ImagePicker_Url, "");
            SharedPreferences.Editor prefsEditor = myPrefs.edit();
            prefsEditor.remove(SharedPreferences_ImagePicker_Url);
            prefsEditor.apply();
        }
        File file = new File(this.uploadImageUrl);

        files.add(file);
        return files;
    }


    /**
     * Reads through the content resolver, so both file and content URIs work. Returns null when
     * the URI cannot be opened or the data cannot be decoded. An inSampleSize below 1 acts as 1,
     * which gives full size.
     */
    private static Bitmap decodeBitmap(Context context, Uri theUri, int sampleSize){
        Bitmap actuallyUsableBitmap = null;

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = sampleSize;


        AssetFileDescriptor fileDescriptor = null;
        try{
            fileDescriptor = context.getContentResolver().openAssetFileDescriptor(theUri , "r");
        }catch (FileNotFoundException e){
            e.printStackTrace();
        }
        if (fileDescriptor == null) return null;

        try {
            actuallyUsableBitmap = BitmapFactory.decodeFileDescriptor(fileDescriptor.getFileDescriptor(), null, options);
        } finally {
            try {
                fileDescriptor.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return actuallyUsableBitmap;
    }

    /**
     * Maps the EXIF orientation tag to clockwise degrees; for example, ORIENTATION_ROTATE_90 gives
     * 90. Mirrored orientations and any read failure give 0, which leaves the bitmap as it is. The
     * EXIF data is read from getPath, so this suits file URIs.
     */
    private static int getRotationFromCamera(Context context , Uri imageFile   ){
        int rotate = 0;
        try {

            context.getContentResolver().notifyChange(imageFile, null);
            ExifInterface exif = null;
            exif = new ExifInterface(imageFile.getPath());


            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_270:
                    rotate = 270;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    rotate = 180;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_90:
                    rotate = 90;
                    break;
                default:
                    rotate = 0;
                    break;
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return rotate;

    }

    /**
     * Returns the input unchanged for 0. Otherwise it returns a new bitmap, with width and height
     * swapped for 90 or 270, and filtering smooths the resampled pixels.
     */
    private static Bitmap rotate(Bitmap bitmap, int rotation) {
        if(rotation!=0) {
            Matrix matrix = new Matrix();
            matrix.postRotate(rotation);
            bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        }
        return bitmap;
    }

    /**
     * Decodes the file at full size and turns it upright using its EXIF orientation; for example,
     * a 4000x3000 photo tagged 90 comes back as 3000x4000.
     */
    public static Bitmap getImageFromResult(Context context, File file)
    {
        Uri contentUri = Uri.fromFile(file);
        int sampleSize [] = new int[]{5,3,2,1};

        Bitmap bitmap = decodeBitmap(context , contentUri , 0);
        return rotate(bitmap, getRotationFromCamera(context, contentUri));
    }


    /**
     * Writes the bitmap as PNG, replacing any existing content; PNG is lossless, so the quality
     * argument has no effect. Failures are only printed, so the caller is not told when the write
     * failed.
     */
    public void saveBitmap( Bitmap bitmap , File file ){

        FileOutputStream out = null;

        try {
            out = new FileOutputStream(file.getAbsoluteFile());
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (out != null) {
                    out.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }

        }

    }

    /**
     * Each selected Image's path becomes a File, and a null intent gives an empty list.
     */
    private ArrayList<File> onSelectImagesFromGalleryResult(Intent data) {
        ArrayList<File> files = new ArrayList<>();
        if (data != null) {
            ArrayList<Image> images =
                    data.getParcelableArrayListExtra("images");

            for (Image image : images) {
                String path = image.path;
                File file = new File(path);
                files.add(file);
            }
        }
        return files;
    }

    // Returns the file itself when it is small enough, otherwise a downsampled bitmap.
    public static Object resizeImageWithSize(File file ,int maxSize) {

        try{

            if(file.exists()){

                // Files of at most 1024000 bytes are returned untouched, and larger ones are
                // decoded in two passes.
                if(file.length() > 1024000){
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inPreferredConfig = Bitmap.Config.ARGB_8888;
                    // The first pass reads only the dimensions into outWidth and outHeight,
                    // without allocating pixels.
                    options.inJustDecodeBounds = true;

                    BitmapFactory.decodeFile(file.getPath(),options);
                    int scale = 1;
                    // Doubles the sample size until both sides fit within 3200 pixels; a
                    // 6400x4800 image stops at scale 2. Powers of two are used because the decoder
                    // may round a non-power-of-two scale down.
                    while (options.outWidth / scale > 3200|| options.outHeight / scale > 3200) {
                        scale *= 2;
                    }
                    options.inSampleSize = scale;
                    // The second pass decodes the pixels at the chosen scale; with ARGB_8888 each
                    // pixel takes four bytes, so a 3200x3200 result needs about 41 MB.
                    options.inJustDecodeBounds = false;

                    return BitmapFactory.decodeFile(file.getPath(),options);

                }else{
                    return file;
                }

            }



        }catch (Exception e){

        }

        // Reached when the file does not exist or any exception occurred, so callers must handle
        // null as well as File and Bitmap.
        return null;
    }




}
