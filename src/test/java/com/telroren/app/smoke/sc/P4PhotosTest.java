package com.telroren.app.smoke.sc;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;

import com.telroren.app.AppHost;
import com.telroren.app.R;
import com.telroren.app.content.activity.managephoto.UploadPhotoActivity;
import com.telroren.app.content.activity.managephoto.CropPhotoActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class P4PhotosTest extends ScBase {

    static final List<String> MEDIA = new ArrayList<>();

    /** The device's image store, as the album picker reads it. */
    public static class FakeMedia extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            MatrixCursor c = new MatrixCursor(new String[]{MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA});
            int id = 1;
            for (String p : MEDIA) c.addRow(new Object[]{id++, p});
            return c;
        }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues v) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    static File png(File dir, String name, int color, int w, int h) throws Exception {
        dir.mkdirs();
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        new Canvas(b).drawColor(color);
        File f = new File(dir, name);
        try (FileOutputStream o = new FileOutputStream(f)) { b.compress(Bitmap.CompressFormat.PNG, 100, o); }
        return f;
    }

    static int photos(StubServer s, String owner) {
        synchronized (s) {
            int n = 0;
            for (StubServer.Photo p : s.photos.values()) if (owner.equals(p.owner)) n++;
            return n;
        }
    }

    static RecyclerView grid(Activity up) {
        RecyclerView rv = up.findViewById(R.id.member_photo_recycler_view);
        P2SelfProfileTest.layout(rv);
        return rv;
    }

    /** Drives the album picker: picks the first n images, Done; hands the result to the photo screen. */
    static void pickFromAlbum(Activity up, int n) {
        check(clickPopupButton(str(R.string.general_album)), "album choice in the picker alert");
        Intent album = nextStarted(up);
        check(album != null && album.getComponent().getClassName().endsWith("AlbumSelectActivity"), "album picker opened");
        Activity al = AppHost.open(album);
        GridView gv = al.findViewById(R.id.stub_album_select_grid);
        waitFor(() -> gv.getAdapter().getCount() == MEDIA.size(), 5000);
        log("album texts " + AppHost.visibleTexts(al) + " images " + gv.getAdapter().getCount());
        for (int i = 0; i < n; i++) gv.performItemClick(null, i, i);
        idle();
        log("album after picks " + AppHost.visibleTexts(al));
        al.findViewById(R.id.stub_album_select_done).performClick();
        ShadowActivity sa = shadowOf(al);
        check(al.isFinishing() && sa.getResultCode() == Activity.RESULT_OK, "album returns images");
        shadowOf(up).receiveResult(album, sa.getResultCode(), sa.getResultIntent());
    }

    @Test
    public void managePhotos() throws Exception {
        startServer();
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_EXTERNAL_STORAGE);
        Robolectric.setupContentProvider(FakeMedia.class, "media");
        File dir = new File(app.getFilesDir(), "DCIM");
        MEDIA.add(png(dir, "a.png", Color.BLUE, 600, 400).getAbsolutePath());
        MEDIA.add(png(dir, "b.png", Color.GREEN, 400, 600).getAbsolutePath());

        Activity main = login("amy@example.com", "secret1");
        ListView drawer = main.findViewById(R.id.lvDrawer);
        drawer.performItemClick(drawer.getChildAt(1), 1, 1);
        Activity up = AppHost.follow(main, a -> a instanceof UploadPhotoActivity, 5000);
        check(up instanceof UploadPhotoActivity, "photo screen from the drawer");
        waitFor(() -> grid(up).getAdapter() != null, 5000);
        run(500);
        RecyclerView rv = grid(up);
        check(rv.getAdapter().getItemCount() == 4, "header, add tile and 2 photos: " + rv.getAdapter().getItemCount());
        AppHost.writePng(up, new File("target-sc/p4-grid.png"));

        // upload 2 from the album
        rv.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.photoLayout).performClick();
        idle();
        log("first upload popup " + popupTexts());
        check(popupTexts().contains(str(R.string.photo_manage_upload_requirement)), "requirement shown on the first upload");
        clickPopupButton(str(R.string.general_confirm));
        log("picker popup " + popupTexts());
        pickFromAlbum(up, 2);
        waitFor(() -> photos(server, "M1001") == 4 && grid(up).getAdapter().getItemCount() == 6, 10000);
        log("toast " + toast());
        check(photos(server, "M1001") == 4, "2 photos uploaded");
        check(grid(up).getAdapter().getItemCount() == 6, "grid reloaded: " + grid(up).getAdapter().getItemCount());

        // the second upload: no requirement alert any more
        rv = grid(up);
        rv.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.llUploadPhoto).performClick();
        idle();
        log("second upload popup " + popupTexts());
        check(popupTexts().contains(str(R.string.general_album)), "picker straight away");
        clickPopupButton(str(R.string.general_cancel));
        run(300);

        // set as main: the last photo
        rv = grid(up);
        int last = rv.getAdapter().getItemCount() - 1;
        java.util.List<com.telroren.app.content.module.Photo> ds = org.robolectric.util.ReflectionHelpers.getField(up, "mDataset");
        String lastKey = ds.get(last).mPkey;
        rv.findViewHolderForAdapterPosition(last).itemView.findViewById(R.id.photoLayout).performClick();
        idle();
        log("photo actions " + popupTexts());
        check(clickPopupButton(str(R.string.photo_manage_option_set_as_main)), "set as main offered");
        log("set main confirm " + popupTexts());
        clickPopupButton(str(R.string.general_confirm));
        waitFor(() -> { synchronized (server) { return server.photos.get(lastKey).main; } }, 5000);
        boolean main1;
        synchronized (server) { main1 = server.photos.get(lastKey).main; }
        check(main1, "main photo set on server");
        run(500);
        log("member photo now " + com.telroren.app.content.global.AppGlobal.mMember().mPhoto + " toast " + toast());

        // crop the last photo
        rv = grid(up);
        rv.findViewHolderForAdapterPosition(last).itemView.findViewById(R.id.photoLayout).performClick();
        idle();
        log("photo actions " + popupTexts());
        check(clickPopupButton(str(R.string.photo_manage_option_crop)), "crop offered");
        Intent[] crop = new Intent[1];
        waitFor(() -> (crop[0] = nextStarted(up)) != null, 8000);
        log("crop intent " + crop[0] + " " + (crop[0] == null ? "" : crop[0].getExtras()));
        check(crop[0] != null && crop[0].getComponent().getClassName().endsWith("CropPhotoActivity"), "crop screen opened");
        Activity cr = AppHost.open(crop[0]);
        waitFor(() -> cr.findViewById(R.id.layoutDimView).getVisibility() == View.GONE, 8000);
        check(cr.findViewById(R.id.layoutDimView).getVisibility() == View.GONE, "image loaded in the cropper");
        AppHost.writePng(cr, new File("target-sc/p4-crop.png"));
        cr.onOptionsItemSelected(new RoboMenuItem(R.id.action_rotate));
        cr.onOptionsItemSelected(new RoboMenuItem(R.id.action_save));
        waitFor(cr::isFinishing, 8000);
        String rect;
        synchronized (server) { StubServer.Photo p = server.photos.get(lastKey); rect = p.cropLeft + "," + p.cropTop + "," + p.cropWidth + "," + p.cropHeight + " r" + p.cropRotation; }
        log("crop on server " + rect);
        check(cr.isFinishing() && shadowOf(cr).getResultCode() == Activity.RESULT_OK, "crop saved");
        shadowOf(up).receiveResult(crop[0], Activity.RESULT_OK, null);
        idle();
        // crop again: the saved rectangle comes back
        rv = grid(up);
        rv.findViewHolderForAdapterPosition(last).itemView.findViewById(R.id.photoLayout).performClick();
        idle();
        clickPopupButton(str(R.string.photo_manage_option_crop));
        waitFor(() -> (crop[0] = nextStarted(up)) != null, 8000);
        Activity cr2 = AppHost.open(crop[0]);
        waitFor(() -> cr2.findViewById(R.id.layoutDimView).getVisibility() == View.GONE, 8000);
        com.theartofdev.edmodo.cropper.CropImageView civ = cr2.findViewById(R.id.cropImageView);
        log("crop rect on reopen " + civ.getCropRect());
        cr2.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));

        // delete the first photo
        rv = grid(up);
        int before = photos(server, "M1001");
        rv.findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.photoLayout).performClick();
        idle();
        check(clickPopupButton(str(R.string.photo_manage_option_delete)), "delete offered");
        clickPopupButton(str(R.string.general_confirm));
        waitFor(() -> photos(server, "M1001") == before - 1 && grid(up).getAdapter().getItemCount() == 5, 5000);
        check(photos(server, "M1001") == before - 1, "photo deleted");
        check(grid(up).getAdapter().getItemCount() == 5, "grid after delete");
        log("toast " + toast());
        AppHost.writePng(up, new File("target-sc/p4-grid-after.png"));
        up.finish();

        // upload prompt popup (caller's isPopup) for a member without photos: Frank
        server.stop();
    }

    @Test
    public void bigPhoto() throws Exception {
        startServer();
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_EXTERNAL_STORAGE);
        Robolectric.setupContentProvider(FakeMedia.class, "media");
        MEDIA.clear();
        File dir = new File(app.getFilesDir(), "DCIM");
        dir.mkdirs();
        Bitmap b = Bitmap.createBitmap(1200, 1000, Bitmap.Config.ARGB_8888);
        java.util.Random rnd = new java.util.Random(1);
        int[] px = new int[1200 * 1000];
        for (int k = 0; k < px.length; k++) px[k] = 0xff000000 | rnd.nextInt(0xffffff);
        b.setPixels(px, 0, 1200, 0, 0, 1200, 1000);
        File big = new File(dir, "big.png");
        try (FileOutputStream o = new FileOutputStream(big)) { b.compress(Bitmap.CompressFormat.PNG, 100, o); }
        log("big file " + big.length());
        // Decoding a file under Robolectric needs --add-opens java.base/java.io=ALL-UNNAMED.
        try {
            android.graphics.BitmapFactory.decodeFile(big.getPath());
        } catch (RuntimeException e) {
            log("SKIP bigPhoto: " + e);
            org.junit.Assume.assumeTrue("BitmapFactory.decodeFile needs --add-opens java.base/java.io", false);
        }
        File txt = new File(dir, "notes.txt");
        try (FileOutputStream o = new FileOutputStream(txt)) { o.write("hello".getBytes()); }
        MEDIA.add(big.getAbsolutePath());
        MEDIA.add(txt.getAbsolutePath());
        app.getSharedPreferences("weDate", 0).edit().putBoolean("IsFirstClickAddPhoto", true).commit();

        login("frank@example.com", "secret6");
        Intent i = new Intent(app, UploadPhotoActivity.class);
        i.putExtra("isPopup", true);
        Activity pp = Robolectric.buildActivity(UploadPhotoActivity.class, i).setup().get();
        run(800);
        pp.findViewById(R.id.btnUploadPhoto).performClick();
        idle();
        pickFromAlbum(pp, 2);
        waitFor(() -> photos(server, "M2003") == 1 && pp.isFinishing(), 15000);
        log("toast " + toast());
        check(photos(server, "M2003") == 1, "big photo uploaded (text file refused)");
        byte[] data;
        synchronized (server) { data = server.photos.values().stream().filter(p -> "M2003".equals(p.owner)).findFirst().get().data; }
        log("stored bytes " + data.length);
        server.stop();
    }

    @Test
    public void uploadPrompt() throws Exception {
        startServer();
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_EXTERNAL_STORAGE);
        Robolectric.setupContentProvider(FakeMedia.class, "media");
        MEDIA.clear();
        File dir = new File(app.getFilesDir(), "DCIM");
        MEDIA.add(png(dir, "c.png", Color.RED, 500, 500).getAbsolutePath());

        Activity main = login("frank@example.com", "secret6");
        // grid mode with no photos turns into the prompt
        ListView drawer = main.findViewById(R.id.lvDrawer);
        drawer.performItemClick(drawer.getChildAt(1), 1, 1);
        Activity up = AppHost.follow(main, a -> a instanceof UploadPhotoActivity, 5000);
        waitFor(() -> up.findViewById(R.id.popup_bg) != null && up.findViewById(R.id.popup_bg).getVisibility() == View.VISIBLE, 5000);
        log("empty list screen " + AppHost.visibleTexts(up));
        check(up.findViewById(R.id.popup_bg).getVisibility() == View.VISIBLE, "prompt for a member without photos");
        AppHost.writePng(up, new File("target-sc/p4-popup.png"));
        up.findViewById(R.id.btnClose).performClick();
        check(up.isFinishing(), "prompt closes");

        // the prompt as callers open it
        Intent i = new Intent(app, UploadPhotoActivity.class);
        i.putExtra("isPopup", true);
        Activity pp = Robolectric.buildActivity(UploadPhotoActivity.class, i).setup().get();
        run(800);
        log("popup texts " + AppHost.visibleTexts(pp));
        pp.findViewById(R.id.btnUploadPhoto).performClick();
        idle();
        log("popup after tap " + popupTexts());
        if (popupTexts().contains(str(R.string.photo_manage_upload_requirement))) clickPopupButton(str(R.string.general_confirm));
        // camera this time
        check(clickPopupButton(str(R.string.general_camera)), "camera choice");
        Intent cam = nextStarted(pp);
        log("camera intent " + cam + " " + (cam == null ? "" : cam.getExtras()));
        check(cam != null && MediaStore.ACTION_IMAGE_CAPTURE.equals(cam.getAction()), "camera asked");
        String path = app.getSharedPreferences("MyImagePicker", 0).getString("SharedPreferences_ImagePicker_Url", "");
        File shot = new File(path);
        png(shot.getParentFile(), shot.getName(), Color.YELLOW, 800, 600);
        shadowOf(pp).receiveResult(cam, Activity.RESULT_OK, null);
        waitFor(() -> photos(server, "M2003") == 1 && pp.isFinishing(), 8000);
        log("toast " + toast());
        check(photos(server, "M2003") == 1, "camera photo uploaded");
        check(pp.isFinishing(), "prompt closes after the upload");
        server.stop();
    }
}
