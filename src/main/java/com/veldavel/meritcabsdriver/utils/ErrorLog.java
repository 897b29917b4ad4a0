/*
 * Records log entries. logMessage and logException fill a new entry with the time, tag, level and
 * message, insert it into the local ErrorLog table, and echo it to Firebase Crash logcat in the
 * LIVE environment or to Android Log otherwise. sendLogs later reads the stored rows, turns them
 * into JSON chunks with Gson and posts each chunk through the app's Retrofit error-log API,
 * reporting back through a SendCallback. The static phone and analytics are shared by every entry,
 * and getInstance or the two-argument constructor sets them.
 */
package com.veldavel.meritcabsdriver.utils;

import android.os.Bundle;
import android.util.Log;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crash.FirebaseCrash;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;
import com.veldavel.meritcabsdriver.VeldavelApp;
import com.veldavel.meritcabsdriver.callback.SendCallback;
import com.veldavel.meritcabsdriver.services.ServerEnvironment;

import java.lang.reflect.Type;
import java.util.Date;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Each entry is stored as a new row through ErrorLogTable. The static phone is written
 * with every row instead of being held per entry.
 */
public class ErrorLog extends com.raizlabs.android.dbflow.structure.BaseModel {
    /**
     * The shared instance. Entries themselves are made with the no-argument constructor and do not
     * set this field.
     */
    static ErrorLog instance;
    static FirebaseAnalytics analytics;

    /**
     * Gson leaves static fields out of each entry's JSON, so the phone reaches the server only as
     * the "key" value passed to sendLogs.
     */
    static String phone;

    /**
     * Writes the shared static fields rather than fields of this object, so it changes the phone
     * stored with every row inserted afterwards.
     */
    public ErrorLog(String phone, FirebaseAnalytics analyticsInstance) {

        ErrorLog.analytics = analyticsInstance;
        ErrorLog.phone = phone;
    }

    public ErrorLog() {
    }

    /**
     * The first call creates the instance. Later calls keep the existing analytics and fill phone
     * only if it is still null, so a different phone passed later is ignored.
     */
    public static ErrorLog getInstance(String phone, FirebaseAnalytics analyticsInstance) {
        if (instance == null) {
            instance = new ErrorLog(phone, analyticsInstance);
        } else {
            if (ErrorLog.phone == null) {
                ErrorLog.phone = phone;
            }
        }
        return instance;
    }

    @Expose
    @SerializedName("time")
    String time;

    @Expose
    @SerializedName("tag")
    String tag;

    @Expose
    @SerializedName("l")
    int level;

    @Expose
    @SerializedName("msg")
    String message;

    @Expose
    @SerializedName("class")
    String className;

    /**
     * transient keeps it out of Gson's JSON, and ErrorLogTable neither stores nor reads it.
     */
    transient int retryCount = 3;

