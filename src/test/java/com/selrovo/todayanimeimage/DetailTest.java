/*
 * Drives the detail screens end to end against the test server: opening a row, swiping between
 * images, setting wallpaper from each popup button, saving and sharing, and recovering when a
 * download or an image fails. Each test starts MainActivity, opens a row with openRow, and waits
 * on the app's background work by polling activity fields, toasts or the shadow WallpaperManager.
 */
package com.selrovo.todayanimeimage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.WallpaperManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.widget.ListView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWallpaperManager;

public class DetailTest extends AppTestBase {
    private static String text(BaseActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void swipe(DetailActivity detail, float from, float to) throws InterruptedException {
        Thread.sleep(350);      // a move right after the last release is ignored
        // A swipe is down, one move and up at x 300 on the activity itself. The test below shows
        // that 1000 to 300 moves on and 300 to 1000 comes back.
        detail.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 300, from, 0));
        detail.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 300, to, 0));
        detail.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 300, to, 0));
        // 200 ms of looper time lets the work posted by the swipe run.
        idleFor(200);
    }

    @Test
    public void rowOpensItsImageAndSwipesMoveBetweenImages() throws Exception {
        MainActivity main = startMain();
        // x 500 taps the right column of row 1 and x 100 the left, which is why the tests at 100
        // see a different image.
        DetailActivity detail = openRow(main, main.findViewById(R.id.main), 500, DetailActivity.class);
        assertEquals("樱花小径", text(detail, R.id.title));
        assertEquals("青柠 @pixiv: 98765501", text(detail, R.id.nickname));
        // Resolution, then size in MB with one decimal; the pattern accepts any size.
        assertTrue(text(detail, R.id.other).matches("800x1440 \\d+\\.\\dMB"));
        // Both neighbours must finish loading before the swipe, so there is an image to move to.
        waitFor(() -> detail.next_image_success && detail.last_image_success);

        swipe(detail, 1000, 300);
        waitFor(() -> text(detail, R.id.title).equals("星空下"));
        // After moving on, the new previous image must load before the swipe back.
        waitFor(() -> detail.last_image_success);
        swipe(detail, 300, 1000);
        waitFor(() -> text(detail, R.id.title).equals("樱花小径"));
    }

    private static void setWith(BaseActivity detail, int button) {
        detail.findViewById(R.id.image_set).performClick();
        // The popup is not in the activity's view tree, so its buttons are reached through
        // Robolectric's latest PopupWindow.
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(button).performClick();
    }

    @Test
    public void popupButtonsSetTheWallpaperTheyName() {
        MainActivity main = startMain();
        DetailActivity detail = openRow(main, main.findViewById(R.id.main), 100, DetailActivity.class);
        ShadowWallpaperManager wallpaper = shadowOf(WallpaperManager.getInstance(detail));
        setWith(detail, R.id.btn_set_wallpaper);
        waitFor(() -> wallpaper.getBitmap(WallpaperManager.FLAG_SYSTEM) != null);
        // 720 px is the configured screen width, 360 dp at xhdpi.
        assertEquals(720, wallpaper.getBitmap(WallpaperManager.FLAG_SYSTEM).getWidth());   // the original
        // The home-screen button must leave the lock screen untouched.
        assertNull(wallpaper.getBitmap(WallpaperManager.FLAG_LOCK));
        waitFor(() -> ShadowToast.showedToast("壁纸设置成功"));
        setWith(detail, R.id.btn_set_lock_wallpaper);
        waitFor(() -> wallpaper.getBitmap(WallpaperManager.FLAG_LOCK) != null);

        // Clears the shadow's stored bitmaps, so the both-screens button is judged on its own.
        ShadowWallpaperManager.reset();
        setWith(detail, R.id.btn_set_all);
        waitFor(() -> wallpaper.getBitmap(WallpaperManager.FLAG_SYSTEM) != null);
        assertTrue(wallpaper.getBitmap(WallpaperManager.FLAG_LOCK) != null);

        // the system's chooser gets the image through the media store
        setWith(detail, R.id.btn_set_system);
        // The system option starts a chooser around ATTACH_DATA instead of setting a bitmap
        // itself.
        Intent chooser = shadowOf(detail).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent attach = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_ATTACH_DATA, attach.getAction());
        assertTrue(attach.getData().toString().startsWith(MediaStore.Images.Media.EXTERNAL_CONTENT_URI.toString()));
        assertEquals("image/*", attach.getType());
    }

    @Test
    @Config(shadows = ShadowDesiredWallpaperManager.class)
    public void horizontalImageIsSetAtItsScrolledOffset() {
        MainActivity main = startMain();
        ((ViewPager) main.findViewById(R.id.view_pager)).setCurrentItem(1);
        waitFor(() -> PublicData.imgs.size() == 10);
        ListView list = PublicData.imgs_tabfragment.requireView().findViewById(R.id.main);
        HorizontalDetailActivity detail = openRow(main, list, 100, HorizontalDetailActivity.class);
        assertEquals("远山", text(detail, R.id.title));
        assertEquals("晴空 @pixiv: 5550400", text(detail, R.id.nickname));
        // With a 1280 px tall screen, this width implies an image ratio near 1.78.
        waitFor(() -> detail.image.getWidth() == 2275);    // the screen's height at the image's aspect
        click(detail, "调整左右位置");
        // 2275 - 720 = 1555 scrolls to the right edge, the farthest offset a 720 px wide window
        // allows.
        detail.scroll_image.setScrollX(2275 - 720);
        click(detail, "确定");
        ShadowWallpaperManager wallpaper = shadowOf(WallpaperManager.getInstance(detail));
        setWith(detail, R.id.btn_set_wallpaper);
        waitFor(() -> wallpaper.getBitmap(WallpaperManager.FLAG_SYSTEM) != null);
        Bitmap set = wallpaper.getBitmap(WallpaperManager.FLAG_SYSTEM);
        assertEquals(720, set.getWidth());
        assertEquals(1280, set.getHeight());
        // Pixel (719, 640) is the right edge at mid-height; full alpha there shows the crop covers
        // the whole width.
        assertEquals(0xFF, Color.alpha(set.getPixel(719, 640)));
    }

    @Test
    public void downloadSavesOnceAndShareOffersTheUrl() {
        MainActivity main = startMain();
        DetailActivity detail = openRow(main, main.findViewById(R.id.main), 100, DetailActivity.class);
        assertEquals("白鸟 @pixiv: 5550001", text(detail, R.id.nickname));
        detail.findViewById(R.id.image_download).performClick();
        waitFor(() -> ShadowToast.showedToast("已保存到相册"));
        // Exactly one file in Pictures after the first save; the second click below must not add
        // another.
        assertEquals(1, Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).list().length);
        detail.findViewById(R.id.image_download).performClick();
        waitFor(() -> ShadowToast.showedToast("已经保存过了"));
        assertEquals(1, Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).list().length);

        click(detail, detail.getString(R.string.share));
        Intent chooser = shadowOf(detail).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        String shared = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
        // The share text is the title, a space, then the image URL on the test host.
        assertEquals("晨光 " + app.getString(R.string.host) + "/img/v001.png", shared);
    }

    @Test
    public void failedDownloadGivesTheButtonsBack() {
        MainActivity main = startMain();
        DetailActivity detail = openRow(main, main.findViewById(R.id.main), 100, DetailActivity.class);
        // Stopping the server makes the wallpaper download fail.
        server.stop();
        setWith(detail, R.id.btn_set_wallpaper);
        // Checked right after the click, before the looper has run the failure, while the download
        // is still under way.
        assertFalse(detail.findViewById(R.id.image_set).isEnabled());
        waitFor(() -> !PublicData.wallpaper_setting);
        assertTrue(detail.findViewById(R.id.image_set).isEnabled());
        assertNull(shadowOf(WallpaperManager.getInstance(detail)).getBitmap(WallpaperManager.FLAG_SYSTEM));
    }

    @Test
    public void imageThatFailsToLoadStillLoadsItsNeighbours() throws Exception {
        MainActivity main = startMain();
        // 14 images must be listed so that v013 is already in the catalogue the list uses.
        waitFor(() -> PublicData.imgs_vertical.size() == 14);
        // the server can't make v013's image, which the list has not shown yet
        served("v013").put("color", "none");
        ListView list = main.findViewById(R.id.main);
        touch(list, MotionEvent.ACTION_DOWN, 100, 300);
        touch(list, MotionEvent.ACTION_UP, 100, 300);
        // A null view is accepted; the position alone picks the item.
        list.performItemClick(null, 7, 0);
        DetailActivity detail = started(main, DetailActivity.class);
        // Both neighbour flags must still be set with one image failing, and the title must match
        // row 7's image.
        waitFor(() -> detail.next_image_success && detail.last_image_success);
        assertEquals("森林深处", text(detail, R.id.title));
    }
}
