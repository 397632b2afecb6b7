/*
 * Shows one image full-screen from a shared list and lets the user swipe vertically to the
 * previous or next item, set or save it as wallpaper, favourite, like, share it and log in by
 * one-tap phone verification. onCreate picks the PublicData lists and parent fragment from the
 * "from" extra. LoadImage then displays data, works out its neighbours, preloads the items after
 * it and asks the parent for more near the end. dispatchTouchEvent fades the image while dragging
 * and, on a long or fast enough release, switches data to a loaded neighbour and calls LoadImage
 * again. Set and save share one downloaded original in swap_stream.
 */
package com.selrovo.todayanimeimage;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.app.WallpaperManager;
import android.content.Context;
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
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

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
 * Public methods taking a single View have the click-handler signature and are not attached to any
 * listener within this class.
 */
public class DetailActivity extends BaseActivity {

    /**
     * Static, so they outlive one instance. onCreate points them at PublicData lists rather than
     * copies, so they share those lists' contents.
     */
    public static ArrayList<HomeData> imgs = null;
    public static ArrayList<HomeData> imgs_vertical = null;
    /**
     * Map an item id to its position in the matching list. LoadImage falls back to -1 when an id
     * is absent.
     */
    public static Map<String, Integer> id2index = null;
    public static Map<String, Integer> id2index_vertical = null;

