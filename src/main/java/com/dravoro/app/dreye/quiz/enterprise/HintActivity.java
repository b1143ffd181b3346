/*
 * Shows a swipeable series of full-screen hint images with a row of dots marking the current page.
 * The "HINT_SUM" extra picks the set. The default of 6 gives the short six-image intro, and any
 * other value gives all 22 images, so the value itself is not used as a page count. With the short
 * set, swiping past the last page or pressing back opens TestLogin and passes on the "cacheVerify"
 * flag. With the long set, back just finishes the activity.
 */
package com.dravoro.app.dreye.quiz.enterprise;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.core.view.WindowCompat;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;
import java.util.List;

public class HintActivity extends Activity {

    private ViewPager mHintViewPager;
    private LinearLayout mHintDot;
    private int mLastPosition;
    private boolean misScrolled;
    private List<View> viewList;
    /**
     * Serves both as the size of the short set and as the HINT_SUM value that selects it.
     */
    private final int HINT_PAGER_SIZE = 6;
    private int mViewPageSum;
    private boolean bCacheVerify = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_hint);

        WindowCompat.setDecorFitsSystemWindows(getWindow(), true);
        mViewPageSum = getIntent().getIntExtra("HINT_SUM", HINT_PAGER_SIZE);

        mHintViewPager = this.findViewById(R.id.hint_view_pager);
        mHintDot = this.findViewById(R.id.hint_linear);
        
        // initPager must run before the adapter is created, because it fills viewList and adds the
        // dot views that the page listener indexes by position.
        initPager();
        mHintViewPager.setAdapter(new HintViewPagerAdapter(viewList));
        mHintViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // Only the dot of the current page is enabled. mLastPosition remembers which dot
                // to turn off on the next change.
                mHintDot.getChildAt(mLastPosition).setEnabled(false);
                mHintDot.getChildAt(position).setEnabled(true);
                mLastPosition = position;
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageScrollStateChanged(int state) {
                switch (state) {
                    case ViewPager.SCROLL_STATE_DRAGGING:
                        // A new drag clears the flag, and it is set again only if the pager
                        // settles onto another page.
                        misScrolled = false;
                        break;
                    case ViewPager.SCROLL_STATE_SETTLING:
                        misScrolled = true;
                        break;
                    case ViewPager.SCROLL_STATE_IDLE:
                        // Swiping past the last page of the short intro leaves it
                        if (mViewPageSum == HINT_PAGER_SIZE) {
                            // Reaching idle on the last page with the flag still false means the
                            // user dragged but no page change followed, as happens when pushing
                            // past the end. For example, dragging on page 6 of 6 goes to
                            // TestLogin, while arriving on page 6 by a swipe from page 5 does not.
                            if (mHintViewPager.getCurrentItem() == mHintViewPager.getAdapter().getCount() - 1 && !misScrolled) {
                                goToTestLogin();
                            }
                        }
                        // Resetting the flag here keeps later idle events, without a new drag,
                        // from triggering the exit.
                        misScrolled = true;
                        break;
                }
            }
        });
        // The first dot starts enabled, which matches mLastPosition's default of 0.
        mHintDot.getChildAt(0).setEnabled(true);

        Intent intent = getIntent();
        if (intent != null) {
            // Read after the pager is set up; it is only needed when goToTestLogin forwards it.
            bCacheVerify = intent.getBooleanExtra("cacheVerify", false);
        }
    }

    public void initPager() {
        viewList = new ArrayList<>();
        int[] res = { R.drawable.hint_1, R.drawable.hint_2, R.drawable.hint_3, R.drawable.hint_4, R.drawable.hint_5, R.drawable.hint_6 };
        int[] wholeRes = { R.drawable.hint_1, R.drawable.hint_2, R.drawable.hint_3,
                R.drawable.hint_4, R.drawable.hint_5, R.drawable.hint_6,
                R.drawable.hint_7, R.drawable.hint_8, R.drawable.hint_9,
                R.drawable.hint_10, R.drawable.hint_11, R.drawable.hint_12,
                R.drawable.hint_13, R.drawable.hint_14, R.drawable.hint_15,
                R.drawable.hint_16, R.drawable.hint_17, R.drawable.hint_18,
                R.drawable.hint_19, R.drawable.hint_20, R.drawable.hint_21,
                R.drawable.hint_22, };

        if (mViewPageSum != HINT_PAGER_SIZE) {
            // Any HINT_SUM other than 6, including larger or smaller values, selects the full
            // 22-image set.
            res = wholeRes;
        }

        for (int i = 0; i < res.length; i++) {
            ImageView image = new ImageView(this);
            image.setScaleType(ImageView.ScaleType.FIT_CENTER);

            image.setImageResource(res[i]);
            viewList.add(image);

            View dot = new View(this);
            dot.setBackgroundResource(R.drawable.background);
            dot.setEnabled(false);

            // LayoutParams sizes and margins are in pixels, so each dot is 21 by 21 px. Every dot
            // after the first is spaced 12 px from the one before.
            int dotSize = 21;
            LinearLayout.LayoutParams layoutParams;
            layoutParams = new LinearLayout.LayoutParams(dotSize, dotSize);
            if (i != 0) {
                layoutParams.leftMargin = 12;
            }

            mHintDot.addView(dot, layoutParams);
        }
    }

    private void goToTestLogin() {
        Intent intent = new Intent(HintActivity.this, TestLogin.class);
        // Passes on the flag received by this activity before the activity closes itself.
        intent.putExtra("cacheVerify",bCacheVerify);
        startActivity(intent);
        finish();
    }
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // The short intro leads on to TestLogin, while the full set returns to the previous
            // screen.
            if (mViewPageSum == HINT_PAGER_SIZE) {
                goToTestLogin();
            } else {
                finish();
            }
        }
        return super.onKeyDown(keyCode, event);
    }
    /**
     * Serves a fixed list of page views, with each view used as its page key. It does not override
     * getItemPosition, so existing pages are kept on data changes.
     */
    public class HintViewPagerAdapter extends PagerAdapter {

        private List<View> list;

        public HintViewPagerAdapter(List<View> list) {
            this.list = list;
        }

        @Override
        public int getCount() {
            return list.size();
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            container.addView(list.get(position));
            return list.get(position);
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

    }
}
