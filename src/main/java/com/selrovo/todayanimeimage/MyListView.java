/*
 * Turns a ListView into a pull-to-refresh list by hiding a text header above row 0 with negative
 * top padding and revealing it as the finger drags. onTouchEvent tracks the drag from startY and
 * sets the padding to half the pull minus the header height. A release past the full height locks
 * the header open and calls the listener. Further pulls are ignored until onRefreshComplete clears
 * the flag and hides the header.
 */
package com.selrovo.todayanimeimage;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

/**
 * ListView with a pull-to-refresh header at list position 0. Pulling the header down past its
 * height and letting go calls onRefresh; onRefreshComplete hides the header again.
 */
public class MyListView extends ListView {

    public interface OnRefreshListener {
        void onRefresh();
    }

    public View headerView;
    private int headerContentHeight;
    private OnRefreshListener refreshListener;
    private float startY = -1;
    private boolean refreshing = false;

    public MyListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        TextView header = new TextView(context);
        header.setText(R.string.loading);
        header.setGravity(Gravity.CENTER);
        headerView = header;
        // measure(0, 0) passes unspecified specs, so the height is the text's natural height
        // before any layout.
        headerView.measure(0, 0);
        headerContentHeight = headerView.getMeasuredHeight();
        setHeaderTop(-headerContentHeight);
        addHeaderView(headerView, null, false);
    }

    public int GetheaderContentHeight() {
        return headerContentHeight;
    }

    public void setonRefreshListener(OnRefreshListener listener) {
        refreshListener = listener;
    }

    public void onRefreshComplete() {
        refreshing = false;
        setHeaderTop(-headerContentHeight);
    }

    private void setHeaderTop(int top) {
        headerView.setPadding(headerView.getPaddingLeft(), top, headerView.getPaddingRight(), headerView.getPaddingBottom());
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // -1 means no drag is under way; a drag counts only when the list starts at its
                // top.
                startY = getFirstVisiblePosition() == 0 ? ev.getY() : -1;
                break;
            case MotionEvent.ACTION_MOVE:
                // Picks up a drag that reaches the top of the list only after the finger went
                // down.
                if (startY < 0 && getFirstVisiblePosition() == 0) startY = ev.getY();
                if (startY >= 0 && !refreshing) {
                    // 下拉距离的一半作为头部露出的高度
                    int pull = (int) ((ev.getY() - startY) / 2);
                    if (pull > 0) {
                        // For example, with a 60 px header, a finger 80 px down gives pull 40 and
                        // top padding -20, so 40 px of header show.
                        setHeaderTop(pull - headerContentHeight);
                        setSelection(0);
                        return true;
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (startY >= 0 && !refreshing) {
                    // Refresh needs a release at least twice the header height below startY, the
                    // point where the header is fully out.
                    if ((ev.getY() - startY) / 2 >= headerContentHeight && refreshListener != null) {
                        refreshing = true;
                        setHeaderTop(0);
                        refreshListener.onRefresh();
                    } else {
                        setHeaderTop(-headerContentHeight);
                    }
                }
                startY = -1;
                break;
        }
        return super.onTouchEvent(ev);
    }
}
