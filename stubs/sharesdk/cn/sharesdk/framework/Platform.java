// Stand-in for the social share SDK's platform (the SDK is not served here): a share checks what
// it needs, is logged, and answers the listener; no share service is reached.
package cn.sharesdk.framework;

import android.util.Log;

import java.io.File;
import java.util.HashMap;

public class Platform {
	public static final int SHARE_WEBPAGE = 4;
	public static final int ACTION_SHARE = 9;
	private static final String TAG = "ShareSDK";

	private final String name;
	private PlatformActionListener listener;
	private boolean ssoDisabled;

	public Platform(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public void setPlatformActionListener(PlatformActionListener listener) {
		this.listener = listener;
	}

	/**
	 * Only shows up in the share log here, while the SDK's own platform uses this to turn off
	 * single sign-on through the installed client app.
	 */
	public void SSOSetting(boolean disabled) {
		ssoDisabled = disabled;
	}

	public void share(ShareParams sp) {
		String reason = null;
		if (sp.text == null || sp.text.length() == 0) {
			reason = "nothing to share: no text";
		} else if (sp.shareType == SHARE_WEBPAGE && (sp.url == null || sp.url.length() == 0)) {
			reason = "a webpage share needs a url";
		} else if (sp.imagePath != null && sp.imagePath.length() > 0 && !new File(sp.imagePath).exists()) {
			reason = "image not found: " + sp.imagePath;
		}
		if (reason != null) {
			Log.w(TAG, name + " share refused: " + reason);
			if (listener != null)
				listener.onError(this, ACTION_SHARE, new Throwable(reason));
			return;
		}
		Log.i(TAG, name + " shares [" + sp.title + "] " + sp.text + " url=" + sp.url + " type=" + sp.shareType
				+ " image=" + (sp.imagePath != null ? sp.imagePath : sp.imageUrl) + " sso=" + !ssoDisabled);
		if (listener != null)
			listener.onComplete(this, ACTION_SHARE, new HashMap<String, Object>());
	}

	public static class ShareParams {
		public String title;
		public String titleUrl;
		public String text;
		public String url;
		public String imageUrl;
		public String imagePath;
		public int shareType;

		public void setShareType(int shareType) {
			this.shareType = shareType;
		}
	}
}
