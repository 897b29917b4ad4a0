package com.veldavel.meritcabsdriver.callback;

import com.veldavel.meritcabsdriver.data.Placeholder;
import com.veldavel.meritcabsdriver.utils.PushAction;

/**
 * Replies to SessionManager's ride actions (sendRideAction, fetchPrebookResponse), told apart by
 * the type of the reply.
 */
public interface RideActionCallback {
    /**
     * The start_ride reply.
     */
    void onResult(PushAction action, Placeholder response);

    /**
     * Any other successful reply (the parsed body).
     */
    void onResult(PushAction action, Object response);

    /**
     * A failure, or an end_ride reply whose payment failed: the text to show.
     */
    void onResult(PushAction action, String message);
}
