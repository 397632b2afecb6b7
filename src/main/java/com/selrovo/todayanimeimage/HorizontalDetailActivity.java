/*
 * Shows one item of a shared image list full screen and lets the user move through the list with
 * vertical swipes, set the image as wallpaper, save it, and toggle favourite and like marks.
 * onCreate picks the static list, id-to-index map and parent fragment from the "from" and
 * "vertical" extras, then LoadImage shows the current item, finds its neighbours, preloads the
 * next few and asks the parent fragment for more when near the end. dispatchTouchEvent measures
 * each swipe and, once the neighbour in that direction has loaded, fades the image out and calls
 * LoadImage for it. Saving and setting wallpaper both go through SetWallpaper(), which downloads
 * the original once per shown image into swap_stream, while PublicData.wallpaper_setting blocks
 * swipes and repeat requests. Favourite and like need a user token; without one, login runs
 * one-tap verification and stores the returned token.
 */
package com.selrovo.todayanimeimage;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.app.WallpaperManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.GridLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import cn.jiguang.verifysdk.api.AuthPageEventListener;
import cn.jiguang.verifysdk.api.JVerificationInterface;
import cn.jiguang.verifysdk.api.RequestCallback;
import cn.jiguang.verifysdk.api.VerifyListener;

import com.selrovo.todayanimeimage.user.Favo;
import com.selrovo.todayanimeimage.user.History;
import com.selrovo.todayanimeimage.user.Like;
import com.selrovo.todayanimeimage.util.SetWallpaper;
import com.selrovo.todayanimeimage.util.TakePhotoPopWin;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Its fields hold the per-image state that LoadImage resets and the touch handler reads; the
 * static lists and maps point at the PublicData collections chosen in onCreate.
 */
public class HorizontalDetailActivity extends BaseActivity {

    /**
     * Maps an image id to its position in imgs; LoadImage uses -1 for an id it lacks. Being
     * static, it holds whichever PublicData map the latest onCreate chose.
     */
    public static Map<String, Integer> id2index;
    /**
     * Same lookup for imgs_vertical, used when vertical is true.
     */
    public static Map<String, Integer> id2index_vertical;
    /**
     * Bytes of the downloaded original for the shown image, filled by DownloadTask and reset to
     * null by LoadImage; while non-null, SetWallpaper() reuses it instead of downloading again.
     */
    OutputStream swap_stream = null;
    ImageView image_set_wallpaper = null;
    ImageView image_download = null;
    ProgressBar progress_bar = null;
    Bitmap default_img;
    Bitmap error_img = null;
    ImageView image;
    ImageView image_next = null;

    ImageView image_last;

    TextView nickname;
    TextView title;
    HomeData data;
    /**
     * Picks what a finished download does: true sets the wallpaper, false saves to the gallery.
     * The popup listener sets it true and DownloadWallpaper sets it false just before calling
     * SetWallpaper().
     */
    Boolean is_set = true;
    /**
     * Set after a successful gallery save so the same download is not saved twice; LoadImage
     * clears it.
     */
    Boolean is_save = false;
    /**
     * Chooses the vertical list and map; read once from the intent in onCreate.
     */
    Boolean vertical = false;
    /**
     * Target handed to SetWallpaper.setWallpaper: the system flag, the lock flag, or 4 from the
     * btn_set_all button.
     */
    int wallpaper_flag = 0;
    HorizontalScrollView scroll_image = null;
    TextView other = null;
    /**
     * Previous item in the active list, or null at its start; set by LoadImage.
     */
    HomeData last_data = null;

    /**
     * Time and y of the last ACTION_DOWN, used to measure swipe distance and speed.
     */
    long touch_down_time;

    /**
     * True once the next item's image has loaded into image_next; an upward swipe is ignored until
     * then.
     */
    boolean next_image_success;

    /**
     * Following item in the active list, or null at its end.
     */
    HomeData next_data;

    /**
     * Vertical item list assigned from PublicData in onCreate.
     */
    public static ArrayList<HomeData> imgs_vertical;

