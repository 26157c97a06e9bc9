/*
 * Builds the TV guide option menu with three spinner rows: genres, channels and blocks. After
 * inflation each row is found by its container, gets its own id and a left-right focus chain, and
 * gets an arrow that turns on touch and turns back on selection. The genres spinner has no adapter
 * at first: a genre load starts during inflation, and onGenresLoaded later fills the spinner and
 * reselects the saved genre filter id. Only genre changes are persisted and reported to the
 * listener; selections in the channels and blocks rows just reset their arrows.
 */
package com.caltaren.app.container.optionsMenu;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.caltaren.app.Settings;
import com.caltaren.app.TVApp;
import com.caltaren.app.adapter.spinner.BaseSpinnerAdapter;
import com.caltaren.app.adapter.spinner.TvGenresSpinnerAdapter;
import com.caltaren.app.api.json.ContentService;
import com.caltaren.app.api.json.JsonService;
import com.caltaren.app.container.SpinnerWithArrow;
import com.caltaren.app.task.genres.ILoadGenresTask;
import com.caltaren.app.task.genres.TaskGetGenres;
import com.iptvhub.app.R;

import java.util.List;

public class TvGuideOptionsMenu extends LinearLayout implements ILoadGenresTask {

    /**
     * Stored by every constructor; onFinishInflate and onGenresLoaded both use it for strings and
     * adapters.
     */
    private Context context;

    private View genresContainer;
    private View channelsContainer;
    private View blockContainer;

    private TextView genresTitle;
    private TextView channelsTitle;
    private TextView blockTitle;

    private SpinnerWithArrow genresSpinner;
    private SpinnerWithArrow channelsSpinner;
    private SpinnerWithArrow blockSpinner;

    private View genresArrow;
    private View channelsArrow;
    private View blockArrow;

    /**
     * Told through onGenreSelected only after a new genre id has been saved; it may be null.
     */
    private ITvGuideOptionsMenu listener;

    public TvGuideOptionsMenu(Context context, AttributeSet attrs) {
        super(context, attrs);
        setContext(context);
    }

    public TvGuideOptionsMenu(Context context) {
        super(context);
        setContext(context);
    }

    public TvGuideOptionsMenu(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setContext(context);
    }

    /**
     * Each spinner is checked and closed on its own, so any number of open rows are handled in one
     * call; it needs onFinishInflate to have set all three fields.
     */
    public void closeSpinners() {

        if (genresSpinner.isOpened()) {
            genresSpinner.onClose();
        }

        if (channelsSpinner.isOpened()) {
            channelsSpinner.onClose();
        }

        if (blockSpinner.isOpened()) {
            blockSpinner.onClose();
        }

    }

