/*
 * Wraps one level of the genre list with its dots button and optional progress bar, and holds that
 * level's adapter, number and selected position. It also exposes public isOpening, isClosing and
 * isClosed flags for outside code. After inflation it gives the list, progress bar and dots button
 * fresh ids from a counter shared by all containers, so copies inflated from one layout get
 * different ids. getSelectedGenreId reads through the adapter, so setAdapter must come first.
 */
package com.caltaren.app.container.genres;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.caltaren.app.adapter.VodGenresAdapter;
import com.iptvhub.app.R;

import java.util.concurrent.atomic.AtomicInteger;

public class GenresListContainer extends FrameLayout {

    private static final AtomicInteger idCounter = new AtomicInteger(1);
    private View dotsButton;
    private GenresListView genresList;
    private ProgressBar progressBar;
    private int selectedPosition;
    private VodGenresAdapter adapter;
    private int level;
    public boolean isOpening;
    public boolean isClosing;
    public boolean isClosed;

    public GenresListContainer(Context context) {
        super(context);
    }

    public GenresListContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public GenresListContainer(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    protected void onFinishInflate() {
        super.onFinishInflate();
        genresList = (GenresListView) findViewById(R.id.lv_genre);
        genresList.setFocusableInTouchMode(true);

        dotsButton = findViewById(R.id.iv_dots);
        progressBar = (ProgressBar) findViewById(R.id.pb_genre);
        // Ids are replaced before the up and down focus targets are set, so those targets use the
        // new list id and keep vertical focus inside this list.
        genresList.setId(generateViewId());
        if (progressBar != null) {
            progressBar.setId(generateViewId());
        }
        dotsButton.setId(generateViewId());
        genresList.setNextFocusUpId(genresList.getId());
        genresList.setNextFocusDownId(genresList.getId());
    }

    public View getDotsButton() {
        return dotsButton;
    }

    public ListView getGenresList() {
        return genresList;
    }

    public VodGenresAdapter getAdapter() {
        return adapter;
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
        // Only the top level drops left presses right after the list gains focus.
        genresList.setNeedFilterDpadLeft(level == 0);
    }

    public void setAdapter(VodGenresAdapter adapter) {
        this.adapter = adapter;
        getGenresList().setAdapter(adapter);
    }

    public long getSelectedGenreId() {
        return adapter.getItemId(selectedPosition);
    }

    public int getSelectedGenrePosition() {
        return selectedPosition;
    }

    public void setSelectedGenrePosition(int selectedPosition) {
        this.selectedPosition = selectedPosition;
    }

    public ProgressBar getProgressBar() {
        return progressBar;
    }

    public boolean isVisible() {
        return getVisibility() == VISIBLE;
    }

    public static int generateViewId() {

        for (;;) {
            // Compare-and-set loop: if another thread changes the counter between the read and the
            // set, the read is retried, so concurrent calls never get the same value before the
            // counter wraps.
            final int result = idCounter.get();
            // aapt-generated IDs have the high byte nonzero; clamp to the range under that.
            int newValue = result + 1;
            if (newValue > 0x00FFFFFF) {
                newValue = 1; // Roll over to 1, not 0.
            }
            if (idCounter.compareAndSet(result, newValue)) {
                return result;
            }
        }
    }

}
