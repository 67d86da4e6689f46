/*
 * Data holder for a transformation response: two base64 strings and a face count.
 */
package com.ralritro.cartoonme

import androidx.annotation.Keep

@Keep
data class ToonifyResult(
    val b64_encoded_output: String,
    val b64_encoded_aligned: String?,
    val num_faces: Int,
)
