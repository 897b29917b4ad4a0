package com.veldavel.meritcabsdriver.services;

import d.Call;
import d.b.f;
import d.b.x;

/**
 * Each caller supplies the url argument; the body comes back as a String.
 */
public interface RawUrlApi {
    @f()
    public Call<String> fetchUrl(@x String url);
}
