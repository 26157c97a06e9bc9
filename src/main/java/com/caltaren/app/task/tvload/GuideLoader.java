/*
 * Loads TV guide data for a list of channels and dates on one background thread at a time, serving
 * explicit requests first and filling the cache between them. Each thread serves at most one
 * queued request, from the database when the cache is fresh and non-empty, or from the network
 * otherwise. It then loads every date of the current channel, then every date of every channel,
 * checking between steps whether to yield. Callbacks are posted to a Handler and forwarded to the
 * ITVLoader listener. The step counters live on the loader, so each new thread resumes where the
 * last one stopped.
 */
package com.caltaren.app.task.tvload;

import android.content.Context;
import android.os.Handler;
import android.text.format.DateFormat;
import android.util.Log;

import com.caltaren.app.Settings;
import com.caltaren.app.TVApp;
import com.caltaren.app.api.json.BaseRequestObject;
import com.caltaren.app.api.json.ContentService;
import com.caltaren.app.api.json.JsonService;
import com.caltaren.app.sqlite.DatabaseHelper;
import com.caltaren.app.utils.DateUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ArrayBlockingQueue;

public class GuideLoader implements GuideLoaderListener {
    /**
     * Created with the no-argument constructor, so the loader must be built on a thread with a
     * Looper; every callback runs on that thread.
     */
    private Handler handler = new Handler();
    private final ITVLoader listener;
    private final Context context;
    /**
     * Holds at most 100 requests; add in requestLoadData throws IllegalStateException once it is
     * full.
     */
    private Queue<LoadRequest> requestQueue = new ArrayBlockingQueue<>(100);
    private List<ContentService.Channel> channels;
    private List<Long> dates;
    private int channelIndex = 0;
    private int dateIndex = 0;
    private int allChannelsDateIndex = 0;
    private volatile GuideLoaderThread loaderThread;
    private int curChannelId;
    /**
     * Set by stopLoad so that a load finishing after the stop starts no new thread; cleared when
     * startLoaderThread creates one.
     */
    private boolean stopped;

    public GuideLoader(Context context, ITVLoader listener, List<ContentService.Channel> channels, List<Long> dates) {
        this.listener = listener;
        this.context = context;
        this.channels = channels;
        // channels must not be empty, and its first channel becomes the current channel. The
        // thread started here finds no request, so it goes straight to background loading.
        this.curChannelId = channels.get(0).id;
        this.dates = dates;
        startLoaderThread();
    }

    @Override
    public void onFinished() {
        loaderThread = null;
        // A request that came after the thread's last check is served by a new thread.
        if (!requestQueue.isEmpty()) {
            startLoaderThread();
        }
    }

    @Override
    public void onInterrupted() {
        loaderThread = null;
        // Any interruption other than stopLoad restarts the thread, so a queued request gets
        // picked up; a thread that stopLoad let go gets no callback.
        startLoaderThread();
    }

    @Override
    public void onLoadStart() {
        if (listener != null) {
            listener.onLoadStart();
        }
    }

    @Override
    public void onLoaded(List<ContentService.ProgramGuideItem> programs, LoadRequest request) {
        if (request != null) {
            if (listener != null) {
                listener.onGuideLoaded(programs, request.channelId, request.fromDate);
            }
        }
        // A thread that is still set is interrupted rather than replaced. Its onInterrupted then
        // starts the next one, which takes the next queued request. A stopped loader starts none.
        if (!stopped) {
            startLoaderThread();
        }
    }

    public void requestLoadData(int channelId, long fromDate, long toDate) {
        // A thread doing background loading is interrupted so it stops at its next step; one still
        // serving its own request is left alone, and the new request waits in the queue.
        if (loaderThread != null && !loaderThread.isActive()) {
            loaderThread.interrupt();
        }
        LoadRequest request = new LoadRequest();
        request.channelId = channelId;
        request.fromDate = fromDate;
        request.toDate = toDate;

        requestQueue.add(request);

        // With a thread already running, the queued request is picked up once checkInterrupted
        // sees the queue non-empty and a successor thread is started.
        if (loaderThread == null) {
            startLoaderThread();
        }
    }