    HomeData data;
    /**
     * Downloaded original of the current item, where null means not fetched yet. LoadImage clears
     * it so each new item is downloaded afresh, while repeated set or save actions on the same
     * item reuse it.
     */
    OutputStream swap_stream = null;
    ImageView image, image_last;
    ImageView image_next = null;
    ImageView image_download;
    TextView nickname;
    TextView title;
    MainActivity mainActivity;
    Fragment parent;
    ProgressBar progress_bar = null;
    long touch_down_time;
    Bitmap default_img;
    /**
     * true sends a finished download to the wallpaper helper, false to the gallery. is_save stops
     * a second save of the same item.
     */
    Boolean is_set = true;
    Boolean is_save = false;
    Boolean vertical = true;
    /**
     * Chosen by the popup button and passed unchanged to SetWallpaper.setWallpaper.
     */
    int wallpaper_flag = 0;
    int[] wh = null;
    HomeData next_data;
    HomeData last_data;
    String from = "";
    double touch_down_y = 0;
    long touch_up_time = 0;
    /**
     * Set only when that neighbour's image load reports success. A swipe toward a neighbour is
     * accepted only while its flag is true.
     */
    boolean next_image_success;
    boolean last_image_success;
    /**
     * True from an accepted release until the fade ends, or until the release is rejected.
     * Meanwhile every touch event goes straight to the default dispatch.
     */
    boolean is_anime_ing = false;
    TextView other = null;
    GridLayout loading_box;
    /**
     * Runs before child views see the event, so swiping works anywhere on the screen. Every path
     * except the busy-wallpaper MOVE and UP cases still hands the event to super, so buttons keep
     * working.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if(is_anime_ing) return super.dispatchTouchEvent(ev);
        if(ev.getAction() == MotionEvent.ACTION_DOWN) {
            // Start point and time of the gesture; both MOVE and UP measure from them.
            touch_down_y = ev.getY();
            touch_down_time = System.currentTimeMillis();
        } else if(ev.getAction() ==  MotionEvent.ACTION_MOVE) {
            // While a wallpaper download or set is running, moves and releases are consumed and
            // never reach children, so the screen stays frozen.
            if (PublicData.wallpaper_setting) return true;
            // A move within 300 ms of the last handled release marks the gesture as stopped, so
            // its release is passed on without any swipe. This keeps quick follow-up touches from
            // chaining swipes.
            if (System.currentTimeMillis() - touch_up_time < 300) {
                stop_touch_action = true;
                return super.dispatchTouchEvent(ev);
            }
            stop_touch_action = false;
            int move_y = (int) (ev.getY() - touch_down_y);
            if ((move_y > 0 && last_image_success) || (move_y < 0 && next_image_success)) {
                // Dragging down hides image_next and dragging up shows it, so what lies behind the
                // fading image matches the direction.
                image_next.setVisibility(move_y > 0 ? View.INVISIBLE : View.VISIBLE);
                // The fade is linear in distance: move_y = -750 gives (255 - 750/1500*255)/255 =
                // 0.5, and from 1500 px on it clamps at 0.
                float alpha = (255f - Math.abs(move_y) / 1500f * 255) / 255f;
                image.setAlpha(Math.max(alpha, 0f));
            }
        } else if(ev.getAction() ==  MotionEvent.ACTION_UP) {
            if (PublicData.wallpaper_setting) return true;
            if (stop_touch_action) return super.dispatchTouchEvent(ev);
            // Set before the checks so no other gesture starts. Each branch below clears it, the
            // accepted branch only after the fade and reload.
            is_anime_ing = true;

            touch_up_time = System.currentTimeMillis();
            int move_y = (int) (ev.getY() - touch_down_y);
            long detal_time = System.currentTimeMillis() - touch_down_time;
            // Speed is in pixels per 100 ms. A 300 px drag over 200 ms gives rate 1/2 and speed
            // 150, which is above 100, so move_y is scaled by 100 to 30000. Any fast flick
            // therefore passes the 500 px threshold even when short.
            float rate = 1f / (detal_time / 100f);
            float speed = Math.abs(move_y * rate);
            if (speed > 100) {
                move_y = move_y * 100;
            }
            // Up past 500 px goes to next_data and down past 500 px to last_data, but only once
            // that neighbour's image has loaded.
            if ((move_y > 500 && last_image_success) || (move_y < -500 && next_image_success)) {
                touch_up_time = System.currentTimeMillis();
                boolean next = move_y < -500;
                last_touch_is_next = next;
                int finalMove_y = move_y;
                // Fades the current image to 0 over 100 ms. The listener then switches data and
                // reloads, and the new main image's success restores full opacity.
                ObjectAnimator oa = ObjectAnimator.ofFloat(image, "alpha", 0);
                oa.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        // Reads the neighbour fields as they are when the fade ends.
                        data = (finalMove_y < -500) ? next_data : last_data;
                        LoadImage();
                        is_anime_ing = false;
                        super.onAnimationEnd(animation);
                    }
                });
                oa.setDuration(100).start();
            } else {
                // Too short, too slow or neighbour not ready: snap back to full opacity.
                image.setAlpha(1f);
                is_anime_ing = false;
            }
        }
        return super.dispatchTouchEvent(ev);
    }
    boolean last_touch_is_next = false;
    boolean stop_touch_action = false;
    /**
     * Asks the parent fragment chosen in onCreate for more items. The cast follows from: any value
     * other than the two user lists is treated as a TabFragment.
     */
    private void LoadMoreImages () {
        switch (from) {
            default:
                ((TabFragment) parent).LoadImages();
                break;
            case "user_favo":
                ((UserFavoTabFragment) parent).LoadImages();
                break;
            case "user_history":
                ((UserHistoryTabFragment) parent).LoadImages();
                break;
        }
    }
    /**
     * Shows data in five steps. It resets per-item state, finds the neighbours in the current
     * list, updates the info line and the like and favourite icons, and starts the main image
     * load. Once that load succeeds, it starts the neighbour loads. Both onCreate and the end of a
     * swipe fade call it.
     */
    private void LoadImage() {
        // Each item needs its own download, and neighbours must load again before swiping, hence
        // the resets.
        swap_stream = null;
        progress_bar.setProgress(0);
        is_set = is_save = false;
        last_image_success = next_image_success = false;
        String img_url = data.getLargeUrl();
        String id  = data.getId();
        // An id missing from the map gives -1. Then last_data is null and next_data becomes the
        // first list item.
        int index = (vertical ? id2index_vertical : id2index).getOrDefault(id, -1);
        cJava.print("id:" + id + ", index:" + index);
        // 预加载图片
        if (vertical) {
            last_data = index >= 1 ? imgs_vertical.get(index - 1) : null;
            if (index < (imgs_vertical.size() - 1)) {
                next_data = imgs_vertical.get(index + 1);
            } else {
                next_data = null;
            }
            // Asks for more when five or fewer items follow the current one. For example, with 20
            // items and index 14, 20 - 14 - 1 = 5, so more are requested.
            if (imgs_vertical.size() - index - 1 <= 5) LoadMoreImages();
        } else {
            last_data = index >= 1 ? imgs.get(index - 1) : null;
            if (index < (imgs.size() - 1)) {
                next_data = imgs.get(index + 1);
            } else {
                next_data = null;
            }
            if (imgs.size() - index - 1 <= 5) LoadMoreImages();
        }
        // Size in bytes shown in MB to one decimal: 3145728 bytes gives 3.0MB.
        String baseInfo = data.getWidth() + "x" + data.getHeight() + " " + String.format("%.1f", data.getSize().doubleValue() / 1024.0 / 1024.0) + "MB";
        other.setText(baseInfo);
        // Parsed as BigDecimal; toBigInteger drops any fraction when the number is shown beside
        // the author.
        BigDecimal pixiv_id = new BigDecimal(data.getImgId());
        String title_text = data.getTitle();
        ((ImageView) findViewById(R.id.image_like)).setImageBitmap(BitmapFactory.decodeResource(getResources(), isLike(data) ? R.drawable.liked : R.drawable.like));
        ((ImageView) findViewById(R.id.image_favo)).setImageBitmap(BitmapFactory.decodeResource(getResources(), isFavo(data) ? R.drawable.favod : R.drawable.favo));
        // The main image is loaded with key id + 1920, a string concatenation. PrestrainImages and
        // the neighbour loads build keys the same way, so a preloaded item and its later display
        // pass the same key.
        cJava.setImageToImageViewCallback(image, img_url, null, error_img, ImageView.ScaleType.CENTER_CROP, id + 1920, id);
        // One listener handles results for the main image and both neighbours, telling them apart
        // by the loaded id. id is fixed for this call, while next_data and last_data are read when
        // the result arrives.
        cJava.SetImageToImageViewCompleteListener(new cJava.SetImageToImageViewCompleteListener() {
            @Override
            public void Success(String loadedId) {
                // Neighbours are requested only after the main image succeeds, so the visible
                // image is fetched first. The text and opacity are also set here, not before the
                // load.
                if (loadedId.equals(id)) {
                    if (next_data != null) {
                        cJava.setImageToImageViewCallback(image_next, next_data.getLargeUrl(), null, error_img,
                                ImageView.ScaleType.CENTER_CROP, next_data.getId() + 1920, next_data.getId());
                    }
                    if (last_data != null) {
                        cJava.setImageToImageViewCallback(image_last, last_data.getLargeUrl(), null, error_img,
                                ImageView.ScaleType.CENTER_CROP, last_data.getId() + 1920, last_data.getId());
                    }
                    nickname.setText(data.getAuthor() + " @pixiv: " + pixiv_id.toBigInteger());
                    title.setText(title_text);
                    image.setAlpha(1f);
                } else if (next_data != null && loadedId.equals(next_data.getId())) {
                    // Marks the neighbour ready, enabling swipes toward it. A failed neighbour
                    // load leaves the flag false, so that direction stays blocked.
                    next_image_success = true;
                } else if (last_data != null && loadedId.equals(last_data.getId())) {
                    last_image_success = true;
                }
            }

            @Override
            public void Fail(String failedId, String error) {
                // A main image that fails to load shows error_img, and the screen goes on as after
                // a load: its text, full opacity and its neighbours.
                if (failedId.equals(id)) Success(id);
            }
        });
        // Warms the following items whether or not the main image has loaded yet.
        PrestrainImages(index);
    }

