/*
 * Opens one OkHttp WebSocket when a client binds and none is held, and closes it on unbind or
 * destroy, so the socket lives only as long as a binding. Incoming text runs through deliver,
 * which builds a MainActivity intent from the message and posts it to the main thread for the
 * static listener. The socket field is shared by connect, send and close, and the listener is read
 * only at the moment of delivery. Outgoing text goes through send, which refuses while no socket
 * is held.
 */
package com.veldavel.meritcabsdriver.services;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import com.google.gson.JsonParser;
import com.raizlabs.android.dbflow.sql.language.SQLite;
import com.veldavel.meritcabsdriver.MainActivity;
import com.veldavel.meritcabsdriver.R;
import com.veldavel.meritcabsdriver.callback.PushListener;
import com.veldavel.meritcabsdriver.data.DriverSession;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

/**
 * The realtime channel: while bound, one WebSocket to ServerEnvironment.DEFAULT's url (http→ws,
 * path "socket") with the stored driver's token as "Authorization: bearer". Each incoming message
 * {action, data} becomes the intent FcmMessagingService.sendToActivity would build and goes to
 * listener on the main thread. Nothing reconnects a dropped socket until the next bind.
 */
public class SocketConnectionService extends Service {

    /** Set by HomeScreen when it binds; messages arriving while it is null are dropped. */
    public static PushListener listener;

    /**
     * WebSocketListener callbacks run on OkHttp's own threads, so this handler moves each delivery
     * onto the main thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Null until connect builds a request, and again after close, so onBind uses it to decide
     * whether to connect.
     */
    private WebSocket socket;

    public class SocketBinder extends Binder {
        /**
         * The context argument is ignored; every binder returns this same service instance.
         */
        public SocketConnectionService getService(Context context) {
            return SocketConnectionService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // If connect finds no session, the field stays null and the next bind tries again.
        if (socket == null) connect();
        return new SocketBinder();
    }

    private void connect() {
        // Reads the single stored session row, that is, whatever the last login saved.
        DriverSession session = SQLite.select().from(DriverSession.class).querySingle();
        if (session == null || session.getToken() == null) {
            Log.w("socket", "no stored session, not connecting");
            return;
        }
        Request request = new Request.Builder()
                .url(ServerEnvironment.DEFAULT.url.replaceFirst("^http", "ws") + "socket")
                .header("Authorization", "bearer " + session.getToken())
                .build();
        // newWebSocket returns at once and connects in the background, so the field is set before
        // the handshake ends.
        socket = new OkHttpClient().newWebSocket(request, new WebSocketListener() {
            @Override
            public void onMessage(WebSocket webSocket, String text) {
                deliver(text);
            }

            @Override
            public void onFailure(WebSocket webSocket, Throwable t, Response response) {
                // Only logs, and the field still holds the failed socket until close clears it.
                Log.e("socket", " " + t.getLocalizedMessage());
            }
        });
    }

    private void deliver(String json) {
        try {
            final Intent intent = new Intent(getApplicationContext(), MainActivity.class);
            // These flags only matter to whoever starts this intent, which is built from the
            // application context.
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            // A message that is not a JSON object, or that has no string action, throws here and
            // is logged in the catch, so it is never delivered.
            intent.setAction(JsonParser.parseString(json).getAsJsonObject().get("action").getAsString());
            // The whole raw message, not only its data part, goes in the extra under the
            // socket_data string resource.
            intent.putExtra(getString(R.string.socket_data), json);
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    // The listener is read when the runnable runs, so a screen that unbound after
                    // the message arrived gets nothing.
                    if (listener != null) listener.onSocketIntent(intent);
                }
            });
        } catch (Exception e) {
            Log.e("socket", "bad message " + json, e);
        }
    }

    /** Queued until the socket is open; false when there is no socket. */
    public boolean send(String json) {
        // OkHttp's send also returns false once the socket is closing or its outgoing buffer is
        // full.
        return socket != null && socket.send(json);
    }

    private void close() {
        // Code 1000 is the WebSocket normal-closure status, and close only starts the closing
        // handshake.
        if (socket != null) socket.close(1000, null);
        socket = null;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        close();
        // Returning false means the system never calls onRebind for clients that bind later.
        return false;
    }

    @Override
    public void onDestroy() {
        close();
        super.onDestroy();
    }
}
