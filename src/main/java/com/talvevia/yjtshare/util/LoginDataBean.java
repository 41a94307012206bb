/*
 * Fields that Gson fills from the login reply's data objects.
 */
package com.talvevia.yjtshare.util;

public class LoginDataBean {
    public String img;
    public int login;
    public String str;
    public String url;
}
