/*
 * A movie cover tile that holds a cover image, a name and a year. The base class's onFinishInflate
 * loads the shared colours first. This override then finds its own views and the year's inactive
 * colour, and applies the unselected look. setItem fills the tile, and setItemSelected switches
 * the background and text colours between the focused and idle looks.
 */
package com.caltaren.app.container;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.TextView;

import com.caltaren.app.AppCache;
import com.caltaren.app.api.json.ContentService;
import com.caltaren.app.utils.TextUtils;
import com.iptvhub.app.R;

public class ItemCover extends ItemCoverBase {

    private ImageView coverImage;
    private TextView nameText;
    private TextView yearText;

    private int yearInactiveColor;

    public ItemCover(Context context) {
        super(context);
        init();
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        mVgCoverContainer = findViewById(R.id.vg_cover_container);
        coverImage = (ImageView) findViewById(R.id.iv_vod_movie_cover);
        nameText = (TextView) findViewById(R.id.tv_vod_movie_name);
        yearText = (TextView) findViewById(R.id.tv_vod_movie_year);
        yearInactiveColor = getResources().getColor(R.color.text_color_year_inactive);

        // Must come after the lookups above, because it uses the views and colours they set.
        setItemSelected(false);
    }

    public void setItem(ContentService.OnDemandItem item, int imageType) {
        // Clears the previous bitmap first, so a reused tile does not keep showing the last cover
        // while the async load runs, or when checkAdvisory returns false.
        coverImage.setImageBitmap(null);
        if (item.checkAdvisory()) {
            AppCache.assignAsync(coverImage, item.id, imageType);
        }
        nameText.setText(item.name);
        // The year text comes from TextUtils.getYear for the item.
        yearText.setText(TextUtils.getYear(item));
    }

    @Override
    public void setItemSelected(boolean focus) {
        mVgCoverContainer.setBackgroundResource(focus ? R.drawable.cover_selector : R.drawable.cover_selector_inactive);
        nameText.setTextColor(focus ? mTextColorActive : mTextColorInactive);
        // The year uses its own inactive colour, while the name uses the shared one from the base
        // class.
        yearText.setTextColor(focus ? mTextColorActive : yearInactiveColor);
    }

    public ItemCover(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ItemCover(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {

    }
}
