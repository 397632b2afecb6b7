/*
 * Robolectric tests of signed-in actions, run through the app's screens against the local server.
 * The first favourite click signs in, favourites and likes toggle their icons and the server's
 * sets, and the favourites and history screens list what was added. Setting a wallpaper adds to
 * history, an unknown token is refused, and a sign-in that cannot start gives the screens back.
 * Row views are not reused across row lengths, unreadable pages end their loading, and a pull
 * during paging restarts from page one. Sign-in goes through JVerificationInterface, whose init
 * result is the static initCode, so a test that changes it must reset it.
 */
package com.selrovo.todayanimeimage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.WallpaperManager;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ListView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import cn.jiguang.verifysdk.api.JVerificationInterface;

import com.selrovo.todayanimeimage.user.Favo;
import com.selrovo.todayanimeimage.user.History;

import org.junit.Test;

import java.util.List;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class UserTest extends AppTestBase {
    /**
     * Compares the pixels of the view's bitmap with the decoded drawable resource; it throws
     * ClassCastException if the view holds anything but a BitmapDrawable.
     */
    private static boolean shows(ImageView view, int drawable) {
        return ((BitmapDrawable) view.getDrawable()).getBitmap().sameAs(BitmapFactory.decodeResource(view.getResources(), drawable));
    }

    @Test
    public void favouriteSignsInThenTogglesAndListsTheImage() {
        MainActivity main = startMain();
        DetailActivity detail = openRow(main, main.findViewById(R.id.main), 100, DetailActivity.class);
        ImageView favo = detail.findViewById(R.id.image_favo);
        // With no token yet, the first click shows the loading box and signs in rather than
        // favouriting; the box goes invisible once the sign-in is done.
        favo.performClick();
        assertEquals(View.VISIBLE, detail.findViewById(R.id.loading_box).getVisibility());
        waitFor(() -> !PublicData.getUserToken().isEmpty());
        String token = PublicData.getUserToken();
        waitFor(() -> detail.findViewById(R.id.loading_box).getVisibility() == View.INVISIBLE);

        // The icon turns to favod straight after the click, before the server answers; is_favo and
        // the toast follow the reply. Each click flips the state, so three clicks leave v001 a
        // favourite.
        favo.performClick();
        assertTrue(shows(favo, R.drawable.favod));
        waitFor(() -> PublicData.is_favo.getOrDefault("v001", false));
        waitFor(() -> ShadowToast.showedToast(detail.getString(R.string.favo_complete)));
        favo.performClick();
        assertTrue(shows(favo, R.drawable.favo));
        waitFor(() -> !PublicData.is_favo.get("v001"));
        waitFor(() -> ShadowToast.showedToast(detail.getString(R.string.favo_cancel_complete)));
        favo.performClick();
        waitFor(() -> PublicData.is_favo.get("v001"));

        ImageView like = detail.findViewById(R.id.image_like);
        // Like follows the same pattern: the icon changes at once, and is_like follows the reply.
        like.performClick();
        assertTrue(shows(like, R.drawable.liked));
        waitFor(() -> PublicData.is_like.getOrDefault("v001", false));
        like.performClick();
        waitFor(() -> !PublicData.is_like.get("v001"));
        assertTrue(shows(like, R.drawable.like));

        // the token outlives the screen; the favourites screen lists the image as vertical
        Robolectric.buildActivity(MainActivity.class).setup();
        // Building another MainActivity must neither clear nor replace the token.
        assertEquals(token, PublicData.getUserToken());
        main.openUserFavo(null);
        started(main, UserFavoActivity.class);
        waitFor(() -> PublicData.user_favo_imgs_vertical.size() == 1);
        assertEquals("v001", PublicData.user_favo_imgs_vertical.get(0).getId());
        waitFor(() -> ((UserFavoTabFragment) PublicData.user_favo_imgs_tabfragment).end);
        // The horizontal favourites list stays empty because the server filters each list by
        // orientation and v001 is vertical.
        assertEquals(0, PublicData.user_favo_imgs.size());
    }

    @Test
    public void imageSetAsWallpaperShowsInTheHistory() {
        MainActivity main = startMain();
        DetailActivity detail = openRow(main, main.findViewById(R.id.main), 500, DetailActivity.class);
        detail.login();
        waitFor(() -> !PublicData.getUserToken().isEmpty());
        // The set button opens a popup whose wallpaper button sets the system wallpaper; the wait
        // ends when Robolectric's WallpaperManager shadow holds a bitmap.
        detail.findViewById(R.id.image_set).performClick();
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.btn_set_wallpaper).performClick();
        waitFor(() -> shadowOf(WallpaperManager.getInstance(detail)).getBitmap(WallpaperManager.FLAG_SYSTEM) != null);

        // the history is written off the main thread: wait for the server to have it
        String url = app.getString(R.string.host) + app.getString(R.string.user_history_list_url_vertical);
        // Polls the server's vertical history list with the app's header and AES key until its res
        // is non-empty; a reply without res counts as empty.
        waitFor(() -> !((List<?>) cJava.mapGet(cJava.httpGetJson(url, PublicData.default_header(), app.getString(R.string.aes_key)), "res", List.of())).isEmpty());

        main.openUserHistory(null);
        started(main, UserHistoryActivity.class);
        waitFor(() -> PublicData.user_history_imgs_vertical.size() == 1);
        assertEquals("v002", PublicData.user_history_imgs_vertical.get(0).getId());
        // home labelled that day on v001; the history list labels it again, on v002
        ListView history = PublicData.user_history_imgs_vertical_tabfragment.requireView().findViewById(R.id.main);
        // Two positions: the list header and the one row holding v002.
        waitFor(() -> history.getCount() == 2);
        assertEquals("17", dayOf(history, 1));
    }

    @Test
    public void actionsOfAnUnknownUserAreRefusedWithTheServersMessage() {
        startMain();
        try {
            // Favo.add with no signed-in token is refused; the message equals the msg of the
            // server's 401 reply when no user has the token, and is_favo gains no entry.
            new Favo(app.getResources()).add("v001");
            // Reached only if add returns normally; AssertionError is an Error, so the catch of
            // Exception below does not swallow it.
            throw new AssertionError("accepted");
        } catch (Exception e) {
            assertEquals("请先登录", e.getMessage());
        }
        assertTrue(PublicData.is_favo.isEmpty());
    }

    /**
     * Signs in through a detail screen's login and returns once the token is set; the token stays
     * in PublicData, so later calls carry it.
     */
    private MainActivity signedIn() {
        MainActivity main = startMain();
        openRow(main, main.findViewById(R.id.main), 100, DetailActivity.class).login();
        waitFor(() -> !PublicData.getUserToken().isEmpty());
        return main;
    }

    @Test
    public void signInThatCannotStartGivesTheScreenBack() {
        MainActivity main = startMain();
        // Any init code other than 8000 makes init report "init failed", so sign-in cannot start.
        JVerificationInterface.initCode = 2016;
        try {
            DetailActivity detail = openRow(main, main.findViewById(R.id.main), 100, DetailActivity.class);
            detail.findViewById(R.id.image_favo).performClick();
            ((ViewPager) main.findViewById(R.id.view_pager)).setCurrentItem(1);
            waitFor(() -> PublicData.imgs.size() == 10);
            HorizontalDetailActivity horizontal = openRow(main, PublicData.imgs_tabfragment.requireView().findViewById(R.id.main), 100, HorizontalDetailActivity.class);
            horizontal.findViewById(R.id.image_like).performClick();
            // Both the favourite click on the vertical detail and the like click on the horizontal
            // one start a sign-in; each screen must hide its loading box and clear
            // FLAG_NOT_TOUCHABLE, so it takes touches again.
            for (BaseActivity screen : List.of(detail, horizontal)) {
                waitFor(() -> screen.findViewById(R.id.loading_box).getVisibility() == View.INVISIBLE);
                assertEquals(0, screen.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
            }
            waitFor(() -> ShadowToast.showedToast("一键登录拉起失败:init failed"));
            assertTrue(PublicData.getUserToken().isEmpty());
        } finally {
            // Reset to 8000 even on failure, since the static value would otherwise make sign-in
            // fail in later tests.
            JVerificationInterface.initCode = 8000;
        }
    }

    @Test
    public void rowsOfAnotherLengthGetViewsOfTheirOwn() throws Exception {
        MainActivity main = signedIn();
        for (String id : List.of("v001", "v002", "v003")) {
            // Added straight through the client classes, so the server's sets get v001, v002 and
            // v003 in that order without any screen.
            new Favo(app.getResources()).add(id);
            new History(app.getResources()).add(id);
        }
        main.openUserFavo(null);
        started(main, UserFavoActivity.class);
        main.openUserHistory(null);
        started(main, UserHistoryActivity.class);
        for (Fragment tab : List.of(PublicData.user_favo_imgs_vertical_tabfragment, PublicData.user_history_imgs_vertical_tabfragment)) {
            ListView list = tab.requireView().findViewById(R.id.main);
            waitFor(() -> list.getCount() == 3);    // the header, a row of two, a row of one
            // A one-image row's view is offered as convertView for the two-image row, and the
            // result is then offered back for the one-image row; each time the child count must
            // fit the row, so a view built for another length cannot be reused unchanged.
            View two = list.getAdapter().getView(1, list.getAdapter().getView(2, null, list), list);
            assertEquals(2, ((ViewGroup) two.findViewById(R.id.home_item_box)).getChildCount());
            View one = list.getAdapter().getView(2, two, list);
            assertEquals(1, ((ViewGroup) one.findViewById(R.id.home_item_box)).getChildCount());
        }
    }

    @Test
    public void pagesThatCannotBeReadEndTheirLoading() throws Exception {
        MainActivity main = signedIn();
        new Favo(app.getResources()).add("v001");
        new History(app.getResources()).add("v001");
        TabFragment home = (TabFragment) PublicData.imgs_vertical_tabfragment;
        waitFor(() -> home.end);
        // the server's v001 comes to carry a day that is no number
        served("v001").put("day", "today");

        // The pull and the first loads of the favourites and history screens all read lists
        // containing v001 with its unreadable day.
        MyListView list = main.findViewById(R.id.main);
        pull(list, 3 * list.GetheaderContentHeight());
        main.openUserFavo(null);
        started(main, UserFavoActivity.class);
        main.openUserHistory(null);
        started(main, UserHistoryActivity.class);
        UserFavoTabFragment favo = (UserFavoTabFragment) PublicData.user_favo_imgs_vertical_tabfragment;
        UserHistoryTabFragment history = (UserHistoryTabFragment) PublicData.user_history_imgs_vertical_tabfragment;
        // each shows the error and can load again
        waitFor(() -> ShadowToast.showedToast("加载粗错啦") && !home.loading && !favo.loading && !history.loading);
        // Put back as a Double, the type Gson gives JSON numbers read into a Map; paging then ends
        // with the same 8 positions as home's first load.
        served("v001").put("day", 20261217.0);
        pull(list, 3 * list.GetheaderContentHeight());
        waitFor(() -> home.end);
        assertEquals(8, list.getCount());
    }

    @Test
    public void pullWhileAPageLoadsRefreshesFromTheFirstPage() throws Exception {
        MainActivity main = signedIn();
        // h001 to h011 go into history in order, so the server's newest-first history starts at
        // h011, while recommend follows the catalogue order and starts at h001.
        for (int i = 1; i <= 11; i++) new History(app.getResources()).add(String.format("h%03d", i));
        ((ViewPager) main.findViewById(R.id.view_pager)).setCurrentItem(1);
        main.openUserHistory(null);
        started(main, UserHistoryActivity.class);
        // both lists are one a row: a first page of 10 waits for a scroll
        waitFor(() -> PublicData.imgs.size() == 10 && PublicData.user_history_imgs.size() == 10);
        TabFragment recommend = (TabFragment) PublicData.imgs_tabfragment;
        UserHistoryTabFragment history = (UserHistoryTabFragment) PublicData.user_history_imgs_tabfragment;
        // the next page is asked for, as a scroll near the end asks, and the pull comes before it
        recommend.LoadImages();
        pull(recommend.main, 3 * recommend.main.GetheaderContentHeight());
        history.LoadImages();
        pull(history.main, 3 * history.main.GetheaderContentHeight());
        waitFor(() -> !recommend.loading && !history.loading);
        assertEquals("h001", ((List<HomeData>) recommend.main.getItemAtPosition(1)).get(0).getId());
        assertEquals("h011", ((List<HomeData>) history.main.getItemAtPosition(1)).get(0).getId());
        // 11 positions are the header and ten one-image rows: only the first page, with no second
        // page appended after the refresh.
        assertEquals(11, recommend.main.getCount());
        assertEquals(11, history.main.getCount());
    }
}
