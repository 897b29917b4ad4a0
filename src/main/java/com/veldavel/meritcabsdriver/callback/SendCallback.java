/*
 * Only a success flag reaches the caller; no error detail is passed back.
 */
package com.veldavel.meritcabsdriver.callback;

/**
 * Result of ErrorLog.sendLogs.
 */
public interface SendCallback {
    void onComplete(boolean success);
}
