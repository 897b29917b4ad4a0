/*
 * Gson target holding only the summary HTML text; getHtml returns null when the key is absent.
 */
package com.veldavel.meritcabsdriver.data;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * The "overview" object of TripHistory: an HTML summary shown in a WebView.
 */
public class Overview {
    @SerializedName("html")
    @Expose
    private String html;

    public String getHtml() {
        return html;
    }
}
