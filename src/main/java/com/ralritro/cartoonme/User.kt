package com.ralritro.cartoonme

/**
 * Every field has a default, so User() needs no arguments.
 */
data class User(
    val coins: Long = -1,
    val reffered_by: String? = null,
    val incoming_rewards: Long = 0,
    val platform: String = "android"
)
