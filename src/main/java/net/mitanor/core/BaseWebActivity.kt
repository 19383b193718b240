/*
 * Base for activities that show the site in one WebView filling the content view, with JavaScript
 * and DOM storage on. A subclass gives the start URL and may opt in to reopening the page that
 * last finished loading, which is kept in shared preferences. It also gets a hook after each load.
 */
package net.mitanor.core

import android.content.Context
import android.os.Bundle
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.activity.ComponentActivity

/**
 * Activity that shows the site in one full-screen WebView.
 */
abstract class BaseWebActivity : ComponentActivity() {
    private companion object {
        const val PREFS = "base_web_prefs"
        const val KEY_LAST_URL = "last_url"
    }

    protected lateinit var webView: WebView

    abstract fun getSiteUrl(): String

    /** When true, the last page that finished loading is opened again on the next start. */
    open fun getRestoreLastUrl(): Boolean = false

    /** Called each time a page has finished loading. */
    open fun onSiteLoaded(webView: WebView) {}

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val prefs = getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        webView = WebView(this)
        webView.settings.javaScriptEnabled = true
        webView.settings.domStorageEnabled = true
        // A WebViewClient keeps link navigation inside the WebView.
        webView.webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView, url: String) {
                // Each finished page overwrites the saved URL, so the next start opens whichever
                // page finished last; with restoring off nothing is written.
                if (getRestoreLastUrl()) prefs.edit().putString(KEY_LAST_URL, url).apply()
                onSiteLoaded(view)
            }
        }
        setContentView(webView)
        // With restoring off, or nothing saved yet, the subclass's site URL loads instead.
        val lastUrl = if (getRestoreLastUrl()) prefs.getString(KEY_LAST_URL, null) else null
        webView.loadUrl(lastUrl ?: getSiteUrl())
    }

    override fun onDestroy() {
        webView.destroy()
        super.onDestroy()
    }
}
