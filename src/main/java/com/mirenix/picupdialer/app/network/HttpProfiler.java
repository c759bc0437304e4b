/*
 * Retrofit profiler that writes one info log line per HTTP call, giving the base URL, method,
 * elapsed milliseconds and status code.
 */
package com.mirenix.picupdialer.app.network;

import android.util.Log;

import retrofit.Profiler;

/**
 * class override Profiler to add retrofit logs.
 */
public class HttpProfiler implements Profiler {

    /**
     * Retrofit passes this value back to afterCall as beforeCallData, which ignores it.
     */
    @Override
    public Object beforeCall() {
        return new Object();
    }

    @Override
    public void afterCall(RequestInformation requestInfo, long elapsedTime, int statusCode, Object beforeCallData) {
        Log.i("Retrofit", "profiler: " + requestInfo.getBaseUrl() + " " + requestInfo.getMethod() + " " + elapsedTime + "ms " + statusCode);
    }
}
