/*
 * Implements StethoHelper with methods that do nothing, so callers can call init and
 * addInterceptor with no effect.
 */
package com.caltaren.app.utils

import android.content.Context

import com.squareup.okhttp.OkHttpClient

class FakeStethoHelper : StethoHelper {

    override fun init(context: Context) {
        // intentionally blank
    }

    override fun addInterceptor(httpClient: OkHttpClient) {
        // intentionally blank
    }

}
