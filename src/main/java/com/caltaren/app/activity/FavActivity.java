/*
 * Shows the user's favorites in three sections (DVR/TV, VOD and teleteka) in one covers grid, with
 * a description panel for the selected cover. Focusing a section switcher schedules a delayed
 * first-page load through the shared SectionLoader. TaskGetFav or TaskGetFavVod then calls back
 * into onFavLoaded or onFavVodLoaded, which fill the adapter, and the adapter asks for further
 * pages through onNeedNextPage. currentSection names the focused section (1 TV, 2 VOD, 3
 * teleteka), and the adapter's genre id names the section whose data it holds, or -1 when it holds
 * none. Clicking a cover opens a details fragment, sometimes behind a PIN dialog, and the
 * switchers stay unfocusable until back is pressed.
 */
package com.caltaren.app.activity;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.caltaren.app.AppCache;
import com.caltaren.app.TVApp;
import com.caltaren.app.adapter.OnNeedNextPageListener;
import com.caltaren.app.adapter.VodCoversAdapter;
import com.caltaren.app.api.json.ClientService;
import com.caltaren.app.api.json.ContentService;
import com.caltaren.app.api.json.JsonService;
import com.caltaren.app.container.FavSectionSwitcher;
import com.caltaren.app.container.genres.CoversGridView;
import com.caltaren.app.container.menu.MenuContainer;
import com.caltaren.app.fragment.details.MovieDetailsFragment;
import com.caltaren.app.fragment.details.TVProgramDetailsFragment;
import com.caltaren.app.fragment.details.TeletekaProgramDetailsFragment;
import com.caltaren.app.task.favorites.TaskGetFav;
import com.caltaren.app.task.favorites.TaskGetFavVod;
import com.caltaren.app.utils.AnimationTools;
import com.caltaren.app.utils.DialogBuilder;
import com.caltaren.app.utils.TextUtils;
import com.caltaren.app.utils.TypefaceTools;
import com.iptvhub.app.R;

public class FavActivity extends DetailsContainingActivity implements TaskGetFav.ITaskGetFav, OnNeedNextPageListener, TaskGetFavVod.ITaskGetFavVod {

    /**
     * Focused section: 1 DVR/TV, 2 VOD, 3 teleteka (ArcPlus). It stays -1 until a switcher first
     * gains focus.
     */
    private int currentSection = -1;
    private FavSectionSwitcher tvSwitcher;
    private FavSectionSwitcher teletekaSwitcher;
    private FavSectionSwitcher vodSwitcher;
    private CoversGridView coversGrid;
    private VodCoversAdapter coversAdapter;
    private View progressView;
    private TextView sectionView;
    private TextView countView;
    private TextView titleView;
    private TextView yearView;
    private TextView genreView;
    private TextView descriptionView;
    private RatingBar ratingBar;
    private TextView noFavoritesView;
    private View descriptionContainer;
    /**
     * Server-reported total of favorites in the current section, used as the right-hand number of
     * the position counter.
     */
    private int totalItems;
    /**
     * Runs the delayed section loads; bound to the looper of the thread that creates the activity.
     */
    private Handler handler = new Handler();
    /**
     * One runnable reused for every delayed load, so removeCallbacks on it cancels whichever load
     * is still pending.
     */
    private SectionLoader sectionLoader = new SectionLoader();

    /**
     * With true, reveals the description panel and either the grid or, when the adapter is empty,
     * the no-favorites message. With false, hides all of them while a new section is pending. The
     * grid becomes INVISIBLE rather than GONE, so it keeps its space in the layout.
     */
    private void showContent(boolean isContent) {
        if(isContent){
            progressView.setVisibility(View.GONE);
            descriptionContainer.setVisibility(View.VISIBLE);
            if (coversAdapter.getCount() == 0) {
                noFavoritesView.setVisibility(View.VISIBLE);
            } else {
                coversGrid.setVisibility(View.VISIBLE);
            }
        }else{
            noFavoritesView.setVisibility(View.GONE);
            progressView.setVisibility(View.GONE);
            coversGrid.setVisibility(View.INVISIBLE);
            descriptionContainer.setVisibility(View.INVISIBLE);
        }
    }