    /**
     * Horizontal item list assigned from PublicData in onCreate.
     */
    public static ArrayList<HomeData> imgs;

    /**
     * Source of the list: "user_favo", "user_history", or any other value for the home lists.
     */
    String from = "";

    double touch_down_y = 0;

    /**
     * Time of the last switching ACTION_UP; a move within 300 ms of it is blocked.
     */
    long touch_up_time = 0L;

    /**
     * Sees every touch before the child views to drive vertical swiping; unless a branch returns
     * true, the event still reaches the children through super.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // While the fade to another image runs, touches pass straight through so a second swipe
        // cannot start.
        if (is_anime_ing) {
            return super.dispatchTouchEvent(ev);
        }
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            touch_down_y = ev.getY();
            touch_down_time = System.currentTimeMillis();
        } else if (ev.getAction() == MotionEvent.ACTION_MOVE) {
            // During a download or wallpaper set, moves and lifts are consumed here and never
            // reach the views.
            if (PublicData.wallpaper_setting) {
                return true;
            }
            // A move within 300 ms of the last switch marks the whole gesture as stopped, so its
            // ACTION_UP is passed through without a switch.
            if (System.currentTimeMillis() - touch_up_time < 300) {
                stop_touch_action = true;
                return super.dispatchTouchEvent(ev);
            }
            stop_touch_action = false;
            int move_y = (int) (ev.getY() - touch_down_y);
            // In left-right adjustment mode the image keeps full opacity and only the scroll view
            // moves.
            if (!left_right_move) {
                // Feedback appears only when the neighbour in the drag direction has loaded: a
                // downward drag (positive) needs the previous image, an upward one the next.
                if ((move_y > 0 && last_image_success) || (move_y < 0 && next_image_success)) {
                    // Shows image_next only for an upward drag and hides it for a downward one.
                    if (move_y <= 0) {
                        image_next.setVisibility(View.VISIBLE);
                    } else {
                        image_next.setVisibility(View.INVISIBLE);
                    }

                    // Opacity falls linearly with drag distance; the multiply and divide by 255
                    // cancel. For move_y = -300 it is 1 - 300/1500 = 0.8, and from 1500 px on it
                    // would go negative, so it is clamped to 0.
                    float alpha_rate = Math.abs(move_y) / 1500f;
                    alpha_rate = 1 - alpha_rate;
                    alpha_rate = 255 * alpha_rate;
                    alpha_rate = alpha_rate / 255;
                    image.setAlpha(alpha_rate >= 0 ? alpha_rate : 0);
                }
            }

        } else if (ev.getAction() == MotionEvent.ACTION_UP) {
            if (PublicData.wallpaper_setting) {
                return true;
            }
            if (stop_touch_action) {
                return super.dispatchTouchEvent(ev);
            }
            // Set before the decision so touches pass through until the fade ends or the else
            // branch clears it.
            is_anime_ing = true;
            touch_up_time = System.currentTimeMillis();
            int move_y = (int) (ev.getY() - touch_down_y);
            // Elapsed time in tenths of a second, so s below is pixels per 100 ms.
            float touch_time = (System.currentTimeMillis() - touch_down_time) / 100f;
            float v = 1 / touch_time;

            // A 150 px drag over 100 ms gives touch_time 1 and s 150; over 300 ms, touch_time 3
            // and s 50. A zero elapsed time makes v infinite, so any non-zero drag then counts as
            // fast.
            float s = Math.abs(move_y * v);

            // a fast swipe counts as a long one
            if (s > 100) {
                // Multiplying keeps the sign, so -150 becomes -15000 and clears the -500 threshold
                // for the next image.
                move_y *= 100;
            }

            // 左右滑动开关
            if (!left_right_move && (move_y > 500 && last_image_success || (move_y < -500 && next_image_success))) {

                // Reached only outside adjustment mode, for a scaled drag beyond 500 px toward a
                // loaded neighbour; last_touch_is_next records the direction.
                touch_up_time = System.currentTimeMillis();
                last_touch_is_next = move_y < -500;

                // Fades the current image to transparent over 100 ms; the data swap waits for the
                // end so the old image is fully hidden first.
                ObjectAnimator objectAnimator = ObjectAnimator.ofFloat(image, "alpha", 0f);
                final int finalMove_y = move_y;
                objectAnimator.addListener(new AnimatorListenerAdapter() {

                    @Override
                    public void onAnimationEnd(Animator animation) {

                        // The captured scaled value repeats the direction test that started the
                        // fade.
                        data = finalMove_y < -500 ? next_data : last_data;

                        LoadImage();
                        // Cleared only after LoadImage has reset the neighbour flags, so the next
                        // swipe waits for the new neighbours.
                        is_anime_ing = false;
                        super.onAnimationEnd(animation);
                    }
                });
                objectAnimator.setDuration(100).start();

            } else {
                // No switch: restore full opacity and accept touches again.
                image.setAlpha(1f);
                is_anime_ing = false;
            }

        }

        return super.dispatchTouchEvent(ev);

    }

    boolean last_touch_is_next = false;
    /**
     * True from a switching lift until its fade ends.
     */
    boolean is_anime_ing = false;
    /**
     * Set when a move comes too soon after a switch; the following lift is then passed through.
     */
    boolean stop_touch_action = false;
    /**
     * Adjustment mode toggled by doLeftRightMove; it disables swipe feedback and switching and
     * lets the scroll view move.
     */
    boolean left_right_move = false;
    /**
     * True once the previous item's image has loaded into image_last.
     */
    boolean last_image_success = false;

