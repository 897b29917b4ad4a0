package com.veldavel.meritcabsdriver.services;

public class MapsServiceFactory {
    /**
     * The base URL only applies if RetrofitFactory has not built its instance yet.
     */
    public static RawUrlApi createMapsService() {
        return RetrofitFactory.getRetrofit("https://maps.googleapis.com/").create(RawUrlApi.class);
    }
}
