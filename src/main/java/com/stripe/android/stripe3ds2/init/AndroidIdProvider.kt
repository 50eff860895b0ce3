/*
 * Reads the device's Android ID from secure settings and wraps it in a DeviceId, with an empty
 * string passed to Strings.orDefault as the fallback.
 */
package com.stripe.android.stripe3ds2.init

import android.content.Context
import android.provider.Settings
import com.stripe.android.stripe3ds2.utils.Strings
import com.stripe.android.stripe3ds2.utils.ValueProvider

internal class AndroidIdProvider(
    context: Context
) : ValueProvider<DeviceId> {
    /**
     * The application context is kept instead of the given one, so a short-lived context such as
     * an activity is not retained.
     */
    private val appContext: Context = context.applicationContext

    override fun loadAndroidId(): DeviceId {
        return DeviceId(
            Strings.orDefault(
                Settings.Secure.getString(
                    appContext.contentResolver,
                    Settings.Secure.ANDROID_ID
                ),
                ""
            )
        )
    }
}
