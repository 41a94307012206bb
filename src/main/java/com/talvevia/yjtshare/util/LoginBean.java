/*
 * Gson target for the login reply: a numeric code and two data objects.
 */
package com.talvevia.yjtshare.util;

public class LoginBean {

    public int code;
    public LoginDataBean data;
    public LoginDataBean datas;
}
