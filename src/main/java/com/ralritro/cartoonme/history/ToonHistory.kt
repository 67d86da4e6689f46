package com.ralritro.cartoonme.history

import android.net.Uri
import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * One processed picture. The uris are the files ProcessToonify wrote under files/cartoonme.
 */
@Entity(tableName = "history")
data class ToonHistory(
    @PrimaryKey val timestamp: Long,
    val uriSource: String?,
    val uriResult: String?,
    val transformationName: String?,
    val displayResultOnly: Boolean,
    val duration: Long,
    val confirmed: Boolean,
)

/** What Coil loads for the transformed picture. */
fun getResult(history: ToonHistory): Uri = Uri.parse(history.uriResult)

/** What Coil loads for the picture the user gave. */
fun getSource(history: ToonHistory): Uri = Uri.parse(history.uriSource)
