/*
 * Abstracts device location: refresh updates what getLocation later returns.
 */
package com.stripe.android.stripe3ds2.init

import android.location.Location

internal interface LocationSource {
    fun getLocation(): Location?

    fun refresh()
}
