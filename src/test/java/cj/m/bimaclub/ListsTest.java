/*
 * Runs the three image-list screens as Home opens them; the arrays at the same index describe one
 * screen. Each screen shows the stub's three images, and tapping one opens ViewImagge with a
 * generateimage URL for account 7. For a verified account with storage permissions, sharing saves
 * a generated JPEG under bimax/ and offers it through a "Share with" chooser. The tests also cover
 * the permission request and its denial, the refusal for an unverified account, and a failed save
 * reported as msgerror.
 */
package cj.m.bimaclub;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.io.InputStream;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** GeneralInsurance, Motivation and MutualFund, each as Home opens it. */
public class ListsTest extends AppTest {
    static final int[] BUTTONS = {R.id.generalinsurance, R.id.motivation, R.id.mutualfund};
    static final String[] FIRST = {"health-cover.png", "every-call-counts.png", "debt-funds.png"};
    /**
     * The first screen builds its links on a different host from the other two, so each screen is
     * checked against its own host.
     */
    static final String[] HOSTS = {"portal.example", "appserver.example", "appserver.example"};
    /**
     * The exact set and order the screens request, as assertArrayEquals compares them.
     */
    static final String[] PERMISSIONS = {Manifest.permission.INTERNET, Manifest.permission.ACCESS_WIFI_STATE,
            Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE};

    Activity load(int i) throws Exception {
        Activity screen = open(fromHome(BUTTONS[i]));
        loadedList(screen);
        return screen;
    }

    /** The stream of a "Share with" chooser, checked to be a JPEG of the generated image under bimax/. */
    static void assertSharesGeneratedJpeg(Activity screen, Intent chooser) throws Exception {
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("Share with", chooser.getStringExtra(Intent.EXTRA_TITLE));
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("cj.m.bimaclub", stream.getAuthority());
        // The file name must be IMG_, then digits, then .jpeg, served under the app's FileProvider
        // authority.
        assertTrue(stream.getPath(), stream.getPath().matches(".*/IMG_\\d+\\.jpeg"));
        try (InputStream in = screen.getContentResolver().openInputStream(stream)) {
            byte[] bytes = in.readAllBytes();
            // Every JPEG stream opens with 0xFF 0xD8, so this shows the bytes were written as
            // JPEG.
            assertEquals((byte) 0xFF, bytes[0]);
            assertEquals((byte) 0xD8, bytes[1]);
            Bitmap image = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
            // Decoding it and checking the width shows the file holds a whole image of the
            // expected 240-pixel width, not just a header.
            assertEquals(240, image.getWidth());
        }
    }

    @Test
    public void eachListShowsTheServerImagesAndOpensTheGeneratedOne() throws Exception {
        for (int i = 0; i < BUTTONS.length; i++) {
            Activity screen = load(i);
            // The adapter was already set during load, so loadedList returns at once.
            RecyclerView list = loadedList(screen);
            assertEquals(3, list.getAdapter().getItemCount());
            row(list, 0).findViewById(R.id.imageView).performClick();
            Intent view = shadowOf(screen).getNextStartedActivity();
            assertEquals(ViewImagge.class.getName(), view.getComponent().getClassName());
            assertEquals("http://" + HOSTS[i] + "/generateimage.php?id=7&image=" + FIRST[i], view.getStringExtra("IMAGE"));
        }
    }

    @Test
    public void verifiedAccountSharesTheSavedGeneratedImage() throws Exception {
        // Granting first makes the share go straight to saving, with no permission request.
        shadowOf(app).grantPermissions(PERMISSIONS);
        for (int i = 0; i < BUTTONS.length; i++) {
            Activity screen = load(i);
            row(loadedList(screen), 0).findViewById(R.id.share).performClick();
            assertSharesGeneratedJpeg(screen, waitForStart(screen));
            File[] saved = new File(screen.getExternalFilesDir(null), "bimax").listFiles();
            assertTrue(saved.length > 0);
        }
    }

    @Test
    public void shareAsksForPermissionsAndSharesOnlyOnGrant() throws Exception {
        for (int i = 0; i < BUTTONS.length; i++) {
            Activity screen = load(i);
            row(loadedList(screen), 1).findViewById(R.id.share).performClick();
            assertArrayEquals(PERMISSIONS, shadowOf(screen).getLastRequestedPermission().requestedPermissions);
            // Removes any start queued so far, so the null check after the denial sees only what
            // the denial caused.
            shadowOf(screen).getNextStartedActivity();
            int[] denied = new int[PERMISSIONS.length];
            java.util.Arrays.fill(denied, PackageManager.PERMISSION_DENIED);
            screen.onRequestPermissionsResult(0, PERMISSIONS, denied);
            assertEquals("Permission Not Granted", ShadowToast.getTextOfLatestToast());
            assertNull(shadowOf(screen).getNextStartedActivity());
            // A new int array is all zeros, which is PERMISSION_GRANTED for every entry.
            screen.onRequestPermissionsResult(0, PERMISSIONS, new int[PERMISSIONS.length]);
            assertSharesGeneratedJpeg(screen, waitForStart(screen));
        }
    }

    @Test
    public void unverifiedAccountCannotShare() throws Exception {
        // ISV "0" is the unverified state, which blocks sharing before any permission is asked
        // for.
        account("7", "0");
        for (int i = 0; i < BUTTONS.length; i++) {
            Activity screen = load(i);
            row(loadedList(screen), 0).findViewById(R.id.share).performClick();
            assertEquals("You can not share because your account is not verified", alertMessage());
            assertNull(shadowOf(screen).getLastRequestedPermission());
        }
    }

    @Test
    public void failedSaveIsReportedAndNothingIsShared() throws Exception {
        shadowOf(app).grantPermissions(PERMISSIONS);
        // A file where the bimax folder belongs makes the save fail.
        assertTrue(new File(app.getExternalFilesDir(null), "bimax").createNewFile());
        for (int i = 0; i < BUTTONS.length; i++) {
            Activity screen = load(i);
            // Counting before the click picks this screen's report out from those of earlier
            // iterations.
            int before = SERVER.errors.size();
            row(loadedList(screen), 0).findViewById(R.id.share).performClick();
            waitFor("the error report", () -> SERVER.errors.size() > before);
            // The stub records api, account id, type and then message; type saveimage names where
            // the failure happened.
            assertTrue(SERVER.errors.get(before), SERVER.errors.get(before).startsWith("msgerror id=7 type=saveimage msg="));
            waitFor("the refusal", () -> "Unable to share image".equals(alertMessage()));
            assertNull(shadowOf(screen).getNextStartedActivity());
        }
    }
}
