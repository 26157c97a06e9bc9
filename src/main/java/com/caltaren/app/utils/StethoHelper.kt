/*
 * Declares two operations: setup with an Android Context, and adding an interceptor to an
 * OkHttpClient.
 */
package com.caltaren.app.utils

import android.content.Context

import com.squareup.okhttp.OkHttpClient

interface StethoHelper {

    fun init(context: Context)
    fun addInterceptor(httpClient: OkHttpClient)

}
