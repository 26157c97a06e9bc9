/*
 * Runs content search from a text field across a scope picked in a spinner: live TV, DVR, VOD, an
 * archive section, or apps stored locally. Typing schedules a search two seconds after the last
 * change, while the search button and the recent-searches popup search at once. search() either
 * reuses an adapter whose stored query matches mSearchString or starts a page-1 request. Async
 * replies reach the listener objects and onVodLoaded, which drop replies for another section or an
 * older query and then replace or append adapter data. showProgress and setResultCount keep the
 * progress view, nothing-found text, list and counter in step.
 */
package com.caltaren.app.activity;

import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListPopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.caltaren.app.TVApp;
import com.caltaren.app.adapter.OnNeedNextPageListener;
import com.caltaren.app.adapter.RecentSearchesAdapter;
import com.caltaren.app.adapter.search.AppSearchResultsAdapter;
import com.caltaren.app.adapter.search.TtkSearchResultsAdapter;
import com.caltaren.app.adapter.search.TvSearchResultsAdapter;
import com.caltaren.app.adapter.search.VodSearchResultsAdapter;
import com.caltaren.app.adapter.spinner.SearchScopeSpinnerAdapter;
import com.caltaren.app.api.json.AppItem;
import com.caltaren.app.api.json.ClientService;
import com.caltaren.app.api.json.ContentService;
import com.caltaren.app.api.json.JsonService;
import com.caltaren.app.container.ProgramsListView;
import com.caltaren.app.container.SpinnerWithArrow;
import com.caltaren.app.container.menu.MenuContainer;
import com.caltaren.app.fragment.details.MovieDetailsFragment;
import com.caltaren.app.fragment.details.TVProgramDetailsFragment;
import com.caltaren.app.fragment.details.TeletekaProgramDetailsFragment;
import com.caltaren.app.sqlite.DatabaseHelper;
import com.caltaren.app.task.genres.TaskGetVodPrograms;
import com.caltaren.app.task.search.ITaskProgramSearch;
import com.caltaren.app.task.search.TaskSearchTtk;
import com.caltaren.app.task.search.TaskSearchTv;
import com.caltaren.app.utils.AnimationTools;
import com.caltaren.app.utils.TypefaceTools;
import com.iptvhub.app.R;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

/**
 * Acts as its own TextWatcher for the search field, as the page listener for the paged adapters
 * and as the VOD task's listener, so every result path comes back into this instance's fields.
 */
