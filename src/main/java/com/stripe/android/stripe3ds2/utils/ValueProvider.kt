/*
 * Gives a value of type T through loadAndroidId; implementations decide its source.
 */
package com.stripe.android.stripe3ds2.utils

internal interface ValueProvider<T> {
    fun loadAndroidId(): T
}
