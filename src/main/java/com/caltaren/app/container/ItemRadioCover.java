/*
 * A radio channel tile that shows a channel name and loads the channel's cover image
 * asynchronously. It relies on the base class's onFinishInflate for the shared colours, then finds
 * its own image and name views. Unlike the movie tile, it does not apply an initial selection look
 * after inflation.
 */
package com.caltaren.app.container;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.TextView;

import com.caltaren.app.AppCache;
import com.caltaren.app.api.json.ContentService;
import com.iptvhub.app.R;

public class ItemRadioCover extends ItemCoverBase {

    private ImageView coverImage;
    private TextView nameText;

    public ItemRadioCover(Context context) {
        super(context);
        init();
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        mVgCoverContainer = findViewById(R.id.vg_cover_container);
        coverImage = (ImageView) findViewById(R.id.iv_radio_cover);
        nameText = (TextView) findViewById(R.id.tv_radio_name);
    }

    /**
     * The cover image is requested only when checkAdvisory returns true; the name is set either
     * way.
     */
    public void setItem(ContentService.Channel item) {
        if (item.checkAdvisory()) {
            // The image type is fixed here instead of passed in.
            AppCache.assignAsync(coverImage, item.id, AppCache.IMAGE_TYPE_CHANNEL_FOR_PLAYER);
        }
        nameText.setText(item.name);
    }

    @Override
    public void setItemSelected(boolean focus) {
        mVgCoverContainer.setBackgroundResource(focus ? R.drawable.cover_selector : R.drawable.cover_selector_inactive);
        // Only the name colour changes here, because this tile has no year text.
        nameText.setTextColor(focus ? mTextColorActive : mTextColorInactive);
    }

    public ItemRadioCover(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ItemRadioCover(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {

    }
}
