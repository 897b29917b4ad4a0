package com.veldavel.meritcabsdriver.services;

public class MapsServiceFactory {
    /**
     * Google's host for the Directions calls; a run points it at the server stand-in.
     */
    public static String baseUrl = "https://maps.googleapis.com/";
    /**
     * The base URL only applies if RetrofitFactory has not built its instance yet.
     */
    public static RawUrlApi createMapsService() {
        return RetrofitFactory.getRetrofit(baseUrl).create(RawUrlApi.class);
    }
}
