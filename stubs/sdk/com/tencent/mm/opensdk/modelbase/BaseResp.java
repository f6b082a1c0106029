/*
 * Stand-in for the WeChat open SDK (a billing service, not rebuilt here): WeChat itself is not
 * reached. sendReq delivers nothing; handleIntent reads the result that WeChat puts in the Intent
 * that opens the pay-result screen (the extras BaseResp.toBundle writes) and hands it to onResp.
 */
package com.tencent.mm.opensdk.modelbase;

import android.os.Bundle;

/**
 * Concrete, with the type taken from the constructor, unlike the SDK's abstract BaseResp, whose
 * subclasses such as PayResp fix the type.
 */
public class BaseResp {
    private static final String TYPE = "wxapi_resp_type";
    private static final String ERR_CODE = "wxapi_resp_errcode";
    private static final String ERR_STR = "wxapi_resp_errstr";
    private static final String TRANSACTION = "wxapi_resp_transaction";

    public int errCode;
    public String errStr;
    public String transaction;
    private int type;

    public BaseResp(int type) {
        this.type = type;
    }

    public int getType() {
        return type;
    }

    public void toBundle(Bundle bundle) {
        bundle.putInt(TYPE, type);
        bundle.putInt(ERR_CODE, errCode);
        bundle.putString(ERR_STR, errStr);
        bundle.putString(TRANSACTION, transaction);
    }

    /** The response in bundle, or null when it holds none. */
    public static BaseResp fromBundle(Bundle bundle) {
        if (bundle == null || !bundle.containsKey(TYPE)) {
            return null;
        }
        BaseResp resp = new BaseResp(bundle.getInt(TYPE));
        resp.errCode = bundle.getInt(ERR_CODE);
        resp.errStr = bundle.getString(ERR_STR);
        resp.transaction = bundle.getString(TRANSACTION);
        return resp;
    }
}