    public void setChannels(List<ContentService.Channel> channels) {
        // The list is copied here, unlike in the constructor, so later changes to the caller's
        // list do not reach the loading loop.
        this.channels = new ArrayList<>(channels);
    }

    public void setCurChannelId(int curChannelId) {
        this.curChannelId = curChannelId;
        // Resetting dateIndex makes the current-channel pass start again at the first date for the
        // new channel.
        dateIndex = 0;
    }

    public void startLoad() {
        if (loaderThread != null) {
            return;
        }
        startLoaderThread();
    }

    public void stopLoad() {
        if (loaderThread != null) {
            loaderThread.interrupt();
            stopped = true;
            loaderThread = null;
        }
    }

    /**
     * When a thread is present, this only interrupts it; its onInterrupted callback then clears
     * the field and calls back here to start the successor. Otherwise a new thread takes the
     * oldest queued request, or none, and runs at priority 3, below the normal 5.
     */
    private void startLoaderThread() {
        if (loaderThread != null) {
            loaderThread.interrupt();
        } else {
            stopped = false;
            loaderThread = new GuideLoaderThread(requestQueue.poll(), context);
            loaderThread.setPriority(3);
            loaderThread.start();
        }
    }

    private class GuideLoaderThread extends Thread {
        private LoadRequest request;
        /**
         * True while serving a request; requestLoadData reads it through isActive to decide
         * whether to interrupt.
         */
        private boolean active;
        private DatabaseHelper databaseHelper;
        private List<ContentService.ProgramGuideItem> programs;

        public GuideLoaderThread(LoadRequest request, Context context) {
            this.request = request;
            // A thread made for a request is active from the start, so requestLoadData does not
            // interrupt it before it runs.
            active = request != null;
            databaseHelper = DatabaseHelper.getInstance();
        }

        /**
         * Runs between load steps. A waiting request makes the thread interrupt itself, so it
         * takes precedence at the next step boundary. A thread that stopLoad has let go stops too:
         * the HTTP client clears an interrupt that comes during a request.
         */
        private boolean checkInterrupted() {
            // A pending request takes precedence over background loading
            if (!requestQueue.isEmpty()) {
                interrupt();
            }
            if (isInterrupted() || loaderThread != this) {
                notifyInterrupted();
                return true;
            }
            return false;
        }