    /**
     * Asks the parent fragment chosen in onCreate to load more items into the shared list; the
     * cast follows from, with the same three cases onCreate uses to pick parent.
     */
    private void LoadMoreImages() {
        switch (from) {
            case "user_favo":
                ((UserFavoTabFragment) parent).LoadImages();
                break;
            case "user_history":
                ((UserHistoryTabFragment) parent).LoadImages();
                break;
            default:
                ((TabFragment) parent).LoadImages();
        }
    }

    /**
     * Helpers built in onCreate from the resources; FavoImage and LikeImage call add and remove on
     * the first two.
     */
    Favo user_favo = null;
    Like user_like = null;
    History user_history = null;

    /**
     * Shows data: resets per-image state, finds neighbours, fills the info line and icons, centres
     * the scroll, then starts the image loads. Call it only after onCreate has set the views,
     * lists and error_img, as every step below uses them.
     */
    private void LoadImage() {

        // Dropping the old original makes the next save or wallpaper download this image's file;
        // the success flags are cleared so swipes wait for the new neighbours.
        swap_stream = null;
        progress_bar.setProgress(0);
        is_set = false;
        is_save = false;
        next_image_success = false;
        last_image_success = false;

        String id = data.getId();
        String url = data.getLargeUrl();
        // The id plus "1920" is also the key form used for the neighbour loads and by
        // PrestrainImages.
        String cache_key = id + "1920";

        // An id missing from the map gives -1, which leaves last_data null and makes next_data the
        // first item when the list is not empty.
        int index = vertical ? id2index_vertical.getOrDefault(id, -1) : id2index.getOrDefault(id, -1);

        if (vertical) {
            last_data = index < 1 ? null : imgs_vertical.get(index - 1);

            next_data = index < imgs_vertical.size() - 1 ? imgs_vertical.get(index + 1) : null;
            // Counts the items after this one: with 20 items and index 15 it is 4, so more are
            // requested. LoadMoreImages runs each time LoadImage lands within five of the end.
            int remain_count = imgs_vertical.size() - index - 1;
            cJava.print("remain_count" + remain_count);

            if (remain_count <= 5) {
                LoadMoreImages();
            }
        } else {
            last_data = index < 1 ? null : imgs.get(index - 1);
            next_data = index >= imgs.size() - 1 ? null : imgs.get(index + 1);
            // Same rule as the vertical branch.
            if (imgs.size() - index - 1 <= 5) {
                LoadMoreImages();
            }
        }

        int width = data.getWidth();
        int height = data.getHeight();
        // Size is shown in MiB with one decimal: 3,670,016 bytes / 1024 / 1024 gives 3.5MB.
        String other_text = width + "x" + height + " " + String.format("%.1f", data.getSize().doubleValue() / 1024 / 1024) + "MB";
        other.setText(other_text);

        // Parsed as a BigDecimal and later printed as its integer part.
        BigDecimal pixiv_id = new BigDecimal(data.getImgId());
        String title_text = data.getTitle();

        ImageView image_like = findViewById(R.id.image_like);
        // Icon reflects isLike, which prefers the session map over the item's own flag.
        image_like.setImageBitmap(BitmapFactory.decodeResource(getResources(), isLike(data) ? R.drawable.liked : R.drawable.like));

        ImageView image_favo = findViewById(R.id.image_favo);
        image_favo.setImageBitmap(BitmapFactory.decodeResource(getResources(), isFavo(data) ? R.drawable.favod : R.drawable.favo));

        // Scales the image to the screen height and scrolls so its centre is on screen, with
        // screen[0] as width and screen[1] as height. A 3840x2160 image on a 1080x2400 screen
        // becomes 4266 px wide, giving offset (4266 - 1080) / 2 + 1 = 1594.
        int[] screen = cJava.getScreenSize(MainActivity.mContext);
        int new_image_width = (int) (screen[1] / ((float) height) * width);
        int offset = (new_image_width - screen[0]) / 2 + 1;
        scroll_image.setScrollX(offset);

        // Loads the main image with error_img as fallback; id is the task id the listener below
        // compares against.
        cJava.setImageToImageViewCallback(image, url, null, error_img, ImageView.ScaleType.CENTER_CROP, cache_key, id);
        // Registered right after the load; it tells the main load apart from the neighbour loads
        // by task id.
        cJava.SetImageToImageViewCompleteListener(new cJava.SetImageToImageViewCompleteListener() {
            @Override
            public void Success(String task_id) {
                // Neighbours load only after the main image finishes; then the text and full
                // opacity are restored, undoing the fade from the swipe.
                if (task_id.equals(id)) {
                    if (next_data != null) {
                        cJava.setImageToImageViewCallback(image_next, next_data.getLargeUrl(), null, error_img, ImageView.ScaleType.CENTER_CROP, next_data.getId() + "1920", next_data.getId());
                    }

                    if (last_data != null) {
                        cJava.setImageToImageViewCallback(image_last, last_data.getLargeUrl(), null, error_img, ImageView.ScaleType.CENTER_CROP, last_data.getId() + "1920", last_data.getId());
                    }
                    nickname.setText(data.getAuthor() + " @pixiv: " + pixiv_id.toBigInteger());
                    title.setText(title_text);
                    image.setAlpha(1f);

                } else {
                    // A neighbour's completion sets the flag that lets dispatchTouchEvent accept a
                    // swipe toward it; a failed neighbour never sets it, since Fail only handles
                    // the main id.
                    if (next_data != null && task_id.equals(next_data.getId())) {
                        next_image_success = true;
                    } else if (last_data != null && task_id.equals(last_data.getId())) {
                        last_image_success = true;
                    }
                }
            }

            @Override
            public void Fail(String task_id, String message) {
                // A failed main image shows error_img; the screen goes on as after a load.
                if (task_id.equals(id)) {
                    Success(task_id);
                }
            }
        });

        // Preloading starts right away, not after the main image completes.
        PrestrainImages(index);
    }

