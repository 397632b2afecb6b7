/*
 * Shows a paged list of favourited images fetched from the URL given to newInstance, laid out as
 * rows of line_count items in a pull-to-refresh MyListView. onCreateView inflates the layout once,
 * and onStart binds the views; on the first start only, it also picks the orientation, attaches
 * the adapter and loads the first page. LoadImages fetches a page on a background thread and hands
 * the reply to the UI thread, which appends rows to dataList and to the PublicData flat list and
 * id-to-index map for the current orientation. LoadImagesComplete then ends the loading state. The
 * loading and end flags gate every fetch, and skip advances by limit after each reply that gets
 * past the null check.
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

public class UserFavoTabFragment extends Fragment {
    View view;
    /**
     * Each inner list is one on-screen row. Rows from separate pages are not merged, so with
     * line_count 2 and two pages of 5 items the rows hold 2, 2, 1, 2, 2, 1 items.
     */
    private List<List<HomeData>> dataList = new ArrayList<List<HomeData>>();            // 数据 按 line_count 行 分组
    /**
     * Shared by every instance and decoded together with error_img by the first onCreateView that
     * finds default_img null.
     */
    public static Bitmap default_img;                                // 加载中
    public static Bitmap error_img;                                  // 加载失败
    public static int last_click_index = -1;                         // 最后一个点击的数据 下标
    /**
     * Passed into every HomeData built here; onStart adds 1 for the horizontal list, giving
     * 1.5625.
     */
    float ratio = 0.5625f;                                           // 比例 宽/高 默认9:16
    int line_count = 2;                                              // 每行数目 (横向图才会替换)
    /**
     * Offset of the next page. Pull to refresh resets it to 0, and each parsed reply raises it by
     * limit, so with limit 10 it goes 0, 10, 20.
     */
    int skip = 0;
    int limit = 10;
    int img_size = 1920;                                             // 图片大小
    /**
     * Last touch x in list pixels, recorded by the touch listener so the click listener can work
     * out which column was tapped.
     */
    int touchPositionX = 0;
    int[] wh = null;                                                 // 屏幕宽高度
    float density = 3;                                               // DPI
    /**
     * Set once a reply has no items. While it is true LoadImages returns at once, until a pull to
     * refresh clears it.
     */
    boolean end = false;                                             // 是否滚动到底
    boolean first = true;
    boolean loading = false;                                         // 是否加载中
    boolean vertical = true;                                         // 是否竖向浏览
    /**
     * Set by pull to refresh. While it is true, a reply to an earlier request is discarded, and
     * the reply that belongs to the refresh clears the old rows first.
     */
    boolean is_ref = false;                                          // 是否刷新
    String img_day = "";                                             // 图片日期
    String base_url = "";                                            // url
    /**
     * Stops a second tap from opening another detail screen; it is cleared in onResume or when the
     * click handler throws.
     */
    Boolean is_navigat = false;                                      // 是否导航到其他地方
    /**
     * Saved by the scroll listener as the first visible row and its top offset in pixels, and
     * restored in onResume.
     */
    int listview_scroll_x = 0;
    int listview_scroll_y = 0;
    MyListView main = null;
    TextView pull_refresh_text = null;
    TextView lab_loading = null;
    UserFavoAdapter adapter = null;


    public static UserFavoTabFragment newInstance(String base_url) {
        Bundle args = new Bundle();
        args.putString("base_url", base_url);
        UserFavoTabFragment fragment = new UserFavoTabFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated only once; later calls return the same view, so rows already loaded stay in the
        // list.
        if (view == null) {
            base_url = getArguments().getString("base_url");
            view = inflater.inflate(R.layout.fragment_tab, container, false);
        }

        //获取资源图片-默认加载图片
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
        // 导航时保存的滑动位置恢复
        main.setSelectionFromTop(listview_scroll_x, listview_scroll_y);
        // Re-enables item taps whenever the fragment resumes, for example after coming back from a
        // detail screen.
        is_navigat = false;
    }

    @Override
    public void onStart() {
        super.onStart();

        // onStart runs each time the fragment is started, so views are looked up and listeners set
        // again each time. The adapter and the first load happen only while first is true.
        main = requireView().findViewById(R.id.main);
        wh = cJava.getScreenSize(MainActivity.mContext);
        density = cJava.getDensity(MainActivity.mContext);
        pull_refresh_text = requireView().findViewById(R.id.pull_refresh_text);
        lab_loading = requireView().findViewById(R.id.lab_loading);

        //第一次加载会触发刷新&赋值
        if (first) {
            // 横向浏览
            if (base_url.contains(getResources().getString(R.string.user_favo_url))) {
                // The favourites URL gives the horizontal list: one image per row, and ratio
                // 0.5625 + 1 = 1.5625.
                line_count = 1;
                ratio = ratio + 1;
                limit = 10;
                vertical = false;
            }

            // The adapter is built over dataList itself, so appending rows and calling
            // notifyDataSetChanged is how new pages appear.
            adapter = new UserFavoAdapter(MainActivity.mContext, R.layout.home_item, dataList, line_count);

            main.setAdapter(adapter);

            LoadImages();
        }

        // 按方向登记当前 fragment
        if (vertical) {
            PublicData.user_favo_imgs_vertical_tabfragment = this;
        } else {
            PublicData.user_favo_imgs_tabfragment = this;
        }

        first = false;

        //ListView 手势处理-记录触摸横坐标
        main.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                touchPositionX = (int) event.getX();
                // Returning false leaves the event to the list, so scrolling and item clicks still
                // work.
                return false;
            }
        });

        // 点击图片显示大图
        main.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                try {
                    if (is_navigat) return;
                    is_navigat = true;
                    // Position 0 is the list header, so list position 1 maps to dataList row 0.
                    List<HomeData> row = dataList.get(position - 1);                                               // 去掉列表头
                    int item_width = cJava.getScreenSize(MainActivity.mContext)[0] / line_count;        // 每个格子宽度
                    // Example: on a 1080-pixel screen with line_count 2 each cell is 540 wide, so
                    // x 700 gives index 1. A tap past the last item of a short row makes row.get
                    // throw, and the catch re-enables taps.
                    int item_index = touchPositionX / item_width;                                                    // 点击目标

                    Intent intent = new Intent(main.getContext(), vertical ? DetailActivity.class : HorizontalDetailActivity.class);
                    intent.putExtra("data", row.get(item_index));
                    intent.putExtra("vertical", vertical);      // 方向
                    intent.putExtra("from", "user_favo");
                    startActivity(intent);
                } catch (Exception e) {
                    is_navigat = false;
                }
            }

        });

        // 记录滑动位置 接近底部时加载更多
        main.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Saved on every scroll state change so onResume can put the list back at the same
                // row and pixel offset.
                listview_scroll_x = view.getFirstVisiblePosition();         //获取ListView可视区域的第一个子View
                listview_scroll_y = view.getChildAt(0).getTop();            //获取ListView可视区域的第一个子View的顶部到ListView顶部的高度
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // 接近最后一个 item
                if (firstVisibleItem + 10 > totalItemCount) {
                    // Prefetch threshold: with 25 rows and the first visible row at 16, 16 + 10 >
                    // 25 starts a load. Repeated calls while scrolling are ignored through the
                    // loading flag.
                    LoadImages();
                }
            }
        });

        // 下拉刷新
        main.setonRefreshListener(new MyListView.OnRefreshListener() {
            public void onRefresh() {
                // Restarts paging from the first page and allows loading again. The old rows stay
                // on screen until the refresh reply arrives and clears them.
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

    // 正式加载图片
    public void LoadImages() {
        // Only one request runs at a time. A refresh asked for while a request is in flight is
        // picked up when that request's reply comes back.
        if (loading) return;



        if (end) return;

        // Set before the thread starts; it is cleared in LoadImagesComplete or in the stale-reply
        // branch below.
        loading = true;
        lab_loading.setText(getResources().getString(R.string.loading));


        // 图片信息
        final String url = cJava.urlQuery(base_url, Map.of(
                "loose", String.valueOf(PublicData.loose),
                "skip", String.valueOf(skip),
                "limit", String.valueOf(limit)
        ));

        // Taken here, while the fragment is attached: its screen may be gone when the reply comes,
        // and then the reply is dropped.
        final String aes_key = getResources().getString(R.string.aes_key);
        final Activity activity = requireActivity();
        // Records whether this request is the refresh. Comparing it with is_ref when the reply
        // lands tells a stale page apart from the refresh itself.
        final boolean refresh = is_ref;

        // 后台线程请求数据
        new Thread(new Runnable() {
            @Override
            public void run() {

                // Runs off the UI thread; a null result is treated below as a failed load.
                Map<String, Object> map = cJava.httpGetJson(url, PublicData.default_header(), aes_key);

                //主线程 UI 面板执行
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        if (getContext() == null) return;

                        // A page asked for before a pull to refresh is dropped, and the refresh
                        // that it held back starts now.
                        if (is_ref && !refresh) {
                            loading = false;
                            LoadImages();
                            return;
                        }

                        try {
                            // 加载失败！
                            if (null == map) {
                                LoadImagesComplete();
                                return;
                            }

                            // Old data is cleared only when the refresh reply arrives, so the
                            // previous list stays visible until then. This orientation's
                            // PublicData list and map are cleared with it so their indexes keep
                            // matching. After this, skip moves on by limit before any item is
                            // parsed, so a parse error still moves past this page.
                            if (is_ref) {
                                is_ref = false;                                                 // 刷新
                                dataList.clear();
                                (vertical ? PublicData.user_favo_imgs_vertical : PublicData.user_favo_imgs).clear();
                                (vertical ? PublicData.user_favo_id2index_vertical : PublicData.user_favo_id2index).clear();
                            }

                            // 分组拼接到 HomeData 集合
                            skip += limit;

                            // res
                            ArrayList<Map> res = (ArrayList) cJava.mapGet(map, "res", new ArrayList());

                            // 创建一个初始值为空的列表，这个是最终需要添加到主listview中的列表
                            List<HomeData> row = new ArrayList<>();

                            for (Map item : res) {   // item 是图片信息表中的一条，如id、url、title等
                                // day arrives as a number of the form yyyyMMdd. Formatting it
                                // without grouping keeps plain digits, so characters 4–5 are the
                                // month and 6–7 the day, and they are parsed to ints below.
                                Double day_value = (Double) cJava.mapGet(item, "day", img_day);        // 图片信息表的day栏， 图片创建日期  yyyyMMdd
                                NumberFormat format = NumberFormat.getInstance();
                                format.setGroupingUsed(false);
                                String day = format.format(day_value);
                                String month = day.substring(4, 6);
                                day = day.substring(6, 8);

                                // Looks up the thumbnail key for img_size, which is thumb.1920.
                                String thumb = (String) cJava.mapGet(item, "thumb." + img_size, "");     // 缩略图
                                String id = (String) cJava.mapGet(item, "_id", "");                // id

                                HomeData data = new HomeData(
                                        (String) cJava.mapGet(item, "title", ""),                          // 作品标题
                                        id,                                                                      // 图片id
                                        Integer.parseInt(month),                                                 // 作品创建日期的月
                                        Integer.parseInt(day),                                                   // 作品创建日期的日
                                        (String) cJava.mapGet(item, "url", ""),                                 // 作品原图地址
                                        thumb,                                                                   // 精缩略图 (缩放图)
                                        "",                                                                      // 缩略图
                                        "",                                                                      // 大图-jpg
                                        "1920",                                                             // 大图
                                        ratio,                                                                   // 比例 宽/高
                                        (Integer) cJava.mapGet(item, "height", 0),                          // 图片高度
                                        (Integer) cJava.mapGet(item, "width", 0),                           // 图片宽度
                                        (String) cJava.mapGet(item, "uid", ""),                            // 作品上传者id
                                        (String) cJava.mapGet(item, "author_name", ""),                    // 作品上传者昵称
                                        (int) cJava.mapGet(item, "atime", 0),                    // 创建时间
                                        (Double) cJava.mapGet(item, "size", 0.0),                 // 原图大小
                                        String.valueOf(cJava.mapGet(item, "img_id", "")),                          // 图片文件id
                                        (int) Math.round((double) cJava.mapGet(item, "vertical", 0.0)),  // 是否竖向图
                                        (Boolean) cJava.mapGet(item, "is_favo", false),                      // 是否收藏
                                        (Boolean) cJava.mapGet(item, "is_like", false)                       // 是否点赞
                                );

                                // 保存收藏的竖向、横向图片数据以及 id->下标 的map
                                if (vertical) {
                                    // The index is taken before add, so it equals the item's
                                    // position in the flat list; on an empty list the first id
                                    // maps to 0.
                                    PublicData.user_favo_id2index_vertical.put(id, PublicData.user_favo_imgs_vertical.size());
                                    PublicData.user_favo_imgs_vertical.add(data);
                                } else {
                                    PublicData.user_favo_id2index.put(id, PublicData.user_favo_imgs.size());
                                    PublicData.user_favo_imgs.add(data);
                                }

                                row.add(data);

                                // A full row goes into dataList and a new row starts; with
                                // line_count 1 every item is its own row.
                                if (row.size() == line_count) {                                                  // 一行有 line_count 张，如果够了就生成一行
                                    dataList.add(row);
                                    row = new ArrayList<HomeData>();
                                }

                            }

                            // 余数添加
                            if (row.size() > 0) {
                                // A part-filled last row is kept, and the next page starts a fresh
                                // row instead of filling it.
                                dataList.add(row);
                            }

                            // 到底
                            if (res.isEmpty() && !end) {
                                // An empty page means there is no more data; later LoadImages
                                // calls return until a refresh resets end.
                                end = true;
                            }

                            adapter.notifyDataSetChanged();   // 添加更新的数据到总ListView上

                            LoadImagesComplete();              // 加载完成处理
                        } catch (Exception ignored) {
                            // Any exception while building rows, such as a field of an unexpected
                            // type, shows a toast and still ends the loading state.
                            Toast.makeText(main.getContext(), "加载粗错啦", Toast.LENGTH_SHORT).show();
                            LoadImagesComplete();
                        }
                    }
                });

            }
        }).start();
    }


    // 加载完成处理
    private void LoadImagesComplete() {

        // 完成 刷新条 收回
        ObjectAnimator.ofInt(pull_refresh_text, "height", 0).setDuration(300).start();
        // Reached after a null reply, a parsed page or a parse exception, and it resets loading on
        // each of those paths.
        pull_refresh_text.setText(getResources().getString(R.string.load_complete));

        // 结束加载状态
        loading = false;

        //完成之后loading那一行 清空为空
        lab_loading.setText("");

        //完成刷新
        main.onRefreshComplete();

        // 首次
        if (View.VISIBLE != main.getVisibility()) {
            // Makes the list visible on the first completed load if the layout starts it hidden.
            main.setVisibility(View.VISIBLE);
        }

    }


}
