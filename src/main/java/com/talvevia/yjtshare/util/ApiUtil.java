/*
 * Shared network setup. Two static fields coordinate the one-time version check, and each service
 * call gets a fresh Retrofit instance on an OkHttp client with a disk cache.
 */
package com.talvevia.yjtshare.util;

import android.content.Context;

import java.io.File;
import java.util.concurrent.TimeUnit;

import okhttp3.Cache;
import okhttp3.OkHttpClient;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class ApiUtil {
    /**
     * Base URL for version checks; checkVersion does nothing while it is empty.
     */
    public static String ApiUrl = "";
    /**
     * Set by checkVersion, so the check runs once for the life of the process.
     */
    public static boolean IsVersionChecked = false;
    public static OkHttpClient.Builder getOkHttpClient(Context context) {
            //设置缓存路径和缓存大小100M
            Cache cache = new Cache(new File(context.getCacheDir(), "HttpCache"), 1024 * 1024 * 100);

            return new OkHttpClient().newBuilder().cache(cache)
                    .retryOnConnectionFailure(true)//增加连接失败重连
                    .connectTimeout(10, TimeUnit.SECONDS)
                    .readTimeout(300, TimeUnit.SECONDS);
    }

    public static ApiService getLoginApiServices(Context context, String url) {
        System.out.println(context);
        System.out.println(url);
        // Retrofit rejects a base URL that does not end in a slash.
        return new Retrofit.Builder()
                .addConverterFactory(GsonConverterFactory.create())//增加解析工厂
                .client(ApiUtil.getOkHttpClient(context).build())
                .baseUrl(url)
                .build().create(ApiService.class);
    }
}
