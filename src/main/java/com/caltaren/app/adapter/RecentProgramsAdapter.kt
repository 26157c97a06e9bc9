/*
 * Backs a list of recently watched on-demand items. setData swaps in a new list and refreshes the
 * list. getView fills or recycles a row with an episode-prefixed name, a watched percentage, and
 * an icon that loads asynchronously only when the item's advisory check passes.
 */
package com.caltaren.app.adapter

import android.annotation.SuppressLint
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.TextView

import com.caltaren.app.AppCache
import com.caltaren.app.api.json.ContentService
import com.caltaren.app.utils.BookmarkUtils
import com.caltaren.app.utils.TypefaceTools
import com.iptvhub.app.R

class RecentProgramsAdapter(val ctx: Context) : BaseAdapter() {
    private val inflater: LayoutInflater = LayoutInflater.from(ctx)
    private var items: List<ContentService.OnDemandItem> = emptyList()

    override fun getCount(): Int {
        return items.size
    }

    override fun getItem(i: Int): ContentService.OnDemandItem {
        return items[i]
    }

    override fun getItemId(i: Int): Long {
        return items[i].id.toLong()
    }

    @SuppressLint("SetTextI18n")
    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        val view = convertView ?: inflater.inflate(R.layout.item_vod_recent_list_item, parent, false)
        TypefaceTools.setAppDefaultTypeface(view)
        // The percentage is offset over length, truncated: an offset of 450 with a length of 1800
        // gives 25, so episode 3 named Pilot shows "3. Pilot [25%]". Episode numbers of 1 or less
        // get no prefix.
        val item = getItem(position)

        // An offset of -4 counts as fully watched
        val watchPercent = if (item.startOffset == BookmarkUtils.END) 100 else (item.startOffset.toFloat() / item.length * 100).toInt()

        (view.findViewById<View>(com.caltaren.brtvbox.R.id.text) as TextView).text =
                ((if (item.episodeNum > 1) item.episodeNum.toString() + ". " else "") + item.name) + " [" + watchPercent + "%]"

        // The else branch clears the bitmap so that a recycled row does not keep the previous
        // item's image.
        if (item.checkAdvisory()) {
            AppCache.assignAsync(view.findViewById<View>(com.caltaren.brtvbox.R.id.icon) as ImageView, item.id, AppCache.IMAGE_TYPE_VOD)
        } else {
            (view.findViewById<View>(com.caltaren.brtvbox.R.id.icon) as ImageView).setImageBitmap(null)
        }

        return view
    }

    /**
     * Stores the given list itself rather than a copy, then tells the list to redraw.
     */
    fun setData(content: List<ContentService.OnDemandItem>) {
        items = content
        notifyDataSetChanged()
    }
}
