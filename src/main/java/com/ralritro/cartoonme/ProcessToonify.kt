/*
 * Runs a background job that turns a picture into a cartoon through a remote toonify service, then
 * records the result. start() packs the request into WorkManager input data, and doWork() reads it
 * back. doWork() copies the source image into app storage, uploads it and decodes the returned
 * image to a file, which may take a second pass. It then stores a ToonHistory row and may charge a
 * coin. Files from one run share the worker's start timestamp, and any thrown error ends as a
 * failed work result.
 */
package com.ralritro.cartoonme

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import android.util.Base64
import androidx.core.graphics.drawable.toBitmap
import androidx.core.net.toFile
import androidx.core.net.toUri
import androidx.work.CoroutineWorker
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import androidx.work.workDataOf
import coil.ImageLoader
import coil.request.ImageRequest
import coil.request.SuccessResult
import com.ralritro.cartoonme.history.HistoryRepository
import com.ralritro.cartoonme.history.ToonHistory
import com.ralritro.cartoonme.ui.appTransformation
import com.google.firebase.ktx.Firebase
import com.google.firebase.database.ServerValue
import com.google.firebase.database.ktx.database
import com.google.firebase.remoteconfig.ktx.get
import com.google.firebase.remoteconfig.ktx.remoteConfig
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.tasks.await
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.Response
import timber.log.Timber
import java.io.File
import java.io.FileOutputStream
import java.util.UUID
import java.util.concurrent.TimeUnit

