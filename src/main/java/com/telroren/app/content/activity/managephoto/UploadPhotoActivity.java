/*
 * Lets the member manage profile photos, either as a three-column grid of existing photos or as a
 * popup prompt that only offers an upload button. onCreate picks the mode; in grid mode
 * PhotoRequest fetches the list, and didPhotoRequest_GetListFinished fills the grid, or falls back
 * to the popup when there are no photos. An upload runs uploadPhoto → startUploadPhoto →
 * selectImage → ImagePicker → onActivityResult. That fills a file queue, which doUploadNextImage
 * and doUploadImage drain one file at a time through WebViewRequest. didUploadPhoto tallies each
 * reply and resumes the queue, and doFinishedUploadPhoto reports the batch. The batch counters and
 * updateingPos are shared by these callbacks and guard what the user can do while a request is
 * pending.
 */
package com.telroren.app.content.activity.managephoto;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.TargetApi;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.content.res.AppCompatResources;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.telroren.app.R;
import com.telroren.app.content.activity.bottomview.MainContentActivity;
import com.telroren.app.content.global.AppGlobal;
import com.telroren.app.content.helper.AccountHelper;
import com.telroren.app.content.helper.AnimationHelper;
import com.telroren.app.content.helper.GeneralHelper;
import com.telroren.app.content.module.Member;
import com.telroren.app.content.module.Photo;
import com.telroren.app.framework.ImagePicker.ImagePicker;
import com.telroren.app.framework.Pixel.AppPixel;
import com.telroren.app.framework.alertview.weDateAlertView;
import com.telroren.app.framework.connection.ETConnection;
import com.telroren.app.framework.connection.authorization.TokenHelper;
import com.telroren.app.framework.connection.authorization.TokenInfo;
import com.telroren.app.request.PhotoRequest;
import com.telroren.app.request.webView.request.WebViewRequest;

import java.io.BufferedInputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.regex.Pattern;

/**
 * Serves as the delegate for three callback sources: PhotoRequest for list, remove, set-main and
 * error results, WebViewRequest for upload results, and ImagePicker for picker choices.
 */
