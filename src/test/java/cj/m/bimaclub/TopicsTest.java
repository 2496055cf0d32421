/*
 * Checks Topics as Home opens it with the month field untouched: it shows MONTH 1 with twelve
 * days, and each day opens ViewTopic with that day's extras. A month without topics shows the
 * no-result view, and an unverified account gets two different refusals by day.
 */
package cj.m.bimaclub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.robolectric.Robolectric;

public class TopicsTest extends AppTest {
    Topics topics;
    RecyclerView days;

    void load() throws Exception {
        topics = open(fromHome(R.id.topics));
        days = loadedList(topics);
        assertEquals("MONTH 1", ((TextView) topics.findViewById(R.id.toolbar_title)).getText().toString());
        // Twelve rows come from the stub for month 1, and noresult stays hidden while the list has
        // items.
        assertEquals(12, days.getAdapter().getItemCount());
        assertEquals(View.GONE, topics.findViewById(R.id.noresult).getVisibility());
    }

    Intent tap(int position) {
        row(days, position).findViewById(R.id.main).performClick();
        // Returns null when the tap started nothing, which the refusal test relies on.
        return shadowOf(topics).getNextStartedActivity();
    }

    @Test
    public void dayOpensViewTopicWithItsExtras() throws Exception {
        load();
        // Positions start at zero, so row 10 is Day 11.
        View day = row(days, 10);
        assertEquals("Day 11", ((TextView) day.findViewById(R.id.day)).getText().toString());
        assertEquals("Closing the sale", ((TextView) day.findViewById(R.id.title)).getText().toString());
        Intent intent = tap(10);
        assertEquals(ViewTopic.class.getName(), intent.getComponent().getClassName());
        assertEquals("11", intent.getStringExtra("D"));
        assertEquals("1", intent.getStringExtra("M"));
        assertEquals("Closing the sale", intent.getStringExtra("TITLE"));
        assertEquals("http://appserver.example/topics/1/sales-day.png", intent.getStringExtra("IMAGE"));
        assertEquals("http://appserver.example/topics/1/lesson.wav", intent.getStringExtra("AUDIO"));
        assertEquals("http://appserver.example/topics/1/guide.pdf", intent.getStringExtra("PDF"));
        // PDFTYPE travels with the other extras, though ViewTopic reads only D, M, TITLE, IMAGE,
        // AUDIO and PDF.
        assertEquals("pdf", intent.getStringExtra("PDFTYPE"));
    }

    @Test
    public void monthWithoutTopicsShowsNoResult() throws Exception {
        Home home = Robolectric.buildActivity(Home.class).setup().get();
        ((EditText) home.findViewById(R.id.month)).setText("9");
        home.findViewById(R.id.topics).performClick();
        Topics empty = open(shadowOf(home).getNextStartedActivity());
        assertEquals(0, loadedList(empty).getAdapter().getItemCount());
        assertEquals(View.VISIBLE, empty.findViewById(R.id.noresult).getVisibility());
    }

    @Test
    public void unverifiedAccountIsLockedAfterTheTenthDayAndClosedDaysRefuse() throws Exception {
        account("7", "0");
        load();
        // Day 11 is past the tenth day, so an unverified account gets the verification alert and
        // no screen opens.
        assertNull(tap(10));
        assertEquals("You can not view this day because your account is not verified", alertMessage());
        // Day 5 is within the first ten days but closed, so it gets the plainer alert instead.
        assertNull(tap(4));
        assertEquals("You can not view this day", alertMessage());
        // Day 10 is the last day an unverified account may open.
        assertEquals("10", tap(9).getStringExtra("D"));
    }
}
