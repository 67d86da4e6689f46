/*
 * Exercises the parts of the app that need no screen: the ProcessToonify worker against a local
 * ToonifyServer, the history repository on the app database, the push service, Analytics and the
 * Watermark transformation. Database calls run on another thread through background. Results
 * produced on other threads are awaited with runUntil, which keeps the main looper moving
 * meanwhile. Each test is wrapped by startProcess and endProcess and by the server's start and
 * stop, with the server address published in toonify.url.
 */
package com.ralritro.cartoonme

import android.app.Notification
import android.app.NotificationManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import androidx.core.graphics.drawable.toBitmap
import androidx.work.WorkInfo
import androidx.work.WorkManager
import coil.ImageLoader
import coil.request.ImageRequest
import coil.request.SuccessResult
import com.google.firebase.database.ktx.database
import com.google.firebase.ktx.Firebase
import com.google.firebase.messaging.RemoteMessage
import com.mixpanel.android.mpmetrics.MixpanelAPI
import com.ralritro.cartoonme.history.HistoryRepository
import com.ralritro.cartoonme.history.ToonHistory
import com.ralritro.cartoonme.ui.Watermark
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.util.UUID
import java.util.concurrent.Executors
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import toonify.ToonifyServer

/** The parts that work without a screen: the worker, the history, push, analytics, the watermark. */
@RunWith(AppRunner::class)
class ServicesTest {
    private lateinit var server: HttpServer
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        startProcess()
        server = ToonifyServer.start(0)
        System.setProperty("toonify.url", "http://127.0.0.1:${server.address.port}")
    }

    @After
    fun tearDown() {
        server.stop(0)
        endProcess()
    }

    /**
     * Keeps the call off the main thread and blocks until it is done. get() rethrows a failure
     * wrapped in ExecutionException.
     */
    private fun <T> background(block: () -> T): T = Executors.newSingleThreadExecutor().submit(block).get()

    /**
     * The sum of the three channels, from 0 to 765. For example, the face colour gives 230+190+160
     * = 580 and the background gives 120+180+220 = 520.
     */
    private fun light(pixel: Int) = Color.red(pixel) + Color.green(pixel) + Color.blue(pixel)

    /**
     * A new JPEG is written to the same cache file on every call, and the URI uses the file
     * scheme.
     */
    private fun photo(): Uri = File(app.cacheDir, "photo.jpg").also { writePhoto(it.outputStream()) }.let(Uri::fromFile)

    private fun process(subscribed: Boolean): WorkInfo {
        val id: UUID = ProcessToonify.start(app, photo(), ToonifyTransform.toonify, false, false, subscribed)
        // isFinished holds for succeeded, failed and cancelled alike, so the caller checks the
        // state itself.
        runUntil { WorkManager.getInstance(app).getWorkInfoById(id).get().state.isFinished }
        return WorkManager.getInstance(app).getWorkInfoById(id).get()
    }

    @Test
    fun workerCartoonsThePhotoAndChargesACoinToNonSubscribers() {
        app.saveUserLocaly("user-9")
        val coins = Firebase.database.reference.child("users/user-9/coins")
        // One coin, so that a non-subscriber has enough to pay for one cartoon.
        coins.setValue(1L)
        val work = process(subscribed = false)
        assertEquals(WorkInfo.State.SUCCEEDED, work.state)
        // The worker reports the row's timestamp in its output data; 0 is only the fallback if it
        // is missing.
        val row = background { AppDatabase.getDatabase().historyDao().getByTimestamp(work.outputData.getLong("timestamp", 0)) }
        // The new row is not yet confirmed.
        assertEquals("toonify" to false, row.transformationName to row.confirmed)
        val source = BitmapFactory.decodeFile(Uri.parse(row.uriSource).path)
        val result = BitmapFactory.decodeFile(Uri.parse(row.uriResult).path)
        assertEquals(source.width to source.height, result.width to result.height)
        // the face's outline, light in the photo, is drawn dark in the cartoon
        assertTrue(light(source.getPixel(40, 100)) > 400 && light(result.getPixel(40, 100)) < 200)
        // The non-subscriber is charged one coin, so the balance goes from 1 to 0.
        assertEquals(0L, coins.value)
        ProcessToonify.start(app, photo(), ToonifyTransform.toonify, false, false, true) // still running at the next start
        assertEquals(WorkInfo.State.SUCCEEDED, process(subscribed = true).state)
        // The subscriber's run charges nothing, and the balance stays at 0.
        assertEquals(0L, coins.value)
    }

    @Test
    fun historyListsConfirmedRowsNewestFirstAndDropsUnconfirmedOnes() {
        val history = HistoryRepository(AppDatabase.getDatabase().historyDao())
        fun row(timestamp: Long, confirmed: Boolean) =
            ToonHistory(timestamp, "file:///s$timestamp.jpg", "file:///r$timestamp.jpg", "toonify", false, 10, confirmed)
        val listed = mutableListOf<List<Long>>()
        // Records every emission, so the test can wait for a particular list.
        history.history.observeForever { rows -> listed += rows.map { it.timestamp } }
        background { history.insert(row(1, true)); history.insert(row(2, false)) }
        // Only the confirmed row is listed.
        runUntil { listed.lastOrNull() == listOf(1L) }
        // Lookup by timestamp still finds unconfirmed rows.
        assertEquals(row(2, false), background { history.getByTimestamp(2) })
        background { history.removeUnconfirmed() }
        assertNull(background<ToonHistory?> { history.getByTimestamp(2) })
        background { history.insert(row(3, false)); history.confirmHistory() }
        // Once confirmed, row 3 is listed ahead of row 1, newest first.
        runUntil { listed.last() == listOf(3L, 1L) }
    }

    @Test
    fun pushMessagePostsANotificationThatOpensTheLauncher() {
        val service = Robolectric.buildService(ToonmeMessagingService::class.java).create().get()
        service.onMessageReceived(RemoteMessage(Bundle().apply {
            // gcm.n.e set to 1 marks the bundle as a notification message, and the gcm.n keys
            // carry its title and body.
            putString("gcm.n.e", "1")
            putString("gcm.n.title", "Your cartoon is waiting")
            putString("gcm.n.body", "A friend joined with your link")
        }))
        val notification = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.single()
        assertEquals("Your cartoon is waiting", notification.extras.getString(Notification.EXTRA_TITLE))
        // Tapping the notification must start the Launcher.
        assertEquals(Launcher::class.java.name, shadowOf(notification.contentIntent).savedIntent.component!!.className)
    }

    @Test
    fun eventsReachFirebaseAnalyticsAndMixpanelOnceSet() {
        // Sent while mixpanel is still null, so only the Firebase list records it.
        Analytics.track(Analytics.Events.transformation_start)
        Analytics.mixpanel = MixpanelAPI.getInstance(app, "token")
        Analytics.track(Analytics.Events.subscription_show, Analytics.ContextFrom.home)
        Analytics.share(Analytics.ContentType.app, Analytics.Method.instagram)
        // Reset so the instance does not leak into later tests.
        Analytics.mixpanel = null
        assertEquals(listOf("transformation_start", "subscription_show", "share"), Recorded.events.map { it.first })
        assertEquals("home", Recorded.events[1].second.getString("from"))
        val share = Recorded.events[2].second
        assertEquals(listOf("app", "instagram", 1L), listOf(share.getString("content_type"), share.getString("method"), share.getLong("success")))
        // Mixpanel receives only the two events sent while it was set, each with just its one
        // property.
        assertEquals(listOf("subscription_show" to mapOf("from" to "home"), "share" to mapOf("method" to "instagram")), Recorded.mixpanel)
    }

    @Test
    fun watermarkWritesTheAppNameInTheBottomRightCorner() {
        val file = File(app.cacheDir, "white.png")
        val white = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.WHITE) }
        file.outputStream().use { white.compress(Bitmap.CompressFormat.PNG, 100, it) }
        var result: Bitmap? = null
        // Decoding runs on its own thread, so the main thread stays free for runUntil to keep the
        // looper going.
        Thread {
            val request = ImageRequest.Builder(app).data(file).transformations(Watermark(app)).build()
            result = runBlocking { (ImageLoader(app).execute(request) as SuccessResult).drawable.toBitmap() }
        }.start()
        runUntil { result != null }
        val marked = result!!
        assertEquals(400 to 300, marked.width to marked.height)
        // Checks whether any pixel in a 200 by 150 quarter is darker than 300; on plain white
        // every pixel sums to 765.
        fun darkIn(left: Int, top: Int) = (left until left + 200).any { x -> (top until top + 150).any { y -> light(marked.getPixel(x, y)) < 300 } }
        assertTrue(darkIn(200, 150))
        // The top-left quarter stays white, so the mark sits only in the bottom-right.
        assertFalse(darkIn(0, 0))
    }
}
