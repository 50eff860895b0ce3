/*
 * Reports whether a named Android permission is granted to the app.
 */
package com.stripe.android.stripe3ds2.init

internal interface PermissionChecker {
    fun isGranted(permission: String): Boolean
}
