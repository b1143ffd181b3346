/*
 * Feeds a ViewPager from a list of already-built views, where each page object is the view itself.
 * instantiateItem adds that view to the container, and destroyItem removes it. Swapping the list
 * through DrViewPagerAdapterNotifyData does not notify the pager by itself. Because
 * getItemPosition reports POSITION_NONE, the next data-change notification discards every page and
 * rebuilds all of them from the new list.
 */
package com.dravoro.app.dreye.quiz.enterprise;

import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;

import java.util.ArrayList;

public class DrViewPagerAdapter extends PagerAdapter{
	
	private ArrayList<View> list_pageview;
	
	public DrViewPagerAdapter(ArrayList<View> pageViews) {
		this.list_pageview = pageViews;
	}
	
	public void DrViewPagerAdapterNotifyData(ArrayList<View> pageViews) {
		this.list_pageview = pageViews;
	}

	public int getCount() {
		if (list_pageview != null) {
			return list_pageview.size();
		}
		
		// A null list counts as zero pages instead of failing.
		return 0;
	}
	
	// 判断是否由对象生成界面
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}
	
	//返回一个对象
	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		container.addView(list_pageview.get(position));
		return list_pageview.get(position);
	}
	
	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		// The page given is removed, which after a swap of the list is no longer in it.
		container.removeView((View) object);
	}
	
	@Override
	public int getItemPosition(Object object) {
		return PagerAdapter.POSITION_NONE;
	}
	
}
