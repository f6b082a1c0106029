/*
 * Stand-in for the WeChat open SDK (a billing service, not rebuilt here): WeChat itself is not
 * reached. sendReq delivers nothing; handleIntent reads the result that WeChat puts in the Intent
 * that opens the pay-result screen (the extras BaseResp.toBundle writes) and hands it to onResp.
 */
package com.tencent.mm.opensdk.openapi;

import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;

public interface IWXAPIEventHandler {
    void onReq(BaseReq req);

    void onResp(BaseResp resp);
}