    /**
     * How many items after the current one PrestrainImages requests.
     */
    int prestrain_count = 5;
    /**
     * Keys already requested; it only grows for the life of the activity, so each item is
     * preloaded at most once.
     */
    ArrayList<String> prestrain_name = new ArrayList<String>();

    /**
     * Requests the next prestrain_count items of the active list with no target view, skipping
     * keys already in prestrain_name. With 10 items and index 7 the bound is min(10 - 7 - 1, 5) =
     * 2, so indices 8 and 9 are requested; at the last item the loop does not run.
     */
    private void PrestrainImages(int index) {
        ArrayList<HomeData> imgs_this = vertical ? imgs_vertical : imgs;

        for (int i = 1; i <= Math.min(imgs_this.size() - index - 1, prestrain_count); i++) {
            int index_i = index + i;
            cJava.print("index" + index_i);
            String name = imgs_this.get(index_i).getId() + "1920";
            if (!prestrain_name.contains(name)) {
                prestrain_name.add(name);
                cJava.print("P load" + name);
                cJava.setImageToImageViewCallback(null, imgs_this.get(index_i).getLargeUrl(), null, null, ImageView.ScaleType.CENTER_CROP, name, imgs_this.get(index_i).getId());
            }
        }
    }

    /**
     * Fragment owning the active list, used by LoadMoreImages.
     */
    Fragment parent;

