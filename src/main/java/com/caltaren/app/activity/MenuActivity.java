package com.caltaren.app.activity;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import com.caltaren.app.api.json.ClientService;
import com.caltaren.app.api.json.JsonService;
import com.caltaren.app.container.menu.MenuContainer;
import com.iptvhub.app.R;

/**
 * Base for the screens with the side menu. Each layout includes layout/menu; its items open the
 * screens in MenuContainer.MENU_ITEM_ID_* order.
 */
public abstract class MenuActivity extends BaseActivity implements MenuContainer.IMenuAnimationListener {

    private static final Class<?>[] MENU_SCREENS = {TvGuideActivity.class, TtkActivity.class,
            VodActivity.class, FavActivity.class, RadioActivity.class, AppsActivity.class,
            SearchActivity.class, SettingsActivity.class};

    protected MenuContainer mMenu;

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        mMenu = (MenuContainer) findViewById(R.id.menu);
        mMenu.setMenuListener(this);
        checkServiceAvailable();
    }

    /**
     * Opens the screen of the clicked menu item (android:onClick of each item in layout/menu).
     */
    public void onMenuItemClick(View item) {
        launchActivity(MENU_SCREENS[((ViewGroup) item.getParent()).indexOfChild(item)]);
    }

    /**
     * Screens whose service may be unsubscribed override this to open SubscriptionActivity.
     */
    public void checkServiceAvailable() {
    }

    protected boolean isSubscribed(ClientService.ClientSubscriptionService service) {
        return service.serviceStatus == JsonService.Status.Available.getValue()
                || service.serviceStatus == JsonService.Status.Enabled.getValue();
    }

    /**
     * Drops the session and goes back to the login screen.
     */
    protected void relogin() {
        LoginActivity.LOGGED_IN = false;
        launchActivity(LoginActivity.class);
    }

    @Override
    public void onMenuOpen() {
    }

    @Override
    public void onMenuOpened() {
    }

    @Override
    public void onMenuClose() {
    }

    @Override
    public void onMenuClosed() {
    }
}
