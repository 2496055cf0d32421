package cj.m.bimaclub;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.widget.TextView;


import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

public class ViewTopicTest extends AppTest {
    @Test
    public void showsTheDayPlaysItsAudioAndOpensItsPdf() throws Exception {
        Topics topics = open(fromHome(R.id.topics));
        row(loadedList(topics), 1).findViewById(R.id.main).performClick();
        ViewTopic day = open(shadowOf(topics).getNextStartedActivity());
        assertEquals("Day 2", ((TextView) day.findViewById(R.id.toolbar_title)).getText().toString());
        assertEquals("Term plans explained", ((TextView) day.findViewById(R.id.title)).getText().toString());

        // The device's player: it knows the server's audio file.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("http://appserver.example/topics/1/lesson.wav"),
                new ShadowMediaPlayer.MediaInfo(250, 0));
        day.findViewById(R.id.play).performClick();
        waitFor("the audio", () -> day.mediaPlayer.isPlaying());

        day.findViewById(R.id.pdf).performClick();
        Intent view = waitForStart(day);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("application/pdf", view.getType());
        Uri pdf = view.getData();
        assertEquals("cj.m.bimaclub", pdf.getAuthority());
        assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        try (InputStream in = day.getContentResolver().openInputStream(pdf)) {
            assertArrayEquals(Files.readAllBytes(Paths.get("stubs/data/topics/1/guide.pdf")), in.readAllBytes());
        }
    }
}
