/*
 * Lazily builds a single HttpClient and hands the same one to every caller. It waits at most 4
 * seconds to connect and 10 seconds for data.
 */
package com.mirenix.picupdialer.app.network;

import org.apache.http.client.HttpClient;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.PoolingClientConnectionManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * One shared, thread-safe (pooled) HttpClient with the same timeouts as the Retrofit client.
 */
public class HttpHelper {

    private static HttpHelper instance;
    private final HttpClient client;

    private HttpHelper() {
        HttpParams params = new BasicHttpParams();
        // Values are in milliseconds: 4000 is the connect timeout and 10000 is the socket read
        // timeout.
        HttpConnectionParams.setConnectionTimeout(params, 4000);
        HttpConnectionParams.setSoTimeout(params, 10000);
        client = new DefaultHttpClient(new PoolingClientConnectionManager(), params);
    }

    /**
     * The method is synchronized, so two threads calling it first at the same time still create
     * only one client.
     */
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
