// Stand-in for the ChinaUMS unified pay plugin, a payment service that can't be had here.
package com.chinaums.pppay.unify;

public class UnifyPayRequest {
    public String payChannel;
    public String payData;
}
