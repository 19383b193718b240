/*
 * Runs the whole app under Robolectric against SiteStub's local HTTP server, which receives the
 * app's https requests. Through it the tests check startup, chat tracking, push-token
 * registration, poll notifications, push handling and self-update. The tests fire WebView
 * callbacks and advance the main looper by hand, while the app's real background threads talk to
 * the stub. waitUntil and afterNextAnswer therefore keep idling the looper and watching the stub's
 * state or answer counter instead of sleeping a fixed time. SiteStub is one shared object, so each
 * test starts by clearing it.
 */
package net.mitanor.app

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.os.Looper
import android.view.ViewGroup
import android.webkit.WebView
import net.mitanor.core.AppUpdateManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAlertDialog
import stubs.SiteStub
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class AppTest {
    private val app = RuntimeEnvironment.getApplication()
    private val looper get() = shadowOf(Looper.getMainLooper())
    private val notifications get() = shadowOf(app.getSystemService(NotificationManager::class.java))

    /**
     * Chats, registrations and the version code are cleared before each test; answered keeps
     * counting across tests, which is why afterNextAnswer compares it with its value at the start.
     */
    @Before
    fun resetSite() = SiteStub.reset()

    /** Runs the main looper until [condition] holds, while background threads work. */
    private fun waitUntil(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (true) {
            // Idling runs main-thread work posted from background threads, such as runOnUiThread
            // blocks, before each check; after 10 seconds check throws IllegalStateException.
            looper.idle()
            if (condition()) return
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(20)
        }
    }

    /** Waits for the site's next answer and the little work that follows it. */
    private fun afterNextAnswer(action: () -> Unit) {
        val answered = SiteStub.answered.get()
        action()
        waitUntil { SiteStub.answered.get() > answered }
        // The counter rises once the response is written, but the app's thread still has to read
        // it and act, so a short sleep and a last idle let that work finish.
        Thread.sleep(300)
        looper.idle()
    }

    /** Starts the app as Android does: the launcher activity from the manifest. */
    private fun start(): ActivityController<MainActivity> {
        // Resolving the launch intent also checks that the manifest names MainActivity as
        // launcher; setup then takes the activity through create and resume, so onCreate loads the
        // site.
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        assertEquals(MainActivity::class.java.name, launch.component!!.className)
        return Robolectric.buildActivity(MainActivity::class.java, launch).setup()
    }

    private fun webView(activity: Activity) =
        activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as WebView

    /** The page finishes loading and its script answers with [chatId]. */
    private fun pageGivesChat(activity: Activity, chatId: String, url: String = "https://service.example/chat") {
        val web = webView(activity)
        // Robolectric's WebView loads nothing, so the test calls onPageFinished itself and then
        // feeds the last evaluated script a JSON-quoted reply, for example "\"chat-1\"" for
        // chat-1.
        shadowOf(web).webViewClient.onPageFinished(web, url)
        shadowOf(web).lastEvaluatedJavascriptCallback.onReceiveValue("\"$chatId\"")
    }

    /** The 15-second chat tick, with the page answering [chatId]. */
    private fun chatTick(activity: Activity, chatId: String) {
        // Fifteen seconds of looper time fires the activity's repeating check once; the reply goes
        // to the callback of the script that check evaluated.
        looper.idleFor(Duration.ofSeconds(15))
        shadowOf(webView(activity)).lastEvaluatedJavascriptCallback.onReceiveValue("\"$chatId\"")
    }

    private fun newToken(token: String) =
        Robolectric.buildService(FcmService::class.java).create().get().onNewToken(token)

    /** Delivers a push message through the Firebase SDK; it drops ids it has seen. */
    private fun pushMessage(vararg extras: Pair<String, String>) {
        // Each call gets a fresh google.message_id from nanoTime, so the duplicate filter never
        // drops a second message in one test.
        val intent = Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("google.message_id", "${System.nanoTime()}")
        extras.forEach { intent.putExtra(it.first, it.second) }
        Robolectric.buildService(FcmService::class.java).create().get().handleIntent(intent)
    }

    private fun chatNotification() = notifications.getNotification(1)

    private fun seenCount(chatId: String) =
        app.getSharedPreferences("poll_service_prefs", 0).getInt("seen_$chatId", -1)

    private fun startPolling() =
        Robolectric.buildService(PollService::class.java, Intent(app, PollService::class.java)).create().startCommand(0, 1)

    /**
     * One poll tick; the fetch it starts finishes later, so tests follow it with waitUntil or
     * afterNextAnswer.
     */
    private fun pollTick() = looper.idleFor(Duration.ofSeconds(20))

    @Test
    fun showsTheSite() {
        val activity = start().get()
        val web = webView(activity)
        assertTrue(web.settings.javaScriptEnabled && web.settings.domStorageEnabled)
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, web.layoutParams.height)
        assertEquals("https://service.example", shadowOf(web).lastLoadedUrl)
        shadowOf(web).webViewClient.onPageFinished(web, "https://service.example")
        // onSiteLoaded runs the chat id script.
        assertTrue(shadowOf(web).lastEvaluatedJavascript.contains("support-thread"))
    }

    @Test
    fun reopensTheLastPage() {
        val first = start()
        // The reply is JSON null, so no chat is tracked and only the page URL matters; destroying
        // the first activity shows the URL survives in preferences rather than in the instance.
        pageGivesChat(first.get(), "null", "https://service.example/orders/7")
        first.pause().stop().destroy()
        assertEquals("https://service.example/orders/7", shadowOf(webView(start().get())).lastLoadedUrl)
    }

    @Test
    fun setsUpNotificationsAndAsksOnce() {
        val activity = start().get()
        assertTrue(notifications.notificationChannels.map { it.id }.containsAll(listOf("chat", "background_service")))
        assertEquals(listOf(Manifest.permission.POST_NOTIFICATIONS),
            shadowOf(activity).lastRequestedPermission.requestedPermissions.toList())

        // Once the permission is granted, a second start must not request anything.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        assertNull(shadowOf(start().get()).lastRequestedPermission)
    }

    @Test
    fun keepsEachPushTokenForTheChat() {
        SiteStub.addMessage("chat-1", "client", "Здравствуйте")
        // The token is saved before the activity exists, so the first chat id from the page can
        // register it at once.
        newToken("token-a")
        // Firebase is not initialised here: the startup fetch ends in MainActivity's catch.
        val activity = start().get()
        pageGivesChat(activity, "chat-1")
        waitUntil { SiteStub.registrations == listOf("chat-1" to "token-a") }

        // The new token differs from the one stored for chat-1, so the next tick sends it again
        // and the stub keeps both registrations in order.
        newToken("token-b")
        chatTick(activity, "chat-1")
        waitUntil { SiteStub.registrations == listOf("chat-1" to "token-a", "chat-1" to "token-b") }
    }

    @Test
    fun tracksTheChatAndRegistersOnce() {
        SiteStub.addMessage("chat-42", "client", "Здравствуйте")
        SiteStub.addMessage("chat-43", "client", "Здравствуйте")
        newToken("token-a")
        val activity = start().get()
        pageGivesChat(activity, "chat-42")
        // nextStartedService also takes the intent off the queue, which lets the final assertNull
        // show that the later ticks start no service.
        assertEquals(PollService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
        assertEquals("chat-42", ChatTracker.currentChatId(app))
        chatTick(activity, "chat-42")
        chatTick(activity, "chat-42")
        // Registrations are sent in order, so once chat-43's arrives, chat-42's are all done.
        chatTick(activity, "chat-43")
        waitUntil { SiteStub.registrations.size == 2 }
        // Three answers for chat-42 give one registration, because the second and third find
        // token-a already stored for that chat.
        assertEquals(listOf("chat-42" to "token-a", "chat-43" to "token-a"), SiteStub.registrations)
        assertNull(shadowOf(app).nextStartedService)
    }

    @Test
    fun registrationRules() {
        SiteStub.addMessage("chat-1", "client", "Здравствуйте")
        // No token yet: nothing is sent.
        PushTokenRegistrar.registerIfNeeded(app, "chat-1")
        PushTokenRegistrar.saveFcmToken(app, "token-a")
        // The site refuses a chat it does not know; the next call tries again.
        afterNextAnswer { PushTokenRegistrar.registerIfNeeded(app, "chat-2") }
        assertTrue(SiteStub.registrations.isEmpty())
        SiteStub.addMessage("chat-2", "client", "Здравствуйте")
        // The 404 stored no key for chat-2, so the check in the task lets this call through.
        PushTokenRegistrar.registerIfNeeded(app, "chat-2")
        waitUntil { SiteStub.registrations == listOf("chat-2" to "token-a") }
    }

    @Test
    fun blankChatIdsAreIgnored() {
        val web = WebView(app)
        val resolved = mutableListOf<String>()
        // resolveFromWebView evaluates its script on a bare WebView; the test then feeds that one
        // callback three replies by hand.
        ChatTracker.resolveFromWebView(app, web) { resolved += it }
        val answer = shadowOf(web).lastEvaluatedJavascriptCallback
        answer.onReceiveValue("\"chat-9\"")
        answer.onReceiveValue("null")
        answer.onReceiveValue("\"\"")
        // Only the quoted non-empty id reaches the callback; JSON null and the empty string change
        // neither the list nor the current chat.
        assertEquals(listOf("chat-9"), resolved)
        assertEquals("chat-9", ChatTracker.currentChatId(app))
    }

    @Test
    fun notifiesWhenTheOperatorReplies() {
        SiteStub.addMessage("chat-42", "client", "Здравствуйте")
        val activity = start().get()
        pageGivesChat(activity, "chat-42")
        // The service is built from the intent the activity actually sent.
        Robolectric.buildService(PollService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1)
        pollTick()
        // The first poll only records the single client message, so the reply added next is the
        // first new one.
        waitUntil { seenCount("chat-42") == 1 }
        SiteStub.addMessage("chat-42", "manager", "о".repeat(130))
        pollTick()
        waitUntil { chatNotification() != null }
        assertEquals("Оператор ответил", chatNotification().extras.getString(Notification.EXTRA_TITLE))
        // A 130-letter reply is cut to 117 letters plus an ellipsis, 118 characters.
        assertEquals("о".repeat(117) + "…", chatNotification().extras.getString(Notification.EXTRA_TEXT))
    }

    @Test
    fun pollRules() {
        val web = WebView(app)
        ChatTracker.resolveFromWebView(app, web) {}
        shadowOf(web).lastEvaluatedJavascriptCallback.onReceiveValue("\"chat-9\"")
        startPolling()
        // Not found: nothing is recorded.
        afterNextAnswer { pollTick() }
        assertEquals(-1, seenCount("chat-9"))
        // The first fetch only records the count, even with a reply from the manager last.
        SiteStub.addMessage("chat-9", "client", "Здравствуйте")
        SiteStub.addMessage("chat-9", "manager", "Добрый день")
        pollTick()
        waitUntil { seenCount("chat-9") == 2 }
        // A new message from the client gives no notification.
        SiteStub.addMessage("chat-9", "client", "Спасибо")
        pollTick()
        waitUntil { seenCount("chat-9") == 3 }
        // Checked only after the count reaches 3, once the third message has been handled.
        assertNull(chatNotification())
    }

    @Test
    fun pushMessageShowsNotification() {
        // With the app in the background Firebase shows a notification message itself.
        start()
        // With gcm.n.e set, the Firebase SDK builds the notification itself from the
        // gcm.notification title and body.
        pushMessage("gcm.n.e" to "1", "gcm.notification.title" to "Новое сообщение", "gcm.notification.body" to "Здравствуйте")
        assertEquals("chat", chatNotification().channelId)
        assertEquals("Новое сообщение", chatNotification().extras.getString(Notification.EXTRA_TITLE))
        assertEquals("Здравствуйте", chatNotification().extras.getString(Notification.EXTRA_TEXT))
        // A data message with chat_id goes to FcmService instead, and its own title and text
        // replace the notification under the same id.
        pushMessage("chat_id" to "chat-1")
        assertEquals("Service.example", chatNotification().extras.getString(Notification.EXTRA_TITLE))
        assertEquals("Оператор ответил в чате", chatNotification().extras.getString(Notification.EXTRA_TEXT))
    }

    @Test
    fun notificationsOpenTheApp() {
        pushMessage()
        startPolling()
        // Notification 1 comes from the push and 2 from starting the poller; both content intents
        // must open MainActivity.
        for (id in listOf(1, 2)) {
            notifications.getNotification(id).contentIntent.send()
            assertEquals(MainActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
        }
    }

    @Test
    fun installsANewerVersion() {
        // A version above the app's own makes the startup check show the dialog; the APK bytes are
        // what the stub will serve.
        SiteStub.versionCode = 2
        SiteStub.apk = "new apk".toByteArray()
        val activity = start().get()
        waitUntil { ShadowAlertDialog.getLatestAlertDialog() != null }
        // The click starts the download thread, and the install intent is started on the UI thread
        // only after the file is written.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitUntil { shadowOf(activity).peekNextStartedActivity() != null }
        val install = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, install.action)
        assertEquals("application/vnd.android.package-archive", install.type)
        assertEquals("net.mitanor.app.fileprovider", install.data!!.authority)
        assertTrue(install.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        // The URI's last segment is the file name under updates/, so the downloaded bytes are read
        // back from the cache.
        assertEquals("new apk", File(app.cacheDir, "updates/" + install.data!!.lastPathSegment).readText())
    }

    @Test
    fun noDialogForSameVersionOrBadAnswer() {
        lateinit var activity: Activity
        // Startup's own update check gets version 1 and shows nothing; waiting it out makes the
        // next counted answer the APK request below.
        afterNextAnswer { activity = start().get() }
        // The APK is no JSON.
        afterNextAnswer { AppUpdateManager.checkForUpdate(activity, "https://service.example/app.apk", 1) }
        assertNull(ShadowAlertDialog.getLatestAlertDialog())
    }
}
