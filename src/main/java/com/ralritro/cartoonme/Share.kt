/*
 * Prepares images for sharing or saving. Two suspend functions load a URI with Coil on the IO
 * dispatcher, write the result into filesDir/cartoonme through saveToFile, and return a
 * FileProvider content URI whose authority is the package name plus ".fileprovider". The
 * story-sharing extensions write a fixed background drawable to the same folder, grant the target
 * package read access to that background and to a sticker URI the caller supplies, and launch only
 * when some activity resolves the intent. saveGallery copies an image into MediaStore on Android Q
 * and later, and on older versions asks the media scanner to index it.
 */
package com.ralritro.cartoonme

import android.app.Activity
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Build
import android.provider.MediaStore
import androidx.annotation.DrawableRes
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.core.graphics.drawable.toBitmap
import coil.ImageLoader
import coil.executeBlocking
import coil.request.ImageRequest
import coil.request.SuccessResult
import coil.transform.RoundedCornersTransformation
import com.ralritro.cartoonme.Analytics.ContentType
import com.ralritro.cartoonme.Analytics.Events
import com.ralritro.cartoonme.Analytics.Method
import com.ralritro.cartoonme.ui.StickerTransform
import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Builds a PNG sticker sized to the border drawable's intrinsic dimensions, applying rounded
 * corners first and then StickerTransform.
 */
suspend fun fileForInstaSharing(
    context: Context,
    uri: Uri,
): Uri {
    return withContext(Dispatchers.IO) {
        val imageLoader = ImageLoader.Builder(context).build()

        val imageRequest = ImageRequest.Builder(context)
            .data(uri)
            .run {
                val borderGradient =
                    ContextCompat.getDrawable(context, R.drawable.social_sticker_border)
                // If the border drawable cannot be loaded, both dimensions fall back to 0.
                val width = borderGradient?.intrinsicWidth ?: 0
                val height = borderGradient?.intrinsicHeight ?: 0
                size(width, height)
            }
            .transformations(RoundedCornersTransformation(70f), StickerTransform(context))
            .build()
        // executeBlocking is used because the whole block already runs on Dispatchers.IO. The cast
        // assumes the request returned a SuccessResult.
        val drawable = (imageLoader.executeBlocking(imageRequest) as SuccessResult).drawable
        // PNG keeps the transparent areas left by the corner rounding. The file name is "insta_"
        // followed by the source URI's last path segment.
        val file: File = saveToFile(context, uri, "insta", drawable, Bitmap.CompressFormat.PNG)
        FileProvider.getUriForFile(context, context.packageName + ".fileprovider", file)
    }
}

/**
 * Loads the image without any transformation and stores it as a JPEG with a "gallery_" prefix.
 */
suspend fun fileGallery(context: Context, uri: Uri): Uri {
    return withContext(Dispatchers.IO) {
        val imageLoader = ImageLoader.Builder(context).build()

        val imageRequest = ImageRequest.Builder(context)
            .data(uri)
            .build()

        // execute suspends here, whereas the sticker path blocks inside the IO context.
        val drawable = (imageLoader.execute(imageRequest) as SuccessResult).drawable
        val file: File = saveToFile(context, uri, "gallery", drawable)
        FileProvider.getUriForFile(context, context.packageName + ".fileprovider", file)
    }
}

private fun saveToFile(context: Context, uri: Uri, preffix: String, drawable: Drawable, format: Bitmap.CompressFormat = Bitmap.CompressFormat.JPEG): File {
    val folder = File(context.filesDir, "cartoonme").apply {
        mkdirs()
    }

    // The same prefix and source segment always map to the same file, so a later call overwrites
    // the earlier one. A URI with no path segment produces a name ending in "_null".
    val file = File(folder, "${preffix}_${uri.lastPathSegment}")
    file.outputStream().use {
        // A quality of 70 affects JPEG output only; Android ignores the quality value for PNG.
        drawable.toBitmap().compress(format, 70, it)
    }
    return file
}

/**
 * Uses a fixed file name, so every call replaces the previous background. It returns null only
 * when the drawable resource cannot be loaded.
 */
@Throws(FileNotFoundException::class)
fun Activity.createBackgroundSharingFile(@DrawableRes drawableRes: Int): File? {
    val folder = File(filesDir, "cartoonme").apply {
        mkdirs()
    }

    val name = "cartoonme_export_background"
    val file = File(folder, "$name.jpg")
    val drawable = ContextCompat.getDrawable(this, drawableRes) ?: return null
    FileOutputStream(file).use {
        drawable.toBitmap().compress(Bitmap.CompressFormat.JPEG, 70, it)
    }
    return file
}

