/*
 * Helpers that drive Robolectric's main looper frame by frame and read Compose screens through
 * their semantics trees. run moves a paused clock forward 16 ms at a time and lays out every
 * Compose root in the window manager's views. runUntil repeats short runs while real time passes
 * for background threads. nodes, texts and click find elements by their visible text or
 * description, in the activity and in any dialog that is showing. startProcess and endProcess
 * reset the state Robolectric keeps between tests in one JVM, and they must wrap every test.
 */
package com.ralritro.cartoonme

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.os.Looper
import android.view.Choreographer
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.node.Owner
import androidx.compose.ui.platform.AndroidUiDispatcher
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import androidx.core.content.FileProvider
import com.applovin.mediation.ads.MaxFullscreenAd
import com.google.firebase.FirebaseApp
import java.io.OutputStream
import java.time.Duration
import kotlin.coroutines.ContinuationInterceptor
import kotlin.coroutines.EmptyCoroutineContext
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowDialog

/**
 * Runs the main looper for [ms] of clock time, a frame each 16 ms, delayed tasks included. Each
 * frame lays out the windows' Compose views, as a device's drawing of the frame does.
 */
fun run(ms: Long = 300) {
    // frames wait for the clock, so an endless animation (a progress circle) cannot run it away
    ShadowChoreographer.setPaused(true)
    ShadowChoreographer.setFrameDelay(Duration.ofMillis(16))
    // WindowManagerGlobal is hidden, so its list of every attached root view, dialogs included, is
    // read through reflection.
    val global = Class.forName("android.view.WindowManagerGlobal")
    val windows = global.getDeclaredField("mViews").apply { isAccessible = true }
        .get(global.getMethod("getInstance").invoke(null)) as List<*>
    // Whole frames only: a value under 16 runs none, and the default 300 runs 18 frames, or 288
    // ms.
    repeat((ms / 16).toInt()) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16))
        // The list is copied first, so windows added or removed during the frame do not disturb
        // the loop.
        windows.toList().flatMap { (it as View).composeRoots() }.forEach { (it as Owner).measureAndLayout() }
    }
}

/** Runs the main looper until [done] holds, while background threads work in real time. */
fun runUntil(timeoutMs: Long = 20_000, done: () -> Boolean) {
    // Throws IllegalStateException "timed out" once the wall-clock budget is spent.
    val end = System.currentTimeMillis() + timeoutMs
    while (!done()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        // Each pass runs 50 ms of looper clock, which is 3 frames, then sleeps 20 ms of real time
        // so worker threads can move on.
        run(50)
        Thread.sleep(20)
    }
}

private fun View.composeRoots(): List<ViewRootForTest> = when {
    // The search stops at a Compose root and does not look inside it.
    this is ViewRootForTest -> listOf(this)
    this is ViewGroup -> (0 until childCount).flatMap { getChildAt(it).composeRoots() }
    else -> emptyList()
}

/** The semantics nodes of the activity's screen and of a dialog shown over it, merged as a user sees them. */
fun Activity.nodes(): List<SemanticsNode> {
    // Only the latest dialog counts, and only while it is showing.
    val dialog = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.window?.decorView
    return listOfNotNull(window.decorView, dialog).flatMap { it.composeRoots() }
        .onEach { (it as Owner).measureAndLayout() }.flatMap { it.semanticsOwner.getAllSemanticsNodes(true) }
}

/** Its text, or for an image or icon its description. */
private fun SemanticsNode.text() = config.getOrNull(SemanticsProperties.Text)?.joinToString(" ") { it.text }
    ?: config.getOrNull(SemanticsProperties.ContentDescription)?.joinToString(" ").orEmpty()

/** The texts on screen. */
fun Activity.texts() = nodes().map { it.text() }.filter { it.isNotEmpty() }

/** Clicks the clickable element that shows (or is described by) [text]. */
fun Activity.click(text: String) {
    // Matching uses contains, and the first match in tree order wins, so a short text can hit a
    // longer label.
    val node = nodes().firstOrNull { it.config.getOrNull(SemanticsActions.OnClick) != null && it.text().contains(text) }
        ?: error("nothing to click shows '$text' among ${texts()}")
    node.config[SemanticsActions.OnClick].action!!.invoke()
    // Gives the click 500 ms of frames for its effects to be drawn.
    run(500)
}

/**
 * A fresh main thread, as a new process has: Robolectric keeps the main Choreographer and Compose's
 * main dispatcher between tests but drops their pending messages, so both would wait forever for a
 * frame or a dispatch that never comes.
 */
fun startProcess() {
    // Clears the flag so the Choreographer will schedule a frame again.
    Choreographer::class.java.getDeclaredField("mFrameScheduled").apply { isAccessible = true }
        .setBoolean(Choreographer.getInstance(), false)
    // Takes the dispatcher instance that serves as Compose's Main context.
    val main = AndroidUiDispatcher.Main[ContinuationInterceptor] as AndroidUiDispatcher
    for (flag in listOf("scheduledTrampolineDispatch", "scheduledFrameDispatch")) {
        AndroidUiDispatcher::class.java.getDeclaredField(flag).apply { isAccessible = true }.setBoolean(main, false)
    }
    // Queues an empty task so the dispatcher posts work to the looper again.
    main.dispatch(EmptyCoroutineContext, Runnable {})
}

/**
 * What ends with the process on Android but lives on between Robolectric's tests in one JVM:
 * Firebase's apps, FileProvider's cached roots (the files dir of the first test), the ads' state.
 */
fun endProcess() {
    // A stale FirebaseApp from the previous test would otherwise be reused.
    FirebaseApp.clearInstancesForTest()
    (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
    MaxFullscreenAd.shown.clear()
    MaxFullscreenAd.failLoads = false
    MaxFullscreenAd.closedEarly = false
    Recorded.clear()
}

/** A photo as a JPEG: a skin-coloured face on a light blue background. */
fun writePhoto(out: OutputStream) = out.use {
    // The circle spans 40 to 160 on both axes, so the pixel (40, 100) that ServicesTest reads lies
    // on its left edge.
    val bitmap = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888)
    Canvas(bitmap).apply {
        drawColor(Color.rgb(120, 180, 220))
        drawCircle(100f, 100f, 60f, Paint().apply { color = Color.rgb(230, 190, 160) })
    }
    // Quality 90. The use() wrapper around the body closes the stream afterwards.
    bitmap.compress(Bitmap.CompressFormat.JPEG, 90, it)
}
