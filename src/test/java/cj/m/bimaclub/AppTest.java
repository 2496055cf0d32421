/*
 * Base class for every test. A static block starts one StubServer on a free port for the whole JVM
 * and points http.proxyHost and http.proxyPort at it, so every plain http request the app makes
 * reaches the stub, whatever host its URL names. Before each test the account is reset to ID 7 and
 * verified, external storage is mounted, and FileProvider's cache is emptied. The helpers open
 * screens the way Home does and run the main looper until background tasks deliver their results.
 */
package cj.m.bimaclub;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;

import java.lang.reflect.Field;
import java.nio.file.Paths;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

import server.StubServer;

/**
 * Runs the app under Robolectric against the server stand-in in stubs/, reached through the JVM's
 * proxy settings, with the account that a sign-in would have stored.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    static final StubServer SERVER;

    static {
        try {
            // Port 0 lets the OS choose a free port. A failure is rethrown as an initializer
            // error, so the test classes fail when they load rather than running without a server.
            SERVER = new StubServer(Paths.get("stubs/data")).start(0);
        } catch (Exception e) {
            throw new ExceptionInInitializerError(e);
        }
        // Only the http.* proxy properties are set, so the stub receives only plain http requests.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(SERVER.port()));
    }

    Application app;

    @Before
    public void signIn() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // ID "7" is the account the stub's data is keyed by, and ISV "1" marks it verified. Tests
        // that need another state call account again.
        account("7", "1");
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // FileProvider keeps its roots in a static cache; each test has new folders.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }

    void account(String id, String isv) {
        // commit writes synchronously, so the values are in place before the screen under test
        // reads them.
        app.getSharedPreferences("BIMACLUB", Context.MODE_PRIVATE).edit()
                .putString("ID", id).putString("ISV", isv).commit();
    }

    /** The intent with which Home's button opens its screen. */
    Intent fromHome(int button) {
        // setup() creates, starts and resumes Home, so its click listeners are attached and its
        // slider task has started.
        Home home = Robolectric.buildActivity(Home.class).setup().get();
        home.findViewById(button).performClick();
        return shadowOf(home).getNextStartedActivity();
    }

    /** The screen that an intent names, started with it. */
    @SuppressWarnings("unchecked")
    static <T extends Activity> T open(Intent intent) throws ClassNotFoundException {
        // The class comes from the intent's component, so the screen opened is exactly the one the
        // caller chose, with the same extras.
        Class<T> screen = (Class<T>) Class.forName(intent.getComponent().getClassName());
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /**
     * Polls up to 200 times, 50 ms apart (about ten seconds). Each round runs queued main-thread
     * work so AsyncTask results get delivered, and the test fails with the description if the
     * condition never holds.
     */
    static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        boolean met = condition.getAsBoolean();
        for (int i = 0; i < 200 && !met; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
            met = condition.getAsBoolean();
        }
        assertTrue("timed out waiting for " + what, met);
    }

    static Intent waitForStart(Activity activity) throws InterruptedException {
        Intent[] started = new Intent[1];
        // getNextStartedActivity removes the intent it returns, so the array lets the lambda keep
        // the one it consumed.
        waitFor("an activity start", () -> (started[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return started[0];
    }

    static String alertMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Returns null when no dialog has been shown yet.
        return dialog == null ? null : shadowOf(dialog).getMessage().toString();
    }

    /** A screen's list, once its Load task has given it an adapter. */
    static RecyclerView loadedList(Activity screen) throws InterruptedException {
        RecyclerView list = screen.findViewById(R.id.vertical_recycler_view);
        waitFor("the list", () -> list.getAdapter() != null);
        return list;
    }

    /** Row {@code position} of a loaded list, bound by the screen's own adapter. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    static android.view.View row(RecyclerView list, int position) {
        RecyclerView.Adapter adapter = list.getAdapter();
        // Creating and binding a holder directly runs the adapter's own binding code, click
        // listeners included, without the RecyclerView having to lay out rows.
        RecyclerView.ViewHolder holder = adapter.createViewHolder(list, adapter.getItemViewType(position));
        adapter.bindViewHolder(holder, position);
        return holder.itemView;
    }
}
