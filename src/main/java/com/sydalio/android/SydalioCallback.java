package com.sydalio.android;

/**
 * Told once whether an update of string groups succeeded.
 */
public interface SydalioCallback {
    void onLocalizeFinished(boolean success);
}
