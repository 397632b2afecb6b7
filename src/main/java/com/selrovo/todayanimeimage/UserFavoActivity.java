/*
 * Hosts the favorites screen: two tabs, vertical and horizontal, each paging to a
 * UserFavoTabFragment built with its own favorites URL. onCreate builds the fragments, pager and
 * tabs, and onStart sizes the pager and loading box to the screen and closes the side menu. The
 * side menu opens and closes by sliding its translationX, and show_sidebar tracks which state it
 * is in so the back key can close an open menu before leaving the screen.
 */
package com.selrovo.todayanimeimage;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.GridLayout;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.github.ybq.android.spinkit.style.DoubleBounce;
import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.List;

public class UserFavoActivity extends BaseActivity {

    private String[] tabs = new String[]{"   竖图   ", "   横图   "};
    private List<UserFavoTabFragment> tabFragmentList = new ArrayList<>();
    private boolean show_sidebar = false;
    private String http_aes = "";

    GridLayout loading_box;

    /**
     * Static; it is set to this activity and then replaced by the application context, which
     * hideSidebar uses for the screen size.
     */
    public static Context mContext;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = this;
        setContentView(R.layout.user_favo);
        mContext = getApplicationContext();
        http_aes = getResources().getString(R.string.aes_key);

        TabLayout tabLayout = findViewById(R.id.tab_layout);
        ViewPager viewPager = findViewById(R.id.view_pager);
        loading_box = findViewById(R.id.loading_box);
        // The loading box starts hidden; onStart gives it the full screen height.
        loading_box.setVisibility(View.INVISIBLE);
        ProgressBar pb = findViewById(R.id.loading);
        pb.setIndeterminateDrawable(new DoubleBounce());

        // Order matches tabs: index 0 is the vertical favorites URL and index 1 the horizontal
        // one.
        String[] userFavoUrls = {
                cJava.genUrlParameter(this, getResources().getString(R.string.host) + getResources().getString(R.string.user_favo_url_vertical)),
                cJava.genUrlParameter(this, getResources().getString(R.string.host) + getResources().getString(R.string.user_favo_url)),

        };

        for (int i = 0; i < tabs.length; i++) {
            //为Tablayout添加tab名称
            TabLayout.Tab tab = tabLayout.newTab();
            tab.setText(tabs[i]);
            tab.view.setPadding(-5, 0, -5, 0);
            tabLayout.addTab(tab);
            // Each tab's fragment gets the URL at the same index.
            tabFragmentList.add(UserFavoTabFragment.newInstance(userFavoUrls[i]));
        }


        // Only the page on screen is resumed, while the others stop at started; getItem returns
        // the fragments built above, so the pager reuses them.
        FragmentPagerAdapter adapter = new FragmentPagerAdapter(getSupportFragmentManager(), FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
            @NonNull
            @Override
            public Fragment getItem(int position) {
                return tabFragmentList.get(position);
            }

            @Override
            public int getCount() {
                return tabFragmentList.size();
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return tabs[position];
            }
        };

        //viewPager加载adapter
        viewPager.setAdapter(adapter);
        //tab_layout加载viewpager
        tabLayout.setupWithViewPager(viewPager, false);
    }

    @Override
    protected void onStart() {
        super.onStart();
        TabLayout tabLayout = findViewById(R.id.tab_layout);
        // ViewPager的高度为屏幕高度减去TabLayout的高度
        ViewPager viewPager = findViewById(R.id.view_pager);
        int[] wh = cJava.getScreenSize(viewPager.getContext());
        // The pager takes the screen height minus the tab bar's layout height.
        viewPager.getLayoutParams().height = wh[1] - tabLayout.getLayoutParams().height;
        loading_box.getLayoutParams().height = wh[1];
        // Every start closes the side menu, so it is closed again after returning from another
        // screen.
        hideSidebar(null);
    }

    public void hideSidebar(View v) {
        final ConstraintLayout cl = findViewById(R.id.menu_box);
        int[] wh = cJava.getScreenSize(mContext);
        // Slides the menu one full screen width to the left over 300 ms.
        ObjectAnimator.ofFloat(cl, "translationX", wh[0] * -1).setDuration(300).start();
        show_sidebar = false;
    }

    public void showSidebar(View v) {
        final ConstraintLayout cl = findViewById(R.id.menu_box);
        ObjectAnimator.ofFloat(cl, "translationX", 0).setDuration(300).start();
        show_sidebar = true;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // 这里重写onKeyDown，当用户点击的是“返回键”的时候我们作出我们的处理。
        if (keyCode == KeyEvent.KEYCODE_BACK
                && event.getRepeatCount() == 0) {
            // Only a first back press with the menu open is consumed, closing the menu; otherwise
            // the default back handling runs.
            if (show_sidebar) {
                hideSidebar(null);
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    public void backClick(View view) {
        Intent intent = new Intent();
        // Returns RESULT_OK with an empty intent and resets TabFragment's shared last_click_index
        // before closing.
        setResult(RESULT_OK, intent);
        TabFragment.last_click_index = -1;
        finish();
    }
}
