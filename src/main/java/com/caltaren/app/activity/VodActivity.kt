package com.caltaren.app.activity

import android.annotation.SuppressLint
import android.content.Intent
import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import android.widget.AdapterView
import android.widget.Button
import android.widget.EditText
import android.widget.Toast

import com.caltaren.app.Settings
import com.caltaren.app.TVApp
import com.caltaren.app.adapter.OnNeedNextPageListener
import com.caltaren.app.adapter.RecentProgramsAdapter
import com.caltaren.app.adapter.VodCoversAdapter
import com.caltaren.app.api.json.ContentService
import com.caltaren.app.api.json.JsonService
import com.caltaren.app.container.menu.MenuContainer
import com.caltaren.app.container.optionsMenu.IVodOptionsMenu
import com.caltaren.app.fragment.details.MovieDetailsFragment
import com.caltaren.app.sqlite.DatabaseHelper
import com.caltaren.app.task.genres.TaskGetGenres
import com.caltaren.app.task.genres.TaskGetVodPrograms
import com.caltaren.app.utils.AnimationTools
import com.caltaren.app.utils.DialogBuilder
import com.caltaren.app.utils.TypefaceTools
import com.iptvhub.app.R

import kotlinx.android.synthetic.main.activity_vod.*
import kotlinx.coroutines.experimental.CommonPool
import kotlinx.coroutines.experimental.async
import kotlinx.coroutines.experimental.android.UI

/**
 * Screen for on-demand video, built on GenresActivity. Picking a genre shows a paged grid of
 * covers, and the prepended recent entry shows a list built from local bookmarks. Grid pages are
 * requested through loadProgramsPage, and their results come back in onVodLoaded.
 */
class VodActivity : GenresActivity(), TaskGetVodPrograms.OnVodLoadedListener, OnNeedNextPageListener, IVodOptionsMenu {

    /**
     * Holds the covers of the genre stored in its curGenreId; pages after the first are appended
     * to the data already there.
     */
    private lateinit var vodCoversAdapter: VodCoversAdapter
    private lateinit var recentProgramsAdapter: RecentProgramsAdapter
    /**
     * Filled from the api_sort array in onCreate and indexed by sortIndex, so onCreate must run
     * before any call to loadProgramsPage.
     */
    private var sortNames : Array<String>? = null

    /**
     * Restored from settings in onCreate and saved again by onSortSelected, so the chosen sort
     * carries over to later sessions.
     */
    private var sortIndex : Int = 0
    /**
     * Set only when a real genre is loaded, but read by every showProgress call, so the recent
     * list reuses whatever value the last genre load left.
     */
    private var requestContentFocus : Boolean = false

    /**
     * Set from the paging data of page 1 only. It is the denominator of the counter, so selecting
     * position 4 of 120 items shows "5/120".
     */
    private var totalItems = 0

    private fun showCoversGrid() {
        switchLayout.selectedChild = coversGridView
    }

    private fun showRecentList() {
        switchLayout.selectedChild = programsListview
    }

    /**
     * The show branch does nothing while the progress bar is already visible, so repeated calls do
     * not restart the animation. Hiding always makes switchLayout and the info container visible
     * again.
     */
    private fun showProgress(show: Boolean) {
        if (show && mPbInfoLine.visibility != View.VISIBLE) {
            AnimationTools.showProgress(true, switchLayout.selectedChild as? AdapterView<*>, mPbInfoLine, requestContentFocus)
        }

        if (!show) {
            switchLayout.visibility = View.VISIBLE

            AnimationTools.showProgress(false, switchLayout.selectedChild as? AdapterView<*>, mPbInfoLine, requestContentFocus)
            mVgInfoContainer.visibility = View.VISIBLE
        }
    }

    /**
     * Only the first client service whose content type is VOD is checked. If there is no such
     * service, nothing happens. If the user is not subscribed, SubscriptionActivity is opened with
     * this class name and this screen finishes.
     */
    override fun checkServiceAvailable() {
        val service = TVApp.getSettings().clientSettings.clientServices.firstOrNull { it.serviceContentType == JsonService.ContentType.VOD.value }

        if (service != null) {
            if (!isSubscribed(service)) {
                val intent = Intent(this, SubscriptionActivity::class.java)
                intent.putExtra(SubscriptionActivity.KEY_CLASS, VodActivity::class.java.name)
                startActivity(intent)
                finish()
            }
        }
    }

    /**
     * Falls back to the recent list's id when switchLayout has no selected child.
     */
    override fun getNextFocusableViewAfterGenres(): Int {
        return (switchLayout.selectedChild?.id ?: R.id.programsListview)
    }