    /**
     * Reads every stored row synchronously. When range is 1 to 99, it sends one chunk of range
     * entries. Otherwise it sends every batch of 100 from index*100 onward. Requests are enqueued,
     * so the callback runs after this method returns, and no rows are deleted here.
     */
    public static void sendLogs(int index, int range, String phone, SendCallback callback) throws Exception {

        List<ErrorLog> logEntries = com.raizlabs.android.dbflow.sql.language.SQLite.select(new com.raizlabs.android.dbflow.sql.language.property.IProperty[0])
                .from(ErrorLog.class).queryList();

        // Total length of ErrorLog database:
        int length = logEntries.size();

        // If the range of logs is set and valid then send data in chunks, of lesser size.
        if (range > 0 && range < 100) {

            // Example: range 10 and index 2 give start 20 and end 30, or the stored count if that
            // is less. If start is past the stored count, subList throws.
            int start = range*index;
            int end = Math.min(start + range, length);
            // Only the reply to the chunk that reaches the end of the log reports to callback.
            final boolean lastChunkSent = end >= length;

            Gson gson = new Gson();

            // The list TypeToken tells Gson the element type, so each entry is written under its
            // serialized names time, tag, l, msg and class. Null fields, such as an unset
            // className, are left out.
            JsonArray obj = (JsonArray) gson.toJsonTree(logEntries.subList(start,end), new TypeToken<List<ErrorLog>>() {
            }.getType());

            JsonObject postObj = new JsonObject();
            postObj.add("log", obj);
            // Uses the phone argument, not the static ErrorLog.phone.
            postObj.addProperty("key", phone);

            VeldavelApp.AppState.retrofitService.errorLogApi.sendErrorLog(postObj)
                    .enqueue(new Callback<Object>() {
                        @Override
                        public void onResponse(Call<Object> call, Response<Object> response) {
                            if (response.isSuccessful()) {
                                Log.d("sent errorlog", response.message());

                                if(lastChunkSent){
                                    callback.onComplete(true);
                                }
                            } else {
                                // The failure is recorded through logMessage, which inserts a new
                                // row into the same table whose rows are being sent.
                                ErrorLog.logMessage(2, "failed to send logs", " " + response.errorBody().toString());
                                if(lastChunkSent){
                                    callback.onComplete(false);
                                }
                            }
                        }

                        @Override
                        public void onFailure(Call<Object> call, Throwable t) {
                            logMessage(2, "failed to send logs", " " +
                                    new Exception(t));
                            if(lastChunkSent){
                                callback.onComplete(false);
                            }
                        }
                    });


        } else {
            // Example: index 1 with 250 stored rows sends rows 100 to 199 and then rows 200 to
            // 249, and only the second batch is the last. With index 0, every row is sent.
            int start = index*100;
            int end = start + 100;

            // When index*100 is at or past the stored count, the loop never runs, nothing is sent
            // and the callback is not called.
            while (start < length) {
                Gson gson;
                List<ErrorLog> sub;
                Type type;

                // Each batch keeps its own flag: only the last batch's reply reports success.
                final boolean lastChunkSent = end >= length;
                //last sub-list
                if (end >= length) {
                    gson = new Gson();
                    sub = logEntries.subList(start, length);
                    type = new TypeToken<List<ErrorLog>>() {
                    }.getType();

                } else {
                    gson = new Gson();
                    sub = logEntries.subList(start, end);
                    type = new TypeToken<List<ErrorLog>>() {
                    }.getType();
                }

                JsonArray obj = (JsonArray) gson.toJsonTree(sub, type);

                JsonObject postObj = new JsonObject();
                postObj.add("log", obj);
                postObj.addProperty("key", phone);

                VeldavelApp.AppState.retrofitService.errorLogApi.sendErrorLog(postObj)
                        .enqueue(new Callback<Object>() {
                            @Override
                            public void onResponse(Call<Object> call, Response<Object> response) {
                                if (response.isSuccessful()) {
                                    Log.d("sent errorlog", response.message());
                                    if (lastChunkSent) {
                                        callback.onComplete(true);
                                    }
                                } else {
                                    ErrorLog.logMessage(2, "failed to send logs", " " + response.errorBody().toString());
                                    // A failure reports false whichever batch it came from, so
                                    // with several batches the callback can run more than once.
                                    callback.onComplete(false);
                                }
                            }

                            @Override
                            public void onFailure(Call<Object> call, Throwable t) {
                                logMessage(2, "failed to send logs", " " +
                                        new Exception(t));
                                callback.onComplete(false);
                            }
                        });

                start = end;
                end = start + 100;

            }
        }
    }


    /**
     * Only the exception's message is stored, and it may be null. Unlike logMessage, an exception
     * thrown by dispatch is not caught here and reaches the caller.
     */
    public static void logException(int level, String msgTag, Exception e) {
        ErrorLog error = new ErrorLog();
        error.time = new Date().toString();
        error.tag = msgTag;
        error.level = level;
        error.message = e.getMessage();
        dispatchException(error, e);
    }

    public static void log(int level, String msgTag, Exception e) {
        logException(level, msgTag, e);
    }

    public static void log(int level, String tag, String msg) {
        logMessage(level, tag, msg);
    }

    /**
     * Any exception from the insert or the echo is caught and printed, so callers of logMessage
     * and log never see it.
     */
    public static void logMessage(int level, String tag, String msg) {
        ErrorLog error = new ErrorLog();
        error.time = new Date().toString();
        error.tag = tag;
        error.level = level;
        error.message = msg;
        try {
            dispatch(error);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * The entry is stored before it is echoed. Levels other than 0, 1 and 2 are stored but not
     * echoed. The row takes the static phone as it is at insert time.
     */
    public static void dispatch(ErrorLog error) {
        // Inserted, not saved: save() would overwrite a row logged in the same second.
        error.insert();
        Bundle bundle = new Bundle();
        // Levels: 0 = error, 1 = debug, 2 = warning
        switch (ServerEnvironment.DEFAULT) {
            case LIVE:
                switch (error.level) {
                    case 0:
                        FirebaseCrash.logcat(Log.ERROR, error.tag, " " + error.message);
                        break;
                    case 1:
                        FirebaseCrash.logcat(Log.DEBUG, error.tag, " " + error.message);
                        break;
                    case 2:
                        FirebaseCrash.logcat(Log.WARN, error.tag, " " + error.message);
                        break;

                }

                break;
            default:
                switch (error.level) {
                    case 0:
                        Log.e(error.tag, " " + error.message);
                        break;
                    case 1:
                        Log.d(error.tag, " " + error.message);
                        break;
                    case 2:
                        Log.w(error.tag, " " + error.message);
                        break;

                }
        }
    }

    static void dispatchException(ErrorLog error, Exception e) {

        // Outside LIVE, the full stack trace is printed as well; in LIVE, only the message kept in
        // the entry remains.
        if (!ServerEnvironment.DEFAULT.equals(ServerEnvironment.LIVE)) {
            e.printStackTrace();
        }

        dispatch(error);
    }
}