public class SearchActivity extends DetailsContainingActivity implements OnNeedNextPageListener,
		TaskGetVodPrograms.OnVodLoadedListener, TextWatcher {
	public static final String KEY_SECTION = "search_section";

	/**
	 * One adapter per section; each keeps the query its data came from, and search() compares that
	 * with mSearchString to decide whether a server request is needed.
	 */
	private TvSearchResultsAdapter liveTvAdapter;
	private TvSearchResultsAdapter dvrAdapter;
	private TtkSearchResultsAdapter ttkAdapter;
	private VodSearchResultsAdapter vodAdapter;
	private AppSearchResultsAdapter appAdapter;

	private View progressView;
	private TextView nothingFoundView;
	private TextView itemCounterView;
	/**
	 * Total hits reported for the current query, shown after the slash in the counter; 0 makes
	 * showProgress reveal the nothing-found text instead of the list.
	 */
	private int resultCount;
	/**
	 * Set when the delayed search fires, and cleared when a reply, a cancel or an error arrives,
	 * or when search() gets an empty query.
	 */
	private boolean searchPending;

	/**
	 * Content-type values from the API; currentSection holds one of these, not a spinner position.
	 */
	private final int liveTvType = JsonService.ContentType.LiveTV.getValue();
	private final int dvrType = JsonService.ContentType.DVR.getValue();
	private final int vodType = JsonService.ContentType.VOD.getValue();
	private final int arcPlusType = JsonService.ContentType.ArcPlus.getValue();
	private final int gamesType = JsonService.ContentType.Games.getValue();

	/**
	 * Spinner positions of each section in the full scope list; initScopeSpinner lowers later ones
	 * by one for each removed entry and sets a removed section to -1.
	 */
	private int liveTvSection = 0;
	private int dvrSection = 1;
	private int vodSection = 2;
	private int arcPlusSection = 3;
	private int gamesSection = 4;

	/** Текущий выбранный раздел */
	private int currentSection = liveTvType;
	/**
	 * Query currently entered; it is updated before each search so that result handlers can
	 * discard replies whose query no longer matches.
	 */
	protected String mSearchString;

	/** Список результатов поиска. */
	protected ProgramsListView mLvPrograms;

	/** Поле для поиска */
	private EditText searchField;

	/** Spinner with arrow */
	private SpinnerWithArrow scopeSpinner;

	/**
	 * Row highlighted in the list and its position, used to unhighlight it when the selection
	 * moves and to pick the item for the details view.
	 */
	private View selectedView;
	private int selectedPosition;

	/**
	 * Created on the thread that builds the activity, so the delayed search runs on the main
	 * thread and can touch views.
	 */
	private Handler searchHandler = new Handler();
	private Runnable delayedSearchRunnable = new Runnable() {
		@Override
		public void run() {
			// Queries shorter than two characters after trimming are dropped silently here, unlike
			// the search button, which shows a toast.
			if (isSearchStringValid()) {
				searchPending = true;
				search();
			}
		}
	};

	/**
	 * Starting hides the nothing-found text and the counter, and animates the progress view in
	 * over the list unless it is already showing. Stopping picks what to reveal from resultCount:
	 * 0 shows the nothing-found text and hides the list, anything else shows the list.
	 */
	private void showProgress(boolean start) {
		if (start) {
			if (!(progressView.getVisibility() == View.VISIBLE)) {
				nothingFoundView.setVisibility(View.INVISIBLE);
				itemCounterView.setVisibility(View.INVISIBLE);

				if (!(progressView.getVisibility() == View.VISIBLE)) {
					AnimationTools.showProgress(true, mLvPrograms, progressView);
				}
			}
		} else {
			if (resultCount == 0) {
				nothingFoundView.setVisibility(View.VISIBLE);
				mLvPrograms.setVisibility(View.INVISIBLE);

				if (progressView.getVisibility() == View.VISIBLE) {
					AnimationTools.showProgress(false, nothingFoundView, progressView);
				}
			} else {
				mLvPrograms.setVisibility(View.VISIBLE);
				nothingFoundView.setVisibility(View.INVISIBLE);
				if (progressView.getVisibility() == View.VISIBLE) {
					AnimationTools.showProgress(false, mLvPrograms, progressView);
				}
			}
		}
	}

	@Override
	public void afterTextChanged(Editable s) {
		// Each edit that changes the text cancels any pending search and schedules a new one 2000
		// ms later, so typing "news" quickly gives one search for "news" rather than four. An edit
		// that leaves the text equal to mSearchString schedules nothing.
		String newSearch = searchField.getText().toString();
		if (mSearchString == null || (newSearch != null && !mSearchString.equals(newSearch))) {
			mSearchString = newSearch;
			searchHandler.removeCallbacks(delayedSearchRunnable);
			searchHandler.postDelayed(delayedSearchRunnable, 2000);
		}
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		// do nothing
	}

	@Override
	public void onBackPressed() {
		// Back goes first to a visible details fragment, which may consume it. Otherwise the
		// fragment is closed and focus returns to the list, and the activity handles back normally
		// only when no fragment was closed.
		if (mDetailsFragment != null && mDetailsFragment.isVisible()) {
			if (mDetailsFragment.onBackPressed()) {
				return;
			}

			if (closeDetailsFragment()) {
				mLvPrograms.requestFocus();
				return;
			}
		}

		super.onBackPressed();
	}

	public void onClearSearchFieldButtonClick(View v) {
		// Clearing the text also goes through afterTextChanged, and the empty query then fails the
		// length check when the delayed search runs.
		searchField.setText("");
		searchField.requestFocus();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_search);

		// init button for showing list of past searches
		final ImageView lastSearchButton = (ImageView) findViewById(R.id.iv_last_search_button);
		// set up search field
		searchField = (EditText) findViewById(R.id.et_search_field);
		// The activity itself receives the text changes, which drive the delayed search.
		searchField.addTextChangedListener(this);
		itemCounterView = (TextView) findViewById(R.id.itemCounterTextView);

		// The scope spinner is set up before the adapters exist. Its selection listener searches
		// only for a valid query, and mSearchString is still null here.
		initScopeSpinner();
		setProgramsList();

		// The live TV, DVR and VOD adapters ask for more rows through onNeedNextPage; the apps
		// adapter is filled in one go from the local database.
		liveTvAdapter = new TvSearchResultsAdapter(this);
		liveTvAdapter.setOnNeedNextPageListener(this);
		dvrAdapter = new TvSearchResultsAdapter(this);
		dvrAdapter.setOnNeedNextPageListener(this);
		vodAdapter = new VodSearchResultsAdapter(this);
		vodAdapter.setOnNeedNextPageListener(this);
		appAdapter = new AppSearchResultsAdapter(this);

		// set default app font
		TypefaceTools.setAppDefaultTypeface(getWindow().getDecorView());
	}

	public void onLastSearchButtonClick(View v) {
		// Shows the saved queries in a modal popup under the search field, or a toast when none
		// are saved.
		final List<String> searches = DatabaseHelper.getInstance().getLastSearches();

		if (searches.size() > 0) {
			final ListPopupWindow popup = new ListPopupWindow(this);

			popup.setAdapter(new RecentSearchesAdapter(this, searches));
			popup.setAnchorView(searchField);

			// Before the field is laid out its width is 0, so a fixed width of 382 is used
			// instead.
			int popupWidth = searchField.getWidth();
			if (popupWidth == 0) {
				popupWidth = 382;
			}
			popup.setWidth(popupWidth);

			popup.setModal(true);
			popup.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
					// handle selected
					mSearchString = searches.get(position);
					// mSearchString is set before setText, so afterTextChanged sees no change and
					// schedules no second, delayed search on top of this immediate one.
					searchField.setText(mSearchString);
					search();

					popup.dismiss();
				}
			});
			popup.show();
		} else {
			Toast.makeText(this, getString(R.string.no_recent_searches), Toast.LENGTH_LONG).show();
		}
	}

	@Override
	public void onMenuClosed() {
		super.onMenuClosed();
	}

	/**
	 * A page is requested only when the current section's adapter holds results for the current
	 * query; if the text has changed since, its rows belong to an older query and nothing is
	 * fetched. Replies go to the same listener as page 1, which appends any page above 1.
	 */
	@Override
	public void onNeedNextPage(int page) {
		if (currentSection == liveTvType) {
			if (!liveTvAdapter.getSearchString().equals(mSearchString)) {
				return;
			}

			TaskSearchTv task = new TaskSearchTv(this, mSearchString, currentSection, page);
			task.setListener(liveTvSearchListener);
			task.execute((Void) null);
		} else if (currentSection == dvrType) {
			if (!dvrAdapter.getSearchString().equals(mSearchString)) {
				return;
			}

			TaskSearchTv task = new TaskSearchTv(this, mSearchString, currentSection, page);
			task.setListener(dvrSearchListener);
			task.execute((Void) null);
		} else if (currentSection == arcPlusType) {
			if (!ttkAdapter.getSearchString().equals(mSearchString)) {
				return;
			}

			TaskSearchTtk task = new TaskSearchTtk(mSearchString, page);
			task.setListener(ttkSearchListener);
			task.execute((Void) null);
		} else if (currentSection == vodType) {
			if (!vodAdapter.getSearchString().equals(mSearchString)) {
				return;
			}

			// The first entry of the api_sort array is the sort order for every VOD search
			// request, the same as in search().
			final TaskGetVodPrograms getVod = new TaskGetVodPrograms(this, mSearchString, getResources().getStringArray(
					R.array.api_sort)[0], page, JsonService.VodType.VOD.getValue());
			getVod.execute((Void) null);
		}
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// Marks search as the picked menu item and sends focus to the right of the menu to the
		// recent-searches button.
		mMenu.setItemPicked(MenuContainer.MENU_ITEM_ID_SEARCH, true);
		mMenu.setNextFocusRightId(R.id.iv_last_search_button);

		// An open menu only gets the search item selected, while a closed one lets its children
		// take focus. In both cases the menu is then closed and focus goes to the scope spinner.
		if (mMenu.isMenuOpened()) {
			mMenu.setItemSelected(MenuContainer.MENU_ITEM_ID_SEARCH);
		} else {
			mMenu.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
		}

		mMenu.closeMenu();

		scopeSpinner.requestFocus();
	}

	/** Выполняем поиск по строке запроса (нажатие на кнопку Поиск) */
	public void onSearchButtonClick(View v) {
		// Searches at once with the field's text; when the trimmed text is shorter than two
		// characters, a toast asks for more.
		mSearchString = searchField.getText().toString();

		if (isSearchStringValid()) {
			search();
		} else {
			Toast.makeText(this, getString(R.string.enter_two_or_more), Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public void onVodLoaded(TaskGetVodPrograms task, ContentService.OnDemandContent result) {
		// Any reply ends the pending state, but it changes the list only while VOD is the chosen
		// section and the task's query equals mSearchString.
		if (searchPending) {
			searchPending = false;
		}

		if (currentSection != vodType) {
			return;
		}

		if (!task.getSearchString().equals(mSearchString)) {
			return;
		}

		// A zero request result with items counts as success. Page 1 replaces the adapter data,
		// sets the total and stores the query on the adapter so that later search() calls reuse
		// it, while higher pages are appended. A failed or empty reply sets the count to 0, which
		// showProgress turns into the nothing-found text.
		if (task.getRequestResult() == 0 && result.items.size() != 0) {
			if (result.paging.pageNumber > 1) {
				vodAdapter.addVodData(result.items);
				vodAdapter.notifyPageLoaded();
			} else {
				setResultCount(result.paging.totalItems);
				vodAdapter.setVodData(result);
				vodAdapter.setSearchString(task.getSearchString());
				mLvPrograms.setSelection(0);
			}
		} else {
			setResultCount(0);
			vodAdapter.setVodData(null);
		}

		showProgress(false);
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);

		// Regaining window focus while the spinner reports itself opened is taken as its dropdown
		// having closed, so the spinner is told through onClose.
		if (hasFocus && scopeSpinner.isOpened()) {
			scopeSpinner.onClose();
		}
	}

	/**
	 * Builds a details fragment for the item at selectedPosition in the current section's adapter.
	 * When the fragment already shows that item id, it is reused and the parent gets false;
	 * otherwise a new fragment is created and the parent gets true. The apps section has no branch
	 * here, so it opens nothing.
	 */
	public void openDetailsFragment() {
		if (currentSection == liveTvType) {
			final ContentService.ProgramGuideItem selectedItem = liveTvAdapter.getItem(selectedPosition);
			if (mDetailsFragment == null || mDetailsFragment.getItemId() != selectedItem.id) {
				mDetailsFragment = TVProgramDetailsFragment.create(selectedItem, true);
				super.openDetailsFragment(true);
			} else {
				super.openDetailsFragment(false);
			}
		}

		if (currentSection == dvrType) {
			final ContentService.ProgramGuideItem selectedItem = dvrAdapter.getItem(selectedPosition);
			if (mDetailsFragment == null || mDetailsFragment.getItemId() != selectedItem.id) {
				mDetailsFragment = TVProgramDetailsFragment.create(selectedItem, true);
				super.openDetailsFragment(true);
			} else {
				super.openDetailsFragment(false);
			}
		}

		if (currentSection == arcPlusType) {
			final ContentService.ProgramGuideItem selectedItem = ttkAdapter.getItem(selectedPosition);
			if (mDetailsFragment == null || mDetailsFragment.getItemId() != selectedItem.id) {
				mDetailsFragment = TeletekaProgramDetailsFragment.create(selectedItem, true);
				super.openDetailsFragment(true);
			} else {
				super.openDetailsFragment(false);
			}
		}

		if (currentSection == vodType) {
			final ContentService.OnDemandItem selectedOnDemandItem = vodAdapter.getItem(selectedPosition);

			if (mDetailsFragment == null || mDetailsFragment.getItemId() != selectedOnDemandItem.id) {
				mDetailsFragment = MovieDetailsFragment.create(selectedOnDemandItem);
				super.openDetailsFragment(true);
			} else {
				super.openDetailsFragment(false);
			}
		}
	}

	/**
	 * Finds the list, progress and nothing-found views and wires selection, focus and click
	 * handling on the list.
	 */
	protected void setProgramsList() {
		mLvPrograms = (ProgramsListView) findViewById(R.id.programsListview);
		progressView = findViewById(R.id.pb_search);
		nothingFoundView = (TextView) findViewById(R.id.tv_nothing_found);

		mLvPrograms.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View selectedView, int position, long id) {
				// Selection changes while the list lacks focus are ignored, so the highlight and
				// the counter follow only navigation inside the list.
				if (!mLvPrograms.hasFocus()) {
					return;
				}
				if (SearchActivity.this.selectedView != null) {
					liveTvAdapter.setItemSelected(SearchActivity.this.selectedView, selectedPosition, false);
				}

				SearchActivity.this.selectedView = selectedView;
				selectedPosition = position;
				liveTvAdapter.setItemSelected(selectedView, selectedPosition, true);
				// The counter shows a 1-based position over the total: selecting position 4 with
				// 37 results shows 5/37.
				itemCounterView.setText(position + 1 + "/" + resultCount);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

		mLvPrograms.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View view, boolean hasFocus) {
				// Gaining focus closes any details fragment, restores full opacity and highlights
				// the current row again. Losing focus dims the list to half opacity, removes the
				// highlight and resets the remembered selection to position 0.
				if (hasFocus) {
					closeDetailsFragment();

					mLvPrograms.setAlpha(1);
					selectedView = mLvPrograms.getSelectedView();
					selectedPosition = mLvPrograms.getSelectedItemPosition();
					liveTvAdapter.setItemSelected(selectedView, selectedPosition, true);

					mLvPrograms.getSelectedItemPosition();
				} else {
					mLvPrograms.setAlpha(0.5f);

					liveTvAdapter.setItemSelected(selectedView, selectedPosition, false);

					selectedView = null;
					selectedPosition = 0;
				}
			}
		});

		mLvPrograms.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
				// Apps are launched directly; every other section opens a details fragment for the
				// selected row.
				if (currentSection == gamesType) {
					AppItem appItem = appAdapter.getItem(position);
					appItem.launchApp(SearchActivity.this);
				} else {
					openDetailsFragment();
				}
			}
		});
	}

	private void initScopeSpinner() {
		scopeSpinner = (SpinnerWithArrow) findViewById(R.id.spinner);
		scopeSpinner.setNextFocusLeftId(R.id.iv_last_search_button);
		scopeSpinner.setNextFocusRightId(R.id.et_search_field);

		// The scope list starts from the search_scope array and loses each section the client is
		// not subscribed to, before the section passed in the intent is selected.
		final String[] sections = getResources().getStringArray(R.array.search_scope);
		ClientService.ClientSubscriptionService[] services = TVApp.getSettings().getClientSettings().clientServices;

		List<String> list = new LinkedList<String>(Arrays.asList(sections));
		// Removing an entry moves every later entry down one, so each later index is decremented.
		// Example: without a LiveTV subscription, index 0 is removed, DVR becomes 0, VOD 1,
		// ArcPlus 2 and Games 3, and LiveTV becomes -1.
		for (ClientService.ClientSubscriptionService service : services) {
			if (service.serviceContentType == JsonService.ContentType.LiveTV.getValue()) {
				if (!isSubscribed(service)) {
					list.remove(liveTvSection);
					liveTvSection = -1;
					dvrSection--;
					vodSection--;
					arcPlusSection--;
					gamesSection--;
				}
			}

			if (service.serviceContentType == JsonService.ContentType.DVR.getValue()) {
				if (!isSubscribed(service)) {
					list.remove(dvrSection);
					dvrSection = -1;
					vodSection--;
					arcPlusSection--;
					gamesSection--;
				}
			}

			if (service.serviceContentType == JsonService.ContentType.VOD.getValue()) {
				if (!isSubscribed(service)) {
					list.remove(vodSection);
					vodSection = -1;
					arcPlusSection--;
					gamesSection--;
				}
			}

			if (service.serviceContentType == JsonService.ContentType.ArcPlus.getValue()) {
				if (!isSubscribed(service)) {
					list.remove(arcPlusSection);
					arcPlusSection = -1;
					gamesSection--;
				}
			}
		}

		// Removes by label text, not by position. When the label was still listed, the ArcPlus
		// section goes and Games moves down one, as above.
		if (list.remove(getResources().getString(R.string.section_ttk))) {
			arcPlusSection = -1;
			gamesSection--;
		}

		final String[] subscribedSections = list.toArray(new String[list.size()]);

		final SearchScopeSpinnerAdapter scopeSpinnerAdapter = new SearchScopeSpinnerAdapter(this, subscribedSections);

		scopeSpinner.setAdapter(scopeSpinnerAdapter);

		// The extra holds a content-type value, not a position, and it is mapped to that section's
		// current spinner index; a value that matches none of the five types changes no selection.
		final int passedSection = getIntent().getIntExtra(KEY_SECTION, -1);

		if (passedSection == liveTvType) {
			scopeSpinner.setSelection(liveTvSection);
		} else if (passedSection == dvrType) {
			scopeSpinner.setSelection(dvrSection);
		} else if (passedSection == vodType) {
			scopeSpinner.setSelection(vodSection);
		} else if (passedSection == arcPlusType) {
			scopeSpinner.setSelection(arcPlusSection);
		} else if (passedSection == gamesType) {
			scopeSpinner.setSelection(gamesSection);
		}

		final View arrow = findViewById(R.id.iv_spinner_arrow);
		scopeSpinner.setArrow(arrow);
		scopeSpinner.setAnimationDirection(SpinnerWithArrow.DIRECTION_DOWN);

		scopeSpinner.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent motionEvent) {
				// Lifting a touch on the spinner turns the arrow to 90 degrees; picking an item,
				// or nothing, turns it back to 0.
				if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
					arrow.animate().rotation(90);
				}
				return false;
			}
		});

		scopeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				arrow.animate().rotation(0);

				// The item id from the scope adapter is used as the content-type value for
				// currentSection. Picking the current section again does nothing, while a new
				// section searches again for a valid query, which may just show cached rows.
				final int selectedSection = (int) id;
				if (currentSection != selectedSection) {
					currentSection = selectedSection;

					if (isSearchStringValid()) {
						search();
					}
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				arrow.animate().rotation(0);
			}
		});
	}

	@Override
	public void updateItemFavStatus(int itemId, boolean favorite) {
		// do nothing
	}

	@Override
	public void updateItemRating(int itemId, double rating) {
		// do nothing
	}

	/**
	 * Saves the query to the recent searches, then shows results for the current section. For a
	 * server-backed section whose adapter holds a different query, the list switches to that
	 * adapter, shows the progress view and starts a page-1 task whose listener fills the adapter
	 * later. When the adapter already holds this query, its rows and total are shown again with no
	 * request.
	 */
	private void search() {
		// An empty query clears the pending state and saves nothing.
		if (mSearchString == null || mSearchString.equals("")) {
			searchPending = false;
			return;
		}

		DatabaseHelper.getInstance().saveSearch(mSearchString);

		if (currentSection == liveTvType) {
			// check if fetching results from server required
			if (!mSearchString.equals(liveTvAdapter.getSearchString())) {
				showProgress(true);
				mLvPrograms.setAdapter(liveTvAdapter);

				TaskSearchTv task = new TaskSearchTv(this, mSearchString, currentSection, 1);
				task.setListener(liveTvSearchListener);
				task.execute((Void) null);
				return;
			}

			if (mLvPrograms.getAdapter() != liveTvAdapter) {
				setResultCount(liveTvAdapter.getTotalCount());
				mLvPrograms.setAdapter(liveTvAdapter);
				showProgress(false);
			}

		} else if (currentSection == dvrType) {
			// check if fetching results from server required
			if (!mSearchString.equals(dvrAdapter.getSearchString())) {
				showProgress(true);
				mLvPrograms.setAdapter(dvrAdapter);

				TaskSearchTv task = new TaskSearchTv(this, mSearchString, currentSection, 1);
				task.setListener(dvrSearchListener);
				task.execute((Void) null);
				return;
			}

			// DVR resets the count and the adapter even when it is already the list's adapter,
			// unlike the other sections.
			setResultCount(dvrAdapter.getTotalCount());
			mLvPrograms.setAdapter(dvrAdapter);
			showProgress(false);

		} else if (currentSection == arcPlusType) {
			// check if fetching results from server required
			if (!mSearchString.equals(ttkAdapter.getSearchString())) {
				showProgress(true);
				mLvPrograms.setAdapter(ttkAdapter);

				TaskSearchTtk task = new TaskSearchTtk(mSearchString, 1);
				task.setListener(ttkSearchListener);
				task.execute((Void) null);
				return;
			}

			if (!(mLvPrograms.getAdapter() instanceof TtkSearchResultsAdapter)) {
				setResultCount(ttkAdapter.getTotalCount());
				mLvPrograms.setAdapter(ttkAdapter);
				showProgress(false);
			}

		} else if (currentSection == vodType) {
			// check if fetching results from server required
			if (!mSearchString.equals(vodAdapter.getSearchString())) {
				showProgress(true);
				mLvPrograms.setAdapter(vodAdapter);
				final TaskGetVodPrograms getVod = new TaskGetVodPrograms(this, mSearchString, getResources()
						.getStringArray(R.array.api_sort)[0], 1, JsonService.VodType.VOD.getValue());
				getVod.execute((Void) null);
				return;
			}

			if (!(mLvPrograms.getAdapter() instanceof VodSearchResultsAdapter)) {
				setResultCount(vodAdapter.getTotalCount());
				mLvPrograms.setAdapter(vodAdapter);
				showProgress(false);
			}

		} else if (currentSection == gamesType) {
			// Apps are searched synchronously in the local database, so the progress view is shown
			// and hidden within this call; a null or empty result counts as 0.
			if (!mSearchString.equals(appAdapter.getSearchString())) {
				showProgress(true);
				List<AppItem> results = DatabaseHelper.getInstance().findApp(mSearchString);
				appAdapter.setApps(results);
				mLvPrograms.setAdapter(appAdapter);
				appAdapter.notifyDataSetChanged();

				if (results == null || results.size() == 0) {
					setResultCount(0);
				} else {
					setResultCount(results.size());
				}

				showProgress(false);
				return;
			}

			// For a repeated query the count is taken from the adapter's current rows.
			setResultCount(appAdapter.getCount());
			if (!(mLvPrograms.getAdapter() instanceof AppSearchResultsAdapter)) {
				mLvPrograms.setAdapter(appAdapter);
				showProgress(false);
			}
		}
	}

	/**
	 * Valid means non-null with at least two characters after trimming, so " a " fails and "ab"
	 * passes.
	 */
	private boolean isSearchStringValid() {
		if (mSearchString == null || mSearchString.trim().length() < 2) {
			return false;
		}

		return true;
	}

	/**
	 * Handles live TV pages: every outcome clears the pending state, and rows are applied only
	 * while live TV is the section and the reply's query equals mSearchString.
	 */
	private ITaskProgramSearch liveTvSearchListener = new ITaskProgramSearch() {

		@Override
		public void onSearchComplete(String searchString, int requestResult, ContentService.ProgramGuide result) {
			if (searchPending) {
				searchPending = false;
			}

			if (currentSection != liveTvType) {
				return;
			}

			if (!searchString.equals(mSearchString)) {
				return;
			}

			if (requestResult == 0 && result.items.size() != 0) {
				// Later pages are appended. Page 1 replaces the data, and only then is the query
				// recorded on the adapter, which makes search reuse it.
				if (result.paging.pageNumber > 1) {
					liveTvAdapter.addData(result.items);
					liveTvAdapter.notifyPageLoaded();
				} else {
					setResultCount(result.paging.totalItems);
					liveTvAdapter.setData(result);
					liveTvAdapter.setSearchString(searchString);
					mLvPrograms.setSelection(0);
				}
			} else {
				// An error code or an empty page clears the adapter and sets the count to 0, so
				// showProgress shows the nothing-found text.
				setResultCount(0);
				liveTvAdapter.setData(null);
			}

			showProgress(false);
		}

		@Override
		public void onCanceled() {
			searchPending = false;
		}

		@Override
		public void onLoadError(int loadError) {
			searchPending = false;
		}
	};

	/**
	 * Same handling as the live TV listener, applied to the DVR section and adapter.
	 */
	private ITaskProgramSearch dvrSearchListener = new ITaskProgramSearch() {

		@Override
		public void onSearchComplete(String searchString, int requestResult, ContentService.ProgramGuide result) {
			if (searchPending) {
				searchPending = false;
			}

			if (currentSection != dvrType) {
				return;
			}

			if (!searchString.equals(mSearchString)) {
				return;
			}

			if (requestResult == 0 && result.items.size() != 0) {
				if (result.paging.pageNumber > 1) {
					dvrAdapter.addData(result.items);
					dvrAdapter.notifyPageLoaded();
				} else {
					setResultCount(result.paging.totalItems);
					dvrAdapter.setData(result);
					dvrAdapter.setSearchString(searchString);
					mLvPrograms.setSelection(0);
				}
			} else {
				setResultCount(0);
				dvrAdapter.setData(null);
			}

			showProgress(false);
		}

		@Override
		public void onCanceled() {
			searchPending = false;
		}

		@Override
		public void onLoadError(int loadError) {
			searchPending = false;
		}
	};

	/**
	 * Only a cancel or an error is acted on here, by clearing the pending state.
	 */
	private ITaskProgramSearch ttkSearchListener = new ITaskProgramSearch() {

		@Override
		public void onSearchComplete(String searchString, int requestResult, ContentService.ProgramGuide result) {
		}

		@Override
		public void onCanceled() {
			searchPending = false;
		}

		@Override
		public void onLoadError(int loadError) {
			searchPending = false;
		}
	};

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		// do nothing
	}

	/**
	 * Stores the total and sets the counter to the first item, so 37 results show 1/37; 0 clears
	 * the text instead. showProgress hides the counter again whenever a search starts.
	 */
	private void setResultCount(int count) {
		resultCount = count;

		if (resultCount == 0) {
			itemCounterView.setText(null);
		} else {
			itemCounterView.setText("1/" + resultCount);
			itemCounterView.setVisibility(View.VISIBLE);
		}
	}
}
