package com.stripe.android.stripe3ds2.utils

internal object Strings {
    /**
     * The value itself, or the default when it is null or empty.
     */
    @JvmStatic
    fun orDefault(value: String?, defaultValue: String): String {
        return if (value.isNullOrEmpty()) defaultValue else value
    }
}
