/*
 * Answers permission checks from what the Android system has granted this app's own process.
 */
package com.stripe.android.stripe3ds2.init

import android.content.Context
import android.content.pm.PackageManager

/**
 * Answers from the permissions granted to the given context.
 */
internal class ContextPermissionChecker(
    private val context: Context
) : PermissionChecker {
    override fun isGranted(permission: String): Boolean {
        // Passing this process's own pid and uid reports the app's grants; only PERMISSION_GRANTED
        // gives true.
        return context.checkPermission(
            permission,
            android.os.Process.myPid(),
            android.os.Process.myUid()
        ) == PackageManager.PERMISSION_GRANTED
    }
}
