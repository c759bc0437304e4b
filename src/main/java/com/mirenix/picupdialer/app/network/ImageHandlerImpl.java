/*
 * Lazily builds the single Retrofit ImageHandler that every network call shares. The first call to
 * getInstance builds it against SERVER_URL with logging and OkHttp timeouts, and every later call
 * returns that same object.
 */
package com.mirenix.picupdialer.app.network;

import com.mirenix.picupdialer.app.constant.NetworkConstants;
import com.mirenix.picupdialer.app.interfaces.ImageHandler;
import com.squareup.okhttp.OkHttpClient;

import java.util.concurrent.TimeUnit;

import retrofit.RestAdapter;
import retrofit.client.OkClient;

/**
 * A class that provide the network interface implementation.
 */
public class ImageHandlerImpl {
    static HttpProfiler profiler;
    static ImageHandler instance;
    static final Object lock = new Object();

    private ImageHandlerImpl() {

    }

    public static ImageHandler getInstance() {

        // Holding the lock for both the check and the creation stops two threads on their first
        // call from each building their own adapter.
        synchronized (lock) {

            // not init yet
            if (instance == null) {

                OkHttpClient okHttpClient = new OkHttpClient();
                // Limits are 10 seconds for reads and 4 seconds for connecting. A slower server
                // makes the call fail, and Retrofit reports that through the callback's failure.
                okHttpClient.setReadTimeout(10, TimeUnit.SECONDS);
                okHttpClient.setConnectTimeout(4, TimeUnit.SECONDS);

                // new network adapter with simple profiler
                RestAdapter restAdapter = new RestAdapter.Builder()
                        .setEndpoint(NetworkConstants.SERVER_URL)
                        .setProfiler(new HttpProfiler())
                        .setClient(new OkClient(okHttpClient))
                        .build();
                // generate instance
                instance = restAdapter.create(ImageHandler.class);
            }

            return instance;
        }
    }
}
