/*
 * Shows a paged, pull-to-refresh list of image entries fetched from the URL passed to newInstance.
 * onCreateView inflates the layout once and keeps it. The first onStart sets up the adapter and
 * loads the first page, and every onStart wires the touch, click, scroll and refresh listeners.
 * LoadImages requests one page off the main thread and, back on the UI thread, turns each entry
 * into a HomeData. Each entry is appended both to dataList, in rows of line_count, and to the
 * shared PublicData list for this orientation with its id-to-index map. skip and limit page
 * through results, while the loading, end and is_ref flags decide whether a request may start and
 * whether its reply is appended, replaces the list or is dropped.
 */
package com.selrovo.todayanimeimage;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class TabFragment extends Fragment {

    View view;
    private List<List<HomeData>> dataList = new ArrayList<>();
    /**
     * Copied into every HomeData built here; the recommend page adds 1, giving 1.5625.
     */
    float ratio = 0.5625F;
    /**
     * Items per list row; it groups dataList and divides the screen width when mapping a tap to a
     * column.
     */
    int line_count = 2;
    /**
     * Offset of the next page; it grows by limit after each reply that is parsed, and a refresh
     * sets it back to 0.
     */
    int skip = 0;
    int limit = 10;
    int img_size = 1920;
    /**
     * X of the latest touch on the list, read by the click listener to pick the tapped column.
     */
    int touchPositionX = 0;
    int[] wh = null;
    float density = 3;
    /**
     * Set when a page comes back empty; LoadImages does nothing more until a refresh clears it.
     */
    boolean end = false;
    /**
     * True only until the end of the first onStart, so the adapter and the first load are not
     * repeated on later starts.
     */
    boolean first = true;
    /**
     * True while a request is in flight; LoadImages returns at once while it is set, and
     * LoadImagesComplete clears it.
     */
    boolean loading = false;
    /**
     * False only on the recommend page; it selects the detail activity and which PublicData list
     * and map are filled.
     */
    boolean vertical = true;
    /**
     * Marks a pending pull to refresh: the next reply started as a refresh clears dataList and the
     * shared list before appending.
     */
    boolean is_ref = false;
    String img_day = "";
    String base_url = "";
    /**
     * Static and shared; UserFavoActivity.backClick sets it back to -1.
     */
    public static int last_click_index = -1;
    /**
     * Blocks further item clicks once a detail screen is being opened; onResume or a failed click
     * clears it.
     */
    Boolean is_navigat = false;
    /**
     * Holds the first visible position, not a pixel offset; together with listview_scroll_y, the
     * first child's top, it is restored in onResume.
     */
    int listview_scroll_x = 0;
    int listview_scroll_y = 0;
    /**
     * Static placeholder and error bitmaps, decoded once while null and also used by
     * UserFavoAdapter.
     */
    public static Bitmap default_img;
    public static Bitmap error_img;
    MyListView main = null;
    TextView pull_refresh_text = null;
    TextView lab_loading = null;
    HomeAdapter adapter = null;

    public static TabFragment newInstance(String param) {
        Bundle args = new Bundle();
        // The URL travels in the arguments bundle so onCreateView can read it back under the same
        // key.
        args.putString("base_url", param);
        TabFragment fragment = new TabFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        // Only the first call inflates; later calls return the same view, so the list and its rows
        // survive the view being asked for again.
        if (view == null) {
            base_url = getArguments().getString("base_url");
            view = inflater.inflate(R.layout.fragment_tab, container, false);
        }
        if (default_img == null) {
            Resources res = getResources();
            default_img = BitmapFactory.decodeResource(res, R.drawable.default_img);
            error_img = BitmapFactory.decodeResource(res, R.drawable.error_img);
        }
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // onStart has already set main, because onStart runs before onResume; this restores the
        // position saved by the scroll listener.
        main.setSelectionFromTop(listview_scroll_x, listview_scroll_y);
        // A negative top padding equal to the header's content height pushes the pull-to-refresh
        // header off screen.
        main.headerView.setPadding(main.headerView.getPaddingLeft(), main.GetheaderContentHeight() * -1, main.headerView.getPaddingRight(), main.headerView.getPaddingBottom());
        is_navigat = false;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Looked up on every start because the listeners below and onResume need these views.
        main = requireView().findViewById(R.id.main);
        wh = cJava.getScreenSize(MainActivity.mContext);
        density = cJava.getDensity(MainActivity.mContext);
        pull_refresh_text = requireView().findViewById(R.id.pull_refresh_text);
        lab_loading = requireView().findViewById(R.id.lab_loading);
        if (first) {
            // 如果是推荐页
            if (base_url.contains(getResources().getString(R.string.recommend_url))) {
                // Recommend page: one image per row, ratio 1.5625, and horizontal detail screens
                // and lists.
                line_count = 1;
                ratio += 1;
                limit = 10;
                vertical = false;
            }
            // The adapter holds dataList itself, so rows appended later show up after
            // notifyDataSetChanged.
            adapter = new HomeAdapter(MainActivity.mContext, R.layout.home_item, dataList, line_count);
            main.setAdapter(adapter);
            LoadImages();
        }
        // This fragment registers itself in the PublicData slot for its orientation on every
        // start.
        if (vertical) {
            PublicData.imgs_vertical_tabfragment = this;
        } else {
            PublicData.imgs_tabfragment = this;
        }
        first = false;
        // 取得开始点击的x坐标
        main.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                touchPositionX = (int) motionEvent.getX();
                // Returning false lets the list still handle the touch, so the item click still
                // fires after the x is recorded.
                return false;
            }
        });
        // 绑定项目点击事件
        main.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                try {
                    // 已经跳转到别的页面了，直接return
                    if (is_navigat) return;
                    is_navigat = true;
                    // Position 0 belongs to the list header, so row i maps to dataList index i -
                    // 1; a header click gets -1, which throws and is caught below.
                    List<HomeData> adapterItems = dataList.get(i - 1);
                    // Divides the touch x by the column width, e.g. a 1080-pixel screen with 2 per
                    // row gives 540-pixel columns, so x = 700 picks item 1.
                    int touch_position = touchPositionX / (cJava.getScreenSize(MainActivity.mContext)[0] / line_count);
                    Intent intent;
                    if (vertical) {
                        intent = new Intent(main.getContext(), DetailActivity.class);
                    } else {
                        intent = new Intent(main.getContext(), HorizontalDetailActivity.class);
                    }
                    intent.putExtra("data", adapterItems.get(touch_position));
                    intent.putExtra("vertical", vertical);
                    intent.putExtra("from", "home");
                    startActivity(intent);
                } catch (Exception e) {
                    // A tap past the end of a short last row throws here and re-enables clicks.
                    is_navigat = false;
                }
            }
        });
        // 滚动到底加载图片
        main.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Saved when the scroll state changes so that onResume can return to the same row
                // and pixel offset.
                listview_scroll_x = view.getFirstVisiblePosition();
                listview_scroll_y = view.getChildAt(0).getTop();
                cJava.print(listview_scroll_x);
                cJava.print(listview_scroll_y);
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // 快到底部时开始加载图片
                if (firstVisibleItem + 10 > totalItemCount) {
                    LoadImages();
                }
            }
        });
        // 下拉刷新
        main.setonRefreshListener(new MyListView.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Restarts paging from 0 and clears end; if a load is running, the call below
                // returns, and that load's reply starts this refresh instead.
                skip = 0;
                is_ref = true;
                end = false;
                LoadImages();
            }
        });
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    public void LoadImages() {
        // Only one request at a time, and none after the last page until a refresh clears end.
        if (loading || end) return;
        loading = true;
        lab_loading.setText(getResources().getString(R.string.loading));
        // Query carries the current skip and limit, plus PublicData.loose.
        String url = cJava.urlQuery(base_url, Map.of("loose", String.valueOf(PublicData.loose),"skip", String.valueOf(skip), "limit", String.valueOf(limit)));
        // Taken here, while the fragment is attached: its screen may be gone when the reply comes,
        // and then the reply is dropped.
        String aes_key = getResources().getString(R.string.aes_key);
        Activity activity = requireActivity();
        // Records whether this request began as a refresh, so its reply can be told apart from one
        // sent before a refresh.
        boolean refresh = is_ref;
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Runs the blocking HTTP call on this worker thread, then hands the result to the
                // UI thread.
                Map<String, Object> result = cJava.httpGetJson(url, PublicData.default_header(), aes_key);
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The fragment was detached, so there are no views to update.
                        if (getContext() == null) return;
                        // A page asked for before a pull to refresh is dropped, and the refresh
                        // that it held back starts now.
                        if (is_ref && !refresh) {
                            loading = false;
                            LoadImages();
                            return;
                        }
                        try {
                            // No result: only the loading state ends, and skip is unchanged, so
                            // the same page is requested again next time.
                            if (result == null) {
                                LoadImagesComplete();
                                return;
                            }
                            List<HomeData> row = new ArrayList<>();
                            // The old rows are cleared only when the refresh reply arrives, so
                            // they stay visible until then.
                            if (is_ref) {
                                is_ref = false;
                                dataList.clear();
                                (vertical ? PublicData.imgs_vertical : PublicData.imgs).clear();
                                (vertical ? PublicData.id2index_vertical : PublicData.id2index).clear();
                            }
                            skip = skip + limit;
                            ArrayList<Map<String, Object>> resList = (ArrayList<Map<String, Object>>) cJava.mapGet(result, "res", new ArrayList<>());
                            for (Map<String, Object> obj : resList) {
                                // day is an eight-digit number; it is formatted without grouping
                                // so the substrings at 4–6 and 6–8 hold the month and the day.
                                Double day = (Double) cJava.mapGet(obj, "day", img_day);
                                NumberFormat format = NumberFormat.getInstance();
                                format.setGroupingUsed(false);//设置是否启用分组,默认为true(启用)
                                String day_str = format.format(day);
                                String month = day_str.substring(4, 6);
                                day_str = day_str.substring(6, 8);
                                int day_num = Integer.parseInt(day_str);
                                // Picks the thumbnail of size img_size, i.e. the key "thumb.1920".
                                String img_url = (String) cJava.mapGet(obj, "thumb." + img_size, "");
                                String id = (String) cJava.mapGet(obj, "_id", "");
                                HomeData fd = new HomeData(
                                        (String) cJava.mapGet(obj, "title", ""),
                                        id,
                                        Integer.parseInt(month), day_num,
                                        (String) cJava.mapGet(obj, "url", ""),
                                        img_url, "", "", "1920", ratio,
                                        (Integer) cJava.mapGet(obj, "height", 0),
                                        (Integer) cJava.mapGet(obj, "width", 0),
                                        (String) cJava.mapGet(obj, "uid", ""),
                                        (String) cJava.mapGet(obj, "author_name", ""),
                                        (int) cJava.mapGet(obj, "atime", 0),
                                        (Double) cJava.mapGet(obj, "size", 0.0),
                                        String.valueOf(cJava.mapGet(obj, "img_id", "")),
                                        (int) Math.round((double) cJava.mapGet(obj, "vertical", 0.0)),
                                        (Boolean) cJava.mapGet(obj, "is_favo", false),
                                        (Boolean) cJava.mapGet(obj, "is_like", false)
                                );
                                if (vertical) {
                                    // The id is stored against the current size before the add, so
                                    // it maps to the new item's index.
                                    PublicData.id2index_vertical.put(id, PublicData.imgs_vertical.size());
                                    PublicData.imgs_vertical.add(fd);
                                } else {
                                    PublicData.id2index.put(id, PublicData.imgs.size());
                                    PublicData.imgs.add(fd);
                                }
                                row.add(fd);
                                // Rows fill to line_count, e.g. 5 entries with 2 per row give rows
                                // of 2, 2 and 1.
                                if (row.size() == line_count) {
                                    dataList.add(row);
                                    row = new ArrayList<>();
                                }
                            }
                            // The last, shorter row is kept.
                            if (row.size() > 0) {
                                dataList.add(row);
                            }
                            // An empty page means no more results; the toast shows once, because
                            // end stays set until a refresh.
                            if (resList.isEmpty() && !end) {
                                end = true;
                                Toast.makeText(main.getContext(), getString(R.string.end_msg), Toast.LENGTH_SHORT).show();
                            }
                            adapter.notifyDataSetChanged();
                            LoadImagesComplete();
                        } catch (Exception e) {
                            Toast.makeText(main.getContext(), "加载粗错啦", Toast.LENGTH_SHORT).show();
                            LoadImagesComplete();
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * Called at the end of every handled reply, because it clears loading, which lets the next
     * load start.
     */
    private void LoadImagesComplete() {
        // Shrinks the pull text's height to 0 over 300 ms.
        ObjectAnimator.ofInt(pull_refresh_text, "height", 0).setDuration(300).start();
        pull_refresh_text.setText(getResources().getString(R.string.load_complete));
        loading = false;
        lab_loading.setText("");
        // Ends the list's refresh state.
        main.onRefreshComplete();
        // Shows the list if it is still hidden.
        if (main.getVisibility() != View.VISIBLE) {
            main.setVisibility(View.VISIBLE);
        }
    }
}