class ProcessToonify(val context: Context, params: WorkerParameters) :
    CoroutineWorker(context, params) {

    /**
     * Captured when the worker is built. It measures the run's duration and names both the source
     * and result files, so one run's files share one suffix.
     */
    private val startedAt = System.currentTimeMillis()

    companion object {
        // The whole of doWork, including both uploads and the history write, must finish within 20
        // seconds.
        private const val TIMEOUT = 20000L
        private const val work_tag = "process"

        // The keys written here are the same keys doWork and callToonifyApi read back. The
        // transform is stored by name, not as an object.
        fun start(
            context: Context,
            uri: Uri,
            toonifyTransform: ToonifyTransform,
            displayResultOnly: Boolean,
            autoConfirmed: Boolean,
            isSubscribed: Boolean,
        ): UUID {
            val workRequest = OneTimeWorkRequestBuilder<ProcessToonify>()
                .setInputData(
                    workDataOf(
                        "uri" to uri.toString(),
                        "transformationName" to toonifyTransform.name,
                        "displayResultOnly" to displayResultOnly,
                        "autoConfirmed" to autoConfirmed,
                        "isSubscribed" to isSubscribed,
                    )
                )
                .addTag(work_tag)
                .build()

            // Uses a single unique name with REPLACE, so starting a new job cancels any queued or
            // running process job. The returned id lets the caller follow this job.
            WorkManager.getInstance(context)
                .enqueueUniqueWork(work_tag, ExistingWorkPolicy.REPLACE, workRequest)

            return workRequest.id
        }
    }

    override suspend fun doWork(): Result {
        // Any exception inside, such as a failed cast, null assertion, bad Base64 or HTTP error,
        // is caught by runCatching and becomes Result.failure().
        return withTimeout(TIMEOUT) {
            runCatching {
                withContext(Dispatchers.IO) {
                    val coinSystem = Firebase.remoteConfig["coin_system"].asBoolean()
                    val isSubscribed = inputData.getBoolean("isSubscribed", false)
                    Analytics.track(Analytics.Events.transformation_process)
                    // The uri key is always set by start(), so the non-null assertion only fails
                    // for work enqueued some other way.
                    val uriSource = inputData.getString("uri")!!.toUri()
                    val downloadedUriSource = downloadSourceImage(uriSource)
                    var uriOutput = callToonifyApi(downloadedUriSource, isSubscribed)
                    // Subscribers on the caricature transform get a second pass, where the first
                    // output file is uploaded again. Both passes write to the same result path, so
                    // the second result overwrites the first.
                    if (isSubscribed && appTransformation() == ToonifyTransform.caricature) {
                        uriOutput = callToonifyApi(uriOutput, isSubscribed)
                    }

                    ToonHistory(
                        timestamp = System.currentTimeMillis(),
                        uriSource = downloadedUriSource.toString(),
                        uriResult = uriOutput.toString(),
                        transformationName = inputData.getString("transformationName")
                            ?: appTransformation().name,
                        displayResultOnly = inputData.getBoolean("displayResultOnly", false),
                        duration = System.currentTimeMillis() - startedAt,
                        confirmed = inputData.getBoolean("autoConfirmed", false)
                    ).also {
                        // Save to history
                        HistoryRepository(
                            AppDatabase.getDatabase().historyDao()
                        ).insert(it)
                        // History is saved before this step. The coin is charged only for
                        // non-subscribers while the remote coin_system flag is on. The server-side
                        // increment of -1 subtracts one even if other clients update the balance
                        // at the same time. The step is skipped when no local user id is stored.
                        if (!isSubscribed &&  coinSystem) {
                            //decrease his coin amount by 1
                            context.readUserLocaly()?.let {
                                Firebase.database.reference.child("users").child(it).child("coins")
                                    .setValue(
                                        ServerValue.increment(-1L)
                                    ).await()
                            }
                        }
                    }

                }
            }.onFailure {
                Timber.e(it)
            }.fold(
                { Result.success(workDataOf("timestamp" to it.timestamp)) },
                { Result.failure() }
            )
        }
    }

    /**
     * Coil loads the image from any URI it supports and re-encodes it as a JPEG at quality 70 in
     * the app's private cartoonme folder. The upload step reads the image through a file URI.
     */
    private suspend fun downloadSourceImage(uriSource: Uri): Uri {
        val imageLoader = ImageLoader.Builder(context).build()
        val request = ImageRequest.Builder(context)
            .data(uriSource)
            .build()

        // If the load fails, the result is not a SuccessResult, and the cast throws, which fails
        // the job.
        val result = (imageLoader.execute(request) as SuccessResult).drawable
        val outputDir = File(context.filesDir, "cartoonme").apply {
            mkdirs()
        }
        val outputFile = File(outputDir, "toonify-source-${startedAt}.jpg")
        FileOutputStream(outputFile).use {
            result.toBitmap().compress(Bitmap.CompressFormat.JPEG, 70, it)
        }
        return Uri.fromFile(outputFile)
    }

    /**
     * Builds a new JSON adapter and HTTP client on each call, with 30-second limits per phase. It
     * posts the image file as a multipart field named image.
     */
    private fun callToonifyApi(uri: Uri, isSubscribed: Boolean): Uri {
        val toonifyJsonAdapter: JsonAdapter<ToonifyResult> =
            Moshi.Builder().addLast(KotlinJsonAdapterFactory()).build()
                .adapter(ToonifyResult::class.java)
        val httpClient = OkHttpClient.Builder()
            .connectTimeout(30, TimeUnit.SECONDS)
            .writeTimeout(30, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .callTimeout(30, TimeUnit.SECONDS)
            .build()
        val requestBody = MultipartBody.Builder()
            .setType(MultipartBody.FORM)
            .addFormDataPart(
                "image",
                "toonify-source-${startedAt}.jpg",
                uri.toFile().asRequestBody("image/jpeg".toMediaType())
            )
            .build()
        val transformation =
            inputData.getString("transformationName") ?: appTransformation().name
        // Subscribers get the HD variant of the toonify endpoint
        var transformationName = ""
        // Only the toonify transform switches to its hd endpoint, and only for subscribers. For
        // example, toonify with a subscription requests the path toonifyhd, while caricature is
        // sent unchanged.
        if (transformation == ToonifyTransform.toonify.name && isSubscribed)
            transformationName = "hd"

        val response = httpClient.newCall(
            Request.Builder()
                .url("${System.getProperty("toonify.url", "https://toonify.p.rapidapi.com")}/v0/$transformation$transformationName?face_index=0&return_aligned=false&crop_edges=16&proceed_without_face=false")
                .post(requestBody)
                .addHeader(
                    "content-type",
                    "application/x-www-form-urlencoded"
                )
                .addHeader(
                    "x-rapidapi-key",
                    "YOUR_RAPIDAPI_KEY"
                )
                .addHeader("x-rapidapi-host", "toonify.p.rapidapi.com")
                .build()
        ).execute()

        // use closes the response once the body has been parsed and written.
        return response.use { saveResponseAsFile(toonifyJsonAdapter, it) }
    }

    private fun saveResponseAsFile(
        toonifyJsonAdapter: JsonAdapter<ToonifyResult>,
        response: Response
    ): Uri {
        // A missing body or a JSON null result throws here and fails the job.
        val toonifyResult = toonifyJsonAdapter.fromJson(response.body!!.source())!!
        val b64 = toonifyResult.b64_encoded_output

        val outputDir = File(context.filesDir, "cartoonme").apply {
            mkdirs()
        }
        val outputFile = File(outputDir, "toonify-result-$startedAt.jpg")
        FileOutputStream(outputFile).use {
            // The service returns the image as Base64 text. It is decoded with the DEFAULT flags
            // and written as raw bytes, without re-encoding.
            val bytes = Base64.decode(b64, Base64.DEFAULT)
            it.write(bytes)
        }

        return Uri.fromFile(outputFile)
    }
}