    public boolean isAnySpinnerOpen() {
        return genresSpinner.isOpened()
                || channelsSpinner.isOpened()
                || blockSpinner.isOpened();
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        //Genres
        genresContainer = findViewById(R.id.vg_option_genres);
        // All three rows share the same child ids, so each lookup is done within its own container
        // to get the right views.
        genresTitle = (TextView) genresContainer.findViewById(R.id.tv_spinner_title);

        genresTitle.setText(context.getString(R.string.option_genres));
        genresSpinner = (SpinnerWithArrow) genresContainer.findViewById(R.id.spinner);
        genresArrow = genresContainer.findViewById(R.id.iv_spinner_arrow);

        // Starts loading TV genres and registers this menu for the result; the genres spinner has
        // no adapter until onGenresLoaded runs.
        TaskGetGenres task = new TaskGetGenres(context, JsonService.ContentGenreType.TVGenreType);
        task.setOnGenresLoadedListener(this);
        task.execute((Void) null);

        genresSpinner.setId(R.id.s_genres);
        // The right and left ids chain the rows as genres, channels, blocks, with each end
        // pointing to itself, while up and down stay on the same spinner.
        genresSpinner.setNextFocusRightId(R.id.s_channels);
        genresSpinner.setNextFocusLeftId(R.id.s_genres);
        genresSpinner.setNextFocusUpId(R.id.s_genres);
        genresSpinner.setNextFocusDownId(R.id.s_genres);

        genresSpinner.setArrow(genresArrow);
        genresSpinner.setAnimationDirection(SpinnerWithArrow.DIRECTION_UP);

        genresSpinner.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Turns the arrow a quarter turn on touch release; returning false leaves the
                // event unconsumed, so the spinner still handles it.
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    genresArrow.animate().rotation(90);
                }
                return false;
            }
        });

        genresSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                genresArrow.animate().rotation(0);

                // Compares the saved filter id with the selected item's id, so reselecting the
                // current genre saves nothing and does not notify. For example, with 5 saved,
                // selecting the item with id 5 does nothing, while selecting id 7 stores 7 and
                // calls onGenreSelected.
                long filterId = TVApp.getSettings().getGenreFilterId();

                if (filterId != id) {
                    // The long item id is narrowed to int before it is stored under the genre
                    // filter key.
                    TVApp.getSettings().saveInt(Settings.KEY_TV_GENRE_FILTER_ID, (int) id);
                    if (listener != null) {
                        listener.onGenreSelected();
                    }
                }

            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                genresArrow.animate().rotation(0);
            }
        });

        //Channels
        channelsContainer = findViewById(R.id.vg_option_channels);
        channelsTitle = (TextView) channelsContainer.findViewById(R.id.tv_spinner_title);

        channelsTitle.setText(context.getString(R.string.option_channels));
        channelsSpinner = (SpinnerWithArrow) channelsContainer.findViewById(R.id.spinner);

        channelsSpinner.setId(R.id.s_channels);
        channelsSpinner.setNextFocusRightId(R.id.s_blocks);
        channelsSpinner.setNextFocusLeftId(R.id.s_genres);
        channelsSpinner.setNextFocusUpId(R.id.s_channels);
        channelsSpinner.setNextFocusDownId(R.id.s_channels);

        // The channels options come from a string array, so this row is usable at once, unlike
        // genres.
        BaseSpinnerAdapter channelsAdapter = new BaseSpinnerAdapter(context, R.array.channels);
        channelsSpinner.setAdapter(channelsAdapter);

        channelsArrow = channelsContainer.findViewById(R.id.iv_spinner_arrow);

        channelsSpinner.setArrow(channelsArrow);
        channelsSpinner.setAnimationDirection(SpinnerWithArrow.DIRECTION_UP);

        channelsSpinner.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    channelsArrow.animate().rotation(90);
                }
                return false;
            }
        });

        channelsSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Selecting a channel option only resets the arrow; it is neither saved nor
                // reported.
                channelsArrow.animate().rotation(0);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                channelsArrow.animate().rotation(0);
            }
        });

        //Blocks
        blockContainer = findViewById(R.id.vg_option_block);
        blockTitle = (TextView) blockContainer.findViewById(R.id.tv_spinner_title);

        blockTitle.setText(context.getString(R.string.option_block));
        blockSpinner = (SpinnerWithArrow) blockContainer.findViewById(R.id.spinner);

        blockSpinner.setId(R.id.s_blocks);
        // Blocks is the right end of the focus chain, so right points to itself and left leads
        // back to channels.
        blockSpinner.setNextFocusRightId(R.id.s_blocks);
        blockSpinner.setNextFocusLeftId(R.id.s_channels);
        blockSpinner.setNextFocusUpId(R.id.s_blocks);
        blockSpinner.setNextFocusDownId(R.id.s_blocks);

        BaseSpinnerAdapter blocksAdapter = new BaseSpinnerAdapter(context, R.array.blocks);
        blockSpinner.setAdapter(blocksAdapter);

        blockArrow = blockContainer.findViewById(R.id.iv_spinner_arrow);
        blockSpinner.setArrow(blockArrow);
        blockSpinner.setAnimationDirection(SpinnerWithArrow.DIRECTION_UP);

        blockSpinner.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    blockArrow.animate().rotation(90);
                }
                return false;
            }
        });

        blockSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Like channels, a block selection only resets the arrow.
                blockArrow.animate().rotation(0);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                blockArrow.animate().rotation(0);
            }
        });

    }

    /**
     * Replaces whatever adapter the genres spinner had with one built from the loaded list, then
     * looks for the saved filter id among the item ids. With 5 saved and id 5 at index 2, it
     * selects index 2 and stops at that first match; if no id matches, the spinner keeps its
     * default selection.
     */
    @Override
    public void onGenresLoaded(List<ContentService.ContentGenre> contentGenres) {
        TvGenresSpinnerAdapter adapter = new TvGenresSpinnerAdapter(context);
        adapter.setGenres(contentGenres);

        genresSpinner.setAdapter(adapter);

        long currentFilteredGenreId = TVApp.getSettings().getGenreFilterId();

        for (int i = 0; i < adapter.getCount(); i++) {
            if (currentFilteredGenreId == adapter.getItemId(i)) {
                genresSpinner.setSelection(i);
                break;
            }
        }
    }

    @Override
    public void onLoadError(int errorCode) {

    }

    @Override
    public void onCanceled() {

    }

    /**
     * Always sends focus to the genres spinner, whatever the direction, and returns true without
     * checking whether the spinner took focus.
     */
    @Override
    public boolean requestFocus(int direction, Rect previouslyFocusedRect) {
        genresSpinner.requestFocus();
        return true;
    }

    /**
     * Can be called before or after inflation, because the selection handler reads the field each
     * time it runs.
     */
    public void setOnOptionSelectedListener(ITvGuideOptionsMenu listener) {
        this.listener = listener;
    }

    private void setContext(Context context) {
        this.context = context;
    }

}
