/*
 * Finds the support chat id inside the loaded page and keeps it in private shared preferences, so
 * the activity and the background poll read the same value. resolveFromWebView writes it and
 * currentChatId reads it back.
 */
package net.mitanor.app

import android.content.Context
import android.webkit.WebView

/**
 * Resolves and stores the current support chat id.
 */
object ChatTracker {
    private const val PREFS = "chat_tracker_prefs"
    private const val KEY_CHAT_ID = "current_chat_id"

    private const val CHAT_ID_JS = """(function(){
        if (typeof ID !== 'undefined' && ID) return ID;
        try { var t = localStorage.getItem('support-thread'); if (t) return t; } catch (e) {}
        return null;
    })();"""

    private fun prefs(context: Context) =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    fun currentChatId(context: Context): String? =
        prefs(context).getString(KEY_CHAT_ID, null)

    fun resolveFromWebView(context: Context, webView: WebView, onResolved: (String) -> Unit) {
        webView.evaluateJavascript(CHAT_ID_JS) { value ->
            val chatId = value?.takeIf { it != "null" }?.removeSurrounding("\"")
            // Blank results neither overwrite the stored id nor call the callback, so the last
            // good id survives a page without one.
            if (!chatId.isNullOrBlank()) {
                prefs(context).edit().putString(KEY_CHAT_ID, chatId).apply()
                onResolved(chatId)
            }
        }
    }
}
