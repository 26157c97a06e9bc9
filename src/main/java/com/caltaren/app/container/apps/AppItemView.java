/*
 * Shows one app tile: set fills the name text and starts loading the icon through AppCache, with a
 * blank icon drawable until it arrives, and each focus change switches the name between the active
 * and inactive text colors.
 */
package com.caltaren.app.container.apps;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.caltaren.app.AppCache;
import com.caltaren.app.api.json.AppItem;
import com.iptvhub.app.R;

public class AppItemView extends FrameLayout {

    private ImageView iconView;
    private TextView nameView;


    public AppItemView(Context context) {
        super(context);
    }

    public AppItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AppItemView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }


    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // The children are looked up here, not in the constructors, because they exist only after
        // inflation ends. The view must come from a layout holding both ids, or set and focus
        // changes would hit null fields.
        iconView = (ImageView) findViewById(R.id.iv_app_icon);
        nameView = (TextView) findViewById(R.id.tv_app_name);
    }

    @Override
    protected void onFocusChanged(boolean gainFocus, int direction, Rect previouslyFocusedRect) {
        super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);
        nameView.setTextColor(gainFocus ? getResources().getColor(R.color.text_color_active) : getResources().getColor(R.color.text_color_inactive));
    }

    public void set(AppItem app) {
        nameView.setText(app.name);
        AppCache.assignAsync(iconView, app.getIconUrl(), R.drawable.app_icon_blank, 0);
    }

}
