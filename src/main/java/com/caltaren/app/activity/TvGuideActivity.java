/*
 * Runs a TV guide screen with three linked lists: channels, days, and the programs for the
 * selected channel and day. Channels arrive from TaskGetChannels through channelsLoadListener.
 * Choosing a channel or a day updates the shared curChannelId and curDate; when these no longer
 * match what programAdapter holds, loadGuideRunnable is posted after a 900 ms delay. GuideLoader
 * answers in onGuideLoaded, which passes the programs to TaskProgramGuideUpdate, and that task's
 * onItemPropertiesUpdated fills the program list and refreshes the now-playing caption. Digit keys
 * dial a channel number, and clicks start live or archived playback, behind a PIN dialog when an
 * advisory check fails.
 */
package com.caltaren.app.activity;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.caltaren.app.Settings;
import com.caltaren.app.TVApp;
import com.caltaren.app.activity.player.PlayProgramUtil;
import com.caltaren.app.adapter.ChannelListAdapter;
import com.caltaren.app.adapter.DateListAdapter;
import com.caltaren.app.adapter.ProgramListAdapter;
import com.caltaren.app.adapter.ProgramListAdapter.ILoadNextPage;
import com.caltaren.app.adapter.ProgramListAdapter.OnLiveProgramChangedListener;
import com.caltaren.app.api.json.ClientService.ClientSubscriptionService;
import com.caltaren.app.api.json.ContentService.Channel;
import com.caltaren.app.api.json.ContentService.ProgramGuideItem;
import com.caltaren.app.api.json.JsonService.ContentType;
import com.caltaren.app.container.guidelist.GuideList;
import com.caltaren.app.container.guidelist.ProgramList;
import com.caltaren.app.container.menu.MenuContainer;
import com.caltaren.app.container.optionsMenu.ITvGuideOptionsMenu;
import com.caltaren.app.container.optionsMenu.TvGuideOptionsMenu;
import com.caltaren.app.fragment.details.TVProgramDetailsFragment;
import com.caltaren.app.sqlite.DatabaseHelper;
import com.caltaren.app.task.BaseTask;
import com.caltaren.app.task.TaskGetChannels;
import com.caltaren.app.task.TaskGetChannels.ILoadChannelsTask;
import com.caltaren.app.task.TaskGetGuide;
import com.caltaren.app.task.TaskGetGuide.IGetGuideTask;
import com.caltaren.app.task.TaskProgramGuideUpdate;
import com.caltaren.app.task.TaskProgramGuideUpdate.IProgramGuideUpdateTask;
import com.caltaren.app.task.tvload.GuideLoader;
import com.caltaren.app.task.tvload.ITVLoader;
import com.caltaren.app.utils.AnimationTools;
import com.caltaren.app.utils.DateUtils;
import com.caltaren.app.utils.DialogBuilder;
import com.caltaren.app.utils.Logger;
import com.caltaren.app.utils.TypefaceTools;
import com.caltaren.app.utils.updater.AppUpdater;
import com.caltaren.app.utils.updater.ISilentUpdateStatusListener;

import com.iptvhub.app.R;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * The activity is itself the listener for the guide loader, the program update task, the program
 * adapter's paging and live-change callbacks, the options menu and the silent updater. Async
 * callbacks compare their channel id and day with curChannelId and curDate, so results for an
 * earlier selection are dropped.
 */
