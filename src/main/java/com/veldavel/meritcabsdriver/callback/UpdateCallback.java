/*
 * An implementation only decides between an optional and a mandatory prompt, because it is called
 * only when a newer version exists.
 */
package com.veldavel.meritcabsdriver.callback;

/**
 * Called by RetrofitService.checkAppVersion when the server has a newer version; optional is
 * false when the update is mandatory.
 */
public interface UpdateCallback {
    void onUpdateAvailable(boolean optional);
}
