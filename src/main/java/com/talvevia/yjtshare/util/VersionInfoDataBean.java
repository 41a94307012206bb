/*
 * Version details that checkVersion compares with the installed version and passes to the update
 * dialog.
 */
package com.talvevia.yjtshare.util;

public class VersionInfoDataBean {
    public String DX;
    /**
     * 当前最新的版本
     */
    public String ZXBBH;
    /**
     * 当前最低支持的版本
     */
    public String ZDBBH;
    /**
     * 更新内容
     */
    public String GXNR;
    /**
     * 下载地址
     */
    public String XZDZ;
}
