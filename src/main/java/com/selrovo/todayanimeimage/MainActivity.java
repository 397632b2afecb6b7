/*
 * Builds the main screen, with two tabs whose pages are TabFragment instances. Each page gets a
 * request URL made from the host string resource plus a list path, passed through
 * cJava.genUrlParameter. The ViewPager adapter serves the fragments in the order of the urls
 * array, and tabs gives the title at the same index, so the two must keep the same length and
 * order. It also keeps the application context in a static field and exposes handlers that open
 * the favorites and history screens.
 */
package com.selrovo.todayanimeimage;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.umeng.commonsdk.UMConfigure;
import com.umeng.umeng_common_sdk.UmengCommonSdkPlugin;

import java.util.ArrayList;
import java.util.List;

public class MainActivity extends BaseActivity {

    /**
     * Holds the application context rather than the activity, so the static reference does not
     * keep this activity alive; it is null until onCreate runs.
     */
    public static Context mContext;
    /**
     * Index 0 titles the vertical list and index 1 the recommended list, matching the urls array;
     * the padding spaces widen each tab label.
     */
    private String[] tabs = new String[]{"   竖图   ", "   推荐   "};
    private List<TabFragment> tabFragmentList = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = getApplicationContext();
        UMConfigure.preInit(this,"YOUR_UMENG_APP_KEY",AppUtils.getChannel(this));//预初始化
        UmengCommonSdkPlugin.setContext(this);
        setContentView(R.layout.activity_main);

        TabLayout tabLayout = findViewById(R.id.tab_layout);
        ViewPager viewPager = findViewById(R.id.view_pager);
        // 竖图首页 / 推荐 (横图); the tabs take their titles from the adapter
        String[] urls = {
                cJava.genUrlParameter(this, getResources().getString(R.string.host) + getResources().getString(R.string.vertical_url)),
                cJava.genUrlParameter(this, getResources().getString(R.string.host) + getResources().getString(R.string.recommend_url)),
        };
        for (String url : urls) {
            tabFragmentList.add(TabFragment.newInstance(url));
        }
        // With this behavior only the visible page reaches RESUMED, while the other fragment stays
        // at STARTED.
        viewPager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager(), FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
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
        });
        // Passing false means the tabs are built once and do not follow later changes to the
        // adapter's data.
        tabLayout.setupWithViewPager(viewPager, false);
    }

    public void openUserFavo(View view) {
        startActivity(new Intent(this, UserFavoActivity.class));
    }

    public void openUserHistory(View view) {
        startActivity(new Intent(this, UserHistoryActivity.class));
    }
}