    override fun getScreenContentType(): JsonService.ContentType {
        return JsonService.ContentType.VOD
    }

    /**
     * Runs in a UI coroutine. The recentGenreId sentinel picks between a network page load and a
     * local bookmark list.
     */
    override fun loadContentPage(genreId: Long, requestFocus: Boolean) {
        async(UI) {

            if (genreId != recentGenreId) {
                showCoversGrid()

                // onNeedNextPage compares this id with mGenre2LoadId, so it must be stored before
                // any page can be requested.
                vodCoversAdapter.curGenreId = genreId.toInt()

                requestContentFocus = requestFocus

                itemCounterTextView.text = null
                mContentIsLoading = true
                showProgress(true)
                // Only page 1 is requested here. Later pages come from the adapter through
                // onNeedNextPage, and the results arrive in onVodLoaded, which clears
                // mContentIsLoading.
                loadProgramsPage(1, genreId.toInt())
            } else {
                showRecentList()

                showProgress(true)

                // The database reads below run on CommonPool, and await suspends the UI coroutine
                // without blocking the main thread.
                val instance = DatabaseHelper.getInstance()

                val task = async(CommonPool) {

                    // Get all bookmarked items
                    val bookmarks = instance.bookmarkGet()

                    // The 100 most recently updated bookmarks
                    val takeItems = bookmarks.sortedByDescending { it.updatedTime }.take(100)

                    // Get all bookmarked items data from cache
                    val resultFromCache = instance.getVodFromCache(takeItems.map({ it.protoId }))

                    // Syncronize lists of bookmarked items
                    resultFromCache.map {
                        // Bookmarks are matched to cached items by protoId against the item id,
                        // with a linear search over at most 100 bookmarks for each item. Items
                        // without a match keep their own offset and time, and map returns the same
                        // objects after changing them.
                        val bookmarkedItem = takeItems.firstOrNull { bookmark -> bookmark.protoId == it.id }

                        if (bookmarkedItem != null) {
                            it.startOffset = bookmarkedItem.time
                            it.updatedTime = bookmarkedItem.updatedTime
                        }

                        return@map it
                    }
                }

                val recentItems = task.await()
                // Sorted again by the copied updatedTime, so the list follows bookmark time, not
                // the order that getVodFromCache returns.
                recentProgramsAdapter.setData(recentItems.sortedByDescending { it.updatedTime })
                showProgress(false)
                updateFocusPaths()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The layout must be set before any synthetic view property such as coversGridView is
        // touched below.
        setContentView(R.layout.activity_vod)

        sortNames = resources.getStringArray(R.array.api_sort)

        vodCoversAdapter = VodCoversAdapter(this)
        vodCoversAdapter.setOnNeedNextPageListener(this)
        recentProgramsAdapter = RecentProgramsAdapter(this)

        coversGridView.adapter = vodCoversAdapter
        coversGridView.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            @SuppressLint("SetTextI18n")
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                // The counter is 1-based: position 0 shows "1/total". The event is then passed on
                // to the grid's own onItemSelected.
                itemCounterTextView.text = "${position + 1}/$totalItems"

                coversGridView.onItemSelected(parent, view, position, id)
            }

            override fun onNothingSelected(parent: AdapterView<*>) {}
        }

        coversGridView.onItemClickListener = object : AdapterView.OnItemClickListener {
            override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                // Items that pass checkAdvisory open at once. Any other item opens only after the
                // text typed in the PIN dialog equals UserSystemPassword, and the dialog closes on
                // either outcome.
                if(vodCoversAdapter.getItem(position).checkAdvisory()){
                    openDetailsFragment(vodCoversAdapter.getItem(position))
                }else{
                    val d = DialogBuilder.getPinDialog(this@VodActivity)
                    val pinField = d.findViewById<View>(R.id.et_pin) as EditText
                    val enter = d.findViewById<View>(R.id.b_confirm) as Button
                    enter.setOnClickListener {
                        if(pinField.text.toString() == TVApp.getSettings().clientAppSettings.clientCredentials.UserSystemPassword){
                            openDetailsFragment(vodCoversAdapter.getItem(position))
                        }else{
                            Toast.makeText(this@VodActivity,getString(R.string.incorrect_pin),Toast.LENGTH_SHORT).show()
                        }
                        d.dismiss()
                    }
                    d.show()
                }
            }
        }

        // A focused list is fully opaque and closes the genre lists. An unfocused list is dimmed
        // to half opacity.
        programsListview.setOnFocusChangeListener(object : View.OnFocusChangeListener{
            override fun onFocusChange(view: View?, hasFocus: Boolean) {
                if(hasFocus) {
                    closeAllLists()
                    programsListview.alpha = 1f
                }
                else programsListview.alpha = 0.5f
            }
        })

