/*
 * Retrofit declarations for two form-encoded POST calls relative to the base URL. Gson maps each
 * JSON reply to the matching bean class.
 */
package com.talvevia.yjtshare.util;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

public interface ApiService {
    //登录接口
    @POST("index.php?fun=ajax_index&tg=activity_load")
    @FormUrlEncoded
    Call<LoginBean> getLogin(@Field("token") String token);
    @POST("index.php?fun=ajax_index&tg=edition")
    @FormUrlEncoded
    Call<VersionInfoBean> getVersionInfo(@Field("type") String type);
}
