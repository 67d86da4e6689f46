/*
 * Runs in a fixed order: it starts the local server on a free port and puts its address in the
 * toonify.url system property, resolves the launcher activity and sets it up, keeps running for
 * the requested time, then draws the decor view into a PNG and stops the server.
 */
package com.ralritro.cartoonme

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import org.robolectric.RuntimeEnvironment
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import toonify.ToonifyServer

/**
 * Starts the app as Android would, under Robolectric as the host: the Application (after the
 * manifest's providers, see AppRunner), then the activity that the manifest's launcher intent
 * names, with the Toonify replacement running on this machine. It runs the app for a few seconds
 * and writes what the screen shows to target/screen.png. Run: mvn test -Dtest=Start
 */
@RunWith(AppRunner::class)
class Start {
    @Test
    fun start() {
        startProcess()
        val server = ToonifyServer.start(0)
        // This is set before setup() runs, so the value is already there for the activity's first
        // lifecycle calls.
        System.setProperty("toonify.url", "http://127.0.0.1:${server.address.port}")
        val context = RuntimeEnvironment.getApplication()
        val launch = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(context.packageName)
        // This throws a NullPointerException if the package declares no launcher activity.
        val component = context.packageManager.resolveActivity(launch, 0)!!.activityInfo
        val activity = Robolectric.buildActivity(Class.forName(component.name) as Class<android.app.Activity>, launch)
            .setup().get()
        // The seconds system property, 3 if it is absent, is counted in tenths: 3 gives 30 rounds
        // of run(100), each followed by a 100 ms sleep.
        repeat(Integer.getInteger("seconds", 3) * 10) {
            run(100)
            Thread.sleep(100)
        }
        val view = activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        File("target/screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screen of ${component.name}: ${File("target/screen.png").absolutePath}; it shows ${activity.texts()}")
        server.stop(0)
    }
}
