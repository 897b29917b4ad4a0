/*
 * Two Retrofit GET endpoints that take their full target URL from the caller and return the body
 * as a String.
 */
package com.veldavel.meritcabsdriver.services;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Url;

public interface RawUrlApi {
    @GET()
    public Call<String> fetchUrl(@Url String url);

    @GET()
    public Call<String> getDirections(@Url String url);
}
