/*
 * Shares one Retrofit instance across callers; String bodies use the scalars converter and other
 * types use Gson, because Retrofit tries converters in the order they were added.
 */
package com.veldavel.meritcabsdriver.services;

import retrofit2.Retrofit;

public class RetrofitFactory {
    private static Retrofit retrofit;
    public static Retrofit getRetrofit(String baseUrl) {
        // Only the first call's baseUrl takes effect, and later calls get the cached instance
        // whatever URL they pass.
        if (retrofit == null) {
            retrofit = new Retrofit.Builder()
                    .baseUrl(baseUrl)
                    .addConverterFactory(retrofit2.converter.scalars.ScalarsConverterFactory.create())
                    .addConverterFactory(retrofit2.converter.gson.GsonConverterFactory.create())
                    // Callbacks run on the main thread, as Retrofit does by default on Android.
                    .callbackExecutor(new android.os.Handler(android.os.Looper.getMainLooper())::post)
                    .build();
        }
        return retrofit;
    }
}
