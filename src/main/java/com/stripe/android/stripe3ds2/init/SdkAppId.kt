/*
 * Wraps a string in its own type, with equality by value.
 */
package com.stripe.android.stripe3ds2.init

internal data class SdkAppId(val value: String)
