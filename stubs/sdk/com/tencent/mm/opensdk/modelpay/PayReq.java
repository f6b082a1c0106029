/*
 * Stand-in for the WeChat open SDK (a billing service, not rebuilt here): WeChat itself is not
 * reached. sendReq delivers nothing; handleIntent reads the result that WeChat puts in the Intent
 * that opens the pay-result screen (the extras BaseResp.toBundle writes) and hands it to onResp.
 */
package com.tencent.mm.opensdk.modelpay;

import com.tencent.mm.opensdk.modelbase.BaseReq;

/**
 * Has no checkArgs, so no field is checked before sending, unlike the SDK's PayReq.
 */
public class PayReq extends BaseReq {
    public String appId;
    public String partnerId;
    public String prepayId;
    public String nonceStr;
    public String timeStamp;
    public String packageValue;
    public String sign;
    public String extData;
}
