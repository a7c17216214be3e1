/*
 * Inflates the main layout, whose root is itself the WebView, so root and webView are one object;
 * the cast fails if that root is of any other type.
 */
package com.example.dicegame.databinding

import android.view.LayoutInflater
import android.webkit.WebView
import com.example.dicegame.R

// View binding of res/layout/activity_main.xml, written by hand in the form that the Android Gradle plugin generates
class ActivityMainBinding private constructor(val root: WebView, val webView: WebView) {
    companion object {
        @JvmStatic
        fun inflate(inflater: LayoutInflater): ActivityMainBinding {
            val root = inflater.inflate(R.layout.activity_main, null, false) as WebView
            return ActivityMainBinding(root, root)
        }
    }
}
