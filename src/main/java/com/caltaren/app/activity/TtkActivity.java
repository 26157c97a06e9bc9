/*
 * Lists the programs of a chosen genre for the ArcPlus content type, page by page, with a details
 * pane, playback and a PIN check for restricted items. onPostCreate starts the genre task, and a
 * chosen genre comes back through loadContentPage, which requests page 1; the adapter then asks
 * for later pages through onNeedNextPage. Every page arrives in onTeletekaLoaded, which drops
 * results whose genre no longer matches mGenre2LoadId and otherwise replaces or appends adapter
 * data. selectedView and selectedPosition are shared by the list listeners, the details pane and
 * the rating update, and are reset when the list loses focus.
 */
package com.caltaren.app.activity;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.caltaren.app.TVApp;
import com.caltaren.app.activity.player.PlayProgramUtil;
import com.caltaren.app.adapter.OnNeedNextPageListener;
import com.caltaren.app.adapter.programs.TeletekaProgramsAdapter;
import com.caltaren.app.api.json.ClientService;
import com.caltaren.app.api.json.ContentService;
import com.caltaren.app.api.json.JsonService;
import com.caltaren.app.boxspecific.BoxSpecificUtils;
import com.caltaren.app.container.menu.MenuContainer;
import com.caltaren.app.fragment.details.TeletekaProgramDetailsFragment;
import com.caltaren.app.task.genres.TaskGetTtkGenres;
import com.caltaren.app.task.genres.TaskGetTtkPrograms;
import com.caltaren.app.utils.AnimationTools;
import com.caltaren.app.utils.DialogBuilder;
import com.caltaren.app.utils.TypefaceTools;
import com.iptvhub.app.R;

