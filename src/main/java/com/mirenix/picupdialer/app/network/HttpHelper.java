package com.mirenix.picupdialer.app.network;

import org.apache.http.client.HttpClient;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.impl.client.HttpClientBuilder;

/**
 * One shared, thread-safe (pooled) HttpClient with the same timeouts as the Retrofit client.
 */
public class HttpHelper {

    private static HttpHelper instance;
    private final HttpClient client;

    private HttpHelper() {
        RequestConfig config = RequestConfig.custom()
                .setConnectTimeout(4000)
                .setConnectionRequestTimeout(4000)
                .setSocketTimeout(10000)
                .build();
        client = HttpClientBuilder.create().setDefaultRequestConfig(config).build();
    }

    public static synchronized HttpHelper getInstance() {
        if (instance == null) {
            instance = new HttpHelper();
        }
        return instance;
    }

    public HttpClient getClient() {
        return client;
    }
}
