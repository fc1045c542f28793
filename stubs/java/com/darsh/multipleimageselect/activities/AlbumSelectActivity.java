/*
 * Stand-in for the MultipleImageSelect library (com.darsh.multipleimageselect): no registry this project
 * uses serves it, so its album picker is written here from the way the app calls it (ImagePicker: extra
 * "limit" in, RESULT_OK with a ParcelableArrayList "images" of Image out).
 */
package com.darsh.multipleimageselect.activities;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.darsh.multipleimageselect.helpers.Constants;
import com.darsh.multipleimageselect.models.Image;
import com.squareup.picasso.Picasso;
import com.telroren.app.R;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

/**
 * Grid of the device's images, newest first. A tap marks or unmarks an image, up to the limit given
 * in {@link Constants#INTENT_EXTRA_LIMIT} (with a limit of 1 a tap replaces the mark); Done returns
 * the marked images in the order they were marked. Back returns RESULT_CANCELED.
 */
public class AlbumSelectActivity extends Activity {

    private static final int REQUEST_PERMISSION = 5001;
    private static final String STATE_SELECTED = "AlbumSelectActivity.selected";

    private int mLimit;
    private final List<String> mPaths = new ArrayList<>();
    private final LinkedHashSet<String> mSelected = new LinkedHashSet<>();

    private GridView mGridView;
    private TextView mTvCount;
    private TextView mTvEmpty;
    private Button mBtnDone;
    private ImageAdapter mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.stub_album_select);

        mLimit = Math.max(1, getIntent().getIntExtra(Constants.INTENT_EXTRA_LIMIT, 1));
        if (savedInstanceState != null && savedInstanceState.getStringArrayList(STATE_SELECTED) != null) {
            mSelected.addAll(savedInstanceState.getStringArrayList(STATE_SELECTED));
        }

        mGridView = (GridView) findViewById(R.id.stub_album_select_grid);
        mTvCount = (TextView) findViewById(R.id.stub_album_select_count);
        mTvEmpty = (TextView) findViewById(R.id.stub_album_select_empty);
        mBtnDone = (Button) findViewById(R.id.stub_album_select_done);

        mAdapter = new ImageAdapter();
        mGridView.setAdapter(mAdapter);
        mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                toggle(mPaths.get(position));
            }
        });
        mBtnDone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finishWithSelection();
            }
        });
        updateCount();

        String permission = readPermission();
        if (Build.VERSION.SDK_INT < 23 || checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED) {
            loadImages();
        } else {
            requestPermissions(new String[]{permission}, REQUEST_PERMISSION);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putStringArrayList(STATE_SELECTED, new ArrayList<>(mSelected));
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode != REQUEST_PERMISSION) {
            return;
        }
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            loadImages();
        } else {
            Toast.makeText(getApplicationContext(), R.string.stub_album_select_no_permission, Toast.LENGTH_LONG).show();
            setResult(RESULT_CANCELED);
            finish();
        }
    }

    private static String readPermission() {
        return Build.VERSION.SDK_INT >= 33 ? Manifest.permission.READ_MEDIA_IMAGES
                : Manifest.permission.READ_EXTERNAL_STORAGE;
    }

    /** Queries the images on a worker thread, then fills the grid. */
    private void loadImages() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                final List<String> paths = queryImagePaths();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (isFinishing()) {
                            return;
                        }
                        mPaths.clear();
                        mPaths.addAll(paths);
                        // A kept mark whose image is gone is dropped.
                        mSelected.retainAll(mPaths);
                        mAdapter.notifyDataSetChanged();
                        mTvEmpty.setVisibility(mPaths.isEmpty() ? View.VISIBLE : View.GONE);
                        updateCount();
                    }
                });
            }
        }, "AlbumSelectActivity").start();
    }

    /**
     * Every image on the device goes into one flat grid here, unlike the library's
     * AlbumSelectActivity, which first lists albums and opens a separate image screen for the
     * album tapped.
     */
    private List<String> queryImagePaths() {
        List<String> paths = new ArrayList<>();
        String[] projection = {MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA};
        Cursor cursor = null;
        try {
            cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection,
                    null, null, MediaStore.Images.Media.DATE_ADDED + " DESC");
            if (cursor != null) {
                int dataColumn = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                while (cursor.moveToNext()) {
                    String path = cursor.getString(dataColumn);
                    if (path != null && new File(path).exists()) {
                        paths.add(path);
                    }
                }
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return paths;
    }

    private void toggle(String path) {
        // A marked image is unmarked; otherwise it is marked while the limit allows.
        if (!mSelected.remove(path)) {
            if (mSelected.size() < mLimit) {
                mSelected.add(path);
            } else if (mLimit == 1) {
                mSelected.clear();
                mSelected.add(path);
            } else {
                Toast.makeText(getApplicationContext(),
                        getString(R.string.stub_album_select_limit, mLimit), Toast.LENGTH_SHORT).show();
            }
        }
        mAdapter.notifyDataSetChanged();
        updateCount();
    }

    private void updateCount() {
        mTvCount.setText(getString(R.string.stub_album_select_count, mSelected.size(), mLimit));
        mBtnDone.setEnabled(!mSelected.isEmpty());
    }

    private void finishWithSelection() {
        ArrayList<Image> images = new ArrayList<>();
        for (String path : mSelected) {
            images.add(new Image(path));
        }
        Intent data = new Intent();
        data.putParcelableArrayListExtra(Constants.INTENT_EXTRA_IMAGES, images);
        setResult(RESULT_OK, data);
        finish();
    }

    private class ImageAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return mPaths.size();
        }

        @Override
        public Object getItem(int position) {
            return mPaths.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View cell = convertView;
            if (cell == null) {
                cell = LayoutInflater.from(AlbumSelectActivity.this).inflate(R.layout.stub_album_select_item, parent, false);
            }
            // Square cells: as tall as the grid's column is wide.
            int side = mGridView.getColumnWidth();
            if (side > 0 && cell.getLayoutParams() != null && cell.getLayoutParams().height != side) {
                cell.getLayoutParams().height = side;
                cell.setLayoutParams(cell.getLayoutParams());
            }
            String path = mPaths.get(position);
            ImageView ivImage = (ImageView) cell.findViewById(R.id.stub_album_select_item_image);
            View vMark = cell.findViewById(R.id.stub_album_select_item_mark);
            Picasso.with(AlbumSelectActivity.this)
                    .load(new File(path))
                    .fit()
                    .centerCrop()
                    .into(ivImage);
            vMark.setVisibility(mSelected.contains(path) ? View.VISIBLE : View.GONE);
            return cell;
        }
    }
}
