/*
 * Adapts an ArrayList to a grid or list through one item layout. getView inflates that layout only
 * when no recycled view is passed in, and stores a ViewHolder as the view's tag. For every
 * position it then hands that holder and the item to the subclass's bindView. The ViewHolder
 * setters find a child by id and return the holder, so calls chain.
 */
package com.dravoro.app.dreye.quiz.enterprise;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * GridView adapter that inflates one layout per item and lets the caller bind it.
 */
public abstract class SelectAdapter<T> extends BaseAdapter {

    private ArrayList<T> mData;
    private int mLayoutRes;

    public SelectAdapter(ArrayList<T> data, int layoutRes) {
        this.mData = data;
        this.mLayoutRes = layoutRes;
    }

    @Override
    public int getCount() {
        // A null list counts as empty, so getItem and getView are never asked for a position.
        return mData != null ? mData.size() : 0;
    }

    @Override
    public T getItem(int position) {
        return mData.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids are not stable when the list changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // attachToRoot is false because the adapter view adds the returned row itself; the
            // parent still supplies layout params.
            convertView = LayoutInflater.from(parent.getContext()).inflate(mLayoutRes, parent, false);
            // The holder is made once per inflated view and reused when the view is recycled.
            // bindView must therefore set every child, or a recycled row keeps the previous item's
            // values.
            convertView.setTag(new ViewHolder(convertView));
        }
        bindView((ViewHolder) convertView.getTag(), getItem(position));
        return convertView;
    }

    public abstract void bindView(ViewHolder holder, T obj);

    public static class ViewHolder {
        private final View mItem;

        ViewHolder(View item) {
            this.mItem = item;
        }

        public ViewHolder setImageResource(int id, int resId) {
            ((ImageView) mItem.findViewById(id)).setImageResource(resId);
            return this;
        }

        public ViewHolder setText(int id, CharSequence text) {
            ((TextView) mItem.findViewById(id)).setText(text);
            return this;
        }
    }
}
