/*
 * Shared Robolectric base for the app's UI tests. Each test gets a fresh local image server and
 * emptied PublicData statics. The helpers drive the real activities by touch, click and pull while
 * pumping the main looper. The app's network threads post their results to that looper, so tests
 * call waitFor or idleFor to let those posts run before asserting. started and openRow follow the
 * app from a list row to a detail screen.
 */
package com.selrovo.todayanimeimage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Map;
import java.util.function.BooleanSupplier;

import host.ImageServer;

/** Starts the image server around each test and the app from MainActivity, as the host does. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public abstract class AppTestBase {
    protected Context app;
    protected ImageServer server;

    @Before
    public void startServer() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // The server is built from the app's own host and key resources, so the app's requests go
        // to it.
        restartServer();
        // the app keeps its lists in statics, which outlive one test
        for (java.util.Collection<?> list : new java.util.Collection<?>[]{PublicData.imgs, PublicData.imgs_vertical,
                PublicData.user_favo_imgs, PublicData.user_favo_imgs_vertical, PublicData.user_history_imgs, PublicData.user_history_imgs_vertical}) {
            list.clear();
        }
        for (java.util.Map<?, ?> map : new java.util.Map<?, ?>[]{PublicData.id2index, PublicData.id2index_vertical, PublicData.user_favo_id2index,
                PublicData.user_favo_id2index_vertical, PublicData.user_history_id2index, PublicData.user_history_id2index_vertical,
                PublicData.is_favo, PublicData.is_like}) {
            map.clear();
        }
        // A flag left true by one test would carry into the next, just like the lists above.
        PublicData.wallpaper_setting = false;
    }

    protected void restartServer() throws Exception {
        server = new ImageServer(app.getString(R.string.host), app.getString(R.string.aes_key));
        server.start();
    }

    /** The server's own catalogue entry of this image, for a test to spoil. */
    protected Map<String, Object> served(String id) throws ReflectiveOperationException {
        Field catalogue = ImageServer.class.getDeclaredField("catalogue");
        // catalogue is private in ImageServer, so it is opened by reflection. The map returned is
        // the live entry, so edits to it change what the server hands out.
        catalogue.setAccessible(true);
        return ((Map<String, Map<String, Object>>) catalogue.get(server)).get(id);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Runs the main looper until the condition holds (the app's own threads post to it). */
    protected static void waitFor(BooleanSupplier condition) {
        // Polls every 5 ms for at most 15 s of wall time, idling the looper each round so posted
        // callbacks run. A timeout fails the test through assertTrue.
        long deadline = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    protected MainActivity startMain() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // setup() runs create, start and resume. The wait ends once at least one vertical image
        // has arrived from the server.
        waitFor(() -> PublicData.imgs_vertical.size() > 0);
        return main;
    }

    /** Builds the activity that `from` started last, after checking it is of the class expected. */
    protected static <T extends Activity> T started(Activity from, Class<T> cls) {
        // Robolectric records started intents instead of launching them, so the last one is read
        // from the shadow and built here.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    protected static void touch(View view, int action, float x, float y) {
        // Down time, event time and meta state are all 0. The event goes through
        // dispatchTouchEvent, so listeners and onTouchEvent both see it.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
    }

    /** Clicks the control that shows this text, or the icon above a caption with it. */
    protected static void click(Activity activity, String text) {
        ArrayList<View> found = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        // Throws if no view shows the text, which fails the test at once.
        View view = found.get(0);
        if (!view.hasOnClickListeners()) view = ((ViewGroup) view.getParent()).getChildAt(0);
        view.performClick();
    }

    protected static void pull(MyListView list, float by) {
        // Down at y 10, then move and release at 10 + by. MyListView reveals half of by, so by
        // must be at least twice the header height to start a refresh.
        touch(list, MotionEvent.ACTION_DOWN, 100, 10);
        touch(list, MotionEvent.ACTION_MOVE, 100, 10 + by);
        touch(list, MotionEvent.ACTION_UP, 100, 10 + by);
    }

    protected static String dayOf(ListView list, int position) {
        // No recycled view is passed, so HomeAdapter inflates a fresh row and fills its date label
        // from the adapter's static shown-dates state.
        View row = list.getAdapter().getView(position, null, list);
        return ((TextView) row.findViewById(R.id.str_day)).getText().toString();
    }

    protected static void idleFor(int ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Taps row 1 of the list of the current home tab at x, which picks the column. */
    protected static <T extends Activity> T openRow(MainActivity main, ListView list, int x, Class<T> cls) {
        // performItemClick carries no coordinates, so the touch pair before it is the only thing
        // that carries x.
        touch(list, MotionEvent.ACTION_DOWN, x, 300);
        touch(list, MotionEvent.ACTION_UP, x, 300);
        list.performItemClick(list.getChildAt(1), 1, 0);
        T detail = started(main, cls);
        // The detail screen fills its title once its data has loaded, so a non-empty title marks
        // it ready.
        waitFor(() -> ((TextView) detail.findViewById(R.id.title)).length() > 0);
        return detail;
    }
}