public class TtkActivity extends GenresActivity
        implements TaskGetTtkPrograms.OnTeletekaLoadedListener, OnNeedNextPageListener {
    private ListView programsList;
    private TeletekaProgramsAdapter programsAdapter;

    private View noProgramsView;
    private TextView itemCounter;

    /**
     * Uptime in milliseconds when the list last gained focus, used to ignore DPAD right presses
     * that come within 500 ms of it.
     */
    private long lastFocusTime;

    /**
     * The row this screen highlights; it is reset to 0 and null on focus loss and read by
     * openDetailsFragment and updateItemRating.
     */
    private int selectedPosition;
    private View selectedView;

    /**
     * Set by loadContentPage on each load; it decides whether progress changes are animated and
     * whether the list starts at full or half alpha.
     */
    private boolean animateProgress;
    /**
     * Taken from the paging info of page 1 and used as the denominator of the item counter.
     */
    private int totalItems;

    //region SETUP STUFF
    private void setProgramsList() {
        programsList = findViewById(R.id.programsListview);
        programsList.setAdapter(programsAdapter);
        programsList.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Selection changes made while the list is unfocused, such as setSelection(0)
                // after a new genre loads, are ignored, so the dimmed list gets no highlight.
                if (!programsList.hasFocus()) {
                    return;
                }

                // Only one row is highlighted at a time: the previous view is cleared before the
                // new one is marked.
                if (selectedView != null) {
                    programsAdapter.setItemSelected(selectedView, selectedPosition, false);
                }
                
                selectedView = view;
                selectedPosition = position;
                programsAdapter.setItemSelected(selectedView, selectedPosition, true);

                // Position is zero-based, so the fifth of 37 rows shows "5/37".
                itemCounter.setText((position + 1) + "/" + totalItems);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        programsList.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (hasFocus) {
                    // Gaining focus closes the genre lists and the details pane, restores full
                    // alpha and highlights the row the list already has selected.
                    closeAllLists();
                    closeDetailsFragment();

                    programsList.setAlpha(1.0f);

                    selectedView = programsList.getSelectedView();
                    selectedPosition = programsList.getSelectedItemPosition();
                    programsAdapter.setItemSelected(selectedView, selectedPosition, true);

                    itemCounter.setText((programsList.getSelectedItemPosition() + 1) + "/" + totalItems);

                    lastFocusTime = SystemClock.uptimeMillis();
                } else {
                    // Losing focus dims the list to half alpha and forgets the tracked selection.
                    programsList.setAlpha(0.5f);

                    programsAdapter.setItemSelected(selectedView, selectedPosition, false);
                    selectedView = null;
                    selectedPosition = 0;
                }
            }
        });

        programsList.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
                if (keyEvent.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
                    // Every DPAD right key-down is consumed, but details open only after 500 ms of
                    // focus: focus at 1000 and a press at 1300 gives 300, so nothing opens and
                    // focus stays put.
                    if (SystemClock.uptimeMillis() - lastFocusTime > 500) {
                        openDetailsFragment();
                    }

                    return true;
                }

                return false;
            }
        });

        programsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, final int position, long l) {
                // Items that pass the advisory check play at once; any other item needs the PIN
                // typed into the dialog.
                if (programsAdapter.getItem(position).checkAdvisory()) {
                    PlayProgramUtil.playTtkProgram(TtkActivity.this, programsAdapter.getItem(position));
                } else {
                    final Dialog dialog = DialogBuilder.getPinDialog(TtkActivity.this);
                    final EditText pinEditText = dialog.findViewById(R.id.et_pin);
                    dialog.findViewById(R.id.b_confirm).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // The typed text must exactly equal the stored system password; on a
                            // mismatch a toast is shown and nothing plays, and the dialog closes
                            // in both cases.
                            if (pinEditText.getText().toString().equals(TVApp.getSettings().getClientAppSettings().clientCredentials.UserSystemPassword)) {
                                PlayProgramUtil.playTtkProgram(TtkActivity.this, programsAdapter.getItem(position));
                            } else {
                                Toast.makeText(TtkActivity.this, getString(R.string.incorrect_pin), Toast.LENGTH_SHORT).show();
                            }
                            dialog.dismiss();
                        }
                    });
                    dialog.show();
                }
            }
        });
    }
    //endregion

    //region OVERRIDE METHODS
    @Override
    public void checkServiceAvailable() {
        // Only the first ArcPlus service decides: if subscribed the screen stays, otherwise it
        // redirects. If there is no such service, the loop ends and the screen stays open.
        for (ClientService.ClientSubscriptionService subscribedService : TVApp.getSettings().getClientSettings().clientServices) {
            if (subscribedService.serviceContentType == JsonService.ContentType.ArcPlus.getValue()) {
                if (isSubscribed(subscribedService)) {
                    return;
                } else {
                    Intent intent = new Intent(this, SubscriptionActivity.class);
                    // SubscriptionActivity uses this name to mark the matching menu item, and
                    // finish means back does not return here.
                    intent.putExtra(SubscriptionActivity.KEY_CLASS, TtkActivity.class.getName());
                    startActivity(intent);
                    finish();
                    return;
                }
            }
        }
    }

    @Override
    protected JsonService.ContentType getScreenContentType() {
        return JsonService.ContentType.ArcPlus;
    }

    @Override
    protected void loadContentPage(long genreId, boolean animated) {
        // The adapter keeps the genre so that onNeedNextPage can tell whether later page requests
        // still belong to it.
        programsAdapter.setCurGenreId(genreId);
        animateProgress = animated;
        itemCounter.setText(null);
        mContentIsLoading = true;
        showProgress(true);
        programsList.setAlpha(animateProgress ? 1.0f : 0.5f);
        // Always starts at page 1, which makes onTeletekaLoaded replace the data rather than
        // append to it.
        loadPrograms(1, genreId);
    }

    @Override
    public void onBackPressed() {
        // The details fragment gets the back press first; if it does not use it and
        // closeDetailsFragment succeeds, focus returns to the list instead of the screen closing.
        if (mDetailsFragment != null && mDetailsFragment.isVisible()) {
            if (mDetailsFragment.onBackPressed()) {
                return;
            }

            if (closeDetailsFragment()) {
                programsList.requestFocus();
                return;
            }
        }

        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_teleteka);

        noProgramsView = findViewById(R.id.tv_no_programs);

        itemCounter = findViewById(R.id.itemCounterTextView);
        // The adapter must exist before setProgramsList, which attaches it to the list.
        programsAdapter = new TeletekaProgramsAdapter(this);
        programsAdapter.setOnNeedNextPageListener(this);

        setProgramsList();

        TypefaceTools.setAppDefaultTypeface(getWindow().getDecorView());
        // On boxes flagged for the alpha bug, the programs list, whose alpha changes with focus,
        // is drawn in a software layer.
        if (BoxSpecificUtils.hasHardwareAlphaBugSetting()) {
            findViewById(getNextFocusableViewAfterGenres()).setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
    }

    @Override
    public void onMenuClosed() {
        super.onMenuClosed();

        mContainers[0].getGenresList().requestFocus();
    }

    @Override
    public void onNeedNextPage(int nextPage) {
        long genreId = programsAdapter.getCurGenreId();

        // Page requests stop once another genre is loading, so pages of the old genre are never
        // appended to the new list.
        if (mGenre2LoadId != genreId) {
            return;
        }

        loadPrograms(nextPage, genreId);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        mMenu.setItemPicked(MenuContainer.MENU_ITEM_ID_TELETEKA, true);

        if (mMenu.isMenuOpened()) {
            mMenu.setItemSelected(MenuContainer.MENU_ITEM_ID_TELETEKA);
        }
        // The menu is closed whether or not it was open; the item is marked selected only if it
        // was open.
        mMenu.closeMenu();

        // The genre list shows a progress bar until TaskGetTtkGenres reports back to this activity
        // as its listener.
        AnimationTools.showProgress(true,
                mContainers[0].getGenresList(),
                mContainers[0].getProgressBar(),
                false);

        TaskGetTtkGenres ttkGenresTask = new TaskGetTtkGenres(this);
        ttkGenresTask.setOnGenresLoadedListener(this);
        ttkGenresTask.execute(new Void[]{null});
    }

    @Override
    public void onTeletekaLoaded(TaskGetTtkPrograms getTeletekaProgramsTask,
                                 int nextPage, final ContentService.ProgramGuide programGuide) {
        // Results for a genre other than the one being loaded are dropped without touching the
        // list, counter or progress bar.
        if ((getTeletekaProgramsTask.getGenreId() != mGenre2LoadId)) {
            return;
        }
        if (programGuide != null) {
            if (programGuide.paging.pageNumber > 1) {
                programsAdapter.addData(programGuide.items);
                programsAdapter.notifyPageLoaded();

                // The highlight is reapplied on a later pass of the message loop, once the list
                // has laid out the appended rows.
                programsList.post(new Runnable() {
                    @Override
                    public void run() {
                        selectedView = programsList.getSelectedView();
                        programsAdapter.setItemSelected(selectedView, selectedPosition, true);
                    }
                });
            } else {
                // Page 1 replaces the data, jumps to the top and shows "0/total" until the user
                // moves.
                programsAdapter.setData(programGuide);
                programsList.setSelection(0);

                totalItems = programGuide.paging.totalItems;
                itemCounter.setText(0 + "/" + totalItems);
            }
        } else {
            // A null guide clears the list and shows a connection problem message.
            programsAdapter.setData(null);
            Toast.makeText(this,
                    getResources().getString(R.string.connection_problems),
                    Toast.LENGTH_LONG).show();
        }

        // The empty message is hidden only when nextPage is 0 and the guide has items; in every
        // other case it is shown.
        if (nextPage == 0 && programGuide != null && programGuide.items.size() != 0) {
            noProgramsView.setVisibility(View.GONE);
        } else {
            noProgramsView.setVisibility(View.VISIBLE);
        }

        // Reached for every result of the current genre, failures included, so the progress bar
        // and loading flag are cleared.
        showProgress(false);
        mContentIsLoading = false;
    }

    @Override
    public void onCancelled(TaskGetTtkPrograms getTeletekaProgramsTask) {
    }

    public void openDetailsFragment() {
        // Returns when the position is -1, the list's value for no selection.
        if (selectedPosition == -1) {
            return;
        }

        ContentService.ProgramGuideItem teletekaTransmission = programsAdapter.getItem(selectedPosition);

        // A new fragment is built only when none exists or the current one shows a different item
        // id; the boolean tells the base class whether the fragment is new.
        if (mDetailsFragment == null || (mDetailsFragment != null
                && mDetailsFragment.getItemId() != teletekaTransmission.id)) {
            mDetailsFragment = TeletekaProgramDetailsFragment.create(teletekaTransmission, false);

            super.openDetailsFragment(true);
        } else {
            super.openDetailsFragment(false);
        }
    }

    @Override
    protected void showContent(boolean showContent) {
        super.showContent(showContent);
        if (showContent) {
            if (programsAdapter.getCount() == 0) {
                noProgramsView.setVisibility(View.VISIBLE);
            } else {
                programsList.setVisibility(View.VISIBLE);
            }
        } else {
            noProgramsView.setVisibility(View.GONE);
            // INVISIBLE keeps the list's layout space while the content is hidden.
            programsList.setVisibility(View.INVISIBLE);
        }
    }

    protected void showProgress(boolean show) {
        if (show) {
            // Showing is skipped when the bar is already visible; hiding always runs and also
            // reveals the info container.
            if (mPbInfoLine.getVisibility() != View.VISIBLE) {
                AnimationTools.showProgress(show, programsList, mPbInfoLine, animateProgress);
            }
        }

        if (!show) {
            AnimationTools.showProgress(false, programsList, mPbInfoLine, animateProgress);
            mVgInfoContainer.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void updateItemFavStatus(int contentId, boolean favorite) {
        // Finds the item by the list's own selected position and changes it only if its id
        // matches.
        ContentService.ProgramGuideItem tvProgram = programsAdapter.getItem(programsList.getSelectedItemPosition());
        if (tvProgram != null && tvProgram.id == contentId) {
            tvProgram.bookmarked = favorite;
        }
    }

    @Override
    public void updateItemRating(int contentId, double rating) {
        // Finds the item by the tracked selectedPosition; the id check stops a rating from being
        // written to a different item.
        ContentService.ProgramGuideItem program = programsAdapter.getItem(selectedPosition);
        if (program != null && program.id == contentId) {
            program.rating = rating;
        }
    }
    //endregion

    private void loadPrograms(int page, long genreId) {
        // A new task is made for each page, and its genre id lets onTeletekaLoaded reject stale
        // results.
        TaskGetTtkPrograms getTeletekaProgramsTask = new TaskGetTtkPrograms(this, genreId, null, page);
        getTeletekaProgramsTask.execute();
    }

    @Override
    protected int getNextFocusableViewAfterGenres() {
        // onCreate also uses this id to choose the view that gets the software layer.
        return R.id.programsListview;
    }
}
