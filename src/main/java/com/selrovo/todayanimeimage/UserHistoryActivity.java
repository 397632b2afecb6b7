/*
 * Hosts two tabs of viewing history, vertical first and horizontal second, each a
 * UserHistoryTabFragment built with its own list URL and shown by a ViewPager tied to a TabLayout.
 * onStart sizes the pager to sit below the tabs and slides the side menu off screen. While that
 * menu is open, the first back press closes it instead of leaving the screen.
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

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.github.ybq.android.spinkit.style.DoubleBounce;
import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.List;

public class UserHistoryActivity extends BaseActivity {
    public static Context mContext;
    GridLayout loading_box;
    private String[] tabs = {
            "   竖图   ",
            "   横图   ",
    };
    /**
     * Filled in onCreate in tab order, so index 0 gets the vertical URL and index 1 the horizontal
     * one.
     */
    private List<UserHistoryTabFragment> tabFragmentList = new ArrayList<>();   // {竖向浏览frag、横向浏览frag} fragmentList
    private boolean show_sidebar = false;
    private String http_aes = "";

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        mContext = this;

        setContentView(R.layout.user_favo);

        // mContext first holds this activity, then is replaced here, so the static field ends up
        // holding the application context.
        mContext = getApplicationContext();

        http_aes = getResources().getString(R.string.aes_key);

        TabLayout tabLayout = findViewById(R.id.tab_layout);
        ViewPager viewPager = findViewById(R.id.view_pager);
        loading_box = findViewById(R.id.loading_box);
        loading_box.setVisibility(View.INVISIBLE);
        ProgressBar progressBar = findViewById(R.id.loading);
        progressBar.setIndeterminateDrawable(new DoubleBounce());

        // 横向竖向浏览
        String[] dynamic_urls = {
                cJava.genUrlParameter(this, getResources().getString(R.string.host) + getResources().getString(R.string.user_history_list_url_vertical)),
                cJava.genUrlParameter(this, getResources().getString(R.string.host) + getResources().getString(R.string.user_history_list_url))
        };

        for (int i = 0; i < tabs.length; i++) {
            //本实例中还没新建任何tab页，需要将其添加进去
            TabLayout.Tab tab = tabLayout.newTab();
            tab.setText(tabs[i]);

            //设置tab之间左右的间隔
            tab.view.setPadding(-5, 0, -5, 0);

            //加入tab
            tabLayout.addTab(tab);

            //每个tab对应的fragment中都加入这个动态url
            tabFragmentList.add(UserHistoryTabFragment.newInstance(dynamic_urls[i]));
        }

        // With BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT only the page on screen is resumed; the other
        // page stays started, so onResume work in a tab runs only when that tab is shown.
        viewPager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager(), FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
            @Override
            public Fragment getItem(int i) {
                return tabFragmentList.get(i);   // fragmentList: {竖向浏览frag、横向浏览frag} fragmentList
            }

            @Override
            public int getCount() {
                return tabFragmentList.size();
            }

            @Override
            public CharSequence getPageTitle(int i) {
                return tabs[i];
            }
        });

        // 当点击TABLAYOUT中的按钮的时候 VIEW PAGE 自动切换对应的页面
        tabLayout.setupWithViewPager(viewPager, false);
    }

    // 子页面回主界面
    public void backClick(View view) {
        Intent intent = new Intent();
        setResult(RESULT_OK, intent);
        TabFragment.last_click_index = -1;
        finish();
    }


    @Override
    protected void onStart() {
        super.onStart();


        TabLayout tabLayout = findViewById(R.id.tab_layout);
        ViewPager viewPager = findViewById(R.id.view_pager);
        int[] wh = cJava.getScreenSize(viewPager.getContext());
        // The pager gets the screen height minus the tab bar's layout height, so it fills the
        // space under the tabs.
        viewPager.getLayoutParams().height = wh[1] - tabLayout.getLayoutParams().height;
        loading_box.getLayoutParams().height = wh[1];       // 加载ICON上下居中

        // Called on each start, so the menu is hidden whenever the activity starts.
        hideSidebar(null);
    }

    public void hideSidebar(View view) {
        ConstraintLayout constraintLayout = findViewById(R.id.menu_box);
        // Shifts the menu left by one screen width over 300 ms, for example to -1080 on a
        // 1080-pixel screen.
        ObjectAnimator.ofFloat(constraintLayout, "translationX", cJava.getScreenSize(mContext)[0] * -1).setDuration(300).start();
        show_sidebar = false;
    }

    public void showSidebar(View view) {
        ConstraintLayout constraintLayout = findViewById(R.id.menu_box);
        ObjectAnimator.ofFloat(constraintLayout, "translationX", 0).setDuration(300).start();
        show_sidebar = true;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first back press while the menu is open is consumed, and it closes the menu; in
        // every other case the default back handling runs.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0 && show_sidebar) {
            hideSidebar(null);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }


}
