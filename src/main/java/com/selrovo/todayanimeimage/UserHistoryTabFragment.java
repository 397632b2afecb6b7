/*
 * Shows one tab of the user's viewing history as a list that is paged from a server and laid out
 * in rows of line_count items. onStart builds the adapter and starts the first LoadImages only
 * once, then sets the touch, click, scroll and pull-to-refresh listeners again on every call.
 * LoadImages fetches one page on a background thread. Back on the UI thread, it splits the records
 * into rows of dataList and copies every record into the shared PublicData list and id-to-index
 * map for this orientation. The loading, end and is_ref flags order these calls so that only one
 * request runs at a time and a refresh replaces an older page.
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

import androidx.fragment.app.Fragment;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class UserHistoryTabFragment extends Fragment {
    /**
     * These bitmaps are shared by every instance and decoded only once, by the first onCreateView
     * that finds default_img null.
     */
    public static Bitmap default_img,error_img;
    public static int last_click_index=-1;

    View view;
    private List<List<HomeData>> dataList = new ArrayList<>(); //外层每个元素为一行，内层为该行的各列数据
    /**
     * Rows of the horizontal list use ratio plus one, so 0.5625 becomes 1.5625 there.
     */
    float ratio = 0.5625f; //默认
    int line_count = 2;
    /**
     * skip is the offset of the next page and grows by limit after each accepted reply, so
     * requests go 0, 10, 20; touchPositionX holds the x of the last touch and is used to pick a
     * column on click.
     */
    int skip=0,limit=10,img_size=1920,touchPositionX=0;
    int[] wh=null;
    float density=3.0f;
    /**
     * first stays true only until the first onStart; loading blocks a second concurrent request;
     * end stops paging once an empty page arrives; is_ref marks a pending pull-to-refresh.
     */
    boolean end=false,first=true,loading=false,vertical=true,is_ref=false;
    String img_day="",base_url="";
    Boolean is_navigat=false;
    /**
     * These hold the first visible position and its top offset, saved when scrolling settles and
     * restored in onResume.
     */
    int listview_scroll_x=0,listview_scroll_y=0;
    MyListView main=null;
    TextView pull_refresh_text=null,lab_loading=null;
    UserHistoryAdapter adapter=null;


    public static UserHistoryTabFragment newInstance(String url) {
        //自定义的碎片构造器
        Bundle args = new Bundle();
        args.putString("base_url", url);

        UserHistoryTabFragment fragment = new UserHistoryTabFragment();
        fragment.setArguments(args);
        return fragment;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        //创建视图
        if(view==null){
            // The inflated view is cached, so returning to the tab gives back the same view, and
            // base_url is read from the arguments only once.
            base_url=this.getArguments().getString("base_url");

            // 加载布局
            view = inflater.inflate(R.layout.fragment_tab, container, false);
        }

        if(default_img==null) {
            Resources resources = getResources();
            default_img = BitmapFactory.decodeResource(resources, R.drawable.default_img);
            error_img = BitmapFactory.decodeResource(resources, R.drawable.error_img);
        }
        return view;
    }


    @Override
    public void onResume() {
        super.onResume();
        // This brings back the scroll spot saved by onScrollStateChanged, and clearing is_navigat
        // lets a tap open a detail screen again after returning.
        main.setSelectionFromTop(listview_scroll_x,listview_scroll_y);
        is_navigat=false;
    }

    @Override
    public void onStart() {
        //切换到本标签时，创建一些相关UI。注意不可重复创建不同UI，如果已有，不可再新建。标签页切换，会多次重复回调本方法
        super.onStart();

        main=requireView().findViewById(R.id.main);
        wh= cJava.getScreenSize(MainActivity.mContext);
        density=cJava.getDensity(MainActivity.mContext);
        pull_refresh_text= requireView().findViewById(R.id.pull_refresh_text);
        lab_loading= requireView().findViewById(R.id.lab_loading);

        // Adapter creation and the first load happen only once, while the listeners below are set
        // again on each call.
        if(first) {
            // A base_url containing the user_history_list_url string selects the single-column
            // horizontal layout; any other url keeps two columns.
            if (base_url.contains(getResources().getString(R.string.user_history_list_url))){ //横向列表
                line_count=1;
                ratio+=1;
                limit=10;
                vertical=false;
            }
            adapter = new UserHistoryAdapter(MainActivity.mContext, R.layout.home_item, dataList,line_count);

            main.setAdapter(adapter);
            LoadImages();
        }
        // This stores the instance in the PublicData field for its orientation.
        if(vertical) PublicData.user_history_imgs_vertical_tabfragment=this;
        else PublicData.user_history_imgs_tabfragment=this;
        first=false;

        //触摸事件
        main.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                touchPositionX=(int) event.getX();
                // Returning false lets the list go on handling the touch, so item clicks still
                // fire.
                return false;
            }
        });

        //列表项点击事件
        main.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int row, long id) {
                try {
                    // is_navigat blocks repeated taps from starting more than one detail screen;
                    // it is cleared in onResume or when building the intent throws.
                    if(is_navigat) return;
                    is_navigat=true;

                    // Adapter positions run one ahead of dataList indexes, hence row-1.
                    List<HomeData> item=dataList.get(row-1);
                    // The column is the touch x divided by the column width; with a
                    // 1080-pixel-wide screen and two columns each column is 540 wide, so a tap at
                    // x 700 gives column 1.
                    int col= touchPositionX/(cJava.getScreenSize(MainActivity.mContext)[0]/line_count);
                    HomeData data=item.get(col);

                    Intent intent = new Intent(main.getContext(),DetailActivity.class);
                    // The horizontal list opens HorizontalDetailActivity instead, and vertical is
                    // passed along with the item.
                    if(!vertical) intent = new Intent(main.getContext(),HorizontalDetailActivity.class);
                    intent.putExtra("data",data);
                    intent.putExtra("vertical",vertical);
                    intent.putExtra("from","user_history");

                    startActivity(intent);
                }catch(Exception e){
                    is_navigat=false;
                }
            }
        });


        //列表滑动事件
        main.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                 listview_scroll_x = view.getFirstVisiblePosition(); //获取第一个可见 Item 的位置，当然这个位置是从 0 开始的
                 listview_scroll_y = view.getChildAt(0).getTop();
            }

            @Override
            public void onScroll(AbsListView adapterView, int first, int count, int total) {
                // This loads the next page once fewer than ten rows lie beyond the first visible
                // one; for example, with 12 rows in total, a first visible row of 3 gives 13 > 12.
                if(first+10>total){ //接近列表末尾时加载更多
                    LoadImages();
                }
            }
        });


        //下拉刷新
        main.setonRefreshListener(new MyListView.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The refresh restarts from offset 0; if a page request is still running,
                // LoadImages returns at once and that reply, seeing is_ref, starts the refresh
                // itself.
                skip=0;
                is_ref=true;
                end=false; //覆盖上拉加载的end
                LoadImages();
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //创建碎片
    }


    //加载当前列表
    public void LoadImages(){
        // Only one request runs at a time: calls during a load or after the last page return
        // without doing anything.
        if(loading||end) return;
        loading=true;
        lab_loading.setText(getResources().getString(R.string.loading));
        // The query carries the loose setting plus skip and limit, so each call asks for the next
        // limit records after skip.
        String url = cJava.urlQuery(base_url, Map.of("loose", String.valueOf(PublicData.loose),"skip",String.valueOf(skip),"limit",String.valueOf(limit)));
        // Taken here, while the fragment is attached: its screen may be gone when the reply comes,
        // and then the reply is dropped.
        String aes_key=getResources().getString(R.string.aes_key);
        Activity activity=requireActivity();
        // refresh records whether this request is itself the refresh, for comparison with is_ref
        // when the reply arrives.
        boolean refresh=is_ref;
        new Thread(new Runnable() {
            @Override
            public void run() {
                Map<String,Object> result=cJava.httpGetJson(url,PublicData.default_header(),aes_key);
                //更新UI
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if(getContext()==null) return;
                        // A page asked for before a pull to refresh is dropped, and the refresh
                        // that it held back starts now.
                        if(is_ref&&!refresh){
                            loading=false;
                            LoadImages();
                            return;
                        }
                        try{
                        // A failed request leaves skip unchanged, so the next load asks for the
                        // same page again.
                        if(result==null){
                            LoadImagesComplete();
                            return;
                        }
                        // A refresh reply replaces everything: the rows and this orientation's
                        // shared list and id map are emptied before the new records go in.
                        if(is_ref) {
                            is_ref = false;
                            dataList.clear();
                            (vertical?PublicData.user_history_imgs_vertical:PublicData.user_history_imgs).clear();
                            (vertical?PublicData.user_history_id2index_vertical:PublicData.user_history_id2index).clear();
                        }
                        skip+=limit;
                        ArrayList<Map<String,Object>> resList=(ArrayList<Map<String,Object>>)cJava.mapGet(result,"res",new ArrayList<Map<String,Object>>());
                        List<HomeData> item=new ArrayList<>(); //单行的数据
                        for(Map<String,Object> single:resList){
                            // The day is read as a number and formatted without grouping into an
                            // eight-digit string, whose characters at index 4–5 give the month and
                            // 6–7 the day.
                            Double dayValue=(Double)cJava.mapGet(single,"day",img_day);
                            NumberFormat nf = NumberFormat.getInstance();
                            nf.setGroupingUsed(false); //去掉千分位分隔符
                            String everyDay = nf.format(dayValue);

                            String month = everyDay.substring(4, 6);
                            String day = everyDay.substring(6, 8);
                            // img_size picks which thumbnail field is read, here thumb.1920.
                            String img_path=(String)cJava.mapGet(single,"thumb."+img_size,"");
                            String img_id=(String)cJava.mapGet(single,"_id","");
                            HomeData data = new HomeData(
                                    (String) cJava.mapGet(single,"title",""),
                                    img_id,
                                    Integer.parseInt(month),
                                    Integer.parseInt(day),
                                    (String) cJava.mapGet(single,"url",""),
                                    img_path,
                                    "", "","1920", ratio,
                                    (Integer)cJava.mapGet(single,"height",0),
                                    (Integer)cJava.mapGet(single,"width",0),
                                    (String) cJava.mapGet(single,"uid",""),
                                    (String) cJava.mapGet(single,"author_name",""),
                                    (int)cJava.mapGet(single,"atime",0),
                                    (Double) cJava.mapGet(single,"size",0.0),
                                    String.valueOf(cJava.mapGet(single,"img_id","")),
                                    (int) Math.round((double)cJava.mapGet(single,"vertical",0.0)),
                                    (Boolean) cJava.mapGet(single,"is_favo",false),
                                    (Boolean) cJava.mapGet(single,"is_like",false)
                            );
                            //同步所有图片到公共空间内，方便后续获取
                            if(vertical){
                                // The id maps to the record's index in the shared list, taken as
                                // the list size before adding; with 5 records already there, the
                                // new one gets 5.
                                PublicData.user_history_id2index_vertical.put(img_id,PublicData.user_history_imgs_vertical.size());
                                PublicData.user_history_imgs_vertical.add(data);
                            }else {
                                PublicData.user_history_id2index.put(img_id,PublicData.user_history_imgs.size());
                                PublicData.user_history_imgs.add(data);
                            }

                            //添加分列
                            item.add(data);
                            // Full rows of line_count items go into dataList; each page starts a
                            // fresh row, so a short last row stays short even after the next page
                            // arrives.
                            if(item.size()==line_count) {
                                dataList.add(item);
                                item = new ArrayList<>();//新建一行，以便于下次循环
                            }
                        }
                        if(item.size()>0) dataList.add(item);
                        // An empty page marks the end; only a pull-to-refresh clears end again.
                        if(resList.isEmpty()&&!end) {
                            end=true;
                        }

                        adapter.notifyDataSetChanged();
                        LoadImagesComplete();
                        }catch (Exception e){
                            // Any failure while reading the records shows a short toast and still
                            // runs LoadImagesComplete, so loading is released.
                            Toast.makeText(main.getContext(),"加载粗错啦",Toast.LENGTH_SHORT).show();
                            LoadImagesComplete();
                        }
                    }
                });
            }
        }).start();

     }

    /**
     * Every load path ends here: it collapses the pull-to-refresh label to zero height over 300
     * ms, frees loading for the next request, tells the list the refresh finished and makes the
     * list visible if it was hidden.
     */
    private void LoadImagesComplete(){ //回调执行
        ObjectAnimator.ofInt(pull_refresh_text, "height", 0).setDuration(300).start();
        pull_refresh_text.setText(getResources().getString(R.string.load_complete));
        loading=false;
        lab_loading.setText("");

        main.onRefreshComplete();
        if(main.getVisibility()!=View.VISIBLE) main.setVisibility(View.VISIBLE);
    }

}