public class UploadPhotoActivity extends AppCompatActivity implements  PhotoRequest.Delegate,
        WebViewRequest.WebViewRequestDelegate, ImagePicker.ImagePickerListener {

    private Button mBtnClose;
    private Button mBtnUploadPhoto;
    private RecyclerView recyclerView;
    private GridLayoutManager layoutManager;
    /**
     * True while the popup prompt is shown instead of the grid. It starts from the intent extra
     * and is reset by setupPopUpView and setupNormalView. It decides the exit animation, how keys
     * are handled, and whether a finished upload closes the screen or reloads the list.
     */
    private boolean isPopup = false;
    /**
     * Only read in doFinishedUploadPhoto; when true, a popup-mode upload reloads the list instead
     * of closing the screen.
     */
    private boolean isReload = false;
    /**
     * Shared with the adapter, so it is always refilled in place. Indexes 0 and 1 hold null
     * placeholders added in didPhotoRequest_GetListFinished, and real photos start at index 2.
     */
    private ArrayList<Photo> mDataset = new ArrayList<>();
    private MemberPhotoAdapter mMemberPhotoAdapter;
    private PhotoRequest mPhotoRequest;
    /**
     * -1 means no set-main or remove request is pending. Otherwise it holds the mDataset index of
     * the photo being changed, and grid item clicks are ignored until a list reload, an error or a
     * set-main reply resets it.
     */
    private int updateingPos = -1;
    private ImagePicker mPicker;
    private int SELECT_FILE_LIMIT = 10;
    private ImageView ivUploadIcon;
    private TextView tvUploading;
    private View mProgressView;
    private LinearLayout popup_bg;
    private LinearLayout upload_photo_layout;
    /**
     * Request code for CropPhotoActivity; a RESULT_OK reply only redraws the grid.
     */
    private int requestCode_CropActivity = 1001;
    /**
     * Queue of picked files, consumed from the front by doUploadNextImage; an empty list ends the
     * batch.
     */
    private ArrayList<File> mPickerFiles;
    /**
     * True while a queued file is being handled, so didUploadPhoto continues the queue instead of
     * finishing at once. It is cleared when the queue runs empty.
     */
    private boolean mUploadMultiplePhoto;
    /**
     * Per-batch tallies, zeroed in onActivityResult. Success and failure count files, while
     * approved and unapproved split the successes by the server's approvalStatus.
     */
    private int mUploadSuccessCount;
    private int mUploadFailureCount;
    private int mUploadUnApprovedCount;
    private int mUploadApprovedCount;
    /**
     * Distinct failure reason strings for the batch, kept without duplicates and joined into the
     * final toast.
     */
    private ArrayList<String> mUploadFailureReason;

    /**
     * Set on the crop thread just before the download. startCropImageActivity proceeds only while
     * it is still set for the same key, and it clears the flag, so a selection opens the cropper
     * at most once.
     */
    private boolean mCropPhotoIsSelected;
    private String mCropPhotoSelectedPkey;

    WebViewRequest _webViewRequest;

    /**
     * Static, so it is created when doFinishedUploadPhoto takes the popup branch and none is held;
     * it is released in onDestroy so later popup uploads refresh the main photo again.
     */
    private static PhotoRequest sPhotoRequest;

    /**
     * A background tap closes the popup only when both this and mCanAction are true.
     */
    private boolean mCanBackgroundBack = false;

    /**
     * Gates the start of an upload and the background tap. In popup mode it turns true
     * mDelayActionTime milliseconds after onStart, so taps during the popup's opening are ignored.
     */
    private boolean mCanAction = false;
    private int mDelayActionTime = 500;

    /**
     * The file most recently taken from the queue.
     */
    private File mUploadingFile;

    @Override
    protected void onStart() {
        super.onStart();

        // onStart runs each time the screen becomes visible, so the delay is posted again after
        // returning from the picker; it only ever sets the flag to true.
        if(getIntent().hasExtra("isPopup") && getIntent().getBooleanExtra("isPopup", false)) {
            new Handler().postDelayed(new Runnable() {

                @Override
                public void run() {
                    // This method will be executed once the timer is over
                    mCanAction = true;
                }
            }, mDelayActionTime);
        } else {
            mCanAction = true;
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout is set here and again inside setupNormalView or setupPopUpView, after each
        // applies its theme; views are bound only after the second call.
        setContentView(R.layout.activity_photo_manage);

        Intent intent = getIntent();

        isPopup = intent.getBooleanExtra("isPopup", false);
        isReload = intent.getBooleanExtra("isReload", false);

        // Popup mode shows the upload prompt without any network call. Grid mode shows the loading
        // overlay and asks for the list, and the reply may still switch to the popup if the member
        // has no photos.
        if(isPopup) {
            setupPopUpView();
        } else {
            setupNormalView();
            showProgress(true);
            mPhotoRequest = new PhotoRequest(this);
            mPhotoRequest.mDelegate = this;
            mPhotoRequest.getPhotoList(AppGlobal.mMember().mPkey);
        }

        // Created in both modes because every upload goes through this request.
        _webViewRequest = new WebViewRequest(this, this);

        // The empty listener consumes taps on the loading overlay so the views beneath cannot be
        // clicked while it is shown.
        mProgressView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //delegate loadingview click event
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item){
        switch (item.getItemId()) {
            // Toolbar up arrow, enabled only in setupNormalView.
            case android.R.id.home:
                finishAct();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        AppPixel.setScreenName(this, "UploadPhotoActivity");

        // The adapter stays null until the first non-empty list arrives.
        if(mMemberPhotoAdapter != null) {
            mMemberPhotoAdapter.notifyDataSetChanged();
        }
    }

    @Override
    protected void onDestroy() {
        sPhotoRequest = null;
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Crop results return early and are not passed to super.
        if (requestCode == requestCode_CropActivity) {
            if (resultCode == RESULT_OK)
                mMemberPhotoAdapter.notifyDataSetChanged();
            return;
        }

        // These two request codes belong to the picker. It is built with the same settings as in
        // selectImage when the field is null, so the result can still be parsed.
        if (requestCode == ImagePicker.RequestCode_Camera || requestCode == ImagePicker.RequestCode_Album) {
            if (mPicker == null) {
                mPicker = new ImagePicker();
                mPicker.canSelectFileCount = SELECT_FILE_LIMIT;
                mPicker.mListener = this;
            }
            ArrayList<File> files = mPicker.onActivityResult(UploadPhotoActivity.this, requestCode, resultCode, data);
            // A null result leaves the overlay as it is. An empty list hides it. Otherwise the
            // counters are reset and the queue is started with the upload label shown.
            if (files != null) {
                if (files.size() > 0) {
                    showProgress(true, true);
                    mPickerFiles = files;
                    mUploadSuccessCount = 0;
                    mUploadFailureCount = 0;
                    mUploadUnApprovedCount = 0;
                    mUploadApprovedCount = 0;
                    mUploadFailureReason = new ArrayList<>();
                    doUploadNextImage();
                } else {
                    showProgress(false);
                }
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // In popup mode back closes the screen, and false is returned.
        if(isPopup && keyCode == KeyEvent.KEYCODE_BACK) {
            finishAct();
            return false;
        }

        return super.onKeyDown(keyCode, event);
    }

    private void setupNormalView() {
        // The theme is applied before setContentView so the new layout inflates with it.
        setTheme(R.style.AppTheme);
        setContentView(R.layout.activity_photo_manage);
        isPopup= false;
        //full screen size
        getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        // Clears the fullscreen flag that setupPopUpView adds, because
        // didPhotoRequest_GetListFinished can switch from popup to grid.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

        Toolbar myToolbar = (Toolbar) findViewById(R.id.my_toolbar);
        setSupportActionBar(myToolbar);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowTitleEnabled(false);

        // The content view was replaced, so every view reference must be bound again to the new
        // layout.
        findViewById();

        popup_bg.setVisibility(View.GONE);
        upload_photo_layout.setVisibility(View.VISIBLE);

        recyclerView.setHasFixedSize(false);
        layoutManager = new GridLayoutManager(this, 3);

        // Position 0 fills all three columns as a header, and every other position takes one cell.
        // Positions 1, 2 and 3 therefore share the second row.
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                if (position == 0)
                    return 3;
                return 1;
            }
        });

        recyclerView.setLayoutManager(layoutManager);
    }

    private void setupPopUpView() {
        // Uses the dialog theme and the fullscreen flag, then rebinds views to the newly inflated
        // layout.
        setTheme(R.style.Theme_ActivityDialog);
        setContentView(R.layout.activity_photo_manage);
        isPopup = true;

        getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

        findViewById();

        upload_photo_layout.setVisibility(View.GONE);
        popup_bg.setVisibility(View.VISIBLE);

        ivUploadIcon.setImageDrawable(AppCompatResources.getDrawable(this, R.drawable.ic_picture));

        mBtnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finishAct();
            }
        });

        mBtnUploadPhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                uploadPhoto(v);
            }
        });


        // Background taps close the popup only after the opening delay, and only when
        // mCanBackgroundBack is set.
        popup_bg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(mCanAction && mCanBackgroundBack) {
                    finishAct();
                }
            }
        });

    }

    /**
     * Overloads Activity.findViewById(int) with a no-argument helper. It must run after every
     * setContentView, or the fields keep pointing at discarded views.
     */
    private void findViewById() {
        mProgressView =  findViewById(R.id.upload_progress);
        tvUploading = (TextView) findViewById(R.id.tvUploading);
        upload_photo_layout = (LinearLayout) findViewById(R.id.upload_photo_layout);
        popup_bg = (LinearLayout) findViewById(R.id.popup_bg);
        ivUploadIcon = (ImageView) findViewById(R.id.ivUploadIcon);
        mBtnClose = (Button) findViewById(R.id.btnClose);
        mBtnUploadPhoto = (Button) findViewById(R.id.btnUploadPhoto);
        recyclerView = (RecyclerView) findViewById(R.id.member_photo_recycler_view);
    }

    private void finishAct() {
        finish();

        if(isPopup) {
            // The slide-down exit animation is applied after finish(), and only in popup mode.
            AnimationHelper.finishExitSlideDown(this);
        }
    }

    public void uploadPhoto(View v) {

        // The first time, the flag is stored before the requirement alert is shown, so the alert
        // appears only once even if it is dismissed. Uploading then starts only from its confirm
        // button.
        if(!checkIsNotFirstClickAddPhoto()) {
            SharedPreferences.Editor editor = getSharedPreferences("weDate", MODE_PRIVATE).edit();
            editor.putBoolean("IsFirstClickAddPhoto", true);
            editor.commit();
            new weDateAlertView(this)
                    .setTitle(R.string.general_remind_you)
                    .addMessage(R.string.photo_manage_upload_requirement)
                    .addButton(R.string.general_confirm, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            startUploadPhoto();
                        }
                    })
                    .show(this);
        } else {
            startUploadPhoto();
        }


    }

    /**
     * Returns the stored flag, false when it is absent; true means the requirement alert was
     * already shown.
     */
    private boolean checkIsNotFirstClickAddPhoto() {
        SharedPreferences preferences = getSharedPreferences("weDate", MODE_PRIVATE);
        boolean isFirstClickAddPhoto = preferences.getBoolean("IsFirstClickAddPhoto", false);

        return isFirstClickAddPhoto;
    }

    private void startUploadPhoto() {
        // Ignored until mCanAction is set. Without a selected token the member is shown an error
        // and logged out instead of seeing the picker.
        if(mCanAction) {
            showProgress(true);
            if (TokenHelper.Selected_TokenInfo != null) {
                selectImage();
            } else {
                Toast.makeText(this, R.string.syncToServerError, Toast.LENGTH_LONG).show();
                AccountHelper.SharedHelper(this).doLogout(this);
            }
        }
    }

    private void startCropImageActivity(Uri photoUri, String photoKey) {
        // The flag is cleared before launching, so a second call for the same selection does
        // nothing. A null URI is sent as an empty string.
        if (mCropPhotoIsSelected && mCropPhotoSelectedPkey.equalsIgnoreCase(photoKey)) { //prevent click too fast
            mCropPhotoIsSelected = false;
            Intent intent = new Intent(getApplicationContext(), CropPhotoActivity.class);
            intent.putExtra("imageUri", photoUri == null ? "" : photoUri.toString());
            intent.putExtra("photoKey", photoKey);
            startActivityForResult(intent, requestCode_CropActivity);
        }
    }

    private void selectImage() {
        if (mPicker == null) {
            mPicker = new ImagePicker();
            mPicker.canSelectFileCount = SELECT_FILE_LIMIT;
            mPicker.mListener = this;
        }
        // Shows the picker's choice alert. Files come back through onActivityResult, and the
        // choice or cancel comes through the ImagePickerListener callbacks.
        mPicker.showAlertPicker(UploadPhotoActivity.this, 0, getResources().getString(R.string.photo_manage_upload_photo));
    }

    private void imageAction(final int position, final Photo photo) {

        // The title follows mApprovalStatus: an empty string shows waiting-for-approval, "0" shows
        // unapproved, and null or any other value keeps the approved title.
        String title = getResources().getString(R.string.photo_manage_approved);

        if(photo.mApprovalStatus != null && photo.mApprovalStatus.isEmpty() ) {
            title = getResources().getString(R.string.photo_manage_waiting_for_approve);
        }

        if(photo.mApprovalStatus != null && photo.mApprovalStatus.equals("0") ) {
            title = getResources().getString(R.string.photo_manage_unapproved);
        }

        weDateAlertView alertView = new weDateAlertView(UploadPhotoActivity.this);
        alertView.setTitle(title);

        // Set-as-main is offered only for status "1" and a photo that is not already main.
        // Confirming stores the position first, so didPhotoRequest_SetMainPhotoFinished knows
        // which entry to mark.
        if(photo.mApprovalStatus != null && photo.mApprovalStatus.equals("1") && !photo.mMainPhoto) {
            //showing main
            alertView.addButton(R.string.photo_manage_option_set_as_main, new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    new weDateAlertView(UploadPhotoActivity.this)
                            .setTitle(R.string.photo_manage_set_as_main_alert_title)
                            .addMessage(R.string.photo_manage_set_as_main_msg)
                            .addButton(R.string.general_cancel, null)
                            .addButton(R.string.general_confirm, new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    updateingPos = position;
                                    mPhotoRequest.setMainPhoto(photo.mPkey);
                                }
                            })
                            .show(UploadPhotoActivity.this);
                }
            });

        }

        // The download runs on a new thread because Android forbids network I/O on the main
        // thread. The photo URL with "_s2." replaced by "_s1." is fetched before the cropper is
        // opened.
        if(photo.mCanCrop) {
            alertView.addButton(R.string.photo_manage_option_crop, new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            // a potentially  time consuming task
                            mCropPhotoIsSelected = true;
                            mCropPhotoSelectedPkey = photo.mPkey;
                            startCropImageActivity(downloadFileFromURL(AppGlobal.getPhotoUrl(photo.mPhotoURL.replace("_s2.", "_s1."))), photo.mPkey);
                        }
                    }).start();
                }
            });
        }

        // Delete is always offered. Confirming records the position and sends the request, and the
        // reply reloads the list, which clears updateingPos.
        alertView.addButton(R.string.photo_manage_option_delete, new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                new weDateAlertView(UploadPhotoActivity.this)
                        .setTitle(R.string.photo_manage_option_delete)
                        .addMessage(R.string.photo_manage_delete_photo_alert_msg)
                        .addButton(R.string.general_cancel, null)
                        .addButton(R.string.general_confirm, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                updateingPos = position;
                                mPhotoRequest.removePhoto(photo.mPkey);
                            }
                        })
                        .show(UploadPhotoActivity.this);
            }

        });
        alertView.addButton(R.string.general_cancel, null);

        // Shows the buttons as a list rather than a button row.
        alertView.setIsList(true);

        alertView.show(this);

    }

    private void doUploadImage(File file) {
        // A missing file records the not-found reason, counts a failure and moves on to the next
        // file.
        if (file.exists()) {
            // The trimmed, lower-cased path must end in .jpg, .jpeg, .png or .gif. Other files
            // fail with the wrong-format reason, or the size reason when they exceed 10240000
            // bytes, and the batch continues.
            if (!file.getPath().trim().toLowerCase().endsWith(".jpg")
                    && !file.getPath().trim().toLowerCase().endsWith(".jpeg")
                    && !file.getPath().trim().toLowerCase().endsWith(".png")
                    && !file.getPath().trim().toLowerCase().endsWith(".gif")) {
                String reason = getResources().getString(R.string.photo_upload_failure_reason_file_wrong_format);
                if (file.length() > 10240000) //10MB
                    reason = getResources().getString(R.string.photo_upload_failure_reason_file_more_than_10mb_faild);

                if (!mUploadFailureReason.contains(reason))
                    mUploadFailureReason.add(reason);
                mUploadFailureCount++;
                doUploadNextImage();
                return;
            }

            // Accepted files are resized with a 1024000 target, and a null result counts as a
            // wrong-format failure. Synchronous failures call doUploadNextImage again, so several
            // bad files are skipped in one call chain.
            Object resized = ImagePicker.resizeImageWithSize(file, 1024000); //1MB
            if (resized == null) {
                String reason = getResources().getString(R.string.photo_upload_failure_reason_file_wrong_format);
                if (!mUploadFailureReason.contains(reason))
                    mUploadFailureReason.add(reason);
                mUploadFailureCount++;
                doUploadNextImage();
                return;
            }
            // The reply arrives later in didUploadPhoto, which resumes the queue.
            _webViewRequest.doUploadPhoto(resized, "register_photo");
        } else {
            String reason = getResources().getString(R.string.photo_upload_failure_reason_file_not_found);
            if (!mUploadFailureReason.contains(reason))
                mUploadFailureReason.add(reason);
            mUploadFailureCount++;
            doUploadNextImage();
        }
    }

    private void doUploadNextImage() {
        // With the queue empty the batch is summarized. For example, 3 files with 1 failure give a
        // toast of "1" plus the partial-failure text and the reasons, followed by
        // doFinishedUploadPhoto; if all 3 fail, the overlay is hidden and only the full-failure
        // toast shows.
        if (mPickerFiles.size() == 0) {
            if (mUploadFailureCount > 0) {
                String tmpFailMsg;
                if (mUploadSuccessCount > 0) {
                    tmpFailMsg = mUploadFailureCount + getResources().getString(R.string.photo_upload_file_fail_part);
                } else {
                    showProgress(false);
                    tmpFailMsg = getResources().getString(R.string.photo_upload_file_fail);
                }
                // Reasons are appended in parentheses, separated by ", ".
                Toast.makeText(this, mUploadFailureReason.size() > 0 ? tmpFailMsg + "(" + TextUtils.join(", ", mUploadFailureReason) + ")" : tmpFailMsg, Toast.LENGTH_LONG)
                        .show();
            }
            if (mUploadSuccessCount > 0)
                doFinishedUploadPhoto();
            mUploadMultiplePhoto = false;

        } else {
            mUploadMultiplePhoto = true;
            // remove(0) uploads the files in the order the picker returned them.
            mUploadingFile = mPickerFiles.remove(0);
            doUploadImage(mUploadingFile);
        }
    }

    private String getFileExt(String fileName) {
        return getFileExt(fileName, "");
    }

    /**
     * Returns the trimmed text after the last dot, or defaultResult for null, blank or dotless
     * names. "x.y.png" gives "png". Pattern.quote is needed because split takes a regex in which
     * "." would match any character. "name." splits to just "name", since trailing empty parts are
     * dropped.
     */
    private String getFileExt(String fileName, String defaultResult) {
        if (fileName == null || fileName.trim().isEmpty() || fileName.indexOf(".") == -1)
            return defaultResult;
        String ext = "";
        String[] ex = fileName.trim().split(Pattern.quote("."));
        ext = ex[ex.length - 1];
        return ext.trim();
    }

    /**
     * Makes one connection to check for HTTP 200, then reads the body through a second stream from
     * url.openStream(). The file is saved in the app's external Pictures directory as the current
     * milliseconds plus the URL's extension, defaulting to jpg.
     */
    private Uri downloadFileFromURL(String fileURL) {

        HttpURLConnection http = null;
        InputStream input = null;
        OutputStream output = null;
        try {
            String rootDir;
            int count;

            URL url = new URL(fileURL);
            http = (HttpURLConnection) url.openConnection();
            http.setUseCaches(false);
            http.connect();

            int status_code = http.getResponseCode();

            if (status_code == HttpURLConnection.HTTP_OK) {

                // Get the length of the file
                int lenghtOfFile = http.getContentLength();

                // Get the file
                input = new BufferedInputStream(url.openStream(), 8192);

                // Get destination to store file
                rootDir = getApplicationContext().getExternalFilesDir(Environment.DIRECTORY_PICTURES).getAbsolutePath();
                long timeStamp = System.currentTimeMillis();

                String filePath = rootDir + File.separator + timeStamp + "." + getFileExt(fileURL, "jpg");

                output = new FileOutputStream(filePath);
                byte data[] = new byte[1024];

                while ((count = input.read(data)) != -1) {
                    // Write data to file
                    output.write(data, 0, count);
                }

                // Flush output
                output.flush();

                // Close streams
                output.close();
                input.close();

                return Uri.fromFile(new File(filePath));

            }
        } catch (Exception e) {
            // Clearing the flag makes the following startCropImageActivity call with this null
            // result do nothing.
            mCropPhotoIsSelected = false;
        } finally {
            closeQuietly(output);
            closeQuietly(input);
            if (http != null)
                http.disconnect();
        }

        return null;
    }

    private static void closeQuietly(Closeable closeable) {
        if (closeable == null)
            return;
        try {
            closeable.close();
        } catch (IOException ignored) {
        }
    }

    public void doFinishedUploadPhoto() {
        // A popup upload without isReload refreshes the stored main photo, then reports the result
        // and closes. In every other case the list is simply fetched again.
        if (isPopup && !isReload) {
            if (sPhotoRequest == null) {
                sPhotoRequest = new PhotoRequest(this);
                sPhotoRequest.mDelegate = new PhotoRequest.Delegate() {
                    @Override
                    public void didPhotoRequest_GetListFinished(ArrayList<Photo> photoList) {
                        // Only the list reply is handled. The first main photo's URL becomes the
                        // member's photo and the navigation header is refreshed; unlike
                        // didPhotoRequest_GetListFinished, no Member.SaveProfile is called.
                        for(int i = 0; i < photoList.size(); i++) {
                            if(photoList.get(i) != null && photoList.get(i).mMainPhoto) {
                                //if photo is main photo
                                //keep in local data
                                AppGlobal.mMember().mPhoto = photoList.get(i).mPhotoURL.replace("_s2.", "_s1.");
                                if(MainContentActivity.sMainContentActivity != null) {
                                    MainContentActivity.sMainContentActivity.setNavHeaderInformation();
                                }
                                break;
                            }
                        }
                    }

                    @Override
                    public void didPhotoRequest_CropperFinished(String message){

                    }

                    @Override
                    public void didPhotoRequest_Error(PhotoRequest photoRequest, int statusCode, String error, int apiNameCode, int responseCode, ETConnection.ConnectionErrorType connectionErrorType, int reloginCode) {

                    }

                    @Override
                    public void didPhotoRequest_GetCropDataFinished(String x, String y, String width, String height) {

                    }

                    @Override
                    public void didPhotoRequest_RemoveFinished(String message){

                    }

                    @Override
                    public void didPhotoRequest_SetHideOrShowPhotoFinished(String message){

                    }

                    @Override
                    public void didPhotoRequest_SetMainPhotoFinished(String message) {

                    }


                };
                sPhotoRequest.getPhotoList(AppGlobal.mMember().mPkey);
            }

            // Any unapproved upload shows a non-cancelable alert. With 2 unapproved and 1
            // approved, the message is "2" plus the partial text, a newline and the requirement
            // text. Confirm closes the screen only if something was approved; otherwise the popup
            // stays open for another try.
            if (mUploadUnApprovedCount > 0) {
                showProgress(false);
                weDateAlertView alertView = new weDateAlertView(this);
                alertView.setTitle(getResources().getString(R.string.photo_manage_unapproved));

                String message = getResources().getString(R.string.photo_manage_upload_requirement);

                if (mUploadApprovedCount > 0)
                    message = mUploadUnApprovedCount + getResources().getString(R.string.photo_upload_file_unapproved_part) + "\n" +
                            message;

                alertView.setCancelable(false);
                alertView.addMessage(message);
                alertView.addButton(R.string.general_confirm, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (mUploadApprovedCount > 0)
                            finishAct();
                    }
                });
                alertView.show(this);
            } else {
                Toast.makeText(this, getResources().getString(R.string.photo_upload_success), Toast.LENGTH_LONG).show();
                finishAct();
            }
        } else {
            if (mPhotoRequest == null) {
                mPhotoRequest = new PhotoRequest(this);
                mPhotoRequest.mDelegate = this;
            }
            mPhotoRequest.getPhotoList(AppGlobal.mMember().mPkey);
        }
    }

    /**
     * Shorthand that always hides the upload label.
     */
    private void showProgress(boolean show) {
        showProgress(show, false);
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
    private void showProgress(final boolean show, boolean uploading) {
        // From HONEYCOMB_MR2 on, alpha is animated with the short system duration, and visibility
        // is set both before the animation and when it ends.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB_MR2) {
            int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);

            mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
            mProgressView.animate().setDuration(shortAnimTime).alpha(
                    show ? 1 : 0).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
                }
            });
        } else {
            mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
        }

        // The upload label is shown only while a picked batch is being uploaded.
        tvUploading.setVisibility(uploading ? View.VISIBLE : View.GONE);
    }

    @Override
    public void didImagePickerChooseCamera(ImagePicker imagePicker) {
        // The overlay covers the screen while the picker is open; cancelling hides it.
        showProgress(true);
    }

    @Override
    public void didImagePickerChooseAlbum(ImagePicker imagePicker) {
        showProgress(true);
    }

    @Override
    public void didImagePickerCancelled(ImagePicker imagePicker) {
        showProgress(false);
    }

    @Override
    public void didUploadPhoto(WebViewRequest request, int httpStatusCode, String message, int approvalStatus) {
        // A status of 0 counts as a failure. In a batch it is tallied without adding a reason and
        // the queue continues; otherwise the overlay is hidden and a failure toast is shown.
        if (httpStatusCode == 0) {
            if (mUploadMultiplePhoto) {
                mUploadFailureCount++;
                doUploadNextImage();
            } else {
                showProgress(false);
                Toast.makeText(this, getResources().getString(R.string.photo_upload_file_fail), Toast.LENGTH_LONG)
                        .show();
            }
        } else {
            // approvalStatus 0 counts as unapproved and any other value as approved. Both also
            // count toward mUploadSuccessCount in a batch.
            if (approvalStatus == 0)
                mUploadUnApprovedCount++;
            else
                mUploadApprovedCount++;

            if (mUploadMultiplePhoto) {
                mUploadSuccessCount++;
                doUploadNextImage();
            } else
                doFinishedUploadPhoto();
        }
    }

    /**
     * Required by WebViewRequestDelegate; this screen takes no action.
     */
    @Override
    public void didRequestAppStatus(WebViewRequest request, int httpStatusCode, String message) {

    }

    @Override
    public void didRequestSocialMediaLogin(WebViewRequest request, int httpStatusCode, boolean isSuccess, TokenInfo tokenInfo, int errorDefineCode, String errorMessage) {

    }

    @Override
    public void didRequestUpdateDeviceToken(WebViewRequest request, int httpStatusCode) {

    }

    @Override
    public void didTokenError(boolean hasErrorOccurred) {

    }

    @Override
    public void didPhotoRequest_GetListFinished(ArrayList<Photo> photoList) {
        // A non-empty list switches to the grid, while null or empty switches to the popup prompt.
        showProgress(false);

        if (photoList != null && photoList.size() > 0){
            boolean exist = false;

            // The layout is re-inflated here, so the adapter must be attached to the new
            // RecyclerView even when it already exists, as the else branch does.
            setupNormalView();

            // Two null placeholders go at the front: position 0 is the header and position 1 is a
            // grid cell that starts an upload. Four photos therefore give six entries, with the
            // photos at 2 to 5.
            photoList.add(0, null);
            photoList.add(0, null);

            // Cleared and refilled in place because the adapter holds this same list.
            mDataset.clear();

            for (int i = 0; i < photoList.size(); i++) {
                mDataset.add(photoList.get(i));
            }

            if (mMemberPhotoAdapter == null) {
                mMemberPhotoAdapter = new MemberPhotoAdapter(this, mDataset);
                mMemberPhotoAdapter.setDelegateListener(new MemberPhotoAdapter.Delegate() {
                    @Override
                    public void onItemClick(View view, int position) {
                        // Clicks are ignored while a request is pending. Positions above 1 open
                        // the photo's actions, and 0 or 1 start an upload.
                        if(updateingPos == -1) {
                            if (position > 1) {
                                imageAction(position, mDataset.get(position));
                            } else {
                                uploadPhoto(null);
                            }
                        }
                    }

                    @Override
                    public void onHeaderClick(View view) {
                        uploadPhoto(null);
                    }
                });
                recyclerView.setAdapter(mMemberPhotoAdapter);
            } else {
                recyclerView.setAdapter(mMemberPhotoAdapter);
                mMemberPhotoAdapter.notifyDataSetChanged();
            }

            updateingPos = -1;

            // The first main photo's URL is stored on the member and saved, and the loop then
            // stops. If the last entry is reached without a main photo, the member's photo is set
            // to empty and saved.
            for(int i = 0; i < mDataset.size() && exist != true; i++) {
                if(mDataset.get(i) != null && mDataset.get(i).mMainPhoto) {
                    //if photo is main photo
                    //keep in local data
                    AppGlobal.mMember().mPhoto = mDataset.get(i).mPhotoURL.replace("_s2.", "_s1.");
                    Member.SaveProfile(this, AppGlobal.mMember());
                    exist = true;
                }

                if(i == mDataset.size() - 1 && !exist) {
                    AppGlobal.mMember().mPhoto = "";
                    Member.SaveProfile(this, AppGlobal.mMember());
                }
            }
        } else {
            setupPopUpView();
        }
    }

    @Override
    public void didPhotoRequest_Error(PhotoRequest photoRequest, int statusCode, String error, int apiNameCode, int responseCode, ETConnection.ConnectionErrorType connectionErrorType, int reloginCode) {
        showProgress(false);
        // Unless GeneralHelper.isForceReLogin returns true, the pending position is cleared so
        // grid clicks work again.
        if(!GeneralHelper.isForceReLogin(this, connectionErrorType, reloginCode)) {
            if (updateingPos > -1)
                updateingPos = -1;
        }
    }

    @Override
    public void didPhotoRequest_RemoveFinished(String message) {
        // The list is reloaded instead of removing the entry locally, and that reload resets
        // updateingPos.
        mPhotoRequest.getPhotoList(AppGlobal.mMember().mPkey);

        // The server message is shown unless it is null, the literal "null", or blank.
        if (message != null && !message.equals("null") && !message.trim().isEmpty()) {
            Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void didPhotoRequest_SetMainPhotoFinished(String message) {
        // Updated locally without a reload: every main flag is cleared, the entry recorded when
        // confirm was pressed is marked, and the member's photo is saved from its URL.
        if(updateingPos > -1) {
            for(int i=0; i < mDataset.size(); i++) {
                if(mDataset.get(i) != null)
                    mDataset.get(i).mMainPhoto = false;
            }
            mDataset.get(updateingPos).mMainPhoto = true;
            mMemberPhotoAdapter.notifyDataSetChanged();
            AppGlobal.mMember().mPhoto = mDataset.get(updateingPos).mPhotoURL.replace("_s2.", "_s1.");
            Member.SaveProfile(this, AppGlobal.mMember());
            updateingPos = -1;
        }
        if (message != null && !message.equals("null") && !message.trim().isEmpty()) {
            Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
        }
    }


}
