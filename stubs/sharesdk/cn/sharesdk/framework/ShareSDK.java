// Stand-in for the social share SDK's entry point, which no registry here serves: it hands out
// the platform of a name and reaches no share service.
package cn.sharesdk.framework;

import android.content.Context;

public class ShareSDK {

	/**
	 * Empty here; the SDK itself sets itself up in this call.
	 */
	public static void initSDK(Context context) {
	}

	public static void stopSDK(Context context) {
	}

	public static Platform getPlatform(Context context, String name) {
		return new Platform(name);
	}
}
