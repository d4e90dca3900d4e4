// Stand-in for the social share SDK's Yixin callback activity (the SDK is not served here): each
// intent it opens with is handed on as a message, then it closes.
package cn.sharesdk.yixin.utils;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class YixinHandlerActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		onNewIntent(getIntent());
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		onReceiveMessageFromYX(new YXMessage());
		finish();
	}

	public void onReceiveMessageFromYX(YXMessage message) {
	}
}