public class TvGuideActivity extends DetailsContainingActivity implements IProgramGuideUpdateTask, ITVLoader,
        OnLiveProgramChangedListener, ILoadNextPage, ITvGuideOptionsMenu, ISilentUpdateStatusListener
{
    private final String tagName = TvGuideActivity.class.getSimpleName();

    private GuideList channelGuideList;
    private ChannelListAdapter channelAdapter;
    private GuideList dateGuideList;
    private DateListAdapter dateAdapter;
    private ProgramList programList;
    private ProgramListAdapter programAdapter;
    private GuideLoader guideLoader;
    private GuideList.OnGuideListItemSelectedListener channelSelectedListener;
    private GuideList.OnGuideListItemSelectedListener dateSelectedListener;
    private GuideList.OnGuideListItemSelectedListener programSelectedListener;
    private ILoadChannelsTask channelsLoadListener;

    private View infoLine;
    private View channelsProgress;
    private View programsProgress;
    private TextView noChannelsText;
    private View noProgramsView;

    private TextView pathParentText;
    private View arrowView;
    private TextView pathChildText;
    private TextView programSpanText;

    private View channelDialView;
    private TextView channelDialText;
    private View prevPageProgress;
    private View nextPageProgress;

    private TvGuideOptionsMenu optionsMenu;
    private View optionsMenuShadow;

    private DecelerateInterpolator interpolator;

    /**
     * Id of the channel selected in the channel list, taken from channelAdapter.getItemId.
     * Callbacks compare incoming channel ids with it to discard stale results.
     */
    private int curChannelId;
    private String channelName;
    /**
     * Selected day and time of day. It is first assigned when channels load and later by
     * resetDate. The date list and program selection change it in place.
     */
    private Calendar curDate;
    /**
     * Midnight timestamps built by initDateList: today first, then next and previous days in turn.
     * The list is handed to GuideLoader when it is created.
     */
    private List<Long> dayTimes;

    private Handler handler;
    private Runnable updateRunnable;
    private Runnable loadGuideRunnable;
    private Runnable clearDialRunnable;

    /**
     * Digits dialled so far as one number. 0 means nothing is dialled, and onKeyDown caps it at
     * 9999.
     */
    private int channelNumberInput;

    /**
     * Static, so the value lasts across instances of this activity in the same process and the
     * version check runs at most once there.
     */
    public static boolean mIsUpdateChecked = false;

    /**
     * All listeners and runnables are built here, but they use views that are only assigned in
     * onCreate, so none of them may run before onCreate has finished.
     */
    public TvGuideActivity()
    {
        interpolator = new DecelerateInterpolator(1.5f);
        handler = new Handler();
        // Posted by updateNowPlayingInfo to fire when the current program ends, so the guide
        // reloads and the live item moves on. Because it is a separate object, removing it does
        // not cancel a pending loadGuideRunnable.
        updateRunnable = new Runnable()
        {
            @Override
            public void run()
            {
                loadGuideRunnable.run();
            }
        };

        loadGuideRunnable = new Runnable()
        {
            @Override
            public void run()
            {
                Logger.v();
                // The spinner is shown only when it is not already visible, so repeated loads do
                // not restart the animation.
                if(programsProgress.getVisibility() != View.VISIBLE)
                    AnimationTools.showProgress(true, programList, programsProgress);
                loadGuide();
            }
        };

        channelSelectedListener = new GuideList.OnGuideListItemSelectedListener()
        {
            @Override
            public void onItemSelected(int position)
            {
                // The channel's access number is saved so onStart and initChannelList can return
                // to this channel later.
                int accessNum = channelAdapter.getItem(position).accessNum;
                TVApp.getSettings().saveInt(Settings.KEY_LAST_CHANNEL_NUMBER, accessNum);
                // Cancels any load still pending for the previously selected channel before the
                // new id is set.
                handler.removeCallbacks(loadGuideRunnable);
                curChannelId = (int)channelAdapter.getItemId(position);
                if(guideLoader != null)
                    guideLoader.setCurChannelId(curChannelId);
                channelName = channelAdapter.getItem(position).name;
                pathParentText.setText(channelName);
                // If the adapter already holds this channel and day, for example after scrolling
                // away and back within the delay, the existing programs are shown again without a
                // reload.
                if(needsGuideReload())
                {
                    programList.setVisibility(View.INVISIBLE);
                    pathChildText.setVisibility(View.INVISIBLE);
                    programSpanText.setVisibility(View.INVISIBLE);
                    noProgramsView.setVisibility(View.GONE);
                    // Debounce: each selection removes the previously posted runnable first, so
                    // while the user scrolls quickly only the channel held for 900 ms triggers a
                    // load.
                    handler.postDelayed(loadGuideRunnable, 900);
                }
                else
                {
                    programsProgress.setVisibility(View.GONE);
                    if(programAdapter.getCount() == 0)
                        noProgramsView.setVisibility(View.VISIBLE);
                    else
                        programList.setVisibility(View.VISIBLE);
                    pathChildText.setVisibility(View.VISIBLE);
                    programSpanText.setVisibility(View.VISIBLE);
                }
            }
        };

        dateSelectedListener = new GuideList.OnGuideListItemSelectedListener()
        {
            @Override
            public void onItemSelected(int position)
            {
                handler.removeCallbacks(loadGuideRunnable);
                Date date = dateAdapter.getItem(position);
                Calendar newDate = Calendar.getInstance();
                newDate.setTime(date);

                // Only year, month and day are copied, so curDate keeps its time of day. For
                // example, Monday 14:30 with Wednesday selected becomes Wednesday 14:30.
                curDate.set(Calendar.YEAR, newDate.get(Calendar.YEAR));
                curDate.set(Calendar.MONTH, newDate.get(Calendar.MONTH));
                curDate.set(Calendar.DAY_OF_MONTH, newDate.get(Calendar.DAY_OF_MONTH));
                if(needsGuideReload())
                {
                    programList.setVisibility(View.INVISIBLE);
                    noProgramsView.setVisibility(View.GONE);
                    handler.postDelayed(loadGuideRunnable, 900);
                }
                else
                {
                    programsProgress.setVisibility(View.GONE);
                    if(programAdapter.getCount() == 0)
                        noProgramsView.setVisibility(View.VISIBLE);
                    else
                        programList.setVisibility(View.VISIBLE);
                }
            }
        };

        programSelectedListener = new GuideList.OnGuideListItemSelectedListener()
        {
            @Override
            public void onItemSelected(int position)
            {
                // When the selected program starts on a day other than curDate, the date list is
                // moved one step to follow it. An earlier day calls scrollDown and a later day
                // calls scrollUp, each only within the adapter's min and max dates.
                programAdapter.setSelectedProgramPosition(position);
                Date date = programAdapter.getItem(position).recentAirTime.startTime;
                Date curDateTime = curDate.getTime();

                if(!DateUtils.sameDay(date, curDateTime))
                {
                    if(date.before(curDateTime))
                    {
                        // Programs earlier than the adapter's minimum date leave the date list
                        // where it is.
                        if(!date.before(programAdapter.getMinDate()))
                            dateGuideList.scrollDown(true);
                    }

                    if(date.after(curDateTime))
                    {
                        if(!date.after(programAdapter.getMaxDate()))
                            dateGuideList.scrollUp(true);
                    }
                }

                // curDate takes the program's full start time, so later needsGuideReload checks
                // compare against that program's day.
                curDate.setTime(date);
                programAdapter.setCurTime(date.getTime());
                // The adapter's current time is moved to the program first, so the page it loads
                // is centred on the selection.
                programAdapter.loadNewPage();
            }
        };

        channelsLoadListener = new ILoadChannelsTask()
        {
            @Override
            public void onChannelsLoadStart()
            {
                AnimationTools.showProgress(true, channelGuideList, channelsProgress);
            }

            @Override
            public void onChannelsLoaded(List<Channel> channels, int serverStatus)
            {
                // Only RESULT_OK with at least one channel builds the guide. Anything else shows
                // the empty state.
                if(serverStatus == BaseTask.RESULT_OK && channels.size() != 0)
                {
                    channelGuideList.setVisibility(View.VISIBLE);
                    if(channelsProgress.getVisibility() == View.VISIBLE)
                        AnimationTools.showProgress(false, channelGuideList, channelsProgress);
                    dateGuideList.setVisibility(View.VISIBLE);
                    // The first successful load wires up the adapter and listeners. Later loads,
                    // such as the one after a genre change, only replace the data and return to
                    // the first channel.
                    if(channelGuideList.isInitialized())
                        refreshChannelList(channels);
                    else
                        initChannelList(channels);
                    Log.d(tagName, "channels count: " + channels.size());
                    // The current index may fall outside the adapter range, for example -1, so it
                    // is checked before the name and id are read.
                    if(channelGuideList.getCurItemIndex() >= 0 && channelGuideList.getCurItemIndex() < channelAdapter.getCount())
                    {
                        curChannelId = (int) channelAdapter.getItemId(channelGuideList.getCurItemIndex());
                        channelName = channelAdapter.getItem(channelGuideList.getCurItemIndex()).name;
                        pathParentText.setText(channelName);
                    }
                    // Every channel load resets the guide to the current moment.
                    curDate = Calendar.getInstance();

                    // An existing loader is stopped before it gets the new channel list, so it
                    // does not go on loading with the old one. Otherwise a loader is created with
                    // the dayTimes that initDateList built in onCreate.
                    if(guideLoader != null)
                    {
                        guideLoader.stopLoad();
                        guideLoader.setChannels(channels);
                    }
                    else
                        guideLoader = new GuideLoader(TvGuideActivity.this, TvGuideActivity.this, channels, dayTimes);

                    arrowView.setVisibility(View.VISIBLE);

                    // Remove then post, so at most one load is pending and it runs on the next
                    // pass of the main loop instead of after the 900 ms delay.
                    handler.removeCallbacks(loadGuideRunnable);
                    handler.post(loadGuideRunnable);

                    // The side menu may hold focus again once channels are known. The channel list
                    // takes focus 400 ms later.
                    if(mMenu != null)
                        mMenu.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
                    channelGuideList.postDelayed(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            channelGuideList.requestFocus();
                        }
                    }, 400);
                }
                else
                {
                    // When the status is not RESULT_OK or the list is empty, both empty views are
                    // shown and focus moves to the menu so the remote still has something to
                    // navigate.
                    channelGuideList.setVisibility(View.INVISIBLE);
                    programList.setVisibility(View.INVISIBLE);
                    noChannelsText.setVisibility(View.VISIBLE);
                    noProgramsView.setVisibility(View.VISIBLE);
                    AnimationTools.showProgress(false, noProgramsView, programsProgress);
                    AnimationTools.showProgress(false, noChannelsText, channelsProgress);
                    if(mMenu != null)
                    {
                        mMenu.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
                        mMenu.requestFocus();
                    }
                }
            }

            @Override
            public void onCanceled()
            {
                AnimationTools.showProgress(false, channelGuideList, channelsProgress);
                // The date list has no spinner of its own, so null is passed as the progress view.
                AnimationTools.showProgress(false, dateGuideList, null);
            }

            @Override
            public void onLoadError(int errCode)
            {
                // Only RESULT_NO_INTERNET leads to a new login. Other errors are ignored here.
                if(errCode == BaseTask.RESULT_NO_INTERNET)
                    relogin();
            }
        };

        clearDialRunnable = new Runnable()
        {
            @Override
            public void run()
            {
                // Runs 2300 ms after the last digit, or at once on OK. It jumps to the dialled
                // channel if one was entered, then clears the input.
                channelDialText.setText(null);
                channelDialView.setVisibility(View.GONE);
                if(channelNumberInput > 0)
                    selectChannelByNumber(channelNumberInput);
                channelNumberInput = 0;
            }
        };
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // An absent or empty session id starts a new login. onCreate still goes on to build the
        // layout.
        String ssid = TVApp.getSettings().getSsid();

        if(ssid == null || (ssid != null && ssid.equals("")))
            relogin();

        setContentView(R.layout.activity_tv_guide);

        channelGuideList = (GuideList)findViewById(R.id.vg_channels);
        channelGuideList.setNeedFilterDpadLeft(true);
        dateGuideList = (GuideList)findViewById(R.id.vg_dates);
        programList = (ProgramList)findViewById(R.id.programsListview);
        programList.setNeedFilterDpadRight(true);
        noProgramsView = findViewById(R.id.tv_no_programs);
        noChannelsText = (TextView)findViewById(R.id.no_channels);

        channelsProgress = findViewById(R.id.pb_channels);
        programsProgress = findViewById(R.id.pb_programs);
        infoLine = findViewById(R.id.vg_info_line);
        pathParentText = (TextView)findViewById(R.id.tv_path_parent);
        pathChildText = (TextView)findViewById(R.id.tv_path_child);
        arrowView = findViewById(R.id.iv_arrow_1);
        programSpanText = (TextView)findViewById(R.id.tv_program_span);
        programSpanText.setVisibility(View.VISIBLE);

        channelAdapter = new ChannelListAdapter(this);
        dateAdapter = new DateListAdapter(this);
        programAdapter = new ProgramListAdapter(this);
        // Adapter callbacks come back to this activity: a live program change goes to
        // onLiveProgramChanged, and paging goes to onLoadNextPage, onLoadPrevPage and
        // onLoadComplete.
        programAdapter.setOnLiveProgramChangeListener(this);
        programAdapter.setOnNextPageLoadListener(this);
        channelDialView = findViewById(R.id.vg_channel_dial);
        channelDialText = (TextView)findViewById(R.id.tv_channel_dial);
        prevPageProgress = findViewById(R.id.pb_next_page_top);
        nextPageProgress = findViewById(R.id.pb_next_page_bottom);

        optionsMenu = (TvGuideOptionsMenu)findViewById(R.id.optionsMenu);
        optionsMenu.setOnOptionSelectedListener(this);
        optionsMenuShadow = findViewById(R.id.optionsMenuShadow);

        // dayTimes is filled here, and the channels callback passes it on to GuideLoader.
        initDateList();
        loadChannels();

        // The version check runs at most once per process and only when new-version notification
        // is enabled. The flag is set at once, and updaterFinished sets it again.
        if(!mIsUpdateChecked && TVApp.getSettings().isNotifyNewVersion())
        {
            AppUpdater updater = new AppUpdater(this, new Handler());
            updater.checkVersion(this);
            mIsUpdateChecked = true;
        }

        TypefaceTools.setAppDefaultTypeface(getWindow().getDecorView());
        TypefaceTools.setLightTypeface(infoLine);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState)
    {
        super.onPostCreate(savedInstanceState);
        // The TV item is marked as picked in the side menu, and moving right from the menu goes to
        // the channel list.
        mMenu.setItemPicked(MenuContainer.MENU_ITEM_ID_TV, true);
        mMenu.setNextFocusRightId(R.id.vg_channels);
        if(mMenu.isMenuOpened())
            mMenu.setItemSelected(MenuContainer.MENU_ITEM_ID_TV);
        mMenu.closeMenu();
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        // Registering with EventBus lets onEvent receive EBStopGuideLoader only while the activity
        // is started. onStop unregisters it.
        EventBus.getDefault().register(this);

        // Resumes the loader that onStop paused.
        if(guideLoader != null)
            guideLoader.startLoad();

        if(programAdapter != null)
            programAdapter.notifyDataSetChanged();

        if(channelAdapter != null)
        {
            // A saved channel number other than -1 takes precedence over the list position when
            // the two differ, so the list jumps to the saved channel.
            int lastChannelNum = TVApp.getSettings().getInt(Settings.KEY_LAST_CHANNEL_NUMBER);

            int selectedChannelPos = channelGuideList.getCurItemIndex();
            if(lastChannelNum != -1 && channelAdapter.getCount() > selectedChannelPos)
                if(channelAdapter.getItem(selectedChannelPos).accessNum != lastChannelNum)
                    selectChannelByNumber(lastChannelNum);
        }
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        // Pending and running guide loads stop while the activity is not visible.
        handler.removeCallbacks(loadGuideRunnable);
        if(guideLoader != null)
            guideLoader.stopLoad();

        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus)
    {
        super.onWindowFocusChanged(hasFocus);

        if(hasFocus)
            optionsMenu.closeSpinners();
    }

    @Override
    public void checkServiceAvailable()
    {
        // Only the first LiveTV service in the client settings is checked. If it is subscribed,
        // nothing happens. If not, SubscriptionActivity opens with this class name and this
        // activity finishes. Without any LiveTV service nothing happens either.
        for(ClientSubscriptionService service : TVApp.getSettings().getClientSettings().clientServices)
            if(service.serviceContentType == ContentType.LiveTV.getValue())
            {
                if(isSubscribed(service))
                {
                    return;
                }
                else
                {
                    Intent intent = new Intent(this, SubscriptionActivity.class);
                    intent.putExtra(SubscriptionActivity.KEY_CLASS, TvGuideActivity.class.getName());
                    startActivity(intent);
                    finish();
                    return;
                }
            }
    }

    /**
     * Requests programs for the day window that DateUtils derives from curDate. The result arrives
     * asynchronously in onGuideLoaded. Nothing is requested while guideLoader is null, before the
     * first channel load.
     */
    public void loadGuide()
    {
        noProgramsView.setVisibility(View.GONE);
        long timeInMillis = curDate.getTimeInMillis();
        long fromTime = DateUtils.getFromTime(timeInMillis);
        long toTime = DateUtils.getToTime(timeInMillis);
        if(guideLoader != null)
            guideLoader.requestLoadData(curChannelId, fromTime, toTime);
    }

    @SuppressWarnings("UnusedParameters")
    public void onEvent(EBStopGuideLoader event)
    {
        if(guideLoader != null)
            guideLoader.stopLoad();
    }

    @Override
    public void onBackPressed()
    {
        // Back is handled in this order: the details fragment's own handler, then closing the
        // fragment and refocusing the program list, then hiding the options menu, and only then
        // the default behaviour.
        if(mDetailsFragment != null && mDetailsFragment.isVisible())
        {
            if(mDetailsFragment.onBackPressed())
                return;
            if(closeDetailsFragment())
            {
                programList.requestFocus();
                return;
            }
        }

        // With the options menu visible and no spinner open, back hides the menu instead of
        // leaving the screen.
        if(!optionsMenu.isAnySpinnerOpen() && optionsMenu.getVisibility() == View.VISIBLE)
        {
            optionsMenu.setVisibility(View.INVISIBLE);
            optionsMenuShadow.setVisibility(View.GONE);
        }
        else
            super.onBackPressed();
    }


    private void loadChannels()
    {
        noChannelsText.setVisibility(View.GONE);
        // Requests LiveTV channels. The start, result, cancel and error callbacks all go to
        // channelsLoadListener.
        TaskGetChannels getChannels = new TaskGetChannels(this, ContentType.LiveTV);
        getChannels.setListener(channelsLoadListener);
        getChannels.execute((Void)null);
    }

    @Override
    public void onLoadNextPage()
    {
        // Shows the bottom paging spinner and freezes list animations until onLoadComplete
        // releases them. onLoadPrevPage does the same at the top.
        if(nextPageProgress != null)
            nextPageProgress.setVisibility(View.VISIBLE);
        programList.freezeAnimations(true);
    }

    @Override
    public void onLoadPrevPage()
    {
        if(prevPageProgress != null)
            prevPageProgress.setVisibility(View.VISIBLE);
        programList.freezeAnimations(true);
    }

    @Override
    public void onGuideLoaded(List<ProgramGuideItem> programs, int channelId, long startTime)
    {
        // A result for a channel or day that is no longer selected is dropped.
        if(channelId != curChannelId || !DateUtils.sameDay(new Date(startTime), curDate.getTime()))
            return;

        // A null or empty list shows the no-programs view and hides the spinner in its place.
        if(programs == null || programs.size() == 0)
        {
            noProgramsView.setVisibility(View.VISIBLE);
            programList.setVisibility(View.INVISIBLE);
            if(programsProgress.getVisibility() == View.VISIBLE)
                AnimationTools.showProgress(false, noProgramsView, programsProgress);
            return;
        }

        // The update task gets its own copy of the list. It runs on the thread pool and returns
        // through onItemPropertiesUpdated with the channel and start time it was given.
        ArrayList<ProgramGuideItem> list = new ArrayList<>(programs);
        new TaskProgramGuideUpdate(list, TvGuideActivity.this, TvGuideActivity.this,
                channelId, startTime, DateUtils.getToTime(startTime)).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void onLoadComplete()
    {
        if(prevPageProgress != null)
            prevPageProgress.setVisibility(View.GONE);
        if(nextPageProgress != null)
            nextPageProgress.setVisibility(View.GONE);
        programList.freezeAnimations(false);
    }

    @Override
    public void onLoadStart()
    {
        // The spinner is shown only when it is not already visible, so the animation does not
        // restart.
        if(programsProgress.getVisibility() != View.VISIBLE)
            AnimationTools.showProgress(true, programList, programsProgress);
    }

    @Override
    public void onMenuOpen()
    {
        super.onMenuOpen();
        // The info line slides right by info_line_slide_x while the menu opens, and onMenuClose
        // slides it back to 0. Both take 400 ms with the decelerate interpolator.
        infoLine.animate().x(getResources().getDimension(R.dimen.info_line_slide_x)).setDuration(400).setInterpolator(interpolator);
    }

    @Override
    public void onMenuClose()
    {
        super.onMenuClose();
        infoLine.animate().x(0).setDuration(400).setInterpolator(interpolator);
    }

    @Override
    public void onMenuClosed()
    {
        super.onMenuClosed();
        // Focus returns to the channel list unless the options menu is on screen.
        if(optionsMenu.getVisibility() != View.VISIBLE)
            channelGuideList.requestFocus();
    }

    @Override
    protected void refreshPressed()
    {
        resetDate();
    }

    public void resetDate()
    {
        // Returns the guide to now. The date list is rebuilt in case the day has changed and reset
        // to its first entry, which initDateList makes today. The guide then loads at once,
        // without the 900 ms delay.
        curDate = Calendar.getInstance();
        programAdapter.setCurTime(curDate.getTimeInMillis());
        programList.setVisibility(View.INVISIBLE);
        pathChildText.setVisibility(View.INVISIBLE);
        programSpanText.setVisibility(View.INVISIBLE);
        noProgramsView.setVisibility(View.GONE);
        initDateList();
        dateGuideList.resetList(0);
        loadGuideRunnable.run();
    }

    @Override
    public void updateItemRating(int id, double rating)
    {
        //nothing to do yet
    }

    @Override
    public void updateItemFavStatus(int id, boolean status)
    {
        // Only the program currently selected in the list is updated, and only if its id matches.
        ProgramGuideItem item = programAdapter.getItem(programList.getCurItemIndex());
        if(item != null && item.id == id)
            item.bookmarked = status;
    }

    @Override
    public void updaterFinished()
    {
        mIsUpdateChecked = true;
    }

    @Override
    public void onItemPropertiesUpdated(int channelId, long startTime, boolean success, List<ProgramGuideItem> items)
    {
        // The same stale check as in onGuideLoaded, because the update task ran off the main
        // thread and the selection may have changed since.
        if(channelId != curChannelId || !DateUtils.sameDay(new Date(startTime), curDate.getTime()))
            return;

        // Telling the adapter which channel and time it now holds makes needsGuideReload treat
        // this data as current.
        programAdapter.setCurChannelId(curChannelId);
        programAdapter.setCurTime(curDate.getTimeInMillis());

        // The first result wires up the program list. Later results only replace the adapter data.
        if(programList.isInitialized())
            refreshPrograms(items);
        else
            initProgramList(items);

        noProgramsView.setVisibility(View.GONE);
        programList.setVisibility(View.VISIBLE);
        if(programsProgress.getVisibility() == View.VISIBLE)
            AnimationTools.showProgress(false, programList, programsProgress);

        updateNowPlayingInfo();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // digit keys build up a channel number that is applied after a short pause
        if(keyCode >= KeyEvent.KEYCODE_0 && keyCode <= KeyEvent.KEYCODE_9)
        {
            // Each digit is appended in decimal: pressing 1, 2, 5 gives 1, 12, 125. The cap keeps
            // at most 9999, so 9 pressed after 9999 gives 99999, which becomes 9999. A leading 0
            // leaves the value at 0, so the dial stays hidden.
            channelNumberInput *= 10;
            channelNumberInput += keyCode - KeyEvent.KEYCODE_0;
            if(channelNumberInput > 9999)
                channelNumberInput = 9999;
            if(channelNumberInput > 0)
                showChannelDial();
            handler.removeCallbacks(clearDialRunnable);
            // Each digit restarts the 2300 ms timer, so the jump happens only after a pause.
            handler.postDelayed(clearDialRunnable, 2300);
            // The digit is not reported as consumed.
            return false;
        }
        else if(channelNumberInput > 0 && (keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_DPAD_CENTER))
        {
            // OK applies the number at once. clearDialRunnable jumps to the channel, and
            // clearChannelDial then cancels the timer that is still pending.
            clearDialRunnable.run();
            clearChannelDial();
            return true;
        }

        // Any other key throws away the digits dialled so far.
        clearChannelDial();

        if(keyCode == KeyEvent.KEYCODE_MENU)
        {
            // The Menu key does nothing while the details fragment is shown. Otherwise it toggles
            // the options menu, closing it through onBackPressed.
            if(mDetailsFragment != null && mDetailsFragment.isVisible())
                return false;
            if(optionsMenu.getVisibility() == View.VISIBLE)
                onBackPressed();
            else
            {
                optionsMenu.setVisibility(View.VISIBLE);
                optionsMenuShadow.setVisibility(View.VISIBLE);
                optionsMenu.requestFocus();
            }
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event)
    {
        // OK on a dialled number jumps to the channel; it must not reach the focused list as a click.
        if(channelNumberInput > 0 && event.getAction() == KeyEvent.ACTION_DOWN
                && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER || event.getKeyCode() == KeyEvent.KEYCODE_DPAD_CENTER))
            return onKeyDown(event.getKeyCode(), event);
        return super.dispatchKeyEvent(event);
    }

    private void showChannelDial()
    {
        if(channelDialView.getVisibility() != View.VISIBLE)
            channelDialView.setVisibility(View.VISIBLE);
        // The dial view is shown only when it is hidden, and its text always shows the current
        // number.
        channelDialText.setText(String.valueOf(channelNumberInput));
    }

    /**
     * Plays whatever is on the current channel now. The local database's program for this moment
     * is used first. Otherwise the guide is fetched for [now, now + 1 ms], and the first program
     * found is played, or the channel itself when none is returned.
     */
    private void playLiveNow()
    {
        final IGetGuideTask task = new IGetGuideTask()
        {
            @Override
            public void onGuideLoaded(TaskGetGuide task, int channelId, List<ProgramGuideItem> programs)
            {
                if(programs.size() > 0)
                    PlayProgramUtil.playTvProgram(TvGuideActivity.this, programs.get(0), ContentType.LiveTV);
                else
                    PlayProgramUtil.playTvChannel(TvGuideActivity.this, curChannelId);
            }

            @Override
            public void onCanceled()
            {

            }

            @Override
            public void onLoadError(int errCode)
            {
            }
        };

        long time = new Date().getTime();
        ProgramGuideItem item = DatabaseHelper.getInstance().getEnclosingProgram(curChannelId, time);
        if(item != null)
            PlayProgramUtil.playTvProgram(TvGuideActivity.this, item, ContentType.LiveTV);
        else
            new TaskGetGuide(this, task, time, time + 1, curChannelId).execute((Void) null);
    }

    /**
     * Fills the caption under the channel name with the program airing now. The caption is cleared
     * first, then filled from the local database. If nothing is found there, the guide is fetched
     * for the next two minutes (120000 ms).
     */
    private void updateNowPlayingInfo()
    {
        final IGetGuideTask task = new IGetGuideTask()
        {
            @Override
            public void onGuideLoaded(TaskGetGuide task, int channelId, List<ProgramGuideItem> programs)
            {
                // The answer is dropped if the user changed channel while the task ran.
                if(task.getChannelId() != curChannelId)
                    return;

                // With no program, the caption and arrow are cleared. With one, they show its name
                // and time span.
                ProgramGuideItem item = programs.size() > 0 ? programs.get(0) : null;
                if(item == null)
                {
                    pathChildText.setText(null);
                    programSpanText.setText(null);
                    arrowView.setVisibility(View.INVISIBLE);
                } else
                {
                    pathChildText.setText(item.name);
                    programSpanText.setText(programAdapter.formProgramSpanText(item));
                    arrowView.setVisibility(View.VISIBLE);
                    pathChildText.setVisibility(View.VISIBLE);
                    programSpanText.setVisibility(View.VISIBLE);
                    handler.removeCallbacks(updateRunnable);
                    if(DateUtils.sameDay(item.recentAirTime.startTime, curDate.getTime()))
                        handler.postDelayed(updateRunnable, item.recentAirTime.startTime.getTime() + item.length * 60000L - System.currentTimeMillis());
                }
            }

            @Override
            public void onCanceled()
            {

            }

            @Override
            public void onLoadError(int errCode)
            {

            }
        };

        pathChildText.setText(null);
        programSpanText.setText(null);

        long time = new Date().getTime();
        ProgramGuideItem item = DatabaseHelper.getInstance().getEnclosingProgram(curChannelId, time);
        // With a program found, updateRunnable is rescheduled for its end, start + length × 60000
        // − now. For example, a 45-minute program that started at 20:00, seen at 20:30, gives
        // 900000 ms. This is skipped when the program's day is not curDate's day.
        if(item != null)
        {
            pathChildText.setText(item.name);
            programSpanText.setText(programAdapter.formProgramSpanText(item));
            pathChildText.setVisibility(View.VISIBLE);
            programSpanText.setVisibility(View.VISIBLE);
            handler.removeCallbacks(updateRunnable);
            if(DateUtils.sameDay(item.recentAirTime.startTime, curDate.getTime()))
                handler.postDelayed(updateRunnable, item.recentAirTime.startTime.getTime() + item.length * 60000L - time);
        } else
            new TaskGetGuide(this, task, time, time + 120000, curChannelId).execute((Void) null);
    }

    @Override
    public void onLiveProgramChanged()
    {
        updateNowPlayingInfo();
    }

    // true when the selected channel or day differs from what the program adapter shows
    private boolean needsGuideReload()
    {
        // Only the day is compared, so a different time of day on the same date needs no reload.
        return curChannelId != programAdapter.getCurChannelId() ||
                !DateUtils.sameDay(curDate.getTime(), new Date(programAdapter.getCurTime()));
    }

    /**
     * Builds the date range from 14 days before today to the day after the Saturday that
     * Calendar.set picks in the current week. The range is stored in the adapter as its min and
     * max dates. For example, with today a Wednesday and that Saturday three days later, the range
     * is today − 14 to today + 4.
     */
    private void initDateList()
    {
        Calendar curDateCal = Calendar.getInstance();
        DateUtils.resetTime(curDateCal);
        Calendar minDate = (Calendar)curDateCal.clone();
        minDate.add(Calendar.DAY_OF_YEAR, -14);
        programAdapter.setMinDate(minDate.getTime());
        Calendar maxDate = (Calendar)curDateCal.clone();
        maxDate.set(Calendar.DAY_OF_WEEK, Calendar.SATURDAY);
        maxDate.add(Calendar.DAY_OF_YEAR, 1);
        programAdapter.setMaxDate(maxDate.getTime());
        // Whole days between min and max plus one. In the example this is 14 + 4 + 1 = 19, used
        // only as list capacity.
        int dayCount = (int) ((maxDate.getTimeInMillis() - minDate.getTimeInMillis()) / 86400000L) + 1;
        List<Date> dateList = new ArrayList<>(dayCount);

        long cur = curDateCal.getTimeInMillis();
        long min = minDate.getTimeInMillis();
        long max = maxDate.getTimeInMillis();

        dayTimes = new ArrayList<>(dayCount);
        // dayTimes starts with today, then alternates +1, −1, +2, −2 and so on. Days past max or
        // before min are skipped, so the loader works outward from today.
        dayTimes.add(cur);

        for(int i = 1; i <= 14; i++)
        {
            long nextDay = cur + i * 86400000L;
            if(nextDay <= max)
                dayTimes.add(nextDay);
            long prevDay = cur - i * 86400000L;
            if(prevDay >= min)
                dayTimes.add(prevDay);
        }

        // The date list is ordered today, the following days up to max, then min up to yesterday.
        // Index 0 is therefore always today.
        Calendar dateIter = (Calendar)curDateCal.clone();
        while(dateIter.before(maxDate))
        {
            dateList.add(dateIter.getTime());
            dateIter.add(Calendar.DAY_OF_YEAR, 1);
        }
        dateList.add(maxDate.getTime());
        while(minDate.before(curDateCal))
        {
            dateList.add(minDate.getTime());
            minDate.add(Calendar.DAY_OF_YEAR, 1);
        }

        dateAdapter.setDateList(dateList);
        dateGuideList.setAdapter(dateAdapter);
        dateGuideList.setOnGuideListItemSelectedListener(dateSelectedListener);
        dateGuideList.setOnItemViewChangedListener(dateAdapter);
    }

    /**
     * Replaces the channels, makes the list cyclic and selects the first channel.
     */
    private void refreshChannelList(List<Channel> channels)
    {
        channelAdapter.setChannels(channels);
        channelGuideList.setMode(GuideList.MODE_CYCLIC);
        channelGuideList.resetList(0);
    }

    private void refreshPrograms(List<ProgramGuideItem> items)
    {
        programAdapter.setPrograms(items);
        programAdapter.resetMinMaxDates();
        programAdapter.calculateCurItemPosition();
        programAdapter.notifyDataSetChanged();
        if(items.size() == 0)
            return;

        programAdapter.loadNewPage();
    }

    private void initChannelList(List<Channel> channels)
    {
        channelAdapter.setChannels(channels);
        channelGuideList.setAdapter(channelAdapter);
        channelGuideList.setFocusable(true);
        channelGuideList.setOnGuideListItemSelectedListener(channelSelectedListener);
        channelGuideList.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Clicks are ignored while the list is still animating, because the current index
                // may be changing.
                if (channelGuideList.isAnimationInProgress())
                    return;

                Channel channel = channelAdapter.getItem(channelGuideList.getCurItemIndex());
                // A channel that passes checkAdvisory plays straight away. Otherwise a PIN dialog
                // compares the entry with the stored UserSystemPassword, and the dialog closes
                // whether or not it matches.
                if(channel.checkAdvisory())
                    playLiveNow();
                else
                {
                    final Dialog dialog = DialogBuilder.getPinDialog(TvGuideActivity.this);
                    final EditText et = (EditText)dialog.findViewById(R.id.et_pin);
                    dialog.findViewById(R.id.b_confirm).setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            if(et.getText().toString().equals(TVApp.getSettings().getClientAppSettings().clientCredentials.UserSystemPassword))
                                playLiveNow();
                            else
                                Toast.makeText(TvGuideActivity.this, getString(R.string.incorrect_pin), Toast.LENGTH_SHORT).show();
                            dialog.dismiss();
                        }
                    });
                    dialog.show();
                }
            }
        });
        channelGuideList.setInitialized(true);
        int lastChannel = TVApp.getSettings().getInt(Settings.KEY_LAST_CHANNEL_NUMBER);
        // The list starts at the channel with the saved number, or at the top when no channel has it.
        int lastChannelPos = channelAdapter.getChannelPositionByNumber(lastChannel);
        // A found position moves the list there. Position 0 and a missing number both start at the
        // top.
        if(lastChannelPos > 0)
            channelGuideList.resetList(lastChannelPos);
        else
            channelGuideList.resetList(0);
        // curChannelId is set here as well, because resetList alone does not go through
        // channelSelectedListener.
        if(channelGuideList.getCurItemIndex() >= 0 && channelGuideList.getCurItemIndex() < channelAdapter.getCount())
            curChannelId = (int)channelAdapter.getItemId(channelGuideList.getCurItemIndex());
    }

    private void selectChannelByNumber(int channelNum)
    {
        // Nothing happens if the channel is already selected. A position of -1 means no channel
        // has that number, and the dialled number is ignored.
        if(channelAdapter.getItem(channelGuideList.getCurItemIndex()).accessNum == channelNum)
            return;
        int channelPos = channelAdapter.getChannelPositionByNumber(channelNum);
        if(channelPos != -1)
        {
            channelGuideList.resetList(channelPos);
            // The listener is called directly, so a dialled jump goes through the same save,
            // debounce and reload path as scrolling.
            channelSelectedListener.onItemSelected(channelPos);
        }
    }

    private void clearChannelDial()
    {
        // Hides the dial, cancels the pending jump and forgets the digits, without jumping.
        channelDialText.setText(null);
        channelDialView.setVisibility(View.GONE);
        handler.removeCallbacks(clearDialRunnable);
        channelNumberInput = 0;
    }

    private void initProgramList(List<ProgramGuideItem> items)
    {
        // The program list is linear, not cyclic. It gets its listeners, then the adapter, then
        // the data. Registering the list's observer makes notifyDataSetChanged redraw it.
        programList.setMode(GuideList.MODE_LINEAR);
        programList.setOnGuideListItemSelectedListener(programSelectedListener);
        programList.setOnItemViewChangedListener(programAdapter);
        programList.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (programList.isAnimationInProgress())
                    return;

                int pos = programList.getCurItemIndex();
                final ProgramGuideItem item = programAdapter.getItem(pos);

                // A PIN is required for a live program on a channel that fails its advisory check,
                // or for an archived program that fails its own check. Otherwise playProgram runs
                // directly.
                if((programAdapter.checkLive(pos) && !channelAdapter.getItem(channelGuideList.getCurItemIndex()).checkAdvisory())
                    || (item.recentAirTime.archived && !item.checkAdvisory()))
                {
                    final Dialog dialog = DialogBuilder.getPinDialog(TvGuideActivity.this);
                    final EditText et = (EditText) dialog.findViewById(R.id.et_pin);
                    dialog.findViewById(R.id.b_confirm).setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            if (et.getText().toString().equals(TVApp.getSettings().getClientAppSettings().clientCredentials.UserSystemPassword))
                                playProgram();
                            else
                                Toast.makeText(TvGuideActivity.this, getString(R.string.incorrect_pin), Toast.LENGTH_SHORT).show();
                            dialog.dismiss();
                        }
                    });
                    dialog.show();
                }
                else
                    playProgram();
            }
        });
        programList.setAdapter(programAdapter);
        programAdapter.setPrograms(items);
        programAdapter.calculateCurItemPosition();
        programList.setInitialized(true);

        programAdapter.registerDataSetObserver(programList.dataSetObserver);
        programAdapter.notifyDataSetChanged();

        // With no programs there is no page to load.
        if(items.size() == 0)
            return;

        programAdapter.loadNewPage();
    }

    public void playProgram()
    {
        int pos = programList.getCurItemIndex();
        final ProgramGuideItem item = programAdapter.getItem(pos);

        // A live program that is also archived asks whether to play live or from the beginning,
        // using DVR. A live-only program plays live. Anything else goes to playArchivedVideo.
        if(programAdapter.checkLive(pos) && item.recentAirTime.archived)
        {
            DialogBuilder.showYesCancelDialog(this, getString(R.string.dialog_play_live_message), getString(R.string.play_live), new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            PlayProgramUtil.playTvProgram(TvGuideActivity.this, item, ContentType.LiveTV);
                        }
                    }, getString(R.string.play_from_beginning), new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            playArchivedVideo(item);
                        }
                    }
            );
        }
        else if(programAdapter.checkLive(pos))
            PlayProgramUtil.playTvProgram(TvGuideActivity.this, item, ContentType.LiveTV);
        else
            playArchivedVideo(item);
    }

    public void playArchivedVideo(ProgramGuideItem item)
    {
        // Programs without an archived recording are not played.
        if(!item.recentAirTime.archived)
            return;

        PlayProgramUtil.playTvProgram(TvGuideActivity.this, item, ContentType.DVR);
    }

    @Override
    public void onGenreSelected()
    {
        // After a genre change the caption is cleared and the lists are hidden, and channels are
        // loaded again. Since the channel list is already initialised, that load only refreshes
        // it. onBackPressed then hides the options menu if it is visible.
        pathParentText.setText(null);
        arrowView.setVisibility(View.INVISIBLE);
        pathChildText.setText(null);
        channelGuideList.setVisibility(View.INVISIBLE);
        programList.setVisibility(View.INVISIBLE);
        noProgramsView.setVisibility(View.INVISIBLE);
        loadChannels();
        onBackPressed();
    }

    /**
     * Event with no fields. Posting it through EventBus stops the guide loader via onEvent.
     */
    public static class EBStopGuideLoader {}

    /**
     * An existing details fragment for the same program id is opened again with false. Otherwise a
     * new TVProgramDetailsFragment is created for the selected program and opened with true.
     */
    public void openDetailsFragment()
    {
        int itemPos = programList.getCurItemIndex();
        ProgramGuideItem guideItem = programAdapter.getItem(itemPos);

        if(mDetailsFragment != null && (mDetailsFragment == null || mDetailsFragment.getItemId() == guideItem.id))
            super.openDetailsFragment(false);
        else
        {
            mDetailsFragment = TVProgramDetailsFragment.create(guideItem, false);
            super.openDetailsFragment(true);
        }
    }
}
