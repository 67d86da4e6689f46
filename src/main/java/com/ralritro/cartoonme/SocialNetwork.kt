/*
 * Lists the share targets that MainActivity.share dispatches on.
 */
package com.ralritro.cartoonme

enum class SocialNetwork { Instagram, Snapchat, Facebook, Gallery }
