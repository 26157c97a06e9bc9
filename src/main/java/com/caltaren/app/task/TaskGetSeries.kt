/*
 * Loads the program-guide items of one series, for either ArcPlus or VOD content, and reports them
 * to an optional listener. doInBackground builds one request and sends it. When the caller passed
 * zero items per page and the server reports more than one page, it resends that request for later
 * pages and appends their items. It leaves the outcome in resultCode and items, which
 * onPostExecute reads to call onSeriesLoaded or onLoadError. VOD results are also written to the
 * database cache before that.
 */
package com.caltaren.app.task

import com.caltaren.app.TVApp
import com.caltaren.app.api.json.ContentService
import com.caltaren.app.api.json.ContentService.ProgramGuideItem
import com.caltaren.app.api.json.JsonService
import com.caltaren.app.sqlite.DatabaseHelper

import kotlin.jvm.JvmSuppressWildcards

class TaskGetSeries(
    private val mListener: IGetSeries?,
    private val mContentType: JsonService.ContentType,
    private val mParentItemId: Int,
    private val mItemsOnPage: Int,
    private val mPageNumber: Int
) : BaseTask() {
    /**
     * Starts as RESULT_OK and is overwritten on each path in doInBackground that sends a request.
     */
    private var resultCode = RESULT_OK
    private var items: MutableList<ProgramGuideItem>? = null
    override fun doInBackground() {
        when (mContentType) {
            JsonService.ContentType.ArcPlus -> {
                // A zero mItemsOnPage is sent as 50 per page and also turns on the fetch-all-pages
                // loop below.
                val requestProgramGuide = ContentService.GetClientRelatedProgramGuide.createArcPlusSeries(TVApp.getSettings()!!.ssid,
                    mParentItemId,
                    if (mItemsOnPage != 0) mItemsOnPage else 50,
                    mPageNumber)
                if (requestProgramGuide.sendRequest()) {
                    if (mItemsOnPage == 0 && requestProgramGuide.response.paging.totalPages > 1) {
                        items = ArrayList()
                        items!!.addAll(requestProgramGuide.response.items)
                        var i = 2
                        // Get all subsequent pages
                        while (i <= requestProgramGuide.response.paging.totalPages && i < 20) {
                            // The same request object is resent with only its page number changed,
                            // and its response is replaced on each send, so the items are copied
                            // out after every send.
                            requestProgramGuide.request.paging.pageNumber = i
                            if (!requestProgramGuide.sendRequest()) {
                                // A later page that fails fails the task, as the first page does.
                                resultCode = if (requestProgramGuide.requestException == null) RESULT_ERROR else RESULT_NO_INTERNET
                                return
                            }
                            items!!.addAll(requestProgramGuide.response.items)
                            ++i
                        }
                    } else {
                        items = requestProgramGuide.response.items
                    }
                    resultCode = RESULT_OK
                } else {
                    // A null requestException maps to RESULT_ERROR, and any recorded exception
                    // maps to RESULT_NO_INTERNET.
                    resultCode =
                        if (requestProgramGuide.requestException == null) RESULT_ERROR else RESULT_NO_INTERNET
                }
            }
            JsonService.ContentType.VOD -> {
                val requestProgramGuide = ContentService.GetClientRelatedOnDemandContent.createVODSeries(TVApp.getSettings()!!.ssid,
                    mParentItemId,
                    if (mItemsOnPage != 0) mItemsOnPage else 50,
                    mPageNumber)
                if (requestProgramGuide.sendRequest()) {
                    if (mItemsOnPage == 0 && requestProgramGuide.response.paging.totalPages > 1) {
                        items = ArrayList()
                        items!!.addAll(requestProgramGuide.response.items)
                        var i = 2
                        // Get all subsequent pages
                        while (i <= requestProgramGuide.response.paging.totalPages && i < 10) {
                            requestProgramGuide.request.paging.pageNumber = i
                            if (!requestProgramGuide.sendRequest()) {
                                // A later page that fails fails the task, as the first page does.
                                resultCode = if (requestProgramGuide.requestException == null) RESULT_ERROR else RESULT_NO_INTERNET
                                return
                            }
                            items!!.addAll(requestProgramGuide.response.items)
                            ++i
                        }
                    } else {
                        items = requestProgramGuide.response.items
                    }
                    // Only the VOD branch writes to the cache, and it passes the complete merged
                    // list.
                    DatabaseHelper.getInstance().addVodToCache(items)
                    resultCode = RESULT_OK
                } else {
                    resultCode =
                        if (requestProgramGuide.requestException == null) RESULT_ERROR else RESULT_NO_INTERNET
                }
            }
            else -> {
            }
        }
    }

    override fun onCancelled() {
        mListener?.onCanceled()
    }

    /**
     * Reads the resultCode and items left by doInBackground; with no listener nothing is reported.
     */
    override fun onPostExecute() {
        if (mListener != null) {
            if (resultCode != RESULT_OK) {
                mListener.onLoadError(resultCode)
            } else {
                mListener.onSeriesLoaded(items!!)
            }
        }
    }

    interface IGetSeries : OnTaskResult {
        @JvmSuppressWildcards(suppress = true)
        fun onSeriesLoaded(items: List<ProgramGuideItem>)
    }
}
