/*
 * Drives a four-level genre browser: each list slides in from the left, and each deeper list is
 * filtered to the children of the genre clicked in the list before it. Lists not in use either
 * collapse to a narrow dots strip or are hidden off screen, and the content area slides to sit
 * after the rightmost list. Focus, selection and click listeners on each list feed selectGenre and
 * scheduleGenreLoad, which post one shared ContentLoadRunnable to refresh the breadcrumb path and
 * call the subclass's loadContentPage. currentLevel, activeLevel, mGenre2LoadId and
 * lastLoadedGenreId are shared by all these paths, so every open, close and load step reads and
 * updates the same state.
 */
package com.caltaren.app.activity;

import android.animation.Animator;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.caltaren.app.adapter.VodGenresAdapter;
import com.caltaren.app.api.json.ContentService;
import com.caltaren.app.api.json.JsonService;
import com.caltaren.app.container.genres.GenresListContainer;
import com.caltaren.app.task.BaseTask;
import com.caltaren.app.task.genres.ILoadGenresTask;
import com.caltaren.app.utils.AnimationTools;
import com.caltaren.app.utils.Logger;
import com.iptvhub.app.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Subclasses supply the content type, the view that takes focus to the right of the genres, and
 * the page loading; the genre task reports back through onGenresLoaded, onLoadError and
 * onCanceled.
 */
public abstract class GenresActivity extends DetailsContainingActivity implements ILoadGenresTask {
    public static final int ALPHA_ANIMATE_DURATION = 1000;
    /**
     * Indexed by level: each container is stored at the index it receives through setLevel, and
     * level 0 is the root list.
     */
    protected GenresListContainer[] mContainers = new GenresListContainer[4];
    /**
     * Breadcrumb views, one per level; their texts are staged in mPathTexts by setPathText and are
     * copied into the views only when ContentLoadRunnable runs.
     */
    private TextView[] mPathViews = new TextView[4];
    private String[] mPathTexts = new String[4];
    /**
     * Arrow i-1 sits before path view i, so four path views need three arrows; an arrow is shown
     * only when its level's text is non-null.
     */
    private View[] mArrowViews = new View[3];
    private View mContentContainer;

    private Handler mHandler = new Handler();
    /**
     * One runnable is shared by every load; each scheduling call removes pending callbacks first,
     * so at most one load is ever queued.
     */
    private ContentLoadRunnable mLoadRunnable = new ContentLoadRunnable();

    private DecelerateInterpolator mInterpolator = new DecelerateInterpolator(1.5f);
    /**
     * Pixel sizes read from dimen resources in onPostCreate; all x positions of the lists and the
     * content container are computed from them.
     */
    private float mListWidth;
    private float mContentMarginLeft;
    private float mDotsWidth;

    //info views
    protected View mVgInfoContainer;
    protected View mPbInfoLine;

    protected List<ContentService.ContentGenre> mAllGenres;
    /**
     * Level of the deepest open list; closeAllLists and reopenLists switch on it.
     */
    private int currentLevel;
    /**
     * Genre last passed to loadContentPage; scheduleGenreLoad and the click listener compare
     * against it to skip reloading the same genre.
     */
    private long lastLoadedGenreId;
    /**
     * Genre the next run of mLoadRunnable will load; it is set before the runnable is posted.
     */
    protected long mGenre2LoadId;
    protected boolean mContentIsLoading;
    /**
     * Mirrors currentLevel whenever openList or closeList moves the path; updateFocusPaths reads
     * it.
     */
    private int activeLevel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        mMenu.setMenuListener(this);
        mListWidth = getResources().getDimension(R.dimen.genres_list_width);
        mContentMarginLeft = getResources().getDimension(R.dimen.genres_content_relative_margin_left);
        mDotsWidth = getResources().getDimension(R.dimen.genres_dots_width);

        mContentContainer = findViewById(R.id.vg_content_container);

