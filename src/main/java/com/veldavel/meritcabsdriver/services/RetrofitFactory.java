package com.veldavel.meritcabsdriver.services;

import d.Retrofit;

public class RetrofitFactory {
    private static Retrofit retrofit;
    /**
     * The first caller's baseUrl is kept; later arguments are ignored. The lazy creation is not
     * synchronized.
     */
    public static Retrofit getRetrofit(String baseUrl) {
        if (retrofit == null) {
            retrofit = new Retrofit.Builder()
                    .a(baseUrl)
                    .a(d.a.b.c_2.a())
                    .a(d.a.a.a_2.a())
                    .a();
        }
        return retrofit;
    }
}
