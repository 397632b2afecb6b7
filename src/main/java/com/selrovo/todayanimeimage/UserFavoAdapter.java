/*
 * Binds rows of HomeData, one list row per inner list, to a row layout of side-by-side ImageViews
 * sized from the screen width and each item's ratio. A date label, written day/month, is shown
 * only on the row whose first item first claimed that date. That claim lives in two static maps
 * keyed by the first item's vertical value, so every instance of this adapter shares it. When a
 * row is bound again, the image loads only if the view's tag shows it held another item, so a
 * rebound view keeps its picture.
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

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class UserFavoAdapter extends ArrayAdapter<List<HomeData>> {
    private final int resourceId;
    /**
     * Per vertical value: id2show_days maps the id of the item that claimed a date to its label;
     * show_days lists the labels already claimed.
     */
    private static Map<Integer, Map<String, String>> id2show_days = new HashMap<>();
    private static Map<Integer, ArrayList<String>> show_days = new HashMap<>();
    private int line_count = 1;

    public UserFavoAdapter(Context context, int textViewResourceId,
                          List<List<HomeData>> objects, int line_count) {
        super(context, textViewResourceId, objects);
        resourceId = textViewResourceId;
        this.line_count = line_count;
    }

    @NonNull
    @Override
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {
        View view;
        List<HomeData> items = getItem(position);
        // An empty row is filed under vertical value 1.
        int items_vertical = 1;
        if (items.size() > 0) items_vertical = items.get(0).getVertical();
        if (!show_days.containsKey(items_vertical)) {
            show_days.put(items_vertical, new ArrayList<>());
            id2show_days.put(items_vertical, new HashMap<>());
        }
        ViewHolder viewHolder;
        // ImageViews are built only when the row view is inflated. A recycled view is reused only
        // when it holds one ImageView per item of this row; a row of another length gets a new one.
        if (convertView == null || ((ViewHolder) convertView.getTag()).box.getChildCount() != items.size()) {
            int[] imgViewSize = cJava.getScreenSize(getContext());
            view = LayoutInflater.from(getContext()).inflate(resourceId, parent, false);
            viewHolder = new ViewHolder();
            viewHolder.box = view.findViewById(R.id.home_item_box);

            for (int i = 0; i < items.size(); i++) {
                HomeData fd = items.get(i);
                // Width is screen width divided by line_count, less 6 pixels per extra item; e.g.
                // 1080 wide, 2 per row, 2 items gives 534, and ratio 0.5625 gives height 949.
                int width = imgViewSize[0] / line_count - (items.size() - 1) * 6;
                int height = (int) (width / fd.getRatio());
                LinearLayout.LayoutParams imageParams = new LinearLayout.LayoutParams(width, height);
                // 6 pixels each side and 12 below, for every image.
                imageParams.setMargins(6, 0, 6, 12);
                ImageView img = new ImageView(getContext());
                img.setLayoutParams(imageParams);
                viewHolder.box.addView(img);
                img.getLayoutParams().width = width;
                img.getLayoutParams().height = height;
            }
            view.setTag(viewHolder);
        } else {
            view = convertView;
            viewHolder = (ViewHolder) view.getTag();
        }
        // The text views are looked up on every bind, including recycled views.
        viewHolder.str_day = view.findViewById(R.id.str_day);
        viewHolder.str_month = view.findViewById(R.id.str_month);
        viewHolder.str_box = view.findViewById(R.id.str_box);
        for (int i = 0; i < items.size(); i++) {
            HomeData fd = items.get(i);
            String return_str = null;
            String today = fd.getDay() + "/" + fd.getMonth();
            ImageView viewHolder_img = (ImageView) viewHolder.box.getChildAt(i);
            // Only a row's first item decides its date header.
            if (i == 0) {
                // 每个日期只在第一次出现的那一行显示
                if (!show_days.get(items_vertical).contains(today)) {
                    viewHolder_img.setTag(R.id.home_days_tag, today);
                    show_days.get(items_vertical).add(today);
                    id2show_days.get(items_vertical).put(fd.getId(), today);
                }
                return_str = id2show_days.get(items_vertical).get(fd.getId());
                ViewGroup.LayoutParams lp = viewHolder.str_box.getLayoutParams();
                if (return_str != null) {
                    viewHolder.str_day.setText(return_str.split("/")[0]);
                    // Splits the stored label, e.g. "5/3" shows "5" and "/3".
                    viewHolder.str_month.setText("/" + return_str.split("/")[1]);
                    lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                } else {
                    viewHolder.str_day.setText("");
                    viewHolder.str_month.setText("");
                    lp.height = 0;
                }

            }

            // The image loads only when this view last showed a different item id; the cache key
            // is the id joined with the URL type.
            if (!fd.getId().equals(viewHolder_img.getTag(R.id.home_adapter_tag))) {
                viewHolder_img.setTag(R.id.home_adapter_tag, fd.getId());
                cJava.setImageToImageView(
                        viewHolder_img,
                        fd.getLargeUrl(),
                        TabFragment.default_img,
                        TabFragment.error_img,
                        ImageView.ScaleType.CENTER_CROP,
                        fd.getId() + fd.getUrlType()
                );
            }
        }
        view.setTag(viewHolder);
        return view;
    }


    /**
     * Holds the row's date views and the box whose children are the ImageViews, built in getView.
     */
    static class ViewHolder {
        TextView str_day;
        TextView str_month;
        LinearLayout str_box;
        LinearLayout box;
    }
}
