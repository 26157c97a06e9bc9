/*
 * Shows the radio stations as a grid of covers and plays the one picked. onCreate wires the grid
 * to its adapter and starts TaskGetChannels for the Radio content type. The task's callbacks
 * toggle the progress view and hand the loaded list to the adapter. The list is also kept in a
 * field, so a click can pass it to PlayProgramUtil along with the clicked position. The
 * subscription check runs from MenuActivity.onPostCreate, after onCreate has already set up the
 * grid and started loading.
 */
package com.caltaren.app.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.caltaren.app.TVApp;
import com.caltaren.app.activity.player.PlayProgramUtil;
import com.caltaren.app.adapter.RadioCoversAdapter;
import com.caltaren.app.api.json.ClientService;
import com.caltaren.app.api.json.ContentService;
import com.caltaren.app.api.json.JsonService;
import com.caltaren.app.container.genres.CoversGridView;
import com.caltaren.app.container.menu.MenuContainer;
import com.caltaren.app.task.TaskGetChannels;
import com.caltaren.app.utils.AnimationTools;
import com.caltaren.app.utils.TypefaceTools;
import com.iptvhub.app.R;

import java.util.List;

/**
 * Grid of radio station covers; OK on a cover plays that station.
 */
public class RadioActivity extends MenuActivity implements TaskGetChannels.ILoadChannelsTask {

    private CoversGridView coversGrid;
    private RadioCoversAdapter coversAdapter;
    private View progressView;
    /**
     * Set in onChannelsLoaded and passed whole to playRadioChannel together with the clicked
     * index.
     */
    private List<ContentService.Channel> channels;

    @Override
    public void checkServiceAvailable() {
        // As in the TV guide: only a Radio service that is listed and not subscribed leads to the
        // subscription screen.
        for (ClientService.ClientSubscriptionService service : TVApp.getSettings().getClientSettings().clientServices) {
            // The first listed Radio service that is neither Available nor Enabled redirects; with
            // no Radio entry at all, the screen stays.
            if (service.serviceContentType == JsonService.ContentType.Radio.getValue() && !isSubscribed(service)) {
                Intent intent = new Intent(this, SubscriptionActivity.class);
                intent.putExtra(SubscriptionActivity.KEY_CLASS, RadioActivity.class.getName());
                startActivity(intent);
                finish();
                return;
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_radio);

        coversGrid = (CoversGridView) findViewById(R.id.coversGridView);
        progressView = findViewById(R.id.pb_covers);
        coversAdapter = new RadioCoversAdapter(this);
        coversGrid.setAdapter(coversAdapter);
        // The grid listens to its own selection changes.
        coversGrid.setOnItemSelectedListener(coversGrid);
        coversGrid.setOnItemClickListener((parent, view, position, id) ->
                PlayProgramUtil.playRadioChannel(this, coversAdapter.getItem(position).id, position, channels));

        // Results come back through the ILoadChannelsTask callbacks below.
        new TaskGetChannels(this, JsonService.ContentType.Radio).setListener(this).execute();

        TypefaceTools.setAppDefaultTypeface(getWindow().getDecorView());
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // Marks Radio in the menu and lets a right press from the menu move into the grid.
        mMenu.setItemPicked(MenuContainer.MENU_ITEM_ID_RADIO, true);
        mMenu.setNextFocusRightId(R.id.coversGridView);

        // An open menu is closed with Radio selected; focus goes back to the grid once
        // onMenuClosed fires.
        if (mMenu.isMenuOpened()) {
            mMenu.setItemSelected(MenuContainer.MENU_ITEM_ID_RADIO);
            mMenu.closeMenu();
        }

        coversGrid.requestFocus();
    }

    @Override
    public void onMenuClosed() {
        super.onMenuClosed();
        coversGrid.requestFocus();
    }

    @Override
    public void onChannelsLoadStart() {
        AnimationTools.showProgress(true, coversGrid, progressView);
    }

    @Override
    public void onChannelsLoaded(List<ContentService.Channel> channels, int resultCode) {
        this.channels = channels;
        coversAdapter.setChannels(channels);
        coversAdapter.notifyDataSetChanged();
        AnimationTools.showProgress(false, coversGrid, progressView, true);
    }

    @Override
    public void onCanceled() {
        // Cancel and error only hide the progress; the adapter keeps whatever it already held.
        AnimationTools.showProgress(false, coversGrid, progressView);
    }

    @Override
    public void onLoadError(int errorCode) {
        AnimationTools.showProgress(false, coversGrid, progressView);
    }
}
