package com.selrovo.todayanimeimage.util;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import com.selrovo.todayanimeimage.R;

/**
 * 设置壁纸弹窗: home, lock, both, or through the system. Each button closes the popup and hands
 * its click to the listener. It holds its PopupWindow rather than extending it: the full
 * android-all jar that the app compiles against also has PopupWindow's hidden
 * showAtLocation(IBinder, ...), which makes the activities' showAtLocation(findViewById(...), ...)
 * ambiguous.
 */
public class TakePhotoPopWin {
    private final PopupWindow popupWindow;

    public TakePhotoPopWin(Context context, View.OnClickListener itemsOnClick) {
        View view = LayoutInflater.from(context).inflate(R.layout.take_photo_pop, null);
        popupWindow = new PopupWindow(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        popupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        popupWindow.setOutsideTouchable(true);
        View.OnClickListener onClick = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popupWindow.dismiss();
                itemsOnClick.onClick(v);
            }
        };
        for (int id : new int[]{R.id.btn_set_wallpaper, R.id.btn_set_lock_wallpaper, R.id.btn_set_all, R.id.btn_set_system}) {
            view.findViewById(id).setOnClickListener(onClick);
        }
    }

    public void showAtLocation(View parent, int gravity, int x, int y) {
        popupWindow.showAtLocation(parent, gravity, x, y);
    }
}
