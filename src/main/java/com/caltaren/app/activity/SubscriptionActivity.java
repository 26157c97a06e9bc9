package com.caltaren.app.activity;

import android.os.Bundle;

import com.caltaren.app.container.menu.MenuContainer;
import com.iptvhub.app.R;

/**
 * Content screens redirect here when their service is not subscribed. KEY_CLASS carries that
 * screen's class name. A missing or unrecognised name closes this screen at once, and every
 * recognised one marks that screen's menu item.
 */
public class SubscriptionActivity extends MenuActivity {
    public static final String KEY_CLASS = "KEY_CLASS";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_subscription);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        String className = this.getIntent().getStringExtra(KEY_CLASS);

        if (className == null) {
            finish();
        } else if (className.equals(TvGuideActivity.class.getName())) {
            mMenu.setItemPicked(MenuContainer.MENU_ITEM_ID_TV, true);
        } else if (className.equals(TtkActivity.class.getName())) {
            mMenu.setItemPicked(MenuContainer.MENU_ITEM_ID_TELETEKA, true);
        } else if (className.equals(VodActivity.class.getName())) {
            mMenu.setItemPicked(MenuContainer.MENU_ITEM_ID_VOD, true);
        } else if (className.equals(FavActivity.class.getName())) {
            mMenu.setItemPicked(MenuContainer.MENU_ITEM_ID_FAV, true);
        } else if (className.equals(SearchActivity.class.getName())) {
            mMenu.setItemPicked(MenuContainer.MENU_ITEM_ID_SEARCH, true);
        } else if (className.equals(RadioActivity.class.getName())) {
            mMenu.setItemPicked(MenuContainer.MENU_ITEM_ID_RADIO, true);
        } else {
            finish();
        }
    }
}
