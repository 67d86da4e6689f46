/*
 * Screen states of a transformation, each carrying the string resource shown as its title.
 */
package com.ralritro.cartoonme

import android.net.Uri
import androidx.annotation.StringRes

import com.ralritro.cartoonme.history.ToonHistory

sealed class ToonMeState(@StringRes val title: Int) {
    data class Locked(val uriSource: Uri) : ToonMeState(R.string.transformation_state_source_title)

    data class Processing(val uriSource: Uri) :
        ToonMeState(R.string.transformation_state_processing_title)

    /**
     * canceledByUser defaults to false, so ordinary failures need not pass it.
     */
    data class Error(val uriSource: Uri, val canceledByUser: Boolean = false) :
        ToonMeState(R.string.transformation_state_retry_title)
    /**
     * Only Result holds a history; the other three states keep just the source Uri.
     */
    data class Result(val toonHistory: ToonHistory) : ToonMeState(R.string.transformation_state_share_title)
}
