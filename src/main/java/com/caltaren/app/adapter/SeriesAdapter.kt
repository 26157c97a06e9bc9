/*
 * Shows a series' episodes and marks those already started or watched. setPrograms copies the
 * incoming list, refreshes, and then starts updateBookmarkData. That method reads saved offsets
 * from the bookmarks table on a background thread, in batches, writes them onto the shared item
 * objects, and refreshes after each batch. getView dims started or watched titles and appends the
 * watched percentage when an offset is known.
 */
package com.caltaren.app.adapter

import android.content.Context
import android.os.AsyncTask
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView

import com.caltaren.app.api.json.ContentService
import com.caltaren.app.sqlite.DatabaseHelper
import com.caltaren.app.utils.BookmarkUtils
import com.caltaren.app.utils.TypefaceTools
import com.iptvhub.app.R

import kotlin.math.min

class SeriesAdapter(context: Context) : BaseAdapter() {
    /**
     * This is lateinit, so setPrograms must run before the adapter is asked for its count or rows.
     */
    lateinit var items: List<ContentService.ProgramGuideItem>
        private set
    private val inflater: LayoutInflater = LayoutInflater.from(context)

    override fun getCount(): Int {
        return items.size
    }

    override fun getItem(i: Int): ContentService.ProgramGuideItem {
        return items[i]
    }

    override fun getItemId(i: Int): Long {
        return items[i].id.toLong()
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val view = convertView ?: inflater.inflate(R.layout.item_serie, parent, false)!!.apply {
            TypefaceTools.setAppDefaultTypeface(this)
        }
        val item = getItem(position)

        view.findViewById<TextView>(com.caltaren.brtvbox.R.id.tv_episode_num)!!.text = "${item.episodeNum}. "
        view.findViewById<TextView>(com.caltaren.brtvbox.R.id.tv_episode_title)!!.text = item.name

        // Alpha is set on both branches and the title text is rewritten above, so a recycled row
        // never keeps another episode's dimming or percentage. A watched item with an offset of 0
        // is dimmed without a percentage.
        if (item.startOffset != 0 || item.watched) {
            view.findViewById<TextView>(com.caltaren.brtvbox.R.id.tv_episode_title)!!.alpha = 0.2f

            // An offset of -4 counts as fully watched
            if (item.startOffset > 0 || item.startOffset == BookmarkUtils.END) {
                val watchPercent = if (item.startOffset == BookmarkUtils.END) 100 else (item.startOffset.toFloat() / item.length * 100).toInt()
                view.findViewById<TextView>(com.caltaren.brtvbox.R.id.tv_episode_title)!!.text = "${item.name} [${watchPercent}%]"
            }
        } else {
            view.findViewById<TextView>(com.caltaren.brtvbox.R.id.tv_episode_title)!!.alpha = 1f
        }

        return view
    }

    fun setPrograms(programs: List<ContentService.ProgramGuideItem>?) {
        // A null list becomes empty. The copy keeps later changes to the caller's list out of the
        // adapter, though the item objects themselves are shared.
        items = programs?.toList() ?: emptyList()
        notifyDataSetChanged()
        updateBookmarkData()
    }

    fun updateBookmarkData() {
        // Taken as a snapshot so that a later setPrograms does not change the list this task works
        // through.
        val currentItems = items
        object : AsyncTask<Any, Any, Any>() {
            override fun doInBackground(vararg params: Any): Any {
                if (currentItems.isEmpty()) return Unit
                // Sorted, as the rows are, so the forward-only scan below can pair cursor rows with
                // sub by id.
                val sortedItems = currentItems.sortedBy { it.id }

                // Load bookmark offsets in batches of 100 ids
                for (index in 0..sortedItems.lastIndex / 100) {
                    // With 250 items, lastIndex / 100 is 2, so the batches cover items 0-99,
                    // 100-199 and 200-249.
                    val from = index * 100
                    val sub = sortedItems.subList(from, min(from + 100, sortedItems.size))
                    val queryIds = "(${sub.map { it.id }.joinToString()})"
                    // Rows come back sorted by protoid, and every batch filters by the first
                    // item's content type.
                    val cursor = DatabaseHelper.getInstance().writableDatabase.query("bookmarks", null, "protoid in $queryIds AND prototype = ?", arrayOf(currentItems[0].contentType.toString()), null, null, "protoid")
                    var currentIndex = 0

                    while (cursor.moveToNext()) {
                        val id = cursor.getInt(cursor.getColumnIndex("protoid"))
                        // Advances through sub until the row's id matches. Items with no bookmark
                        // row are passed over and keep their current offset.
                        while (sub[currentIndex].id != id) currentIndex++
                        sub[currentIndex].startOffset = cursor.getInt(cursor.getColumnIndex("time"))
                    }

                    cursor.close()
                    // Each batch triggers onProgressUpdate on the main thread, so rows update as
                    // offsets arrive.
                    publishProgress()
                }
                return Unit
            }

            override fun onProgressUpdate(vararg values: Any) {
                notifyDataSetChanged()
            }
        }.execute()
    }
}
