/*
 * Stand-in for the WeChat open SDK (a billing service, not rebuilt here): WeChat itself is not
 * reached. sendReq delivers nothing; handleIntent reads the result that WeChat puts in the Intent
 * that opens the pay-result screen (the extras BaseResp.toBundle writes) and hands it to onResp.
 */
package com.tencent.mm.opensdk.openapi;

import android.content.Intent;

import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;

/**
 * A class here, while the SDK's IWXAPI is an interface that also offers registerApp.
 */
public class IWXAPI {
    IWXAPI() {
    }

    /** WeChat is not installed here: nothing is delivered. */
    public boolean sendReq(BaseReq req) {
        return false;
    }

    public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
        BaseResp resp = intent == null ? null : BaseResp.fromBundle(intent.getExtras());
        if (resp == null) {
            return false;
        }
        handler.onResp(resp);
        return true;
    }
}
