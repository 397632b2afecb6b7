package com.selrovo.todayanimeimage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.WallpaperManager;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.selrovo.todayanimeimage.user.Favo;

import org.junit.Test;

import java.util.List;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class UserTest extends AppTestBase {
    private static boolean shows(ImageView view, int drawable) {
        return ((BitmapDrawable) view.getDrawable()).getBitmap().sameAs(BitmapFactory.decodeResource(view.getResources(), drawable));
    }

    @Test
    public void favouriteSignsInThenTogglesAndListsTheImage() {
        MainActivity main = startMain();
        DetailActivity detail = openRow(main, main.findViewById(R.id.main), 100, DetailActivity.class);
        ImageView favo = detail.findViewById(R.id.image_favo);
        favo.performClick();
        assertEquals(View.VISIBLE, detail.findViewById(R.id.loading_box).getVisibility());
        waitFor(() -> !PublicData.getUserToken().isEmpty());
        String token = PublicData.getUserToken();
        waitFor(() -> detail.findViewById(R.id.loading_box).getVisibility() == View.INVISIBLE);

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
        like.performClick();
        assertTrue(shows(like, R.drawable.liked));
        waitFor(() -> PublicData.is_like.getOrDefault("v001", false));
        like.performClick();
        waitFor(() -> !PublicData.is_like.get("v001"));
        assertTrue(shows(like, R.drawable.like));

        // the token outlives the screen; the favourites screen lists the image as vertical
        Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals(token, PublicData.getUserToken());
        main.openUserFavo(null);
        started(main, UserFavoActivity.class);
        waitFor(() -> PublicData.user_favo_imgs_vertical.size() == 1);
        assertEquals("v001", PublicData.user_favo_imgs_vertical.get(0).getId());
        waitFor(() -> ((UserFavoTabFragment) PublicData.user_favo_imgs_tabfragment).end);
        assertEquals(0, PublicData.user_favo_imgs.size());
    }

    @Test
    public void imageSetAsWallpaperShowsInTheHistory() {
        MainActivity main = startMain();
        DetailActivity detail = openRow(main, main.findViewById(R.id.main), 500, DetailActivity.class);
        detail.login();
        waitFor(() -> !PublicData.getUserToken().isEmpty());
        detail.findViewById(R.id.image_set).performClick();
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.btn_set_wallpaper).performClick();
        waitFor(() -> shadowOf(WallpaperManager.getInstance(detail)).getBitmap(WallpaperManager.FLAG_SYSTEM) != null);

        // the history is written off the main thread: wait for the server to have it
        String url = app.getString(R.string.host) + app.getString(R.string.user_history_list_url_vertical);
        waitFor(() -> !((List<?>) cJava.mapGet(cJava.httpGetJson(url, PublicData.default_header(), app.getString(R.string.aes_key)), "res", List.of())).isEmpty());

        main.openUserHistory(null);
        started(main, UserHistoryActivity.class);
        waitFor(() -> PublicData.user_history_imgs_vertical.size() == 1);
        assertEquals("v002", PublicData.user_history_imgs_vertical.get(0).getId());
        // home labelled that day on v001; the history list labels it again, on v002
        ListView history = PublicData.user_history_imgs_vertical_tabfragment.requireView().findViewById(R.id.main);
        waitFor(() -> history.getCount() == 2);
        assertEquals("17", dayOf(history, 1));
    }

    @Test
    public void actionsOfAnUnknownUserAreRefusedWithTheServersMessage() {
        startMain();
        try {
            new Favo(app.getResources()).add("v001");
            throw new AssertionError("accepted");
        } catch (Exception e) {
            assertEquals("请先登录", e.getMessage());
        }
        assertTrue(PublicData.is_favo.isEmpty());
    }
}
