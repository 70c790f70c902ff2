package com.raltatia.datacollection;

import android.content.Context;

import okhttp3.OkHttpClient;

/**
 * The library's hold on its host app: the application context, which the app hands over at
 * start, and one HTTP client shared by every request the library makes.
 */
public class App {

    /**
     * Must be set by the host app before any Config, Connectivity or measurement call, since they
     * all read it.
     */
    public static Context context;

    private static OkHttpClient httpClient;

    /**
     * Created on first use; synchronized so two first callers can't build two clients.
     */
    public static synchronized OkHttpClient getHttpClient() {
        if (httpClient == null) {
            httpClient = new OkHttpClient();
        }
        return httpClient;
    }
}
