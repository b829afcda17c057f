/*
 * Robolectric tests that open a thumbnail's context menu on the "Wallpapers" screen and check the
 * activities, permission request and toasts that follow. Setting a wallpaper must start a chooser
 * wrapping an ACTION_ATTACH_DATA intent, and sharing must start an ACTION_SEND intent. The photo
 * URI in either intent is read back through the content resolver and compared byte for byte with
 * the packaged asset.
 */
package com.mivevo.lagumaskmasterwallpaperoffline;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;

/** Setting a photo as the wallpaper and sharing it, from a thumbnail's context menu. */
@RunWith(RobolectricTestRunner.class)
public class WallpaperAndShareTest {

    private final Host host = new Host();

    @Before
    public void mountStorage() {
        // Runs before each test, so every case sees external storage as mounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    /**
     * Index picks the grid cell and group picks the menu entry; in these tests group 1 sets a
     * wallpaper and group 3 shares.
     */
    private void contextMenu(Activity screen, int index, int group) {
        SongsScreenTest.contextMenu(host, screen, GalleryTest.cell(screen, index), group);
    }

    /**
     * Resolves the URI through the app's content resolver, so the read only succeeds if a
     * registered provider serves it.
     */
    private byte[] read(Uri uri) throws Exception {
        try (InputStream in = host.app.getContentResolver().openInputStream(uri)) {
            return in.readAllBytes();
        }
    }

    /**
     * Expected bytes come straight from the packaged assets under GalleryTest.FOLDER.
     */
    private byte[] photo(String name) throws Exception {
        try (InputStream in = host.app.getAssets().open(GalleryTest.FOLDER + name)) {
            return in.readAllBytes();
        }
    }

    @Test
    public void setAsWallpaperOffersThePhotoInAChooser() throws Exception {
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Activity screen = host.launch("Wallpapers");
        contextMenu(screen, 0, 1);
        Intent chooser = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent attach = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_ATTACH_DATA, attach.getAction());
        // Cell 0 is expected to hold photo_1.jpg, so the whole file content must match, not just
        // the name.
        assertArrayEquals(photo("photo_1.jpg"), read(attach.getData()));
    }

    @Test
    public void aWallpaperSetHereShowsTheToastOnce() throws Exception {
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Robolectric then checks that each started activity can be resolved.
        shadowOf(host.app).checkActivities(true);
        Activity screen = host.launch("Wallpapers");
        contextMenu(screen, 2, 1);
        host.app.sendBroadcast(new Intent(Intent.ACTION_WALLPAPER_CHANGED));
        host.idle();
        assertEquals("Wallpaper set", ShadowToast.getTextOfLatestToast());
        // Clears recorded toasts, so the assertNull below only sees a toast caused by the second
        // broadcast.
        ShadowToast.reset();
        host.app.sendBroadcast(new Intent(Intent.ACTION_WALLPAPER_CHANGED));
        host.idle();
        assertNull(ShadowToast.getLatestToast());
    }

    @Test
    public void withoutPermissionItIsAskedForAndADenialSetsNothing() throws Exception {
        Activity screen = host.launch("Wallpapers");
        contextMenu(screen, 0, 1);
        // No permission was granted in this test, so the menu action must request storage write
        // access first.
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);
        // Drains any activity already started, so the final assertNull only reflects what happened
        // after the denial.
        shadowOf(screen).getNextStartedActivity();
        screen.onRequestPermissionsResult(2, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                new int[] { PackageManager.PERMISSION_DENIED });
        host.idle();
        assertNull(shadowOf(screen).getNextStartedActivity());
    }

    @Test
    public void shareSendsTheProvidersUriOfThePhoto() throws Exception {
        Activity screen = host.launch("Wallpapers");
        contextMenu(screen, 1, 3);
        Intent send = shadowOf(screen).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The URI must carry FileAssetProvider's authority, and read(uri) returning photo_2.jpg
        // for cell 1 shows that provider serves the asset.
        assertEquals("com.mivevo.lagumaskmasterwallpaperoffline.provider.FileAssetProvider", uri.getAuthority());
        assertArrayEquals(photo("photo_2.jpg"), read(uri));
    }
}
