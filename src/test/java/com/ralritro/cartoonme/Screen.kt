package com.ralritro.cartoonme

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.node.Owner
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import java.time.Duration
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** Runs the main looper for [ms] of clock time, frames and delayed tasks included. */
fun run(ms: Long = 300) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

/** Runs the main looper until [done] holds, while background threads work in real time. */
fun runUntil(timeoutMs: Long = 20_000, done: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (!done()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        run(50)
        Thread.sleep(20)
    }
}

private fun View.composeRoots(): List<ViewRootForTest> = when {
    this is ViewRootForTest -> listOf(this)
    this is ViewGroup -> (0 until childCount).flatMap { getChildAt(it).composeRoots() }
    else -> emptyList()
}

/** The semantics nodes of the activity's screen and of a dialog shown over it, merged as a user sees them. */
fun Activity.nodes(): List<SemanticsNode> {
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
    val node = nodes().first { it.config.getOrNull(SemanticsActions.OnClick) != null && it.text().contains(text) }
    node.config[SemanticsActions.OnClick].action!!.invoke()
    run()
}