    /**
     * An entry for the id in the shared PublicData.is_favo map wins over the flag carried by the
     * item itself. With no map, or no entry, the item's own flag is used.
     */
    private boolean isFavo(HomeData data) {
        if (PublicData.is_favo != null && PublicData.is_favo.containsKey(data.getId())) {
            return PublicData.is_favo.getOrDefault(data.getId(), false);
        }
        return data.getIsFavo();
    }

    /**
     * Same rule as isFavo, over PublicData.is_like.
     */
    private boolean isLike(HomeData data) {
        if (PublicData.is_like != null && PublicData.is_like.containsKey(data.getId())) {
            return PublicData.is_like.getOrDefault(data.getId(), false);
        }
        return data.getIsLike();
    }

    /**
     * Up to prestrain_count items after the current one are preloaded. prestrain_name keeps every
     * key already requested, so each is asked for only once per activity.
     */
    int prestrain_count = 5;
    ArrayList<String> prestrain_name = new ArrayList<>();

    // 预加载图片
    private void PrestrainImages (int index) {
        // Requests the following items with no target view or error image, only to load them
        // ahead. At index 10 in a list of 13, rest is 3 and min(2, 5) = 2, so items 11 and 12 are
        // requested. At the last item the count is 0.
        ArrayList<HomeData> nodes = vertical ? imgs_vertical : imgs;
        int rest_images_length = nodes.size() - index;
        int nodes_length = Math.min(rest_images_length - 1, prestrain_count);
        for (int i = 1; i <= nodes_length; i++) {
            int index2 = index + i;
            String id = nodes.get(index2).getId() + 1920;
            if (! prestrain_name.contains(id)) {
                prestrain_name.add(id);
                cJava.setImageToImageViewCallback(null, nodes.get(index2).getLargeUrl(), null, null,
                        ImageView.ScaleType.CENTER_CROP, id, nodes.get(index2).getId());
            }
        }
    }