        programsListview.onItemClickListener = object : AdapterView.OnItemClickListener {
            override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                // Same advisory and PIN flow as the cover grid, but reading items from the recent
                // list's adapter.
                if(recentProgramsAdapter.getItem(position).checkAdvisory()){
                    openDetailsFragment(recentProgramsAdapter.getItem(position))
                }else{
                    val d = DialogBuilder.getPinDialog(this@VodActivity)
                    val pinField = d.findViewById<View>(R.id.et_pin) as EditText
                    val enter = d.findViewById<View>(R.id.b_confirm) as Button
                    enter.setOnClickListener {
                        if(pinField.text.toString() == TVApp.getSettings().clientAppSettings.clientCredentials.UserSystemPassword){
                            openDetailsFragment(recentProgramsAdapter.getItem(position))
                        }else{
                            Toast.makeText(this@VodActivity,getString(R.string.incorrect_pin),Toast.LENGTH_SHORT).show()
                        }
                        d.dismiss()
                    }
                    d.show()
                }
            }
        }

        programsListview.adapter = recentProgramsAdapter

        optionsMenu.setOnOptionSelectedListener(this)

        val settings = TVApp.getSettings()
        sortIndex = settings.lastSortIndex

        TypefaceTools.setAppDefaultTypeface(this.window.decorView)
    }

    override fun onGenresLoaded(genres: MutableList<ContentService.ContentGenre>) {

        // The recent entry is inserted at index 0, so it is always the first genre. Its id equals
        // recentGenreId, which sends loadContentPage to the bookmark branch.
        val recentGenre = ContentService.ContentGenre()
        recentGenre.name = getString(R.string.recent_watched)
        recentGenre.id = recentGenreId
        genres.add(0, recentGenre)

        super.onGenresLoaded(genres)
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {

        if (keyCode == KeyEvent.KEYCODE_MENU) {

            // While the details fragment is visible, the Menu key is reported as not handled.
            if (mDetailsFragment != null && mDetailsFragment.isVisible) {
                return false
            }

            // A second Menu press closes the open options menu through the same path as Back.
            if (optionsMenu.visibility == View.VISIBLE) {
                onBackPressed()
                return true
            }

            optionsMenu.visibility = View.VISIBLE
            optionsMenuShadow.visibility = View.VISIBLE
            optionsMenu.requestFocus()
            return true
        }

        return super.onKeyDown(keyCode, event)
    }

    override fun onBackPressed() {
        // Back goes first to a visible details fragment, which may consume it. Otherwise the
        // fragment is hidden and focus returns to the grid.
        if (mDetailsFragment != null && mDetailsFragment.isVisible) {
            if (mDetailsFragment.onBackPressed()) {
                return
            }

            fragmentManager.beginTransaction().hide(mDetailsFragment).commit()
            coversGridView.requestFocus()
            return
        }

        // The options menu is closed only when none of its spinners is open, so Back first closes
        // the spinner itself.
        if (!optionsMenu.isAnySpinnerOpen && optionsMenu.visibility == View.VISIBLE) {
            optionsMenu.visibility = View.INVISIBLE
            optionsMenuShadow.visibility = View.GONE
            return
        }

        super.onBackPressed()
    }

    override fun onPostCreate(savedInstanceState: Bundle?) {
        super.onPostCreate(savedInstanceState)

        mMenu.setItemPicked(MenuContainer.MENU_ITEM_ID_VOD, true)

        if (mMenu.isMenuOpened) {
            mMenu.setItemSelected(MenuContainer.MENU_ITEM_ID_VOD)
        }
        mMenu.closeMenu()

        // The second genre container closes its list as soon as it loses focus.
        val curContainer = mContainers[1]
        curContainer.getGenresList().onFocusChangeListener = object : View.OnFocusChangeListener {
            override fun onFocusChange(v: View, hasFocus: Boolean) {
                if (!hasFocus) {
                    closeList(mContainers[1], false, true)
                }
            }
        }

        val container = mContainers[0]

        // Shows progress on the first genre list until TaskGetGenres calls back onGenresLoaded,
        // which adds the recent entry.
        AnimationTools.showProgress(true, container.getGenresList(), container.getProgressBar(), false)

        val task = TaskGetGenres(this, JsonService.ContentGenreType.VodGenreType)
        task.setOnGenresLoadedListener(this)
        task.execute(null)
    }

    override fun updateItemRating(itemId: Int, rating: Double) {
        // Only the item currently selected in the grid is updated, and only when its id matches.
        // Changes for any other item are ignored.
        val curItem = vodCoversAdapter.getItem(coversGridView.selectedItemPosition)
        if (curItem != null) {
            if (curItem.id == itemId) {
                curItem.rating = rating
            }
        }
    }

    override fun updateItemFavStatus(itemId: Int, fav: Boolean) {
        // Same rule as updateItemRating: only the selected grid item with a matching id gets the
        // new bookmark flag.
        val curItem = vodCoversAdapter.getItem(coversGridView.selectedItemPosition)
        if (curItem != null) {
            if (curItem.id == itemId) {
                curItem.bookmarked = fav
            }
        }
    }

    override fun onSortSelected(selectedSortIndex: Int) {
        // Choosing the sort already in use does nothing. Otherwise the new index is saved, the
        // current genre is reloaded with focus, and the options menu is closed through
        // onBackPressed.
        if (this.sortIndex == selectedSortIndex) {
            return
        }

        this.sortIndex = selectedSortIndex
        TVApp.getSettings().saveInt(Settings.KEY_LAST_SORT_INDEX, selectedSortIndex)

        loadContentPage(mGenre2LoadId, true)
        onBackPressed()
    }

    override fun onMenuClosed() {
        super.onMenuClosed()
        // Focus returns to the first genre list unless the options menu is open.
        if (optionsMenu.visibility != View.VISIBLE) {
            mContainers[0].getGenresList().requestFocus()
        }
    }

    override fun onNeedNextPage(page: Int) {
        val curGenreId = vodCoversAdapter.curGenreId
        // Page requests from a grid still showing an older genre are dropped, so pages of that
        // genre are never appended to the new one.
        if (mGenre2LoadId != curGenreId.toLong()) {
            return
        }

        loadProgramsPage(page, curGenreId)
    }

    @SuppressLint("SetTextI18n")
    override fun onVodLoaded(task: TaskGetVodPrograms, result: ContentService.OnDemandContent?) {
        // Results from a task for a genre other than the one now wanted are dropped, such as late
        // replies after the user has switched genres.
        if (task.getGenreId().toLong() != mGenre2LoadId) {
            return
        }

        showProgress(false)
        updateFocusPaths()

        if (result != null) {

            // Later pages are appended. Page 1 replaces the data, moves the selection to the start
            // and shows "0/total" until a selection event updates the counter.
            if (result.paging.pageNumber > 1) {
                vodCoversAdapter.addData(result)
            } else {
                vodCoversAdapter.setData(result)
                coversGridView.setSelection(0)
                totalItems = result.paging.totalItems
                itemCounterTextView.text = "0/$totalItems"
            }

            vodCoversAdapter.notifyPageLoaded()
        } else {
            // A null result empties the grid and shows a connection-problem toast.
            vodCoversAdapter.resetData()
            Toast.makeText(this, resources.getString(R.string.connection_problems), Toast.LENGTH_LONG).show()
        }

        mContentIsLoading = false
    }

    private fun loadProgramsPage(page : Int, genreId: Int) {
        // The sort id is the string at sortIndex in api_sort; for example, an index of 2 sends the
        // third string.
        val sortId = sortNames!![sortIndex]
        val task = TaskGetVodPrograms(this, genreId, sortId, page)
        task.execute()
    }

    fun openDetailsFragment(item: ContentService.OnDemandItem) {
        if (mDetailsFragment != null) {
            if (mDetailsFragment == null) {
                fragmentManager.beginTransaction()
                        .show(mDetailsFragment)
                        .commit()

                mDetailsFragment.requestFocus()
                return
            } else if (mDetailsFragment.itemId == item.id) {
                fragmentManager.beginTransaction()
                        .show(mDetailsFragment)
                        .commit()

                mDetailsFragment.requestFocus()
                return
            }
        }

        mDetailsFragment = MovieDetailsFragment.create(item)
        fragmentManager.beginTransaction().replace(R.id.vg_details_fragment, mDetailsFragment).commit()
        mDetailsFragment.requestFocus()
    }

    override fun showContent(show: Boolean) {
        super.showContent(show)

        // INVISIBLE hides switchLayout but keeps its space in the layout.
        switchLayout.visibility = if (show) View.VISIBLE else View.INVISIBLE
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus) {
            // Open spinners in the options menu are closed each time the window regains focus.
            optionsMenu.closeSpinners()
        }
    }

    companion object {
        /**
         * The -1 value is both the id given to the recent entry and the value loadContentPage
         * tests, so the two must stay equal.
         */
        private var recentGenreId : Long = -1
    }
}
