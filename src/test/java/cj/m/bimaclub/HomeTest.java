/*
 * Checks Home from start to finish. The slider gets the stub's three image names, in order, each
 * prefixed with imageurl, and shows a downloaded image. Each button starts its screen with ISV
 * "1", and only Topics also gets the month.
 */
package cj.m.bimaclub;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import androidx.viewpager.widget.ViewPager;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;

public class HomeTest extends AppTest {
    @Test
    public void startPagesTheSliderAndOpensEveryScreen() throws Exception {
        Home home = Robolectric.buildActivity(Home.class).setup().get();
        ViewPager slider = home.findViewById(R.id.slider);
        waitFor("the slider", () -> slider.getAdapter() != null);
        String imageurl = home.getString(R.string.imageurl);
        assertEquals(Arrays.asList(imageurl + "month-offer.png", imageurl + "top-agent.png", imageurl + "welcome.png"), home.images);
        assertEquals(3, slider.getAdapter().getCount());
        // A drawable on the first page shows the image was actually fetched, not just listed.
        waitFor("a slider image from the server", () -> slider.getChildCount() > 0
                && ((android.widget.ImageView) slider.getChildAt(0)).getDrawable() != null);

        int[] buttons = {R.id.profile, R.id.generalinsurance, R.id.motivation, R.id.mutualfund, R.id.topics};
        Class<?>[] screens = {EditProfile.class, GeneralInsurance.class, Motivation.class, MutualFund.class, Topics.class};
        ((android.widget.EditText) home.findViewById(R.id.month)).setText("2");
        for (int i = 0; i < buttons.length; i++) {
            home.findViewById(buttons[i]).performClick();
            Intent intent = shadowOf(home).getNextStartedActivity();
            assertEquals(screens[i].getName(), intent.getComponent().getClassName());
            assertEquals("1", intent.getStringExtra("ISV"));
            assertEquals(screens[i] == Topics.class ? "2" : null, intent.getStringExtra("M"));
        }
    }
}