        /**
         * The finished and interrupted callbacks of a thread that stopLoad has let go are dropped,
         * so they don't clear or replace the thread that runs now.
         */
        private void notifyFinished() {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (loaderThread == GuideLoaderThread.this)
                        GuideLoader.this.onFinished();
                }
            });
        }

        private void notifyInterrupted() {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (loaderThread == GuideLoaderThread.this)
                        GuideLoader.this.onInterrupted();
                }
            });
        }

        private void notifyLoaded(final List<ContentService.ProgramGuideItem> programItems) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    GuideLoader.this.onLoaded(programItems, request);
                    request = null;
                }
            });
        }

        private void notifyLoadStart() {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    GuideLoader.this.onLoadStart();
                }
            });
        }

        @Override
        public void run() {
            if (request == null) {
                active = false;
            } else {
                active = true;
                programs = null;
                Log.i("CURRENT_LOAD_GUIDE", "date: " + DateFormat.format("dd.MM.yyyy", request.fromDate).toString() + " channel: " + DatabaseHelper.getInstance().getChannelName(request.channelId, JsonService.ContentType.DVR));
                long currentTime = System.currentTimeMillis();
                // For example, with an allowed age of one hour and a cache written two hours ago,
                // 7200000 ms exceeds 3600000 ms and the guide is fetched. A fresher cache is read
                // from the database and fetched only when it holds no programs.
                if (currentTime - databaseHelper.getProgramsLastCacheTime(request.channelId, request.fromDate) > TVApp.getSettings().getGuideUpdateDiffTime()) {
                    notifyLoadStart();
                    fetchAndStoreGuide(request.channelId, request.fromDate, request.toDate);
                } else {
                    programs = databaseHelper.getPrograms(request.channelId, request.fromDate, request.toDate);
                    if (programs.size() == 0) {
                        notifyLoadStart();
                        fetchAndStoreGuide(request.channelId, request.fromDate, request.toDate);
                    }
                }
                // If the fetch fails, onLoaded receives null from the first branch, or the empty
                // cached list from the second.
                notifyLoaded(programs);
            }
            // From here the thread does background work and counts as idle, so a new request
            // interrupts it.
            active = false;
            if (checkInterrupted()) {
                return;
            }
            while (dateIndex < dates.size()) {
                Log.i("CHANNEL_LOAD_GUIDE", "date: " + DateFormat.format("dd.MM.yyyy", dates.get(dateIndex)).toString() + " channel: " + DatabaseHelper.getInstance().getChannelName(curChannelId, JsonService.ContentType.DVR));
                loadChannelGuide(dateIndex, curChannelId);
                if (checkInterrupted()) {
                    return;
                }
                // dateIndex advances only after a step that was not interrupted, so an interrupted
                // date is revisited by the next thread and fetched again only if its cache is
                // still stale.
                dateIndex++;
            }
            while (allChannelsDateIndex < dates.size()) {
                // channelIndex is reset once it is past the end, which happens after each finished
                // date or when setChannels shrinks the list; otherwise a stopped thread's position
                // within a date is resumed.
                if (channelIndex >= channels.size()) {
                    channelIndex = 0;
                }
                while (channelIndex < channels.size()) {
                    Log.i("ALL_LOAD_GUIDE", "date: " + DateFormat.format("dd.MM.yyyy", dates.get(allChannelsDateIndex)).toString() + " channel: " + channels.get(channelIndex).name);
                    loadChannelGuide(allChannelsDateIndex, channels.get(channelIndex).id);
                    if (checkInterrupted()) {
                        return;
                    }
                    channelIndex++;
                }
                // allChannelsDateIndex is never reset, so once every date has been covered for all
                // channels, later threads skip this pass.
                allChannelsDateIndex++;
            }
            TVApp.getSettings().saveLong(Settings.KEY_LAST_GUIDE_DATA_CLEAR, System.currentTimeMillis());
            notifyFinished();
        }

        public boolean isActive() {
            return active;
        }

        private void loadChannelGuide(int dateIndex, int channelId) {
            try {
                long date = dates.get(dateIndex);
                long now = System.currentTimeMillis();
                long lastCacheTime = databaseHelper.getProgramsLastCacheTime(channelId, date);
                // Only stale entries are fetched, for the range from date to
                // DateUtils.getToTime(date).
                if (now - lastCacheTime > TVApp.getSettings().getGuideUpdateDiffTime()) {
                    fetchAndStoreGuide(channelId, date, DateUtils.getToTime(date));
                }
            } catch (IndexOutOfBoundsException e) {
                e.printStackTrace();
            }
        }

        private void fetchAndStoreGuide(int channelId, long fromDate, long toDate) {
            ContentService.ProgramGuide guide;
            String watchZone = TVApp.getSettings().getWatchZone();
            String streamZone = TVApp.getSettings().getShiftTimeZoneName();
            // Always requested as live TV content with the viewer's watch zone and the stream's
            // shift zone, on API version 2.
            ContentService.GetClientProgramGuide getProgramGuide = ContentService.GetClientProgramGuide.create(TVApp.getSettings().getSsid(), JsonService.ContentType.LiveTV.getValue(), channelId, fromDate, toDate, watchZone, streamZone);
            getProgramGuide.apiVersion = BaseRequestObject.VERSION_2;
            if (getProgramGuide.sendRequest()) {
                guide = getProgramGuide.response;
                programs = guide.items;
                databaseHelper.putProgramsInDb(programs, channelId, fromDate, toDate);
            }
        }
    }
}
