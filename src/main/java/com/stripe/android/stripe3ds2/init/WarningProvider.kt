/*
 * Contract for supplying a list of Warning objects to callers.
 */
package com.stripe.android.stripe3ds2.init

internal interface WarningProvider {
    fun getWarnings(): List<Warning>
}
