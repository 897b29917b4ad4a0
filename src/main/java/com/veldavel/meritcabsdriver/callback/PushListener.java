/*
 * A single-method interface; VeldavelApp keeps one implementation at a time in its public
 * pushListener field.
 */
package com.veldavel.meritcabsdriver.callback;

import android.content.Intent;

/**
 * Receives a push or socket message as the intent FcmMessagingService.sendToActivity builds: the
 * action is the push action, extra [socket_data] the message JSON.
 */
public interface PushListener {
    void onSocketIntent(Intent intent);
}