@Throws(FileNotFoundException::class)
fun Activity.shareInstagram(stickerAssetUri: Uri) {
    // If the background cannot be created, the function returns without sharing.
    val file = createBackgroundSharingFile(R.drawable.social_background) ?: return
    val fileUri = FileProvider.getUriForFile(this, packageName + ".fileprovider", file)

    // Instantiate implicit intent with ADD_TO_STORY action,
    // background asset, and interactive asset extras
    val intent = Intent("com.instagram.share.ADD_TO_STORY")
    intent.putExtra("source_application", packageName)

    // Instantiate activity and verify it will resolve implicit intent
    intent.flags = Intent.FLAG_GRANT_READ_URI_PERMISSION
    if (fileUri != null) {
        // The target package is granted read access directly, in addition to the flag set on the
        // intent.
        grantUriPermission(
            "com.instagram.android", fileUri,
            Intent.FLAG_GRANT_READ_URI_PERMISSION
        )
        intent.setDataAndType(fileUri, "image/*")
    }
    // The sticker URI is granted whether or not the background URI exists.
    grantUriPermission("com.instagram.android", stickerAssetUri, Intent.FLAG_GRANT_READ_URI_PERMISSION)

    intent.putExtra("interactive_asset_uri", stickerAssetUri)

    // resolveActivity returns null when no installed app handles the action. In that case nothing
    // is tracked and nothing is started.
    if (packageManager.resolveActivity(intent, 0) != null) {
        Analytics.share(ContentType.transformation, Method.instagram)
        startActivity(intent)
    }
}

@Throws(FileNotFoundException::class)
fun Activity.shareFacebook(stickerAssetUri: Uri) {
    val file = createBackgroundSharingFile(R.drawable.social_background) ?: return
    val fileUri = FileProvider.getUriForFile(this, packageName + ".fileprovider", file)

    // Follows the same steps as shareInstagram, but with its own action, target package, and
    // application-id extra.
    val intent = Intent("com.facebook.stories.ADD_TO_STORY")

    // Instantiate activity and verify it will resolve implicit intent
    intent.flags = Intent.FLAG_GRANT_READ_URI_PERMISSION
    if (fileUri != null) {
        grantUriPermission("com.facebook.katana", fileUri, Intent.FLAG_GRANT_READ_URI_PERMISSION)
        intent.setDataAndType(fileUri, "image/*")
    }
    intent.putExtra("com.facebook.platform.extra.APPLICATION_ID", "YOUR_FACEBOOK_APP_ID")
    intent.putExtra("interactive_asset_uri", stickerAssetUri)
    grantUriPermission("com.facebook.katana", stickerAssetUri, Intent.FLAG_GRANT_READ_URI_PERMISSION)

    if (packageManager.resolveActivity(intent, 0) != null) {
        Analytics.share(ContentType.transformation, Method.facebook)
        startActivity(intent)
    }
}

/**
 * On Q and later it inserts a MediaStore row, copies the bytes into it, and opens a viewer on
 * success.
 */
fun Activity.saveGallery(uri: Uri) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        val values = ContentValues().apply {
            put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg")
            val currentTimeMillis = System.currentTimeMillis()
            // DATE_ADDED and DATE_MODIFIED are stored in seconds, while DATE_TAKEN keeps
            // milliseconds. For example, 1700000000123 ms becomes 1700000000 s.
            val seconds = currentTimeMillis / 1000
            put(MediaStore.MediaColumns.DATE_ADDED, seconds)
            put(MediaStore.MediaColumns.DATE_MODIFIED, seconds)
            put(MediaStore.Images.Media.DISPLAY_NAME, "CartoonMe")
            put(MediaStore.Images.Media.TITLE, "CartoonMe")
            put(MediaStore.Images.Media.DESCRIPTION, "CartoonMe let you transform yourself into a cartoon character.")
            put(MediaStore.MediaColumns.OWNER_PACKAGE_NAME, packageName)
            put(MediaStore.Images.Media.DATE_TAKEN, currentTimeMillis)
        }
        // If insert returns null, nothing is saved or tracked.
        val uriSaved = contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)
            ?: return
        // Any exception, including a null stream reaching !!, deletes the inserted row. The result
        // is then null, so the let block is skipped.
        runCatching {
            contentResolver.openOutputStream(uriSaved)!!.use { out ->
                contentResolver.openInputStream(uri)!!.use { it.copyTo(out) }
            }
            uriSaved
        }.onFailure {
            contentResolver.delete(uriSaved, null, null)
        }.getOrNull()?.let {
            Analytics.track(Events.transformation_save)
            val intent = Intent(Intent.ACTION_VIEW).apply {
                setDataAndType(it, "image/jpeg")
            }
            startActivity(intent)
        }
    } else {
        // Before Q no copy is made. The broadcast only asks the scanner to index the given URI,
        // and the save is tracked without confirming it.
        val intent = Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE).apply {
            data = uri
        }
        sendBroadcast(intent)
        Analytics.track(Events.transformation_save)
    }
}
