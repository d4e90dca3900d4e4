/*
 * Receives messages delivered through the ShareSDK Yixin handler activity; the override takes no
 * action on them.
 */
package com.alrilix.phonegap.haierSSFjsqzxy.yxapi;

import cn.sharesdk.yixin.utils.YXMessage;
import cn.sharesdk.yixin.utils.YixinHandlerActivity;

public class YXEntryActivity extends YixinHandlerActivity {
	/**
	 * 处理易信客户端发送过来的消息。
	 */
	@Override
	public void onReceiveMessageFromYX(YXMessage message) {

	}
}
