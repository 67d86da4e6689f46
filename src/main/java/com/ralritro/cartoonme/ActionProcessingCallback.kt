package com.ralritro.cartoonme

/**
 * Invoking this lambda has no effect.
 */
private val ActionProcessingCallback: () -> Unit = {
    //No action while processing
}
