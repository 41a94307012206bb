/*
 * Gson target for the version reply; checkVersion reads only its datas object.
 */
package com.talvevia.yjtshare.util;

public class VersionInfoBean {
    public VersionInfoDataBean datas;
}