    ImageView image_set_wallpaper = null;
    Bitmap error_img = null;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Views, bitmaps and the Favo, Like and History helpers are all set up before LoadImage,
        // which uses them.
        setContentView(R.layout.detail);
        Intent intent = getIntent();
        data = (HomeData) intent.getSerializableExtra("data");
        // vertical decides which of the two lists, id maps and parent fragments is used
        // throughout.
        vertical = intent.getBooleanExtra("vertical", true);
        mainActivity = intent.getParcelableExtra("mainActivity");
        loading_box = findViewById(R.id.loading_box);
        loading_box.setVisibility(View.INVISIBLE);
        from = intent.getStringExtra("from");
        // from chooses the list set. user_history and user_favo have their own, while user_home
        // and any other value fall to default, the main lists.
        switch (from) {
            case "user_home":
            default:
                imgs = PublicData.imgs;
                imgs_vertical = PublicData.imgs_vertical;
                id2index = PublicData.id2index;
                id2index_vertical = PublicData.id2index_vertical;
                parent = vertical ? PublicData.imgs_vertical_tabfragment : PublicData.imgs_tabfragment;
                break;
            case "user_history":
                imgs = PublicData.user_history_imgs;
                imgs_vertical = PublicData.user_history_imgs_vertical;
                id2index = PublicData.user_history_id2index;
                id2index_vertical = PublicData.user_history_id2index_vertical;
                parent = vertical ? PublicData.user_history_imgs_vertical_tabfragment : PublicData.user_history_imgs_tabfragment;
                break;
            case "user_favo":
                imgs = PublicData.user_favo_imgs;
                imgs_vertical = PublicData.user_favo_imgs_vertical;
                id2index = PublicData.user_favo_id2index;
                id2index_vertical = PublicData.user_favo_id2index_vertical;
                parent = vertical ? PublicData.user_favo_imgs_vertical_tabfragment : PublicData.user_favo_imgs_tabfragment;
                break;
        }
        ImageView back = findViewById(R.id.back);
        other = findViewById(R.id.other);
        nickname = findViewById(R.id.nickname);
        title = findViewById(R.id.title);
        progress_bar = findViewById(R.id.progress_bar);
        image_set_wallpaper = findViewById(R.id.image_set);
        image_download = findViewById(R.id.image_download);
        image = findViewById(R.id.imageView);
        image_last = findViewById(R.id.imageViewLast);
        image_next = findViewById(R.id.imageViewNext);
        wh = cJava.getScreenSize(MainActivity.mContext);
        default_img = BitmapFactory.decodeResource(getResources(), R.drawable.default_img);
        error_img = BitmapFactory.decodeResource(getResources(), R.drawable.error_img);
        // Built here from the resources and later used by the favourite and like background
        // threads.
        user_favo = new Favo(getResources());
        user_like = new Like(getResources());
        user_history = new History(getResources());
        LoadImage();
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Returns an empty OK result and resets TabFragment.last_click_index to -1 before
                // closing, as the system back key does in onKeyDown.
                Intent data = new Intent();
                /*
                setResult()方法可以向上一个Activity返回数据，
                该方法接收两个参数，
                第一个参数用于向上一个Activity返回结果，
                一般使用系统定义的结果：RESULT_OK或RESULT_CANCELED
                一般可定义为RESULT_OK
                返回数据存放到Intent中
                 */
                setResult(RESULT_OK, data);
                TabFragment.last_click_index = -1;
                /*
                调用finish()方法销毁当前Activity,
                 */
                finish();
            }
        });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first event of a back press resets the index. The key is still passed on, so
        // the activity closes normally.
        if(keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0){
            TabFragment.last_click_index = -1;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Handles the popup's wallpaper buttons. Each one forces set mode and picks the target flag.
     * FLAG_SYSTEM and FLAG_LOCK come from WallpaperManager; 4 and 10086 are passed on unchanged
     * for SetWallpaper.setWallpaper to handle.
     */
    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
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
                case R.id.btn_set_system:
                    wallpaper_flag = 10086;
                    SetWallpaper();
                    break;
            }
        }
    };

    /**
     * Only opens the choice popup at the bottom of the screen. The chosen button then runs
     * onClickListener.
     */
    public void SetWallpaper(View view) {
        new TakePhotoPopWin(this, onClickListener).showAtLocation(findViewById(R.id.imageView), Gravity.BOTTOM, 0, 0);
    }

    /**
     * Raises the global busy flag, which blocks swipes and new set or save requests, and disables
     * both buttons until EnableButton.
     */
    private void DisbaleButton() {
        PublicData.wallpaper_setting = true;
        image_download.setEnabled(false);
        image_set_wallpaper.setEnabled(false);
    }

    private void EnableButton() {
        PublicData.wallpaper_setting = false;
        image_download.setEnabled(true);
        image_set_wallpaper.setEnabled(true);
    }

    /**
     * Same download path as setting a wallpaper, but is_set false sends the finished download to
     * the gallery.
     */
    public void DownloadWallpaper(View view) {
        is_set = false;
        SetWallpaper();
    }
    Favo user_favo = null;
    Like user_like = null;
    History user_history = null;
    /**
     * Without a user token, this starts one-tap login instead. Otherwise it flips the icon and
     * toast at once from the current state. A background thread then checks the state again and
     * calls remove or add on user_favo, printing and toasting any error on the UI thread.
     */
    public void FavoImage(View view) {
        if (PublicData.getUserToken().equals("")) {
            login();
            return;
        }
        ((ImageView) findViewById(R.id.image_favo)).setImageBitmap(BitmapFactory.decodeResource(getResources(), isFavo(data) ? R.drawable.favo : R.drawable.favod));
        cJava.showToast(this, getString(isFavo(data) ? R.string.favo_cancel_complete : R.string.favo_complete));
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
                    cJava.print(e.toString());
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            cJava.showToast(DetailActivity.this, e.toString());
                        }
                    });
                }
            }
        }).start();

    }
    /**
     * Same flow as FavoImage, using isLike and user_like.
     */
    public void LikeImage(View view) {
        if (PublicData.getUserToken().equals("")) {
            login();
            return;
        }
        ((ImageView) findViewById(R.id.image_like)).setImageBitmap(BitmapFactory.decodeResource(getResources(), isLike(data) ? R.drawable.like : R.drawable.liked));
        cJava.showToast(this, getString(isLike(data) ? R.string.like_cancel_complete : R.string.like_complete));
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
                            cJava.showToast(DetailActivity.this, e.toString());
                        }
                    });
                }
            }
        }).start();

    }

    /**
     * Sends the title and original URL as plain text through the system chooser.
     */
    public void Share(View view) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, data.getTitle() + " " + data.getOriginUrl());
        startActivity(Intent.createChooser(intent, getString(R.string.share)));
    }


    /**
     * Uses the current item's original, downloading it unless swap_stream already holds it. It
     * then sets it as wallpaper with wallpaper_flag, or saves it, depending on is_set. The global
     * busy flag rejects a second request while one runs.
     */
    private void SetWallpaper() {
        if (PublicData.wallpaper_setting) {
            cJava.showToast(this, "正在下载、设置壁纸, 请稍后");
            return;
        }
        // Taken now, before any later swipe changes data.
        String img_id = data.getId();
        DisbaleButton();
        DownloadTask task = new DownloadTask();
        task.setondown(new DownloadTask.ondown() {
            @Override
            public void downing(int maxProgress, int progress) {
                // Converts to percent: 512 of 2048 gives 25.
                progress_bar.setProgress((int) ((progress / (double) maxProgress) * 100));
            }
            @Override
            public void downok(OutputStream outputStream) {
                progress_bar.setProgress(100);
                // Kept so the next set or save of this item skips the download.
                swap_stream = outputStream;
                downok();
                EnableButton();
            }

            @Override
            public void downerr(String error) {
                cJava.showToast(DetailActivity.this, error);
                EnableButton();
            }

            @Override
            public void downok() {
                Runnable run = new Runnable() {
                    @Override
                    public void run() {
                        if (is_set) {
                            // Decodes the whole downloaded byte array into a bitmap for the
                            // wallpaper helper. The cast needs the task to have delivered a
                            // ByteArrayOutputStream.
                            ByteArrayOutputStream swap = (ByteArrayOutputStream) swap_stream;
                            Bitmap bitmap = BitmapFactory.decodeStream(new ByteArrayInputStream(swap.toByteArray()));
                            SetWallpaper.setWallpaper(DetailActivity.this, DetailActivity.this, img_id,
                                    DetailActivity.this.getResources(), bitmap, wallpaper_flag);
                        } else {
                            try {
                                // One save per item; LoadImage clears is_save for each new item.
                                if (is_save) {
                                    cJava.showToast(DetailActivity.this, "已经保存过了");
                                    return;
                                }
                                if (cJava.saveImageToGallery(DetailActivity.this, MainActivity.mContext, swap_stream)) {
                                    is_save = true;
                                    cJava.showToast(DetailActivity.this, "已保存到相册");
                                } else {
                                    cJava.showToast(DetailActivity.this, "保存失败, 请检查权限");
                                }
                            } catch (Exception e) {
                                cJava.showToast(DetailActivity.this, e.toString());
                            }
                        }
                    }
                };
                // Runs synchronously on the calling thread. Any exception from decoding or setting
                // shows a retry toast instead of propagating.
                try {
                    run.run();
                } catch (Exception e) {
                    cJava.showToast(DetailActivity.this, "设置失败, 再试一下?");
                    e.printStackTrace();
                }
            }
        });

        // With no stored download, fetch the original. Otherwise reuse it through task.dow and
        // lift the busy state right away, since no download callback will.
        if (swap_stream == null) {
            cJava.showToast(this, "正在下载原图...");
            task.dowmFile(data.getOriginUrl());
        } else {
            task.dow.downok();
            EnableButton();
        }
    }

    /**
     * Shows the overlay and makes the window ignore touches until hideLoading clears the flag.
     */
    private void showLoading () {
        loading_box.setVisibility(View.VISIBLE);
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
    }

    private void hideLoading () {
        loading_box.setVisibility(View.INVISIBLE);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
    }

    /**
     * Runs the verification SDK's init on a new thread, then its one-tap login. Result 6000 starts
     * another thread that posts the returned content as code to the speed-login URL and hands the
     * reply to showUserInfo. 6002 returns with no message, and any other code shows a failure
     * toast.
     */
    public void login() {
        showLoading();
        Context ctx = this;
        new Thread(new Runnable() {
            @Override
            public void run() {
                JVerificationInterface.init(ctx, new RequestCallback<String>() {
                    @Override
                    public void onResult(int code, String result) {
                        cJava.print("[init] code = " + code + " result = " + result + " consists = " );
                        // loginAuth is started only when init returns 8000. Any other code removes
                        // the loading overlay and shows the init result in a toast.
                        if (code == 8000) {
                            JVerificationInterface.loginAuth(ctx, true, new VerifyListener() {
                                @Override
                                public void onResult(int code, String content, String operator) {
                                    // hideLoading changes the window, so it is posted to the UI
                                    // thread; it runs for every login result.
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            hideLoading();
                                        }
                                    });
                                    // on success the content is the login token, which stays out of the log
                                    cJava.print("[" + code + "]message=" + (code == 6000 ? "***" : content) + ", operator=" + operator);
                                    Thread task = new Thread(new Runnable() {
                                        @Override
                                        public void run() {
                                            // Network request, so it runs on its own thread; a
                                            // null reply makes showUserInfo fall back to the
                                            // user-info request.
                                            String url = getResources().getString(R.string.host) + getResources().getString(R.string.tel_speed_login_url);
                                            Map<String, String> params = new HashMap<>();
                                            params.put("code", content);
                                            Map<String, Object> success = cJava.httpPostJson(url, params, getResources().getString(R.string.aes_key));
                                            showUserInfo(success);
                                        }
                                    });
                                    if (code == 6000) {
                                        task.start();
                                    } else if (code == 6002) {
                                        return;
                                    } else {
                                        cJava.showToast(ctx, "一键登录失败:" + content,true);
                                        return;
                                    }
                                }
                            }, new AuthPageEventListener() {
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
                            cJava.showToast(ctx, "一键登录拉起失败:" + result,true);
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * Takes the login reply, or fetches user info with the default headers when given null. Then,
     * on the UI thread, it stores res.token as the user token when code is 0 and the token is not
     * empty. The first print shows only whether a token was already set.
     */
    public void showUserInfo(Map<String, Object> success) {
        cJava.print("user token set: " + !"".equals(PublicData.getUserToken()));
        new Thread(new Runnable() {
            @Override
            public void run() {
                Map<String, Object> json = success;
                if (json == null) {
                    String url = getResources().getString(R.string.host) + getResources().getString(R.string.user_info_url);
                    json = cJava.httpGetJson(url, PublicData.default_header(), getResources().getString(R.string.aes_key));
                }
                Map<String, Object> finalJson = json;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // A missing code reads as -1, and any non-zero code leaves the stored
                        // token unchanged.
                        int code = (Integer) cJava.mapGet(finalJson, "code", -1);
                        if (code != 0) {
                            return;
                        }
                        String token = cJava.mapGet(finalJson, "res.token", "").toString();
                        if (! token.equals("")) PublicData.setUserToken(token);
                    }
                });
            }
        }).start();
    }
}