        // Order matters: the second, third and fourth setups point their list's left focus at the
        // previous container's ListView, so that container must already be in mContainers.
        setupFirstList();
        setupSecondList();
        setupThirdList();
        setupFourthList();
        bindInfoViews();
        // Opening the root list with updatePath sets currentLevel to 0 and places the content
        // container just after that list.
        openList(mContainers[0], true, true);
    }

    @Override
    public void onGenresLoaded(List<ContentService.ContentGenre> genres) {
        // The full flat list is kept because every deeper list is filtered from it by parent id
        // when a genre is clicked.
        mAllGenres = new ArrayList<ContentService.ContentGenre>(genres.size());
        mAllGenres.addAll(genres);
        // The root list is filtered with parent id 0.
        mContainers[0].getAdapter().filterAndSetGenres(genres, 0);
        AnimationTools.showProgress(false, mContainers[0].getGenresList(), mContainers[0].getProgressBar(), true);
        // After 400 ms the root list's first item is loaded at once, with no debounce, and with
        // loadContent false passed on as showInBaseView.
        mContainers[0].getGenresList().postDelayed(new Runnable() {
            @Override
            public void run() {
                mHandler.removeCallbacks(mLoadRunnable);
                mPbInfoLine.setVisibility(View.GONE);
                mGenre2LoadId = mContainers[0].getAdapter().getItemId(0);
                mLoadRunnable.loadContent = false;
                mHandler.post(mLoadRunnable);
            }
        }, 400);
    }

    @Override
    public void onLoadError(int code) {
        switch (code) {
            // RESULT_NO_INTERNET triggers relogin. Any other error hands focus to the menu.
            case BaseTask.RESULT_NO_INTERNET:
                relogin();
                break;
            default:
                // The menu's descendants are made focusable again before it takes focus.
                mMenu.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
                mMenu.requestFocus();

        }
    }

    /**
     * INVISIBLE, unlike GONE, keeps the info container's layout space, so views around it do not
     * shift while content loads.
     */
    protected void showContent(boolean show) {

        if (show) {
            mVgInfoContainer.setVisibility(View.VISIBLE);
        } else {
            mVgInfoContainer.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Points the active list's right focus at the subclass's target view; the log line calls
     * findViewById on that id, so the id must exist in the layout.
     */
    protected void updateFocusPaths() {
        int nextId = getNextFocusableViewAfterGenres();
        mContainers[activeLevel].getGenresList().setNextFocusRightId(nextId);
        Logger.e(findViewById(nextId).hasFocusable() + ";" + findViewById(nextId).getVisibility() + ";" + findViewById(nextId).getClass().getName());
    }

    /**
     * Example: with currentLevel 2, list 2 collapses to its dots and updates the dots alphas for
     * level 2, while lists 1 and 0 are hidden.
     */
    public void closeAllLists() {
        // Falls through from currentLevel down: the list at currentLevel collapses to its dots
        // strip and updates the level, the lists below it are hidden.
        switch (currentLevel) {
            case 3:
                closeList(mContainers[3], currentLevel != 3, currentLevel == 3);
            case 2:
                closeList(mContainers[2], currentLevel != 2, currentLevel == 2);
            case 1:
                closeList(mContainers[1], currentLevel != 1, currentLevel == 1);
            case 0:
                closeList(mContainers[0], currentLevel != 0, currentLevel == 0);
        }
    }

    /**
     * The next list is refiltered only when its stored parent id differs from mGenre2LoadId; the
     * click listener sets that field to the clicked id first, so clicking the same genre again
     * keeps the list as it is.
     */
    protected void onGenreClick(GenresListContainer listToOpen, long parentGenreId) {
        openList(listToOpen, true, true);
        if (listToOpen.getAdapter().getParentGenreId() == mGenre2LoadId) return;
        listToOpen.getAdapter().filterAndSetGenres(mAllGenres, parentGenreId);
    }

    protected abstract int getNextFocusableViewAfterGenres();

    protected abstract void loadContentPage(long genreId, boolean showInBaseView);

    protected abstract JsonService.ContentType getScreenContentType();

    /**
     * Slides a container to x = level * mListWidth; for example, level 2 lands at 2 * mListWidth.
     * The isOpening flag, set by the listener, makes a second call during the animation a no-op.
     */
    protected void openList(final GenresListContainer listContainer, final boolean focus, boolean updatePath) {
        if (listContainer.isOpening) return;
        float targetX = 0 + listContainer.getLevel() * mListWidth;
        listContainer.animate().x(targetX).setDuration(200).setInterpolator(mInterpolator).setListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                listContainer.isOpening = true;
                listContainer.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                listContainer.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
                listContainer.getGenresList().setFocusable(true);
                listContainer.getDotsButton().setFocusable(false);
                if (focus) {
                    listContainer.getGenresList().requestFocus();
                }
                listContainer.isOpening = false;
                listContainer.isClosed = false;
                mMenu.setNextFocusRightId(listContainer.getGenresList().getId());
                if (listContainer.getGenresList().getSelectedItemPosition() != AdapterView.INVALID_POSITION) {
                    selectGenre(listContainer.getLevel(), listContainer.getGenresList().getSelectedItemPosition(),
                            listContainer.getGenresList().getSelectedItemId());
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                listContainer.isOpening = false;
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
                listContainer.isOpening = true;
            }
        });
        // Only the call for the new deepest level should pass updatePath, because it moves
        // currentLevel, the content container and the dots alphas; reopenLists passes true for the
        // last list only.
        if (updatePath) {
            currentLevel = listContainer.getLevel();
            // The content container moves to just after this list: (level + 1) * mListWidth +
            // mContentMarginLeft.
            mContentContainer.animate().setDuration(200).setInterpolator(mInterpolator).x((listContainer.getLevel() + 1) * mListWidth +
                    mContentMarginLeft);
            updateDotsAlpha(listContainer.getLevel());
            listContainer.getGenresList().setNextFocusRightId(getNextFocusableViewAfterGenres());
            activeLevel = currentLevel;
        }
    }

    /**
     * Returns false and does nothing when the list is already closed or closing, so the repeated
     * calls made by closeAllLists and closeListsBelow are harmless. With hide, the list moves
     * fully off screen to -mListWidth; otherwise mDotsWidth pixels of it stay visible.
     */
    public boolean closeList(final GenresListContainer listContainer, final boolean hide, final boolean updateCurrentLevel) {
        if (listContainer.isClosed || listContainer.isClosing) return false;
        listContainer.animate().x(-mListWidth + (hide ? 0f : mDotsWidth)).setDuration(200).setInterpolator(mInterpolator).setListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                listContainer.getGenresList().setFocusable(false);
                // The dots button takes focus only when the list is collapsed to dots, not when it
                // is hidden.
                listContainer.getDotsButton().setFocusable(!hide);
                listContainer.getDotsButton().animate().alpha(1f).setDuration(ALPHA_ANIMATE_DURATION);
                listContainer.isClosing = true;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                listContainer.setVisibility(hide ? View.INVISIBLE : View.VISIBLE);
                // A collapsed list hands D-pad navigation to its dots: the menu's right focus and
                // the next view's left focus both point at the dots button.
                if (!hide) {
                    mMenu.setNextFocusRightId(listContainer.getDotsButton().getId());
                    int nextViewID = getNextFocusableViewAfterGenres();
                    findViewById(nextViewID).setNextFocusLeftId(listContainer.getDotsButton().getId());
                    listContainer.getDotsButton().setOnKeyListener(new MenuKeyListener());
                } else if (updateCurrentLevel) {
                    // A hidden list that was the current level resets its selection to the top,
                    // and the menu's right focus moves to the parent list.
                    listContainer.getGenresList().setSelection(0);
                    mMenu.setNextFocusRightId(mContainers[listContainer.getLevel() - 1].getGenresList().getId());
                }
                listContainer.isClosing = false;
                listContainer.isClosed = true;
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                listContainer.isClosing = false;
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
                listContainer.isClosing = true;
            }
        });
        if (updateCurrentLevel) {
            int level = listContainer.getLevel();
            // When hiding, the content container goes to level * mListWidth + margin, right where
            // the parent list ends; for example, hiding level 2 puts it at 2 * mListWidth +
            // margin. When collapsing, it goes to mDotsWidth + margin.
            mContentContainer.animate().setDuration(200).setInterpolator(mInterpolator).x((hide ? listContainer.getLevel() * mListWidth : 0f)
                    + (hide ? 0f : mDotsWidth) + mContentMarginLeft);
            if (hide) {
                // Hiding the current list makes its parent the current level, and the parent
                // list's right focus is pointed at the content view again.
                currentLevel = listContainer.getLevel() - 1;
                if (level > 0) {
                    mContainers[level - 1].getGenresList().setNextFocusRightId(getNextFocusableViewAfterGenres());
                }
                updateDotsAlpha(level - 1);
                activeLevel = level - 1;
            } else {
                updateDotsAlpha(level);
            }
        }
        return true;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        return super.dispatchKeyEvent(event);
    }

    /**
     * Starts far off screen at x = -10000 and is marked closed, so the first closeList call is a
     * no-op and the first openList slides it in. Unlike levels 0 to 2, this list gets no focus
     * listener.
     */
    private void setupFourthList() {
        VodGenresAdapter adapter = new VodGenresAdapter(this, getScreenContentType());
        mContainers[3] = (GenresListContainer) findViewById(R.id.lv4);
        mContainers[3].setX(-10000f);
        mContainers[3].getDotsButton().setOnClickListener(mDotsClickListener);
        mContainers[3].getDotsButton().setNextFocusRightId(getNextFocusableViewAfterGenres());
        mContainers[3].getDotsButton().setNextFocusLeftId(mMenu.getId());
        mContainers[3].getDotsButton().setOnKeyListener(new MenuKeyListener());
        mContainers[3].setBackgroundResource(R.color.bg_subgenres_list);
        mContainers[3].setLevel(3);
        mContainers[3].setAdapter(adapter);
        mContainers[3].isClosed = true;
        ListView list = mContainers[3].getGenresList();
        list.setOnItemClickListener(new ListItemClickListener(3));
        list.setOnItemSelectedListener(new ListItemSelectedListener(3));
        list.setOnKeyListener(new PreviousListKeyListener(3));
        mContainers[3].getGenresList().setNextFocusLeftId(mContainers[2].getGenresList().getId());
    }

    /**
     * The root list is neither moved off screen nor marked closed, because onPostCreate opens it
     * straight away; the menu's right focus starts on it.
     */
    private void setupFirstList() {
        mContainers[0] = (GenresListContainer) findViewById(R.id.lv1);
        mContainers[0].setLevel(0);
        mContainers[0].setBackgroundResource(R.color.bg_genres_list);
        VodGenresAdapter adapter = new VodGenresAdapter(this, getScreenContentType());
        mContainers[0].setAdapter(adapter);
        mContainers[0].getDotsButton().setOnClickListener(mDotsClickListener);
        mContainers[0].getDotsButton().setNextFocusRightId(getNextFocusableViewAfterGenres());
        mContainers[0].getDotsButton().setNextFocusLeftId(mMenu.getId());
        mContainers[0].getDotsButton().setOnKeyListener(new MenuKeyListener());
        ListView list = mContainers[0].getGenresList();
        list.setOnItemClickListener(new ListItemClickListener(0));
        list.setOnItemSelectedListener(new ListItemSelectedListener(0));
        list.setOnFocusChangeListener(new ListFocusListener(0));
        list.setOnKeyListener(new PreviousListKeyListener(0));
        mMenu.setNextFocusRightId(mContainers[0].getGenresList().getId());
    }

    private void bindInfoViews() {
        mVgInfoContainer = findViewById(R.id.vg_info_container);
        mPbInfoLine = findViewById(R.id.pb_info_line);
        mPathViews[0] = (TextView) findViewById(R.id.tv_path_parent);
        mPathViews[1] = (TextView) findViewById(R.id.tv_path_2nd_list);
        mPathViews[2] = (TextView) findViewById(R.id.tv_path_3rd_list);
        mPathViews[3] = (TextView) findViewById(R.id.tv_path_4th_list);
        mArrowViews[0] = findViewById(R.id.iv_arrow_1);
        mArrowViews[1] = findViewById(R.id.iv_arrow_2);
        mArrowViews[2] = findViewById(R.id.iv_arrow_3);
    }

    /**
     * Copies the staged path texts into the views, sets the arrows, and calls loadContentPage with
     * loadContent as showInBaseView. The flag is set before each post: false for the initial and
     * the debounced loads, true for a click on a leaf.
     */
    private class ContentLoadRunnable implements Runnable {
        boolean loadContent;

        @Override
        public void run() {
            for (int i = 0; i < mPathTexts.length; i++) {
                mPathViews[i].setText(mPathTexts[i]);
                // Example: texts {A, B, null, null} show arrow 0 and hide arrows 1 and 2.
                if (i > 0) {
                    mArrowViews[i - 1].setVisibility(mPathTexts[i] == null ? View.GONE : View.VISIBLE);
                }
            }
            loadContentPage(mGenre2LoadId, loadContent);
            // Recorded after the load is requested so that later selections of the same genre can
            // skip it.
            lastLoadedGenreId = mGenre2LoadId;
        }
    }

    /**
     * Opens every level from the root up to currentLevel; only the deepest call passes updatePath,
     * so currentLevel, the content position and the dots alphas are computed once, for that level.
     */
    private void reopenLists() {
        switch (currentLevel) {
            case 3:
                openList(mContainers[0], true, false);
                openList(mContainers[1], true, false);
                openList(mContainers[2], true, false);
                openList(mContainers[3], true, true);
                break;
            case 2:
                openList(mContainers[0], true, false);
                openList(mContainers[1], true, false);
                openList(mContainers[2], true, true);
                break;
            case 1:
                openList(mContainers[0], true, false);
                openList(mContainers[1], true, true);
                break;
            case 0:
                openList(mContainers[0], true, true);
        }
    }

    /**
     * Clicking the dots of any container brings back the whole chain of lists up to currentLevel.
     */
    private View.OnClickListener mDotsClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            reopenLists();
        }
    };

    /**
     * Set up like the fourth list but with a focus listener; its left focus points to list 1,
     * which must already be set up.
     */
    private void setupThirdList() {
        VodGenresAdapter adapter = new VodGenresAdapter(this, getScreenContentType());
        mContainers[2] = (GenresListContainer) findViewById(R.id.lv3);
        mContainers[2].setX(-10000f);
        mContainers[2].getDotsButton().setOnClickListener(mDotsClickListener);
        mContainers[2].getDotsButton().setNextFocusRightId(getNextFocusableViewAfterGenres());
        mContainers[2].getDotsButton().setNextFocusLeftId(mMenu.getId());
        mContainers[2].getDotsButton().setOnKeyListener(new MenuKeyListener());

        mContainers[2].setBackgroundResource(R.color.bg_genres_list);
        mContainers[2].setLevel(2);
        mContainers[2].setAdapter(adapter);
        mContainers[2].isClosed = true;
        ListView list = mContainers[2].getGenresList();
        list.setOnItemClickListener(new ListItemClickListener(2));
        list.setOnItemSelectedListener(new ListItemSelectedListener(2));

        list.setOnFocusChangeListener(new ListFocusListener(2));
        list.setOnKeyListener(new PreviousListKeyListener(2));
        mContainers[2].getGenresList().setNextFocusLeftId(mContainers[1].getGenresList().getId());

    }

    /**
     * Starts off screen and closed, like the deeper lists; its left focus points to the root list,
     * which must be set up first.
     */
    private void setupSecondList() {
        mContainers[1] = (GenresListContainer) findViewById(R.id.lv2);
        mContainers[1].setBackgroundResource(R.color.bg_subgenres_list);
        mContainers[1].setLevel(1);
        mContainers[1].setX(-10000f);
        mContainers[1].getDotsButton().setOnClickListener(mDotsClickListener);
        mContainers[1].getDotsButton().setNextFocusRightId(getNextFocusableViewAfterGenres());
        mContainers[1].getDotsButton().setNextFocusLeftId(mMenu.getId());
        mContainers[1].getDotsButton().setOnKeyListener(new MenuKeyListener());

        mContainers[1].isClosed = true;
        VodGenresAdapter adapter = new VodGenresAdapter(this, getScreenContentType());
        ListView list = mContainers[1].getGenresList();
        mContainers[1].setAdapter(adapter);
        list.setOnItemClickListener(new ListItemClickListener(1));
        list.setOnItemSelectedListener(new ListItemSelectedListener(1));
        list.setOnFocusChangeListener(new ListFocusListener(1));
        list.setOnKeyListener(new PreviousListKeyListener(1));
        mContainers[1].getGenresList().setNextFocusLeftId(mContainers[0].getGenresList().getId());
    }

    /**
     * The table holds one row of four alphas per level i, in the order containers 3, 2, 1, 0, so i
     * must lie in 0..3. Example: i = 3 reads indices 12 to 15, giving 0.5, 0.25, 0.12 and 0.05; i
     * = 0 gives 0.5 to all four.
     */
    private void updateDotsAlpha(int i) {
        float[] alphas = new float[]{0.5f, 0.5f, 0.5f, 0.5f, 0.5f, 0.5f, 0.5f, 0.12f, 0.5f, 0.5f, 0.25f, 0.12f, 0.5f, 0.25f, 0.12f, 0.05f};
        mContainers[3].getDotsButton().animate().alpha(alphas[i * 4 + 0]).setDuration(ALPHA_ANIMATE_DURATION);
        mContainers[2].getDotsButton().animate().alpha(alphas[i * 4 + 1]).setDuration(ALPHA_ANIMATE_DURATION);
        mContainers[1].getDotsButton().animate().alpha(alphas[i * 4 + 2]).setDuration(ALPHA_ANIMATE_DURATION);
        mContainers[0].getDotsButton().animate().alpha(alphas[i * 4 + 3]).setDuration(ALPHA_ANIMATE_DURATION);
    }

    @Override
    public void onCanceled() {
        // Hides the root progress bar as onGenresLoaded does, but passes false instead of true as
        // the last argument.
        AnimationTools.showProgress(false, mContainers[0].getGenresList(), mContainers[0].getProgressBar(), false);
    }

    /**
     * D-pad left on a list deeper than the root moves focus to the previous level's list and
     * consumes the key; on the root list the key is left to the default handling.
     */
    private class PreviousListKeyListener implements View.OnKeyListener {

        private final int level;

        public PreviousListKeyListener(int level) {
            this.level = level;
        }

        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            if (level > 0 && keyCode == KeyEvent.KEYCODE_DPAD_LEFT && event.getAction() == KeyEvent.ACTION_DOWN) {
                mContainers[level - 1].getGenresList().requestFocus();
                return true;
            }
            return false;
        }
    }

    /**
     * When a list gains focus, the deeper lists close; if the list still holds a stored selection
     * (closeListsBelow resets it to -1), that genre's load is debounced and its path text is
     * staged.
     */
    private class ListFocusListener implements View.OnFocusChangeListener {

        private final int level;

        public ListFocusListener(int level) {
            this.level = level;
        }

        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            if (hasFocus) {
                closeListsBelow(level);
                int position = mContainers[level].getSelectedGenrePosition();
                if (position != -1) {
                    scheduleGenreLoad(mContainers[level].getSelectedGenreId());
                    setPathText(level, mContainers[level].getAdapter().getItem(position).name);
                }
            }
        }
    }

    /**
     * Fires as the D-pad moves the selection: the genre is recorded and its delayed load is
     * scheduled, then the deeper lists close.
     */
    private class ListItemSelectedListener implements AdapterView.OnItemSelectedListener {

        private final int level;

        public ListItemSelectedListener(int level) {
            this.level = level;
        }

        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            selectGenre(level, position, id);
            closeListsBelow(level);
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {

        }
    }

    /**
     * The deeper lists close first. A genre with children opens the next list, filtered to its
     * children, and schedules a delayed load of the clicked genre. A leaf, or any genre clicked on
     * the last level (level < 3 fails there), loads immediately unless it is already the last
     * loaded genre.
     */
    private class ListItemClickListener implements AdapterView.OnItemClickListener {

        private final int level;

        public ListItemClickListener(int level) {
            this.level = level;
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            closeListsBelow(level);
            VodGenresAdapter adapter = (VodGenresAdapter) ((ListView) parent).getAdapter();
            // Set before onGenreClick, whose parent-id check compares against this id.
            mGenre2LoadId = id;
            if (adapter.getItem(position).hasChildren() && level < mContainers.length - 1) {
                onGenreClick(mContainers[level + 1], mGenre2LoadId);
                selectGenre(level, position, id);
                return;
            }
            //в любом случае, если не с чем взаимодействовать, пытаемся загружать список
            //если жанр тот же что и стоит, то выходим
            if (mGenre2LoadId == lastLoadedGenreId) return;
            // Selected first, so the delayed load it schedules is replaced by this immediate one.
            selectGenre(level, position, id);
            // Cancels the delayed run that selectGenre just posted, then posts an immediate one
            // with loadContent true.
            mHandler.removeCallbacks(mLoadRunnable);
            mPbInfoLine.setVisibility(View.GONE);
            mLoadRunnable.loadContent = true;
            mHandler.post(mLoadRunnable);
        }
    }

    /**
     * Debounces loads: each call cancels the pending run and restarts the 900 ms delay, so
     * scrolling quickly through a list loads only the genre where the selection rests. Reselecting
     * the last loaded genre just shows the content again without loading.
     */
    private void scheduleGenreLoad(long genreId) {
        mHandler.removeCallbacks(mLoadRunnable);
        mPbInfoLine.setVisibility(View.GONE);
        mGenre2LoadId = genreId;
        if (mGenre2LoadId == lastLoadedGenreId) {
            showContent(true);
            return;
        }
        showContent(false);
        mLoadRunnable.loadContent = false;
        mHandler.postDelayed(mLoadRunnable, 900);
    }

    /**
     * Attached to the dots buttons: D-pad left moves focus to the menu and consumes the key.
     */
    private class MenuKeyListener implements View.OnKeyListener {
        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT && event.getAction() == KeyEvent.ACTION_DOWN) {
                mMenu.requestFocus();
                return true;
            }
            return false;
        }
    }

    /**
     * Stages the text for one level and clears every deeper level; for example, level 1 sets
     * texts[1] and nulls texts[2] and texts[3], which later hides arrows 1 and 2.
     */
    private void setPathText(int level, String str) {
        mPathTexts[level] = str;
        for (int i = level + 1; i < mPathTexts.length; i++) {
            mPathTexts[i] = null;
        }
    }

    /**
     * Records the position in the container, checks the item in the ListView, schedules the
     * debounced load and stages the path text; ListFocusListener later replays the stored
     * position.
     */
    private void selectGenre(int level, int position, long id) {
        mContainers[level].setSelectedGenrePosition(position);
        mContainers[level].getGenresList().setItemChecked(position, true);
        scheduleGenreLoad(id);
        setPathText(level, mContainers[level].getAdapter().getItem(position).name);
    }

    /**
     * закрываем списки ниже level
     */
    private void closeListsBelow(int level) {
        // Runs from the deepest list up to level + 1, hiding each one; only the list directly
        // below level updates currentLevel. Example: level 0 closes lists 3 and 2 without an
        // update, then list 1 with one, so currentLevel becomes 0. Each closed list's stored
        // selection is cleared to -1.
        for (int i = mContainers.length - 1; i > level; i--) {
            closeList(mContainers[i], true, i - 1 == level);
            mContainers[i].setSelectedGenrePosition(-1);
            mContainers[i].getGenresList().setItemChecked(-1, true);
        }
    }
}
