/*
 * Tests subclass this to get a fresh server and a signed-in user for every test. The server
 * listens on the port of the app's own MAIN_URL resource, so real Volley calls reach it, and it is
 * stopped afterwards so the port is free again. Helpers follow the Intents the app itself sends
 * and pump the main looper while network answers arrive.
 */
package com.wellenor.ncmoney712;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.PicassoProvider;
import com.wellenor.ncmoney712.activities.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import takapay.TakaPayServer;

/** Signs a user in as the sign-in screen would, starts the TAkaPay stand-in at MAIN_URL and drives screens. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    /**
     * The tests expect USER to start with a balance of 100000 and POOR_USER to be refused with
     * "Insufficient balance!".
     */
    protected static final String USER = "01711111111";
    protected static final String POOR_USER = "01822222222";
    /**
     * Static, so PicassoProvider is set up once per test JVM rather than for every test instance.
     */
    private static boolean picassoReady;

    protected final Context context = RuntimeEnvironment.getApplication();
    protected TakaPayServer stub;

    @Before
    public void startStubAndSignIn() throws IOException {
        stub = TakaPayServer.start(Uri.parse(context.getString(R.string.MAIN_URL)).getPort());
        if (!picassoReady) {
            Robolectric.setupContentProvider(PicassoProvider.class);
            picassoReady = true;
        }
        signIn(USER, "bn");
    }

    @After
    public void stopStub() {
        stub.stop();
    }

    protected void signIn(String number, String lan) {
        // Uses the same file name expression as the app, the resource id as text. commit writes
        // synchronously before returning, and country "SAR" decides the country the business
        // screen shows.
        context.getSharedPreferences(R.string.app_name + "", Context.MODE_PRIVATE).edit()
                .putString("number", number).putString("name", "Rahim").putString("pin", "1234")
                .putString("pass", "secret").putString("lan", lan).putString("country", "SAR").commit();
    }

    protected MainActivity home() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** The screen that {@code from} started, checked to be {@code screen} and brought up as the system would. */
    protected <T extends Activity> T next(Activity from, Class<T> screen) {
        // getNextStartedActivity removes the Intent it returns. Each start can therefore be taken
        // only once, in the order the screens were started.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull("nothing was started from " + from.getClass().getSimpleName(), intent);
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        // The activity is built from that very Intent, so any extras reach it.
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    protected <T extends Activity> T open(Activity home, int button, Class<T> screen) {
        home.findViewById(button).performClick();
        return next(home, screen);
    }

    protected static void type(Activity activity, int field, String text) {
        ((EditText) activity.findViewById(field)).setText(text);
    }

    /** Lets the main looper run, clock moving, until the condition holds; Volley and Picasso post their answers there. */
    protected static void waitFor(BooleanSupplier condition) {
        // The 10-second limit is wall time, while idleFor moves simulated time by 10 ms a round.
        // The short real sleep gives Volley's background threads and the server time to answer.
        long end = System.currentTimeMillis() + 10_000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Waits for the list to show its rows and taps row {@code index}. */
    protected static void tapRow(RecyclerView list, int index) {
        // Rows exist only after the adapter is filled, often by a network reply, so this waits for
        // more than index children first.
        waitFor(() -> list.getChildCount() > index);
        list.getChildAt(index).performClick();
    }
}
