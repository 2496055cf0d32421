package cj.m.bimaclub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;


import java.io.File;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class ViewImaggeTest extends AppTest {
    static final int[] BUTTONS = {R.id.sharex, R.id.download, R.id.whatsapp};

    /** The viewer as the General Insurance list opens it on its first image. */
    ViewImagge viewer() throws Exception {
        GeneralInsurance list = open(fromHome(R.id.generalinsurance));
        row(loadedList(list), 0).findViewById(R.id.imageView).performClick();
        return open(shadowOf(list).getNextStartedActivity());
    }

    @Test
    public void shareOffersTheSavedImage() throws Exception {
        ViewImagge viewer = viewer();
        viewer.findViewById(R.id.sharex).performClick();
        ListsTest.assertSharesGeneratedJpeg(viewer, waitForStart(viewer));
    }

    @Test
    public void downloadSavesTheImageAndAddsItToTheGallery() throws Exception {
        ViewImagge viewer = viewer();
        viewer.findViewById(R.id.download).performClick();
        waitFor("the download", () -> "Successfully Downloaded".equals(alertMessage()));
        File[] saved = Environment.getExternalStorageDirectory().listFiles((dir, name) -> name.matches("IMG_\\d+\\.jpeg"));
        assertEquals(1, saved.length);
        assertTrue(saved[0].length() > 0);
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                shadowOf(viewer.getContentResolver()).getInsertStatements().get(0).getUri());
    }

    void install(String whatsapp) throws Exception {
        ComponentName component = new ComponentName(whatsapp, whatsapp + ".Send");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(component);
        IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataType("image/*");
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(component, filter);
    }

    Intent sendToWhatsApp(ViewImagge viewer) throws Exception {
        int toasts = ShadowToast.shownToastCount();
        viewer.findViewById(R.id.whatsapp).performClick();
        waitFor("the send", () -> ShadowToast.shownToastCount() > toasts || shadowOf(viewer).peekNextStartedActivity() != null);
        return shadowOf(viewer).getNextStartedActivity();
    }

    @Test
    public void whatsAppFallsBackToBusinessThenToNoApp() throws Exception {
        shadowOf(app).checkActivities(true);
        ViewImagge viewer = viewer();
        assertNull(sendToWhatsApp(viewer));
        assertEquals("No App Found", ShadowToast.getTextOfLatestToast());

        install("com.whatsapp.w4b");
        Intent business = sendToWhatsApp(viewer);
        assertEquals("com.whatsapp.w4b", business.getPackage());
        Uri stream = business.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("cj.m.bimaclub", stream.getAuthority());

        install("com.whatsapp");
        assertEquals("com.whatsapp", sendToWhatsApp(viewer).getPackage());
    }

    @Test
    public void refusesAnUnverifiedAccountABlankImageAndAFailedSave() throws Exception {
        Intent blank = new Intent(app, ViewImagge.class).putExtra("IMAGE", " ");
        ViewImagge viewer = open(blank);
        for (int button : BUTTONS) {
            viewer.findViewById(button).performClick();
            assertEquals("Unable to share image", alertMessage());
        }
        // A file where the bimax folder belongs makes the save fail.
        assertTrue(new File(app.getExternalFilesDir(null), "bimax").createNewFile());
        viewer = viewer();
        viewer.findViewById(R.id.sharex).performClick();
        waitFor("the refusal", () -> "Unable to share image".equals(alertMessage()));
        assertNull(shadowOf(viewer).getNextStartedActivity());
        account("7", "0");
        viewer = viewer();
        for (int button : BUTTONS) {
            viewer.findViewById(button).performClick();
            assertEquals("You can not share because your account is not verified", alertMessage());
        }
    }
}