    /**
     * Overlay shown while login runs.
     */
    GridLayout loading_box;

    /**
     * Reads the item and its source from the intent, picks the shared collections, binds views and
     * helpers, then shows the first image.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.horizontal_detail);

        Intent intent = getIntent();

        data = (HomeData) intent.getSerializableExtra("data");
        // Uses the vertical list when the extra is absent.
        vertical = intent.getBooleanExtra("vertical", true);
        from = intent.getStringExtra("from");

        loading_box = findViewById(R.id.loading_box);
        loading_box.setVisibility(View.INVISIBLE);

        // from must be set: a switch on a null String throws NullPointerException.
        switch (from) {
            case "user_favo":
                imgs = PublicData.user_favo_imgs;
                imgs_vertical = PublicData.user_favo_imgs_vertical;
                id2index = PublicData.user_favo_id2index;
                id2index_vertical = PublicData.user_favo_id2index_vertical;
                // The parent is chosen by orientation so LoadMoreImages grows the same list
                // LoadImage reads.
                parent = vertical ? PublicData.user_favo_imgs_vertical_tabfragment : PublicData.user_favo_imgs_tabfragment;
                break;
            case "user_history":
                imgs = PublicData.user_history_imgs;
                imgs_vertical = PublicData.user_history_imgs_vertical;
                id2index = PublicData.user_history_id2index;
                id2index_vertical = PublicData.user_history_id2index_vertical;
                parent = vertical ? PublicData.user_history_imgs_vertical_tabfragment : PublicData.user_history_imgs_tabfragment;
                break;
            default:
                imgs = PublicData.imgs;
                imgs_vertical = PublicData.imgs_vertical;
                id2index = PublicData.id2index;
                id2index_vertical = PublicData.id2index_vertical;
                parent = vertical ? PublicData.imgs_vertical_tabfragment : PublicData.imgs_tabfragment;
        }

        image = findViewById(R.id.imageView);
        image_last = findViewById(R.id.imageViewLast);
        image_next = findViewById(R.id.imageViewNext);
        scroll_image = findViewById(R.id.scroll_image);
        // Returning true consumes touches so the scroll view does not scroll; only adjustment mode
        // lets it move.
        scroll_image.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return !left_right_move;
            }
        });
        ImageView back = findViewById(R.id.back);

        nickname = findViewById(R.id.nickname);
        title = findViewById(R.id.title);
        other = findViewById(R.id.other);

        progress_bar = findViewById(R.id.progress_bar);
        image_set_wallpaper = findViewById(R.id.image_set);
        image_download = findViewById(R.id.image_download);

        default_img = BitmapFactory.decodeResource(getResources(), R.drawable.default_img);
        error_img = BitmapFactory.decodeResource(getResources(), R.drawable.error_img);

        user_favo = new Favo(getResources());
        user_like = new Like(getResources());
        user_history = new History(getResources());

        // Runs after every view and helper above is set, since LoadImage reads them.
        LoadImage();

        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent mIntent = new Intent();
                setResult(RESULT_OK, mIntent);
                // Resets the tab's remembered click on leaving; onKeyDown does the same for the
                // hardware back key.
                TabFragment.last_click_index = -1;
                finish();
            }
        });

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first event of a held back key resets the index; the key is still passed on to
        // super.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            TabFragment.last_click_index = -1;
        }
        return super.onKeyDown(keyCode, event);
    }

    public void SetWallpaper(View v) {
        // The popup's buttons reach onClickListener, which picks the wallpaper flag.
        new TakePhotoPopWin(this, onClickListener).showAtLocation(findViewById(R.id.imageView), Gravity.BOTTOM, 0, 0);
    }

    private void DisbaleButton() {
        // The shared flag makes dispatchTouchEvent swallow moves and lifts and SetWallpaper()
        // refuse a second request.
        PublicData.wallpaper_setting = true;
        image_download.setEnabled(false);
        image_set_wallpaper.setEnabled(false);
    }

    private void EnableButton() {
        // Called after a download finishes or fails, or after swap_stream is reused.
        PublicData.wallpaper_setting = false;
        image_download.setEnabled(true);
        image_set_wallpaper.setEnabled(true);
    }

    public void DownloadWallpaper(View v) {
        // Same path as setting a wallpaper but with is_set false, so the finished download is
        // saved to the gallery.
        is_set = false;
        SetWallpaper();
    }

    private boolean isFavo(HomeData data) {
        // PublicData.is_favo holds state changed in this session and wins over the item's own
        // flag, which is used when the map is null or lacks the id.
        if (PublicData.is_favo != null && PublicData.is_favo.containsKey(data.getId())) {
            return PublicData.is_favo.getOrDefault(data.getId(), false);
        } else {
            return data.getIsFavo();
        }
    }

    private boolean isLike(HomeData data) {
        if (PublicData.is_like != null && PublicData.is_like.containsKey(data.getId())) {
            return PublicData.is_like.getOrDefault(data.getId(), false);
        } else {
            return data.getIsLike();
        }
    }

    public void FavoImage(View v) {
        // Without a token this only starts login. Otherwise the icon and toast show the state
        // after the toggle, worked out from isFavo before the background call, which removes or
        // adds by the current state.
        if (PublicData.getUserToken().equals("")) {
            login();
        } else {
            ImageView image_favo = findViewById(R.id.image_favo);
            image_favo.setImageBitmap(BitmapFactory.decodeResource(getResources(), !isFavo(data) ? R.drawable.favod : R.drawable.favo));

            cJava.showToast(HorizontalDetailActivity.this, getString(!isFavo(data) ? R.string.favo_complete : R.string.favo_cancel_complete));
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (isFavo(data)) {
                            user_favo.remove(data.getId());
                        } else {
                            user_favo.add(data.getId());
                        }
                    } catch (Exception e) {
                        // Errors are logged and shown as a toast on the UI thread.
                        cJava.print(e.toString());
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                cJava.showToast(HorizontalDetailActivity.this, e.toString());
                            }
                        });
                    }
                }
            }).start();
        }

    }


    /**
     * Same flow as FavoImage for the like mark, using isLike and user_like.
     */
    public void LikeImage(View v) {


        if (PublicData.getUserToken().equals("")) {
            login();
        } else {
            ImageView image_like = findViewById(R.id.image_like);
            image_like.setImageBitmap(BitmapFactory.decodeResource(getResources(), !isLike(data) ? R.drawable.liked : R.drawable.like));

            cJava.showToast(HorizontalDetailActivity.this, getString(!isLike(data) ? R.string.like_complete : R.string.like_cancel_complete));
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (isLike(data)) {
                            user_like.remove(data.getId());
                        } else {
                            user_like.add(data.getId());
                        }
                    } catch (Exception e) {
                        cJava.print(e.toString());
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                cJava.showToast(HorizontalDetailActivity.this, e.toString());
                            }
                        });
                    }
                }
            }).start();
        }
    }

    /**
     * Gets the original image bytes and then, by is_set, saves them or sets the wallpaper; buttons
     * and swipes stay locked while a download runs.
     */
    private void SetWallpaper() {

        // Refuses a second request while one is running.
        if (PublicData.wallpaper_setting) {
            cJava.showToast(this, "正在下载、设置壁纸, 请稍后");
            return;
        }

        // Captured here and handed to setWallpaper when the download ends.
        String img_id = data.getId();

        DisbaleButton();
        DownloadTask task = new DownloadTask();

        task.setondown(new DownloadTask.ondown() {
            @Override
            public void downing(int max, int now) {
                // Percent done: now 512 of max 2048 gives 25.
                progress_bar.setProgress((int) (((double) now / max) * 100));
            }

            @Override
            public void downok(OutputStream swapStream) {
                progress_bar.setProgress(100);
                // Keeping the stream lets a later save or set of the same image skip the download;
                // buttons unlock only after downok() has used it.
                swap_stream = swapStream;
                downok();
                EnableButton();

            }

            @Override
            public void downok() {

                try {

                    // Save path: is_save stops a second save of the same download, and the method
                    // returns without touching the wallpaper.
                    if (!is_set) {
                        try {
                            if (is_save) {
                                cJava.showToast(HorizontalDetailActivity.this, "已经保存过了");
                            } else {
                                if (cJava.saveImageToGallery(HorizontalDetailActivity.this, MainActivity.mContext, swap_stream)) {
                                    is_save = true;
                                    cJava.showToast(HorizontalDetailActivity.this, "已保存到相册");
                                } else {
                                    cJava.showToast(HorizontalDetailActivity.this, "保存失败, 请检查权限");
                                }
                            }
                        } catch (Exception e) {
                            cJava.showToast(HorizontalDetailActivity.this, e.toString());
                        }
                        return;
                    }
                    // The wallpaper path needs swap_stream to be a ByteArrayOutputStream; its
                    // bytes become a Bitmap handed over with the flag, the current scroll offset
                    // and the image view width.
                    ByteArrayInputStream swapStream = new ByteArrayInputStream(
                            ((ByteArrayOutputStream) swap_stream).toByteArray());
                    Bitmap bitmap = BitmapFactory.decodeStream(swapStream);
                    SetWallpaper.setWallpaper(HorizontalDetailActivity.this, HorizontalDetailActivity.this, img_id, getResources(), bitmap, wallpaper_flag, scroll_image.getScrollX(), image.getWidth());

                } catch (Exception e) {
                    // Any failure on the wallpaper path ends in a short toast.
                    Toast.makeText(MainActivity.mContext, "设置失败", Toast.LENGTH_SHORT).show();
                    e.printStackTrace();
                }
            }

            @Override
            public void downerr(String error) {
                // On error the buttons unlock and swap_stream stays null, so the next request
                // downloads again.
                cJava.showToast(HorizontalDetailActivity.this, error);
                EnableButton();
            }
        });
        // With bytes already held, the listener's downok() runs directly and the lock set by
        // DisbaleButton is released right after.
        if (swap_stream == null) {
            cJava.showToast(this, "正在下载原图...");
            task.dowmFile(data.getOriginUrl());
        } else {
            task.dow.downok();
            EnableButton();
        }

    }

    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Set before dispatching so every popup button leads to the wallpaper path; 4 is
            // passed unchanged for btn_set_all.
            is_set = true;
            switch (v.getId()) {
                case R.id.btn_set_wallpaper:
                    wallpaper_flag = WallpaperManager.FLAG_SYSTEM;
                    SetWallpaper();
                    break;
                case R.id.btn_set_lock_wallpaper:
                    wallpaper_flag = WallpaperManager.FLAG_LOCK;
                    SetWallpaper();
                    break;
                case R.id.btn_set_all:
                    wallpaper_flag = 4;
                    SetWallpaper();
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Toggles adjustment mode and the button label. While on, vertical swipes are ignored and the
     * scroll view can move; its scroll position is the offset later handed to setWallpaper.
     */
    public void doLeftRightMove(View view) {
        TextView this_button = (TextView) view;
        if (this_button.getText() == "确定") {
            left_right_move = false;
            this_button.setText("调整左右位置");
        } else {
            left_right_move = true;
            this_button.setText("确定");
        }
    }

    private void showLoading() {
        loading_box.setVisibility(View.VISIBLE);
        // FLAG_NOT_TOUCHABLE stops the window from taking touches while the overlay is up, so
        // hideLoading must run on each login outcome.
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
    }

    private void hideLoading() {
        // Called through runOnUiThread from the login callbacks.
        loading_box.setVisibility(View.INVISIBLE);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
    }

    /**
     * One-tap login through JVerificationInterface: init, then loginAuth when init returns 8000,
     * then on auth code 6000 the returned content is posted to the speed-login URL and the reply
     * goes to showUserInfo. The overlay stays until one of the two callbacks hides it.
     */
    public void login() {

        showLoading();

        Thread thread_login = new Thread(new Runnable() {
            @Override
            public void run() {

                JVerificationInterface.init(HorizontalDetailActivity.this, new RequestCallback<String>() {
                    @Override
                    public void onResult(int code, String result) {
                        cJava.print("[init] code = " + code + " result = " + result + " consists = ");

                        // loginAuth runs only for code 8000. Any other code removes the loading
                        // overlay and shows the result text.
                        if (code == 8000) {

                            JVerificationInterface.loginAuth(HorizontalDetailActivity.this, true, new VerifyListener() {
                                        @Override
                                        public void onResult(final int code, final String content, final String operator) {
                                            // The auth result hides the overlay whatever its code.
                                            runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    hideLoading();
                                                }
                                            });
                                            cJava.print("[" + code + "]operator=" + operator);

                                            Thread thread_speed_login = new Thread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    String url = getResources().getString(R.string.host) + getResources().getString(R.string.tel_speed_login_url);

                                                    // The auth content is sent under the key "code",
                                                    // with the aes_key resource passed to the post
                                                    // helper.
                                                    Map<String, String> body = new HashMap<>();
                                                    body.put("code", content);
                                                    final Map<String, Object> content_result = cJava.httpPostJson(url, body, getResources().getString(R.string.aes_key));
                                                    showUserInfo(content_result);
                                                }
                                            });

                                            // Code 6000 goes on to the post, 6002 ends without a
                                            // message, and any other code shows the content in a
                                            // toast.
                                            if (code == 6000) {
                                                thread_speed_login.start();
                                            } else if (code != 6002) {
                                                cJava.showToast(HorizontalDetailActivity.this, "一键登录失败:" + content, true);
                                            }
                                        }
                                    },
                                    new AuthPageEventListener() {
                                        @Override
                                        public void onEvent(int cmd, String msg) {
                                            cJava.print("[onEvent]. [" + cmd + "]message=" + msg);
                                        }
                                    });

                        } else {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    hideLoading();
                                }
                            });
                            cJava.showToast(HorizontalDetailActivity.this, "一键登录拉起失败:" + result, true);
                        }

                    }
                });

            }
        });

        thread_login.start();
    }

    /**
     * Takes a login reply, or fetches user info with the stored token when given null, and on the
     * UI thread stores res.token when the reply's code is 0.
     */
    public void showUserInfo(Map<String, Object> content) {

        cJava.print("user token set: " + !"".equals(PublicData.getUserToken()));

        Thread thread_get_user_info = new Thread(new Runnable() {
            @Override
            public void run() {
                String url = getResources().getString(R.string.host) + getResources().getString(R.string.user_info_url);

                Map<String, Object> new_content = content;

                // without a login result, fetch the user info with the stored token
                if (new_content == null) {
                    new_content = cJava.httpGetJson(url, PublicData.default_header(), getResources().getString(R.string.aes_key));
                }

                Map<String, Object> finalNew_content = new_content;

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // A missing code defaults to -1, so only code 0 goes on; an empty or
                        // missing token leaves the stored token unchanged.
                        int user_code = (Integer) cJava.mapGet(finalNew_content, "code", -1);
                        if (user_code != 0) {
                            return;
                        }
                        String token = cJava.mapGet(finalNew_content, "res.token", "").toString();
                        if (!token.equals("")) {
                            PublicData.setUserToken(token);
                        }
                    }
                });

            }
        });
        thread_get_user_info.start();

    }


}
