/*
 * Turns each row of HomeData into a list item: a horizontal box of ImageViews sized from the
 * screen width and each image's ratio, with a date label above the row. The label for a given day
 * and month is shown only on the first row bound with that date in each orientation. This is
 * tracked in static maps that all adapter instances share and that nothing here clears, so that
 * row keeps the label on later binds. An image is loaded only when the ImageView's tag shows it
 * holds a different id.
 */
package com.selrovo.todayanimeimage;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class UserHistoryAdapter extends ArrayAdapter<List<HomeData>> {
    private final int resourceId;                                        // item 布局资源 id
    /**
     * Keyed by the vertical flag; maps an image id to the date label its row shows. Only the first
     * row bound with each date gets an entry.
     */
    private static Map<Integer, Map<String, String>> id2show_days = new HashMap<Integer, Map<String, String>>();       // 对应 id -> 日期
    /**
     * Keyed by the vertical flag; lists the dates already claimed by some row, so later rows with
     * the same date show no label.
     */
    private static Map<Integer, ArrayList<String>> show_days = new HashMap<>();    // 已经显示的的日期

    private int line_count = 1;

    // objects：按行分组的数据集合
    public UserHistoryAdapter(Context context, int textViewResourceId, List<List<HomeData>> objects, int line_count_) {
        super(context, textViewResourceId, objects);
        resourceId = textViewResourceId;
        line_count = line_count_;
    }

    // 向 ListView 加载 item数据 调用本方法()
    // 此方法：生成主ListView中的一行，即 item 布局中的控件
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        List<HomeData> row = getItem(position);
        // 作品是竖向还是横向
        int vertical = 1;
        // An empty row keeps the default vertical value of 1.
        if (row.size() > 0) {
            vertical = row.get(0).getVertical();
        }

        // Creates both maps for an orientation together, the first time a row of that orientation
        // is bound.
        if (!show_days.containsKey(vertical)) {
            show_days.put(vertical, new ArrayList<String>());
            id2show_days.put(vertical, new HashMap<String, String>());
        }


        //ViewHolder: 复用 item 视图
        ViewHolder viewHolder;
        View itemView;
        // Image views are created only for a new item view, one per item of the current row. A
        // recycled view is reused only when it holds as many children as the row being bound.
        if (convertView == null || ((ViewHolder) convertView.getTag()).box.getChildCount() != row.size()) {
            //宽高
            int[] wh = cJava.getScreenSize(getContext());

            //初始化
            itemView = LayoutInflater.from(getContext()).inflate(resourceId, parent, false);

            //创建viewHolder实例
            viewHolder = new ViewHolder();

            //绑定ImageView
            viewHolder.box = itemView.findViewById(R.id.home_item_box);

            //构建ImageView并绑定到viewHolder
            for (int i = 0; i < row.size(); i++) {
                HomeData data = row.get(i);

                // 宽高
                int w = wh[0] / line_count - (row.size() - 1) * 6;    // 屏幕宽度 / 每行数目 - 图片间距
                int h = (int) (w / data.getRatio());    // 指定每个控件高

                // box 属性
                LinearLayout.LayoutParams line_lp = new LinearLayout.LayoutParams(w, h); //这里第一个参数为宽度，第二个参数为高度，
                // 6 pixels of margin on each side and 12 below.
                line_lp.setMargins(6, 0, 6, 12);

                // 创建图片包裹控件
                ImageView picture = new ImageView(getContext());
                picture.setLayoutParams(line_lp);
                viewHolder.box.addView(picture);      //动态创建了imageview加入到box中

                // 强制修改ImageView属性
                picture.getLayoutParams().width = w;
                picture.getLayoutParams().height = h;
            }

            //给当前视图写入viewHolder, 将viewHolder对象缓存到View中
            itemView.setTag(viewHolder);

        } else {
            itemView = convertView;
            viewHolder = (ViewHolder) convertView.getTag();
        }

        //显示日期logo组件
        viewHolder.str_day = itemView.findViewById(R.id.str_day);
        viewHolder.str_month = itemView.findViewById(R.id.str_month);
        viewHolder.str_box = itemView.findViewById(R.id.str_box);

        // 填充数据
        for (int i = 0; i < row.size(); i++) {
            HomeData data = row.get(i);
            String ini_show = data.getDay() + "/" + data.getMonth();

            ImageView picture = (ImageView) viewHolder.box.getChildAt(i);

            // 第一张显示日期
            if (i == 0) {
                // Only the first row bound with a date claims it and records its first item's id.
                // Rows bound later with the same date find no id entry and hide the label.
                if (!show_days.get(vertical).contains(ini_show)) {
                    picture.setTag(R.id.home_days_tag, ini_show);         // 标记日期
                    show_days.get(vertical).add(ini_show);                      // 增加已经显示的日期 限制条件
                    id2show_days.get(vertical).put(data.getId(), ini_show);  // id --> 日期 映射
                }

                // 按图片 id 查出对应日期，赋值给显示日期的组件
                String show = id2show_days.get(vertical).get(data.getId());  // 传入 id 将其对应的--》日期映射返回
                final ViewGroup.LayoutParams lp = viewHolder.str_box.getLayoutParams();   // 获取 Item 中组件属性
                if (null != show) {
                    viewHolder.str_day.setText(show.split("/")[0]);
                    viewHolder.str_month.setText("/" + show.split("/")[1]);
                    lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                } else {
                    viewHolder.str_day.setText("");
                    viewHolder.str_month.setText("");
                    // Height 0 collapses the label area, so rows without a date leave no gap.
                    lp.height = 0;
                }
            }

            // 已经放上图片了 就不需要加了
            if (!data.getId().equals(picture.getTag(R.id.home_adapter_tag))) {
                picture.setTag(R.id.home_adapter_tag, data.getId());   // 记录已加载的图片 id
                cJava.setImageToImageView(picture, data.getLargeUrl(), TabFragment.default_img, TabFragment.error_img, ImageView.ScaleType.CENTER_CROP, data.getId() + data.getUrlType());
            }

        }

        // 更新 item
        itemView.setTag(viewHolder);
        return itemView;
    }

    static class ViewHolder {
        LinearLayout box;               // 图片容器 可动态添加组件
        LinearLayout str_box;           // 日期显示区
        TextView str_day;
        TextView str_month;
    }

}
