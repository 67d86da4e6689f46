/*
 * Drives MainActivity under Robolectric the way a user would: it finds and clicks elements by
 * their visible text through the Screen helpers, while a local ToonifyServer answers the
 * processing uploads. setUp has to run in order. It resets the main thread, starts the server on a
 * free port and publishes that address in the toonify.url property, saves a user id, and only then
 * builds the activity. Each test walks one journey from Home and checks the screen texts, the view
 * model, the started intents and the recorded analytics. tearDown stops the server and clears the
 * state that outlives a test in the JVM.
 */
package com.ralritro.cartoonme

import android.app.Activity
import android.content.ComponentName
import android.content.ContentUris
import android.content.Intent
import android.content.IntentFilter
import android.graphics.BitmapFactory
import android.graphics.Color
import android.net.Uri
import android.provider.MediaStore
import androidx.core.content.FileProvider
import androidx.lifecycle.ViewModelProvider
import androidx.work.WorkManager
import com.applovin.mediation.ads.MaxFullscreenAd
import com.revenuecat.purchases.Purchases
import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.ServerSocket
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import toonify.ToonifyServer

/** What a user does after the launcher, in MainActivity, against the Toonify replacement. */
@RunWith(AppRunner::class)
class JourneyTest {
    private lateinit var server: HttpServer
    private lateinit var activity: MainActivity
    /**
     * This is a getter, not a stored value, so every read returns the application of the test that
     * is running.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Each read goes through the activity's ViewModelProvider, so it returns the same
     * MainViewModel instance the screens use, for as long as activity is unchanged.
     */
    private val model get() = ViewModelProvider(activity).get(MainViewModel::class.java)

    @Before
    fun setUp() {
        // This must come first, so the frame and dispatch flags are cleared before the activity
        // schedules anything.
        startProcess()
        // Port 0 lets the system choose a free port; the actual port is then read back from
        // server.address.
        server = ToonifyServer.start(0)
        // Tests that need a different endpoint overwrite this property before they start a
        // processing.
        System.setProperty("toonify.url", "http://127.0.0.1:${server.address.port}")
        // A saved id makes MainActivity start as a returning user. The settings test later expects
        // this same id in the invite link.
        app.saveUserLocaly("user-1")
        // setup() takes the activity through create, start and resume before get() returns it.
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Lets the first frames lay out Home before any test reads its texts.
        run()
    }

    @After
    fun tearDown() {
        // Stops at once, with no grace period for exchanges still open.
        server.stop(0)
        endProcess()
    }

    private fun texts() = activity.texts()

    private fun click(text: String) = activity.click(text)

