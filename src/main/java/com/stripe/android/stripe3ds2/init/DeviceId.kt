package com.stripe.android.stripe3ds2.init

/**
 * The device's Android ID; empty when the device has none.
 */
internal data class DeviceId(val value: String)
