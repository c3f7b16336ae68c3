/*
 * Receives WeChat responses. An auth response whose state equals authState goes to the superclass
 * login handling. Any other response counts as a share result: success posts a 100006 message
 * carrying the transaction on RxBus, cancel is silent and auth denial shows a toast. Share results
 * end in finish.
 */
package com.dalneno.android.wefun.wxapi;

import android.os.Message;
import android.widget.Toast;

import com.vellano.account.login.base.WeChatLoginActivity;
import com.dalneno.android.common.message.RxBus;
import com.dalneno.android.wefun.R;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;

public class WXEntryActivity extends WeChatLoginActivity {
	
	@Override
	public void onResp(BaseResp resp) {
		if (resp == null) {
			return;
		}
		
		if (resp instanceof SendAuth.Resp) {
			SendAuth.Resp sendAuthResp = (SendAuth.Resp) resp;
			// A null state or a state that does not match falls through to the share-result
			// switch.
			if (sendAuthResp.state != null && sendAuthResp.state.equals(authState)) {
				super.onResp(resp);
				return;
			}
		}
		
    	switch (resp.errCode) {
    	case BaseResp.ErrCode.ERR_OK:
    		Message message = new Message();
			message.what = 100006;
			message.obj = resp.transaction;
			RxBus.getInstance().send(message);
    		break;
    	case BaseResp.ErrCode.ERR_USER_CANCEL:
    		break;
    	case BaseResp.ErrCode.ERR_AUTH_DENIED:
    		Toast.makeText(WXEntryActivity.this, R.string.wxshare_fail, Toast.LENGTH_SHORT).show();
    		break;
		}
    	finish();
	}
}
