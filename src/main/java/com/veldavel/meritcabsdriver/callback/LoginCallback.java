/*
 * Success and failure arrive through separate methods; onSuccess receives the DriverSession that
 * the app stores as its session row.
 */
package com.veldavel.meritcabsdriver.callback;

import com.veldavel.meritcabsdriver.data.DriverSession;

/**
 * Result of RetrofitService.login: the session of an active account, or the text to show.
 */
public interface LoginCallback {
    void onSuccess(DriverSession session);

    void onFailure(String message);
}
