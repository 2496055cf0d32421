/*
 * Checks the profile screen as Home opens it. It loads the stored profile into six fields and
 * saves edits to the server and to the NAME and EMAIL preferences. It refuses each blank field
 * with its own alert, and reports a failed update without finishing. load waits for the last field
 * to fill as its sign that the fetch has landed.
 */
package cj.m.bimaclub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.widget.EditText;

import java.net.ServerSocket;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class EditProfileTest extends AppTest {
    /**
     * The order matches the alert names in the second test, one for one.
     */
    static final int[] FIELDS = {R.id.name, R.id.email, R.id.branchcode, R.id.designation, R.id.dealername, R.id.dealermobile};

    EditProfile load() throws Exception {
        EditProfile profile = open(fromHome(R.id.profile));
        waitFor("the profile", () -> text(profile, R.id.dealermobile).length() > 0);
        return profile;
    }

    static String text(EditProfile profile, int field) {
        return ((EditText) profile.findViewById(field)).getText().toString();
    }

    @Test
    public void loadsTheProfileAndSavesItsChanges() throws Exception {
        account("12", "1");
        // Copying profile 7 to account 12 lets this test change a profile without touching the one
        // the other tests read.
        SERVER.profiles.put("12", new java.util.LinkedHashMap<>(SERVER.profiles.get("7")));
        EditProfile profile = load();
        String[] loaded = {"Asha Verma", "asha@agents.example", "BR-104", "Senior Advisor", "City Motors", "9800011122"};
        for (int i = 0; i < FIELDS.length; i++) {
            assertEquals(loaded[i], text(profile, FIELDS[i]));
        }
        ((EditText) profile.findViewById(R.id.name)).setText("Asha Rao");
        ((EditText) profile.findViewById(R.id.designation)).setText("Branch Lead");
        profile.findViewById(R.id.submit).performClick();
        // The screen finishes only after a successful save, so this waits for the whole round
        // trip.
        waitFor("the save", profile::isFinishing);
        assertEquals("Success", ShadowToast.getTextOfLatestToast());
        assertEquals("Asha Rao", app.getSharedPreferences("BIMACLUB", Context.MODE_PRIVATE).getString("NAME", null));
        assertEquals("asha@agents.example", app.getSharedPreferences("BIMACLUB", Context.MODE_PRIVATE).getString("EMAIL", null));

        // Opening the profile again fetches it anew, which shows the server kept the change and
        // not just the form.
        EditProfile reloaded = load();
        assertEquals("Asha Rao", text(reloaded, R.id.name));
        assertEquals("Branch Lead", text(reloaded, R.id.designation));
    }

    @Test
    public void submitRefusesEachEmptyFieldInTurnAndAFailedUpdate() throws Exception {
        EditProfile profile = load();
        String[] alerts = {"Name", "Email", "Branch Code", "Designation", "Dealer Name", "Dealer Mobile"};
        for (int i = 0; i < FIELDS.length; i++) {
            EditText field = profile.findViewById(FIELDS[i]);
            String value = field.getText().toString();
            // A single space must count as empty, so the screen trims before it checks.
            field.setText(" ");
            profile.findViewById(R.id.submit).performClick();
            assertEquals("Please Enter " + alerts[i], alertMessage());
            // Restoring the value keeps only one field empty at a time, so each alert names that
            // field.
            field.setText(value);
        }
        assertFalse(profile.isFinishing());
        // With the server out of reach the update fails: no Success, nothing stored.
        String port = System.getProperty("http.proxyPort");
        // Binding and then closing a socket leaves a local port that refuses connections, so the
        // proxied request fails at once.
        try (ServerSocket closed = new ServerSocket(0)) {
            System.setProperty("http.proxyPort", String.valueOf(closed.getLocalPort()));
        }
        try {
            profile.findViewById(R.id.submit).performClick();
            waitFor("the refusal", () -> "Unable to update profile".equals(alertMessage()));
        } finally {
            // The proxy port is a JVM-wide setting, so it is restored even when the wait fails,
            // keeping later tests connected to the server.
            System.setProperty("http.proxyPort", port);
        }
        assertFalse(profile.isFinishing());
        assertNull(app.getSharedPreferences("BIMACLUB", Context.MODE_PRIVATE).getString("NAME", null));
        // The stored profile still has its old name, so the failed update changed nothing there.
        assertTrue(SERVER.profiles.get("7").containsValue("Asha Verma"));
    }
}