    /** Home, Instructions, a photo picked from the gallery, then [style] on Choose style. */
    private fun pickPhoto(style: String = "Cartoon") {
        click("Upload your photo")
        click("Upload a photo")
        // Nothing answers the gallery pick under Robolectric, so the test takes the started intent
        // and answers it itself with receiveResult.
        val pick = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_GET_CONTENT, pick.action)
        // The authority below must be configured to cover this folder, or getUriForFile throws.
        val file = File(File(app.filesDir, "cartoonme").apply { mkdirs() }, "photo.jpg")
        writePhoto(file.outputStream())
        val photo = FileProvider.getUriForFile(app, "com.ralritro.cartoonme.fileprovider", file)
        // Returns the photo as a gallery would. The run() that follows lets the screen move on to
        // Choose style.
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, Intent().setData(photo))
        run()
        click(style)
    }

    /** A photo in the Cartoon style, unlocked by a non-subscriber through the video ads. */
    private fun unlockWithAds() {
        pickPhoto()
        click("Get it now")
        click("WATCH ADS INSTEAD")
    }

    private fun nextStarted(): Intent {
        // The intent can be started from work that is still pending, so the looper runs until one
        // is queued instead of reading null.
        runUntil { shadowOf(activity).peekNextStartedActivity() != null }
        return shadowOf(activity).nextStartedActivity
    }

    @Test
    fun photoUnlockedWithVideoAdsBecomesAResultListedAtHome() {
        assertTrue(texts().containsAll(listOf("Turn yourself into a cartoon", "Upload your photo")))
        pickPhoto()
        // Choosing Cartoon selects the toonify transform in the model.
        assertEquals(ToonifyTransform.toonify, model.currentTransform)
        assertTrue(texts().containsAll(listOf("Your photo", "Get it now")))
        click("Get it now")
        // Opening the paywall must log exactly one unlock event.
        assertEquals(1, Recorded.events.count { it.first == "transformation_unlock" })
        assertTrue(texts().contains("3 days free, then \$4.99 per week"))
        click("TRY FOR FREE") // the billing stand-in answers unpaid
        // The purchase did not complete, so the user stays unsubscribed and the paywall still
        // offers the ads.
        assertEquals(false, model.isSubscribed.value)
        click("WATCH ADS INSTEAD")
        // The result screen appears only after both the ads and the processing against the local
        // server have finished.
        runUntil { texts().contains("Unlock HD") }
        // Two ads, which matches the unlock_required_ads_count default of 2 that LauncherTest
        // reads.
        assertEquals(2, MaxFullscreenAd.shown.size)
        run()
        activity.onBackPressed(); run() // another style for the same photo starts Locked
        click("Caricature")
        assertTrue(texts().containsAll(listOf("Your photo", "Get it now")))
        // Three backs lead out to Home, where the saved result is listed under its transform name.
        repeat(3) { activity.onBackPressed(); run() }
        // The Home list fills in asynchronously, so the test waits for the entry instead of
        // reading it at once.
        runUntil { texts().contains("toonify") }
        click("toonify")
        assertTrue(texts().containsAll(listOf("Share", "Unlock HD")))
    }

    @Test
    fun processingShowsInProgressUntilCancelled() {
        // Port 0 again, so the socket binds to a free port that the app then connects to.
        val silent = ServerSocket(0) // takes the upload and never answers
        System.setProperty("toonify.url", "http://127.0.0.1:${silent.localPort}")
        unlockWithAds()
        runUntil { texts().contains("Applying Cartoon…") }
        assertTrue(texts().contains("This takes a few seconds, please wait."))
        // Cancelling the unique work named process must lead to Try again, not to the error
        // dialog.
        WorkManager.getInstance(app).cancelUniqueWork("process")
        runUntil { texts().contains("Try again") }
        assertFalse(texts().contains("Something went wrong"))
        // Closed only at the end, after the cancelled upload has stopped using it.
        silent.close()
    }

    @Test
    fun serverErrorShowsTheErrorDialog() {
        // The extra path aims the upload at something the local server answers with an error.
        System.setProperty("toonify.url", "http://127.0.0.1:${server.address.port}/nowhere")
        unlockWithAds()
        runUntil { texts().contains("Something went wrong") }
        assertTrue(texts().contains("We could not finish your picture. Please try again later."))
        click("OK")
        // OK closes the dialog and returns to Choose Quality.
        assertTrue(texts().contains("Choose Quality"))
    }

    @Test
    fun subscriberUnlocksDirectlyAndSavesToTheGallery() {
        // Makes the purchase complete, so TRY FOR FREE subscribes instead of leaving the user
        // unpaid.
        Purchases.sharedInstance.storeCompletesPurchases = true
        pickPhoto()
        click("Get it now")
        click("TRY FOR FREE")
        runUntil { texts().contains("Save") }
        assertTrue(Recorded.events.any { it.first == "subscription_success" })
        // close() only records that it was called and leaves the buffer intact.
        val saved = object : ByteArrayOutputStream() { var closed = false; override fun close() { closed = true } }
        // the gallery entry that the save inserts, the first of the test
        shadowOf(app.contentResolver).registerOutputStream(ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 1), saved)
        click("Save")
        val view = nextStarted()
        assertEquals(Intent.ACTION_VIEW to "image/jpeg", view.action to view.type)
        assertTrue(saved.closed) // the copy is complete before the viewer opens it
        repeat(3) { activity.onBackPressed(); run() }
        // A second photo with another style: as a subscriber, the user reaches Save with no
        // paywall shown.
        pickPhoto("Caricature")
        runUntil { texts().contains("Get it now") }
        click("Get it now")
        runUntil { texts().contains("Save") }
        assertFalse(texts().contains("TRY FOR FREE"))
    }

    @Test
    fun homeSettingsOpenThePoliciesAndShareAnInvite() {
        // Each settings item must open its policy page by URI.
        for ((item, page) in listOf("Privacy Policy" to "privacy", "Terms of use" to "terms")) {
            click("Settings")
            click(item)
            assertEquals(Uri.parse("https://cartoonme.example/$page"), nextStarted().data)
        }
        click("Settings")
        click("Share app")
        val chooser = nextStarted()
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // The chooser wraps the send intent. Its text holds the invite URI, whose link parameter
        // is itself a URI carrying invitedby.
        val text = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT)!!
        val link = Uri.parse(Regex("https://\\S+").find(text)!!.value)
        // The inviter is the id that setUp saved.
        assertEquals("user-1", Uri.parse(link.getQueryParameter("link")).getQueryParameter("invitedby"))
    }

    @Test
    fun selfieFromTheCameraLeadsToTheStyles() {
        click("Upload your photo")
        click("Take a selfie")
        val capture = shadowOf(activity).nextStartedActivity
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.action)
        // EXTRA_OUTPUT is where the app asks the camera to write, so the test writes the photo
        // there itself.
        val output = capture.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
        writePhoto(app.contentResolver.openOutputStream(output)!!)
        // The result intent is null, because a capture that was given EXTRA_OUTPUT returns no
        // data.
        shadowOf(activity).receiveResult(capture, Activity.RESULT_OK, null)
        run()
        assertEquals(output, model.pictureUri.value)
        assertTrue(texts().containsAll(listOf("Cartoon", "Caricature")))
    }

    @Test
    fun resultSharesStickersToStoriesAndUnlockHdOpensThePaywall() {
        unlockWithAds()
        runUntil { texts().contains("Unlock HD") }
        // Unlock HD on a result opens the paywall without the ads option.
        click("Unlock HD")
        assertTrue(texts().contains("TRY FOR FREE"))
        assertFalse(texts().contains("WATCH ADS INSTEAD"))
        activity.onBackPressed()
        run()
        // The cast fails unless the screen is in the Result state. Its history is the result that
        // gets shared.
        val history = (model.toonmeState.value as ToonMeState.Result).toonHistory
        val stories = mapOf(
            SocialNetwork.Instagram to "com.instagram.share.ADD_TO_STORY",
            SocialNetwork.Facebook to "com.facebook.stories.ADD_TO_STORY",
        )
        for ((network, action) in stories) {
            // Registers an activity that accepts the story action for images, under a package
            // named after the action minus its last segment, so the share has a target to start.
            val app = ComponentName(action.substringBeforeLast('.'), "Stories")
            shadowOf(this.app.packageManager).addActivityIfNotPresent(app)
            shadowOf(this.app.packageManager).addIntentFilterForActivity(app, IntentFilter(action).apply { addDataType("image/*") })
            activity.share(false, network, history)
            val story = nextStarted()
            assertEquals(action, story.action)
            // The sticker travels as a content URI in this extra and is read back through the
            // content resolver.
            val sticker = story.getParcelableExtra<Uri>("interactive_asset_uri")!!
            // the result framed by the sticker border, at the border's size, its corners transparent
            val framed = BitmapFactory.decodeStream(this.app.contentResolver.openInputStream(sticker))
            assertEquals(160, framed.width)
            assertEquals(0, Color.alpha(framed.getPixel(0, 0)))
        }
        // Exactly one share event is logged per network, in the order the map is iterated.
        assertEquals(listOf("instagram", "facebook"), Recorded.events.filter { it.first == "share" }.map { it.second.getString("method") })
    }

}
