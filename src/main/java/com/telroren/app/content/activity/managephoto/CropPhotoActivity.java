/*
 * Lets the user choose a square crop of one photo and sends the chosen rectangle to the server
 * through PhotoRequest. The screen needs both the image URI and the photo key from the intent
 * extras. It then asks for any saved crop and loads the image only after that answer, or its
 * error, arrives, applying the saved rectangle once loading completes. Saving crops
 * asynchronously, converts the rectangle for the applied rotation and posts it, and a finished
 * post returns RESULT_OK. The dim progress view is shown while a request or load is pending and
 * hidden on completion or error.
 */
package com.telroren.app.content.activity.managephoto;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.theartofdev.edmodo.cropper.CropImageView;
import com.telroren.app.R;
import com.telroren.app.content.global.AppGlobal;
import com.telroren.app.content.helper.GeneralHelper;
import com.telroren.app.framework.Pixel.AppPixel;
import com.telroren.app.framework.connection.ETConnection;
import com.telroren.app.request.PhotoRequest;

public class CropPhotoActivity extends AppCompatActivity implements CropImageView.OnSetImageUriCompleteListener, CropImageView.OnCropImageCompleteListener, PhotoRequest.Delegate {

    private CropImageView mCropImageView;

    private String imageUri = "";
    private String photoKey = "";
    private PhotoRequest mPhotoRequest;
    private RelativeLayout mViewProgress;
    /**
     * Saved crop rectangle from the server, in image pixels; stays null when the server gives no
     * usable values, and is read when the image finishes loading.
     */
    private Rect oriCropRect = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_crop_photo);

        Toolbar myToolbar = (Toolbar) findViewById(R.id.my_toolbar);
        setSupportActionBar(myToolbar);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowTitleEnabled(false);

        Intent mIntent = getIntent();
        // Both extras default to the empty string, so a missing or null extra leads to the error
        // toast and finish below.
        if (mIntent.hasExtra("imageUri") && mIntent.getStringExtra("imageUri")!=null) {
            imageUri = mIntent.getStringExtra("imageUri");
        }
        if (mIntent.hasExtra("photoKey") && mIntent.getStringExtra("photoKey")!=null) {
            photoKey = mIntent.getStringExtra("photoKey");
        }

        if (imageUri.isEmpty() || photoKey.isEmpty()) {
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.Error_Message_TryLater) ,Toast.LENGTH_LONG).show();
            finish();
        } else {
            mViewProgress = (RelativeLayout) findViewById(R.id.layoutDimView);
            // The dim view stays visible across the crop-data request and the image load that
            // follows it.
            mViewProgress.setVisibility(View.VISIBLE);

            //get crop rect data
            mPhotoRequest = new PhotoRequest(this);
            mPhotoRequest.mDelegate = this;
            // The image is not loaded here; the reply or error of this request starts the load, so
            // a saved rectangle can be applied once loading completes.
            mPhotoRequest.getCropData(photoKey);

            mCropImageView = (CropImageView) findViewById(R.id.cropImageView);
            mCropImageView.setAspectRatio(1, 1);
            mCropImageView.setScaleType(CropImageView.ScaleType.CENTER_INSIDE);
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
        AppPixel.setScreenName(this,"CropPhotoActivity");
    }

    // ========== Overrides ==========
    @Override
    protected void onStart() {
        super.onStart();

        // Listeners are removed again in onStop, so crop and load callbacks reach this activity
        // only while it is started.
        mCropImageView.setOnSetImageUriCompleteListener(this);
        mCropImageView.setOnCropImageCompleteListener(this);
    }

    @Override
    protected void onStop() {
        super.onStop();

        mCropImageView.setOnSetImageUriCompleteListener(null);
        mCropImageView.setOnCropImageCompleteListener(null);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_crop_photo, menu);
         return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        switch (item.getItemId()) {

            case android.R.id.home:
                finish();
                return true;

            case R.id.action_rotate:
                // Each press turns the image another 90 degrees; the total rotation comes back in
                // the crop result.
                mCropImageView.rotateImage(90);
                return true;

            case R.id.action_save:
                mViewProgress.setVisibility(View.VISIBLE);
                mCropImageView.getCroppedImageAsync();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    // ========== CropImageView Handles ==========
    @Override
    public void onCropImageComplete(CropImageView view, CropImageView.CropResult result) {
        if (result.getError() == null) {

            // With rotation 0, or any value not matched below, the rect's left and top are sent as
            // they are.
            int x = result.getCropRect().left;
            int y = result.getCropRect().top;

            if (result.getRotation() == 90) {
                // The view turns clockwise: for 90 degrees on a bitmap 1000 high, a crop of width
                // 200 at left 100 becomes y = 1000 - 200 - 100 = 700, and x takes the old top.
                x = result.getCropRect().top;
                y = mCropImageView.getOriBitmap().getHeight()-result.getCropRect().width() - result.getCropRect().left;
            } else if (result.getRotation() == 180) {
                // For 180 degrees both axes flip: on a bitmap 1000 wide and 800 high, a 200 by 300
                // crop at left 100, top 50 gives x = 1000 - 200 - 100 = 700 and y = 800 - 300 - 50
                // = 450.
                x = mCropImageView.getOriBitmap().getWidth()-result.getCropRect().width() - result.getCropRect().left;
                y = mCropImageView.getOriBitmap().getHeight()-result.getCropRect().height() - result.getCropRect().top;
            } else if (result.getRotation() == 270) {
                // For 270 degrees x uses the crop height and top: with the same numbers x = 1000 -
                // 300 - 50 = 650, and y takes the old left, 100.
                x = mCropImageView.getOriBitmap().getWidth()-result.getCropRect().height() - result.getCropRect().top;
                y = result.getCropRect().left;
            }

            // Width, height and rotation are sent unchanged alongside the recomputed origin, all
            // as strings; the reply arrives in didPhotoRequest_CropperFinished or
            // didPhotoRequest_Error.
            mPhotoRequest.cropper(photoKey,
                    String.valueOf(x),
                    String.valueOf(y),
                    String.valueOf(result.getCropRect().width()),
                    String.valueOf(result.getCropRect().height()),
                    String.valueOf(result.getRotation()));

        } else {
            // A crop failure hides the dim view and leaves the screen open so the user can try
            // again.
            mViewProgress.setVisibility(View.GONE);
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.Error_Message_TryNow) + "\n" + result.getError().getMessage() ,Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onSetImageUriComplete(CropImageView view, Uri uri, Exception error) {
        // The saved rectangle can only be applied once the image is in the view; the dim view is
        // hidden whether or not loading reported an error.
        if (oriCropRect!=null) {
            mCropImageView.setCropRect(oriCropRect);
        }
        mViewProgress.setVisibility(View.GONE);
    }

    // ========== PhotoRequest Delegate ==========
    @Override
    public void didPhotoRequest_SetHideOrShowPhotoFinished(String message) {
    }

    @Override
    public void didPhotoRequest_CropperFinished(String response) {
        // The response text is not read; any reply counts as success.
        setResult(Activity.RESULT_OK);
        finish();
    }

    @Override
    public void didPhotoRequest_GetCropDataFinished(String left, String top, String width, String height) {
        // Each value must be present, non-empty and not the text "null"; otherwise no rectangle is
        // kept and the image opens with the view's own crop frame. Non-numeric text would make
        // Integer.valueOf throw NumberFormatException.
        if (left!=null && !left.isEmpty() && !left.equals("null") &&
                top!=null && !top.isEmpty() && !top.equals("null") &&
                width!=null && !width.isEmpty() && !width.equals("null") &&
                height!=null && !height.isEmpty() && !height.equals("null")) {
            // Width and height become right and bottom edges: left 10, top 20, width 300, height
            // 300 gives Rect(10, 20, 310, 320).
            oriCropRect = new Rect(Integer.valueOf(left),
                    Integer.valueOf(top),
                    Integer.valueOf(left)+Integer.valueOf(width),
                    Integer.valueOf(top)+Integer.valueOf(height));
        }

        mCropImageView.setImageUriAsync(Uri.parse(imageUri));
    }

    @Override
    public void didPhotoRequest_Error(PhotoRequest thisRequest, int requestType, String errorMsg, final int redirectActionType, final int showPopUpType, ETConnection.ConnectionErrorType errorType, int responseCode) {
        // When GeneralHelper.isForceReLogin returns true, nothing else is done here.
        if (!GeneralHelper.isForceReLogin(this,errorType,responseCode)) {
            // Request type 5 still loads the image, just without a saved crop; other errors hide the
            // dim view and show an alert.
            if (requestType == PhotoRequest.PhotoRequestType_GetCropData) {
                mCropImageView.setImageUriAsync(Uri.parse(imageUri));
            } else {
                mViewProgress.setVisibility(View.GONE);
                AppGlobal.showAlertConfirmOnly(this, AppGlobal.showErrorMeesageWithType(this, errorMsg, errorType, this,thisRequest,requestType, responseCode), null);
            }
        }
    }
}
