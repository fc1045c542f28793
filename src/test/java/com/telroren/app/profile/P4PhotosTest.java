/*
 * Drives the own-photo screens under Robolectric against a StubServer. One test uploads two images
 * picked from a device image store, sets one as main and deletes another, checking both the grid
 * and the server's photo map. The other test opens the crop screen directly and checks the crop
 * box the server stores after the image is turned. The static MEDIA list feeds the DeviceImages
 * provider, and query reads it on every call, so images can be added after the provider is
 * registered. tearDown stops the server and empties MEDIA, so no test sees another test's images.
 */
package com.telroren.app.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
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
import android.graphics.Rect;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.GridView;

import com.darsh.multipleimageselect.activities.AlbumSelectActivity;
import com.telroren.app.AppHost;
import com.telroren.app.R;
import com.telroren.app.content.activity.managephoto.CropPhotoActivity;
import com.telroren.app.content.activity.managephoto.UploadPhotoActivity;
import com.telroren.app.content.module.Photo;
import com.theartofdev.edmodo.cropper.CropImageView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import stubserver.StubServer;

/** P4: the own photos (UploadPhotoActivity): upload from the album picker, set as main, delete; crop (CropPhotoActivity). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class P4PhotosTest {

    /**
     * Absolute paths of the images that DeviceImages reports. A test fills the list before the
     * picker queries it, and tearDown empties it because a static list outlives each test.
     */
    static final List<String> MEDIA = new ArrayList<>();

    /** The device's image store, as the album picker reads it. */
    public static class DeviceImages extends ContentProvider {
        @Override
        public boolean onCreate() {
            // Nothing to set up: query builds its rows from MEDIA on every call.
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            // The projection, selection and sort are ignored, so every query returns one row per
            // MEDIA entry with only the _ID and DATA columns.
            MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA});
            for (int i = 0; i < MEDIA.size(); i++) {
                // IDs start at 1, so the two images added in uploadSetMainDelete get IDs 1 and 2,
                // and DATA holds their file paths.
                cursor.addRow(new Object[]{i + 1, MEDIA.get(i)});
            }
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            // The provider only serves reads: getType and insert return null, and delete and
            // update report 0 rows changed.
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @After
    public void tearDown() {
        // Stops the server the test started and clears MEDIA, so the next test starts with an
        // empty image store.
        AppHost.stopServer();
        MEDIA.clear();
    }

    private static File png(String name, int width, int height) throws Exception {
        // Images go into DCIM under the app's files dir; mkdirs does nothing when the folder
        // already exists.
        File dir = new File(RuntimeEnvironment.getApplication().getFilesDir(), "DCIM");
        dir.mkdirs();
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // A solid blue bitmap of the requested size gives a decodable image with known dimensions,
        // such as the 640x480 one the crop check relies on.
        new Canvas(bitmap).drawColor(Color.BLUE);
        File file = new File(dir, name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    private static List<String> photosOf(StubServer server, String owner) {
        List<String> keys = new ArrayList<>();
        // Scans the server's photo map while holding the server object's monitor, so the scan does
        // not interleave with code that locks the same object. The method returns a fresh list of
        // the matching keys.
        synchronized (server) {
            for (StubServer.Photo p : server.photos.values()) {
                // Calling equals on owner means photos with a null owner are skipped.
                if (owner.equals(p.owner)) {
                    keys.add(p.pkey);
                }
            }
        }
        return keys;
    }

    private static RecyclerView grid(Activity photos) {
        RecyclerView grid = photos.findViewById(R.id.member_photo_recycler_view);
        // Every lookup passes the view through AppHost.rows, so the waitFor lambdas that call grid
        // run that step on each poll.
        AppHost.rows(grid);
        return grid;
    }

    /** The server key of the photo shown on the grid's tile. */
    private static String shownKey(Activity photos, int position) {
        // Reads the activity's private mDataset by reflection. Callers pass the same index to
        // shownKey and tapTile, so the test relies on adapter position and list index matching.
        @SuppressWarnings("unchecked")
        List<Photo> shown = (List<Photo>) AppHost.field(photos, "mDataset");
        return shown.get(position).mPkey;
    }

    private static void tapTile(Activity photos, int position) {
        // findViewHolderForAdapterPosition returns null for a tile that is not laid out, and this
        // line then throws. The click goes to the tile's photoLayout child, and idle lets the
        // resulting popup appear.
        grid(photos).findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.photoLayout).performClick();
        AppHost.idle();
    }

    @Test
    public void uploadSetMainDelete() throws Exception {
        StubServer server = AppHost.startServer();
        Application app = RuntimeEnvironment.getApplication();
        // Grants both the newer and the older image-reading permission, so the picker has access
        // whichever one it checks.
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_EXTERNAL_STORAGE);
        // Registers DeviceImages under the media authority, so queries for MediaStore URIs reach
        // it.
        Robolectric.setupContentProvider(DeviceImages.class, "media");
        // One landscape image (600x400) and one portrait image (400x600).
        MEDIA.add(png("a.png", 600, 400).getAbsolutePath());
        MEDIA.add(png("b.png", 400, 600).getAbsolutePath());

        Activity main = AppHost.login("amy@example.com", "secret1");
        AppHost.tapDrawerRow(main, R.string.main_drawer_photo);
        Activity photos = AppHost.openStarted(main, UploadPhotoActivity.class);
        // Four tiles: the header, the add tile and Amy's two stored photos (owner M1001).
        AppHost.waitFor(() -> grid(photos).getAdapter() != null && grid(photos).getAdapter().getItemCount() == 4, 5000);
        assertEquals("the grid does not show a header, the add tile and Amy's 2 photos", 4, grid(photos).getAdapter().getItemCount());

        // Tile 1 is the add tile. The first upload shows the requirements popup and then the
        // choice of source.
        tapTile(photos, 1);
        assertTrue("the first upload does not show the photo requirements",
                AppHost.popupTexts().contains(AppHost.str(R.string.photo_manage_upload_requirement)));
        AppHost.clickPopup(AppHost.str(R.string.general_confirm));
        AppHost.clickPopup(AppHost.str(R.string.general_album));
        // Waits up to 5 s for the photo screen to start the album picker and returns its intent,
        // or null, which the next line rejects.
        Intent albumIntent = AppHost.started(photos, AlbumSelectActivity.class, 5000);
        assertNotNull("the album choice did not open the album picker", albumIntent);
        Activity album = AppHost.open(albumIntent);
        GridView images = album.findViewById(R.id.stub_album_select_grid);
        // Waits until the picker's grid lists both MEDIA rows before picking positions 0 and 1.
        AppHost.waitFor(() -> images.getAdapter() != null && images.getAdapter().getCount() == 2, 5000);
        images.performItemClick(null, 0, 0);
        images.performItemClick(null, 1, 1);
        album.findViewById(R.id.stub_album_select_done).performClick();
        // Hands the picker's result back to the photo screen, which then uploads the two picks.
        AppHost.finishTo(album, photos, albumIntent);
        // Two more photos for M1001 give 2 + 2 = 4 on the server and 4 + 2 = 6 tiles in the grid.
        AppHost.waitFor(() -> photosOf(server, "M1001").size() == 4 && grid(photos).getAdapter().getItemCount() == 6, 10000);
        assertEquals("the 2 picked photos did not reach the server", 4, photosOf(server, "M1001").size());
        assertEquals("the grid does not show the uploaded photos", 6, grid(photos).getAdapter().getItemCount());

        // Tile 5 is the last of the four photo tiles, which sit at positions 2 to 5. Its key is
        // read before the tap so the server check can find it.
        String lastKey = shownKey(photos, 5);
        tapTile(photos, 5);
        assertTrue("set as main is not offered: " + AppHost.popupTexts(),
                AppHost.clickPopup(AppHost.str(R.string.photo_manage_option_set_as_main)));
        AppHost.clickPopup(AppHost.str(R.string.general_confirm));
        AppHost.waitFor(() -> server.photos.get(lastKey).main, 5000);
        assertTrue("the main photo did not change on the server", server.photos.get(lastKey).main);

        // Waits for updateingPos to read -1 again after the set-main change before the next tap.
        AppHost.waitFor(() -> (Integer) AppHost.field(photos, "updateingPos") == -1, 5000);
        // Tile 2 is the first photo tile.
        String firstKey = shownKey(photos, 2);
        int tile = 2;
        tapTile(photos, tile);
        assertTrue("delete is not offered", AppHost.clickPopup(AppHost.str(R.string.photo_manage_option_delete)));
        AppHost.clickPopup(AppHost.str(R.string.general_confirm));
        // Deleting one photo leaves 3 on the server and 5 tiles in the grid.
        AppHost.waitFor(() -> photosOf(server, "M1001").size() == 3 && grid(photos).getAdapter().getItemCount() == 5, 5000);
        assertEquals("the photo was not deleted on the server", 3, photosOf(server, "M1001").size());
        assertTrue("another photo was deleted", !photosOf(server, "M1001").contains(firstKey));
        assertEquals("the grid still shows the deleted photo", 5, grid(photos).getAdapter().getItemCount());
    }

    /** Opens the crop screen as UploadPhotoActivity does, turns the image, frames its top-left corner and saves. */
    private static void cropTurned(String photoKey, Uri image, int quarterTurns) {
        // The extras are plain strings; photoKey tells the save which server photo to update.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CropPhotoActivity.class);
        intent.putExtra("imageUri", image.toString());
        intent.putExtra("photoKey", photoKey);
        Activity crop = AppHost.open(intent);
        // The dim overlay goes GONE once loading ends, and the next assert requires the cropper to
        // hold the bitmap by then.
        AppHost.waitFor(() -> crop.findViewById(R.id.layoutDimView).getVisibility() == View.GONE, 8000);
        CropImageView cropper = crop.findViewById(R.id.cropImageView);
        assertNotNull("the photo did not load in the cropper", cropper.getOriBitmap());
        // Each click of the rotate item turns the image one quarter.
        for (int i = 0; i < quarterTurns; i++) {
            shadowOf(crop).clickMenuItem(R.id.action_rotate);
        }
        // Frames a 120x120 square at the top-left of the image as it is currently turned.
        cropper.setCropRect(new Rect(0, 0, 120, 120));
        shadowOf(crop).clickMenuItem(R.id.action_save);
        // Saving runs asynchronously, so the test waits for the screen to finish and then expects
        // RESULT_OK.
        AppHost.waitFor(crop::isFinishing, 8000);
        assertTrue("the crop screen did not close after saving", crop.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(crop).getResultCode());
    }

    @Test
    public void cropAfterATurnIsMappedToTheUnturnedPhoto() throws Exception {
        StubServer server = AppHost.startServer();
        AppHost.login("amy@example.com", "secret1");
        // Any of Amy's existing photo keys will do; the image data comes from the local 640x480
        // PNG.
        String key = photosOf(server, "M1001").get(0);
        Uri image = Uri.fromFile(png("turn.png", 640, 480));

        // After one quarter turn, the framed top-left corner lies at the original image's
        // bottom-left: left 0, top 480 - 120 = 360, rotation 90.
        cropTurned(key, image, 1);
        // The assertions after the second crop read this same Photo object, so they depend on the
        // server updating the entry in place.
        StubServer.Photo photo = server.photos.get(key);
        assertEquals("a 90-degree crop of the top-left corner is saved at the wrong left", "0", photo.cropLeft);
        assertEquals("a 90-degree crop of the top-left corner is saved at the wrong top", "360", photo.cropTop);
        assertEquals("120", photo.cropWidth);
        assertEquals("90", photo.cropRotation);

        // After three quarter turns, the same corner lies at the original image's top-right: left
        // 640 - 120 = 520, top 0, rotation 270.
        cropTurned(key, image, 3);
        assertEquals("a 270-degree crop of the top-left corner is saved at the wrong left", "520", photo.cropLeft);
        assertEquals("a 270-degree crop of the top-left corner is saved at the wrong top", "0", photo.cropTop);
        assertEquals("270", photo.cropRotation);
    }
}
