/*
 * Robolectric tests of the image lists, run against the test base's local server and checked
 * through the shared PublicData lists. The home tab pages until an empty page ends it, and the
 * recommend tab waits for a scroll before asking for its next page. A failed pull keeps the rows
 * and data already shown, and the favourites and history screens open and close their sidebar.
 * Screens destroyed while a request hangs must raise nothing on any thread.
 */
package com.selrovo.todayanimeimage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;

import androidx.viewpager.widget.ViewPager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;

public class ListsTest extends AppTestBase {
    @Test
    public void homeTabsShowRowsByDayAndPageToTheEnd() {
        MainActivity main = startMain();
        ListView list = main.findViewById(R.id.main);
        // a page of 10, then the rest as the list nears its end, then an empty page: the end
        waitFor(() -> ShadowToast.showedToast(main.getString(R.string.end_msg)));
        assertEquals(14, PublicData.imgs_vertical.size());
        // Position 0 is the list header and the 14 vertical images fill seven rows of two; a day
        // label is set only on the first row of a day, so row 2 continues day 17 with an empty
        // label and row 3 starts day 16.
        assertEquals(1 + 7, list.getCount());
        assertEquals(2, ((List<?>) list.getItemAtPosition(1)).size());
        assertEquals("17", dayOf(list, 1));
        assertEquals("", dayOf(list, 2));
        assertEquals("16", dayOf(list, 3));
        // The count is taken first because, once the end is reached, a further LoadImages call
        // must not show the end toast again within 100 ms.
        int toasts = ShadowToast.shownToastCount();
        ((TabFragment) PublicData.imgs_vertical_tabfragment).LoadImages();
        idleFor(100);
        assertEquals(toasts, ShadowToast.shownToastCount());

        // recommend: horizontal, one a row; its first page is long enough to wait for a scroll
        ((ViewPager) main.findViewById(R.id.view_pager)).setCurrentItem(1);
        waitFor(() -> PublicData.imgs.size() == 10);
        ListView recommend = PublicData.imgs_tabfragment.requireView().findViewById(R.id.main);
        assertEquals(1, ((List<?>) recommend.getItemAtPosition(1)).size());
        assertEquals(0, PublicData.imgs.get(0).getVertical());
        // Idling 500 ms without a scroll must leave the first page alone; selecting position 5 of
        // the header and ten one-image rows brings the list near its end, which loads the rest up
        // to 14.
        idleFor(500);
        assertEquals(10, PublicData.imgs.size());
        recommend.setSelection(5);
        waitFor(() -> PublicData.imgs.size() == 14);
    }

    @Test
    public void failedRequestLeavesTheListAndPullingRefreshes() throws Exception {
        MainActivity main = startMain();
        waitFor(() -> ShadowToast.showedToast(main.getString(R.string.end_msg)));
        MyListView list = main.findViewById(R.id.main);
        TabFragment tab = (TabFragment) PublicData.imgs_vertical_tabfragment;
        int rows = list.getCount();

        pull(list, list.GetheaderContentHeight());     // too short a pull
        assertTrue(!tab.loading);

        // With the server down the refresh must fail without touching the list: the rows and the
        // 14 images stay, and the header returns to its hidden padding of minus its content
        // height.
        server.stop();
        // Unlike one header height above, three heights start a refresh, and loading is set at
        // once, before the request fails.
        pull(list, 3 * list.GetheaderContentHeight());
        assertTrue(tab.loading);
        waitFor(() -> !tab.loading);
        assertEquals(rows, list.getCount());
        assertEquals(14, PublicData.imgs_vertical.size());
        assertEquals(-list.GetheaderContentHeight(), list.headerView.getPaddingTop());

        // After the restart the same pull reloads from the first page and paging reaches 14 again,
        // giving the same row count.
        restartServer();
        pull(list, 3 * list.GetheaderContentHeight());
        waitFor(() -> PublicData.imgs_vertical.size() == 14 && !tab.loading);
        assertEquals(rows, list.getCount());
    }

    @Test
    public void entriesOpenFavouritesAndHistoryWithSidebarAndBack() {
        MainActivity main = startMain();
        // Each pass opens one screen from its entry on the main screen; the sidebar sits 720 px
        // off screen when closed and at 0 when open, and each 400 ms idle lets a slide finish.
        for (Class<? extends BaseActivity> cls : List.of(UserFavoActivity.class, UserHistoryActivity.class)) {
            click(main, main.getString(cls == UserFavoActivity.class ? R.string.user_favo : R.string.user_history));
            BaseActivity screen = started(main, cls);
            View menu = screen.findViewById(R.id.menu_box);
            idleFor(400);
            assertEquals(-720f, menu.getTranslationX(), 0);
            click(screen, screen.getString(R.string.menu));
            idleFor(400);
            assertEquals(0f, menu.getTranslationX(), 0);
            // Back while the sidebar is open is consumed (true) and closes it instead of leaving;
            // only the back button then finishes the screen.
            assertTrue(screen.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
            idleFor(400);
            assertEquals(-720f, menu.getTranslationX(), 0);
            click(screen, screen.getString(R.string.back));
            assertTrue(screen.isFinishing());
        }
    }

    @Test
    public void screensLeftWhileTheirPageLoadsDropTheReply() throws Exception {
        // Uncaught exceptions from every thread are collected instead of ending the run, so a late
        // reply that reaches a destroyed screen on any thread fails the final assert.
        List<Throwable> uncaught = new ArrayList<>();
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> uncaught.add(e));
        try {
            server.stop();
            // a server that takes each request and answers none until it closes
            try (ServerSocket silent = new ServerSocket(URI.create(app.getString(R.string.host)).getPort(), 50, InetAddress.getByName("localhost"))) {
                // Each screen is set up, which starts its first request, and is destroyed while
                // that request waits on the silent socket.
                for (Class<? extends BaseActivity> cls : List.of(MainActivity.class, UserFavoActivity.class, UserHistoryActivity.class)) {
                    Robolectric.buildActivity(cls).setup().pause().stop().destroy();
                }
            }
            // Closing the socket ends the held connections; the real sleep lets background threads
            // see the failure, then idling runs whatever they posted to the main looper.
            Thread.sleep(500);
            idleFor(100);
        } finally {
            // The previous handler is restored even on failure, so later tests keep the default
            // handling.
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
        assertEquals(List.of(), uncaught);
    }
}