    private void showProgress(final boolean show) {
        // While a details fragment is on screen the progress views are left alone, and focus is
        // handed back to the fragment's favorite control on the next message-loop pass.
        boolean detailsFragmentVisible = mDetailsFragment != null && mDetailsFragment.isVisible() ;

        if(detailsFragmentVisible) {
            new Handler().post(() -> mDetailsFragment.requestFavFocus());
        }else{
            if(show) {
                // Skips the animation if the spinner is already showing, for example when a second
                // load starts before the first ends.
                if (progressView.getVisibility() != View.VISIBLE) {
                    AnimationTools.showProgress(true, coversGrid, progressView);
                }
            }else{
                // Empty result: the spinner gives way to the no-favorites message, and the
                // description and counter reset to 0/0.
                if(coversAdapter.getCount() == 0){
                    AnimationTools.showProgress(false, noFavoritesView, progressView);
                    clearDescription();
                }else {
                    AnimationTools.showProgress(false, coversGrid, progressView, false);
                    descriptionContainer.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    @Override
    public void checkServiceAvailable() {
        // Greys out and unfocuses the switcher of each service found unsubscribed. A service type
        // absent from the list leaves its flag false without dimming its switcher.
        ClientService.ClientSubscriptionService[] clientServices = TVApp.getSettings().getClientSettings().clientServices;
        boolean isDvrEnabled = false, isVodEnabled = false, isArcPlusEnabled = false;

        for (ClientService.ClientSubscriptionService clientService : clientServices) {
            if(clientService.serviceContentType == JsonService.ContentType.DVR.getValue()){
                if(isSubscribed(clientService)){
                    isDvrEnabled = true;
                }else{
                    tvSwitcher.setFocusable(false);
                    tvSwitcher.setAlpha(0.1f);
                }
            }
            if(clientService.serviceContentType == JsonService.ContentType.ArcPlus.getValue()){
                if(isSubscribed(clientService)){
                    isArcPlusEnabled = true;
                }else{
                    teletekaSwitcher.setFocusable(false);
                    teletekaSwitcher.setAlpha(0.1f);

                    // With teleteka disabled, vertical focus links TV and VOD directly, so D-pad
                    // navigation skips the dimmed switcher.
                    tvSwitcher.setNextFocusDownId(vodSwitcher.getId());
                    vodSwitcher.setNextFocusUpId(tvSwitcher.getId());
                }
            }
            if(clientService.serviceContentType == JsonService.ContentType.VOD.getValue()){
                if(isSubscribed(clientService)){
                    isVodEnabled = true;
                }else{
                    vodSwitcher.setFocusable(false);
                    vodSwitcher.setAlpha(0.1f);
                }
            }
        }

        // With no subscribed service at all, hands over to SubscriptionActivity, passing this
        // class name, and closes this screen.
        if(!isDvrEnabled && !isVodEnabled && !isArcPlusEnabled){
            Intent intent = new Intent(this, SubscriptionActivity.class);
            intent.putExtra(SubscriptionActivity.KEY_CLASS, FavActivity.class.getName());
            startActivity(intent);
            finish();
        }
    }

    private void clearDescription(){
        // Resets totalItems along with the 0/0 counter. The rating bar is hidden, not just zeroed.
        totalItems = 0;
        countView.setText("0/0");

        titleView.setText(null);
        yearView.setText(null);
        genreView.setText(null);
        descriptionView.setText(null);

        ratingBar.setVisibility(View.GONE);
        ratingBar.setRating(0);
    }

    @Override
    public void onBackPressed() {
        // The fragment may consume the back press itself. Otherwise it is hidden, the switchers
        // become focusable again, those of unsubscribed services excepted, and focus returns to
        // the current section's switcher.
        if (mDetailsFragment != null && mDetailsFragment.isVisible()) {
            if (mDetailsFragment.onBackPressed()) return;
            getFragmentManager().beginTransaction().hide(mDetailsFragment).commit();
            teletekaSwitcher.setFocusable(true);
            tvSwitcher.setFocusable(true);
            vodSwitcher.setFocusable(true);
            checkServiceAvailable();
            // Focus returns to the switcher that matches currentSection. With -1, no switcher is
            // asked for focus.
            switch (currentSection){
                case 1:
                    tvSwitcher.requestFocus();
                    break;
                case 2:
                    vodSwitcher.requestFocus();
                    break;
                case 3:
                    teletekaSwitcher.requestFocus();
                    break;
            }
            return;
        }
        super.onBackPressed();
    }

    @Override
    public void onCanceled() {
        // Resetting the genre id to -1 means the next focus on any switcher no longer matches the
        // adapter, which triggers a fresh load.
        coversAdapter.resetData();
        coversAdapter.setCurGenreId(-1);
        AnimationTools.showProgress(false, noFavoritesView, progressView);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_favorite);

        tvSwitcher = (FavSectionSwitcher) findViewById(R.id.ib_fav_tv);
        teletekaSwitcher = (FavSectionSwitcher) findViewById(R.id.ib_fav_teleteka);
        vodSwitcher = (FavSectionSwitcher) findViewById(R.id.ib_fav_vod);

        coversGrid = (CoversGridView) findViewById(R.id.coversGridView);
        // The adapter starts with genre id -1, so the first switcher focus always schedules a
        // load.
        coversAdapter = new VodCoversAdapter(this);
        coversAdapter.setOnNeedNextPageListener(this);
        coversAdapter.setCurGenreId(-1);
        coversGrid.setAdapter(coversAdapter);

        progressView = findViewById(R.id.pb_covers);
        descriptionContainer = findViewById(R.id.vg_description_container);
        sectionView = (TextView) findViewById(R.id.tv_fav_section);
        countView = (TextView) findViewById(R.id.tv_fav_count);
        titleView = (TextView) findViewById(R.id.tv_fav_title);
        yearView = (TextView) findViewById(R.id.tv_fav_year);
        genreView = (TextView) findViewById(R.id.tv_fav_genre);
        descriptionView = (TextView) findViewById(R.id.tv_fav_description);
        ratingBar = (RatingBar) findViewById(R.id.rb_user_rating);
        noFavoritesView = (TextView) findViewById(R.id.tv_no_favorites);

        coversGrid.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                coversGrid.onItemSelected(parent, view, position, id);

                // The counter is 1-based over the server total. For example, the third cover of 45
                // shows 3/45 even if only 20 are loaded.
                countView.setText((position + 1) + "/" + totalItems);
                ContentService.OnDemandItem item = coversAdapter.getItem(position);

                // No item at this position: the panel and counter fall back to empty and 0/0.
                if (item == null) {
                    clearDescription();
                } else {
                    titleView.setText(item.name);
                    yearView.setText(TextUtils.getYear(item));
                    genreView.setText(TextUtils.getGenresString(getApplicationContext(), item));
                    descriptionView.setText(item.description);

                    ratingBar.setVisibility(View.VISIBLE);
                    ratingBar.setRating((float) item.rating);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        coversGrid.setOnItemClickListener((parent, view, position, id) -> {
            // Items passing checkAdvisory open at once. Others ask for a PIN, which is compared as
            // text with the client credentials' UserSystemPassword.
            if(coversAdapter.getItem(position).checkAdvisory()) {
                openDetailsFragment(coversAdapter.getItem(position), coversAdapter.getCurGenreId());
            }else{
                Dialog dialog = DialogBuilder.getPinDialog(this);
                EditText pinView = (EditText) dialog.findViewById(R.id.et_pin);

                // A match opens the same cover's details; a mismatch shows a toast. Either way the
                // dialog is dismissed, so a wrong PIN needs a new click.
                dialog.findViewById(R.id.b_confirm).setOnClickListener((v) -> {
                    if (pinView.getText().toString().equals(TVApp.getSettings().getClientAppSettings().clientCredentials.UserSystemPassword)) {
                        openDetailsFragment(coversAdapter.getItem(position), coversAdapter.getCurGenreId());
                    }else{
                        Toast.makeText(this, getString(R.string.incorrect_pin), Toast.LENGTH_SHORT).show();
                    }
                    dialog.dismiss();
                });
                dialog.show();
            }
        });

        tvSwitcher.setOnFocusChangeListener((v, hasFocus) -> {
            // If focus moves to another switcher, this one is unpicked and dimmed to 102. If it
            // moves elsewhere, such as into the grid, it stays picked at 204.
            if(!hasFocus){
                if (!teletekaSwitcher.hasFocus() && !vodSwitcher.hasFocus()) {
                    tvSwitcher.setImageAlpha(204);
                } else {
                    tvSwitcher.setPicked(false);
                    tvSwitcher.setImageAlpha(102);
                }
            }else{
                tvSwitcher.setImageAlpha(255);
                currentSection = 1;
                sectionView.setText(getString(R.string.section_tv));
                // Cancels any pending load for an earlier section. Moving quickly across switchers
                // therefore loads only the one that keeps focus for 900 ms.
                handler.removeCallbacks(sectionLoader);
                progressView.setVisibility(View.GONE);
                // If the adapter already holds section 1, the content is shown again without a new
                // request.
                if(coversAdapter.getCurGenreId() != 1) {
                    showContent(false);
                    sectionLoader.section = currentSection;
                    handler.postDelayed(sectionLoader, 900 /* delay */);
                }else{
                    showContent(true);
                    tvSwitcher.setPicked(true);
                }
            }
        });

        vodSwitcher.setOnFocusChangeListener((v, hasFocus) -> {
            if(!hasFocus){
                if (!tvSwitcher.hasFocus() && !teletekaSwitcher.hasFocus()) {
                    vodSwitcher.setImageAlpha(204);
                } else {
                    vodSwitcher.setPicked(false);
                    vodSwitcher.setImageAlpha(102);
                }
            }else{
                vodSwitcher.setImageAlpha(255);
                currentSection = 2;
                sectionView.setText(getString(R.string.section_vod));
                handler.removeCallbacks(sectionLoader);
                progressView.setVisibility(View.GONE);
                // Same scheme as the TV switcher, for section 2.
                if(coversAdapter.getCurGenreId() != 2) {
                    showContent(false);
                    sectionLoader.section = currentSection;
                    handler.postDelayed(sectionLoader, 900 /* delay */);
                }else{
                    showContent(true);
                    vodSwitcher.setPicked(true);
                }
            }
        });

        teletekaSwitcher.setOnFocusChangeListener((v, hasFocus) -> {
            if(!hasFocus){
                if (!tvSwitcher.hasFocus() && !vodSwitcher.hasFocus()) {
                    teletekaSwitcher.setImageAlpha(204);
                } else {
                    teletekaSwitcher.setPicked(false);
                    teletekaSwitcher.setImageAlpha(102);
                }
            }else{
                teletekaSwitcher.setImageAlpha(255);
                currentSection = 3;
                sectionView.setText(getString(R.string.section_ttk));
                handler.removeCallbacks(sectionLoader);
                progressView.setVisibility(View.GONE);
                // Same scheme as the TV switcher, for section 3.
                if(coversAdapter.getCurGenreId() != 3) {
                    showContent(false);
                    sectionLoader.section = currentSection;
                    handler.postDelayed(sectionLoader, 900 /* delay */);
                }else{
                    showContent(true);
                    teletekaSwitcher.setPicked(true);
                }
            }
        });

        TypefaceTools.setAppDefaultTypeface(getWindow().getDecorView());
    }

    @Override
    public void onFavLoaded(TaskGetFav taskGetFav, ContentService.ProgramGuide programGuide, JsonService.ContentType type) {
        // Drops late results for a section that lost focus. ArcPlus results are kept only for
        // section 3 and DVR results only for section 1.
        if (type == JsonService.ContentType.ArcPlus && currentSection != 3) return;
        if (type == JsonService.ContentType.DVR && currentSection != 1) return;

        // A later page keeps the selected item's description.
        if(taskGetFav.pageNumber == 1) clearDescription();

        // Without paging data, the list is treated as one page holding every item.
        if(programGuide.paging == null) {
            // Builds paging from the list itself. For example, 7 items become totalItems 7,
            // itemsOnPage 7, page 1 of 1.
            programGuide.paging = new ContentService.ItemPaging();
            programGuide.paging.totalItems = programGuide.items.size();
            programGuide.paging.itemsOnPage = programGuide.paging.totalItems;
            programGuide.paging.pageNumber = 1;
            programGuide.paging.totalPages = 1;
            totalItems = programGuide.paging.totalItems;
        }else{
            totalItems = programGuide.paging.totalItems;
        }

        // Later pages append to the current adapter; page 1 replaces its data.
        if(taskGetFav.pageNumber > 1){
            coversAdapter.addData(programGuide);
            coversAdapter.notifyPageLoaded();
        }else{
            // A portrait adapter, as the VOD section leaves behind, is swapped for a fresh one and
            // re-attached. The grid uses the landscape column width.
            if(coversAdapter.isPortrait()) {
                coversAdapter = new VodCoversAdapter(this);
                coversAdapter.setOnNeedNextPageListener(this);
                coversGrid.setAdapter(coversAdapter);
            }
            coversAdapter.setData(programGuide);
            // ArcPlus covers use screenshots; other types use guide covers.
            coversAdapter.setCoverImageType(type != JsonService.ContentType.ArcPlus ? AppCache.IMAGE_TYPE_GUIDE_COVER : AppCache.IMAGE_TYPE_ARCPLUS_SCREENSHOT);
            coversGrid.setColumnWidth((int) getResources().getDimension(R.dimen.vod_cover_landscape_width));
            coversGrid.setSelection(0);
            // Setting the genre id marks the adapter as holding this section, so refocusing its
            // switcher later reuses the data. Left focus from the grid and right focus from the
            // menu both lead to that switcher.
            if(type == JsonService.ContentType.ArcPlus) {
                coversAdapter.setCurGenreId(3);
                teletekaSwitcher.setPicked(true);
                coversGrid.setNextFocusLeftId(R.id.ib_fav_teleteka);
                mMenu.setNextFocusRightId(R.id.ib_fav_teleteka);
            }else {
                coversAdapter.setCurGenreId(1);
                tvSwitcher.setPicked(true);
                coversGrid.setNextFocusLeftId(R.id.ib_fav_tv);
                mMenu.setNextFocusRightId(R.id.ib_fav_tv);
            }
        }

        // Shows loaded over total. For example, a first page of 20 out of 45 gives 20/45.
        countView.setText(coversAdapter.getData().items.size() + "/" + programGuide.paging.totalItems);

        // An empty page empties the adapter and resets the counter to 0/0, overriding the text set
        // just above.
        if (programGuide.items.size() == 0) {
            coversAdapter.resetData();
            clearDescription();
        }
        // first page is loaded
        if (taskGetFav.pageNumber == 1) {
            // After the first page the grid takes focus. This is skipped while the details
            // fragment is open.
            if (mDetailsFragment == null || !mDetailsFragment.isVisible()) {
                coversGrid.setFocusable(true);
                coversGrid.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
            }
            // Hides the spinner only after page 1. Later pages are finished through
            // notifyPageLoaded instead.
            showProgress(false);
        }
    }

    @Override
    public void onFavVodLoaded(TaskGetFavVod taskGetFavVod, ContentService.OnDemandContent onDemandContent) {
        // Only the VOD section accepts this result. totalItems is read from paging, so paging must
        // be present on every page.
        if (currentSection != 2) return;

        // A later page keeps the selected item's counter and description.
        if(taskGetFavVod.pageNumber == 1) clearDescription();

        // Same append/replace split as onFavLoaded, but page 1 needs a portrait adapter, so a
        // non-portrait one is replaced.
        if(taskGetFavVod.pageNumber > 1){
            coversAdapter.addData(onDemandContent);
            coversAdapter.notifyPageLoaded();
        }else{
            if(!coversAdapter.isPortrait()) {
                coversAdapter = new VodCoversAdapter(this);
                coversAdapter.setOnNeedNextPageListener(this);
                coversGrid.setAdapter(coversAdapter);
            }
            coversAdapter.setData(onDemandContent);
            coversAdapter.setCoverImageType(AppCache.IMAGE_TYPE_VOD);
            coversGrid.setColumnWidth((int) getResources().getDimension(R.dimen.vod_cover_portrait_width));
            coversGrid.setSelection(0);

            // Genre id 2 records that the adapter now holds VOD favorites, so refocusing the VOD
            // switcher skips reloading.
            coversAdapter.setCurGenreId(2);
            vodSwitcher.setPicked(true);
            coversGrid.setNextFocusLeftId(R.id.ib_fav_vod);
            mMenu.setNextFocusRightId(R.id.ib_fav_vod);

        }
        // Unlike onFavLoaded, countView is not written here, so the new total appears on the
        // counter at the next selection.
        totalItems = onDemandContent.paging.totalItems;
        // An empty page resets the adapter. On page 1 the description was already cleared above.
        if (onDemandContent.items.size() == 0) {
            coversAdapter.resetData();
        }
        // first page is loaded
        if (taskGetFavVod.pageNumber == 1) {
            if (mDetailsFragment == null || !mDetailsFragment.isVisible()) {
                coversGrid.setFocusable(true);
                coversGrid.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
            }
            showProgress(false);
        }
    }

    @Override
    public void onLoadError(int errorCode) {
        // Every error code is handled alike. The adapter is emptied and its section forgotten, so
        // the next switcher focus reloads, and the no-favorites message replaces the spinner.
        coversAdapter.resetData();
        coversAdapter.setCurGenreId(-1);
        AnimationTools.showProgress(false, noFavoritesView, progressView);
    }

    @Override
    public void onMenuClosed() {
        super.onMenuClosed();
        // Focus returns to the TV switcher, whose focus listener loads section 1 unless the
        // adapter already holds it.
        tvSwitcher.requestFocus();
    }

    @Override
    public void onNeedNextPage(int page) {
        // The adapter supplies the page number, and the request type follows currentSection. With
        // -1, nothing is requested.
        switch (currentSection){
            case 1:
                new TaskGetFav(FavActivity.this, JsonService.ContentType.DVR, page).execute();
                break;
            case 2:
                new TaskGetFavVod(FavActivity.this, page).execute();
                break;
            case 3:
                new TaskGetFav(FavActivity.this, JsonService.ContentType.ArcPlus, page).execute();
                break;
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Marks Favorites in the side menu and closes it, then focuses the TV switcher, which
        // starts the first load.
        mMenu.setItemPicked(MenuContainer.MENU_ITEM_ID_FAV, true);
        if(mMenu.isMenuOpened()) mMenu.setItemSelected(MenuContainer.MENU_ITEM_ID_FAV);
        mMenu.closeMenu();
        tvSwitcher.requestFocus();
    }

    public void openDetailsFragment(final ContentService.OnDemandItem item, int section) {
        // A fragment for the same item id is shown again rather than rebuilt. Otherwise the
        // fragment type follows the section (1 TV program, 2 movie, 3 teleteka program) and
        // replaces the container's content.
        if (mDetailsFragment == null || (mDetailsFragment != null && mDetailsFragment.getItemId() != item.id)) {
            switch (section) {
                case 1:
                    mDetailsFragment = TVProgramDetailsFragment.create(item, true);
                    break;
                case 2:
                    mDetailsFragment = MovieDetailsFragment.create(item);
                    break;
                case 3:
                    mDetailsFragment = TeletekaProgramDetailsFragment.create(item, true);
                    break;
            }
            getFragmentManager().beginTransaction().replace(R.id.vg_details_fragment, mDetailsFragment).commit();
        } else
            getFragmentManager().beginTransaction().show(mDetailsFragment).commit();
        // Focus moves into the fragment, and the switchers are made unfocusable so D-pad focus
        // stays there until onBackPressed restores them.
        mDetailsFragment.requestFocus();
        teletekaSwitcher.setFocusable(false);
        tvSwitcher.setFocusable(false);
        vodSwitcher.setFocusable(false);
    }

    @Override
    public void updateItemFavStatus(int itemId, boolean isFav) {
        // A favorite change reruns the loader at once, without the delay, reloading page 1 of the
        // section last scheduled so the grid reflects the change.
        sectionLoader.run();
    }

    @Override
    public void updateItemRating(int itemId, double ratingResult) {
    }

    /**
     * Shows the spinner, then starts page 1 of the section stored in section. Callers set section
     * before posting it.
     */
    private class SectionLoader implements Runnable{
        public int section;

        @Override
        public void run() {
            showProgress(true);
            switch (section){
                case 1:
                    new TaskGetFav(FavActivity.this, JsonService.ContentType.DVR, 1).execute();
                    break;
                case 2:
                    new TaskGetFavVod(FavActivity.this, 1).execute();
                    break;
                case 3:
                    new TaskGetFav(FavActivity.this, JsonService.ContentType.ArcPlus, 1).execute();
                    break;
            }
        }
    }
}
