package com.veldavel.meritcabsdriver.callback;

/**
 * Results of the driver's status calls: RetrofitService.changeWorkStatus (work status), and
 * SessionManager.logout and checkStatus.
 */
public interface DriverStatusListener {
    /**
     * The work status reply: success, the status as passed to changeWorkStatus, and the reply body
     * (a StatusUpdateRequest) or an error text.
     */
    void onStatusResult(boolean success, boolean status, Object result);

    /**
     * The logout reply: success, and null or an error text.
     */
    void onStatusResult(boolean success, String message);

    /**
     * The active-status check found the account inactive; message is the server's.
     */
    void onStatusError(String message);
}
