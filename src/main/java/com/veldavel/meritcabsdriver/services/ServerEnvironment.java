/*
 * Two named server base URLs, LIVE and TEST, with LIVE as DEFAULT for callers that pick none.
 */
package com.veldavel.meritcabsdriver.services;

public enum ServerEnvironment {
    LIVE("https://api.cabservice.example/"),
    TEST("https://testapi.cabservice.example/");
    public String url;
    ServerEnvironment(String url) {
        this.url = url;
    }
    public String getUrl(){
        return this.url;
    }
    public static final ServerEnvironment DEFAULT = LIVE;
}
