/*
 * Supplies a spinner with string labels from a resource array or a caller array, inflating the
 * same row layout for both the closed view and the drop-down and filling its text view from
 * mOptions. Subclasses turn labels into ids by overriding getItemId and may set mOptions after
 * construction, since the context-only constructor leaves it null.
 */
package com.caltaren.app.adapter.spinner;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.caltaren.app.utils.TypefaceTools;
import com.iptvhub.app.R;

public class BaseSpinnerAdapter extends BaseAdapter {
	protected final Context mContext;
	private final LayoutInflater layoutInflater;
	/**
	 * Null until a constructor or subclass sets it; getCount reports 0 meanwhile, so the spinner
	 * requests no rows.
	 */
	protected String[] mOptions;

	public BaseSpinnerAdapter(Context context) {
		mContext = context;
		layoutInflater = LayoutInflater.from(context);
	}

	public BaseSpinnerAdapter(Context context, final int optionsResId) {
		this(context);
		this.mOptions = context.getResources().getStringArray(optionsResId);
	}

	public BaseSpinnerAdapter(Context context, String[] options) {
		this(context);
		this.mOptions = options;
	}

	@Override
	public Object getItem(int position) {
		// Rows read their labels from mOptions directly, so no item object is exposed; subclasses
		// override getItemId for meaningful ids.
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public int getCount() {
		return mOptions == null ? 0 : mOptions.length;
	}

	@Override
	public View getDropDownView(final int position, final View convertView, final ViewGroup parent) {
		View view = convertView;
		if (view == null) {
			view = layoutInflater.inflate(R.layout.item_search_drop_down, parent, false);
			// The typeface is applied only on fresh inflation, because a recycled convertView
			// already carries it.
			TypefaceTools.setAppDefaultTypeface(view);
		}
		((TextView) view.findViewById(R.id.tv_option)).setText(mOptions[position]);
		return view;
	}

	@Override
	public View getView(final int position, final View convertView, final ViewGroup parent) {
		View view = convertView;
		if (view == null) {
			view = layoutInflater.inflate(R.layout.item_search_drop_down, parent, false);
			TypefaceTools.setAppDefaultTypeface(view);
		}
		((TextView) view.findViewById(R.id.tv_option)).setText(mOptions[position]);
		// Unlike the drop-down row, the closed spinner view draws no background of its own, so the
		// spinner's own background shows through.
		view.setBackgroundResource(android.R.color.transparent);
		return view;
	}
}
