// Stand-in for the social share SDK's one-key share menu (the SDK is not served here): it keeps
// what it is given, lists the platforms that are not hidden, and shares on the one picked.
package cn.sharesdk.onekeyshare;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class OnekeyShare {
	private static final List<String> PLATFORMS = Arrays.asList("Wechat", "WechatMoments", "WechatFavorite",
			"SinaWeibo", "TencentWeibo", "SohuMicroBlog", "QZone", "QQ", "Yixin", "YixinMoments", "ShortMessage", "Email");

	private final Platform.ShareParams params = new Platform.ShareParams();
	private final List<String> hidden = new ArrayList<String>();
	private String platform;
	private boolean silent;
	private int notificationIcon;
	private String notificationTitle;
	private PlatformActionListener callback;
	private ShareContentCustomizeCallback customizeCallback;

	public void setNotification(int icon, String title) {
		notificationIcon = icon;
		notificationTitle = title;
	}

	public void setTitle(String title) {
		params.title = title;
	}

	public void setTitleUrl(String titleUrl) {
		params.titleUrl = titleUrl;
	}

	public void setText(String text) {
		params.text = text;
	}

	public void setImageUrl(String imageUrl) {
		params.imageUrl = imageUrl;
	}

	public void setImagePath(String imagePath) {
		params.imagePath = imagePath;
	}

	public void setUrl(String url) {
		params.url = url;
	}

	/**
	 * Never read here, though in the SDK a silent share skips the edit page.
	 */
	public void setSilent(boolean silent) {
		this.silent = silent;
	}

	public void setPlatform(String platform) {
		this.platform = platform;
	}

	public void setCallback(PlatformActionListener callback) {
		this.callback = callback;
	}

	public void setShareContentCustomizeCallback(ShareContentCustomizeCallback customizeCallback) {
		this.customizeCallback = customizeCallback;
	}

	public void addHiddenPlatform(String name) {
		hidden.add(name);
	}

	public void show(final Context context) {
		if (platform != null) {
			share(context, platform);
			return;
		}
		final List<String> names = new ArrayList<String>(PLATFORMS);
		names.removeAll(hidden);
		// The SDK shows a grid of platform icons; this is a plain dialog list, headed by the
		// notification icon and title that the SDK shows while sharing.
		new AlertDialog.Builder(context)
				.setTitle(notificationTitle)
				.setIcon(notificationIcon)
				.setItems(names.toArray(new String[names.size()]), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						share(context, names.get(which));
					}
				}).show();
	}

	private void share(Context context, String name) {
		Platform picked = ShareSDK.getPlatform(context, name);
		if (customizeCallback != null)
			customizeCallback.onShare(picked, params);
		picked.setPlatformActionListener(callback);
		picked.share(params);
	}
}
