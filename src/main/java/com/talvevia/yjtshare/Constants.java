/*
 * Holds app-wide static settings: the WeChat app id and pay package value, the three app names
 * built from this code, and a current app name that is set at runtime.
 */
package com.talvevia.yjtshare;

public class Constants {
    //微信开放平台的AppId
    public static final String AppId = "YOUR_WX_APP_ID";
    //微信APP支付的扩展字段
    public static final String PackageValue = "Sign=WXPay";
    //同一套代码打包的三个APP的名称
    public static final String jljcAppName = "示例商城";
    public static final String kmyjAppName = "示例优选";
    public static final String xijianAppName = "示例社区";
    //当前APP的名称，取自 app_name 字符串资源
    public static String app_name = "";

    /**
     * Overwrites the shared static, which stays empty until this is called.
     */
    public static void setAppName(String appName) {
        app_name = appName;
    }
}
