/*
 * Opens ShareSDK's one-key share dialog for a "shareinfo" call and reports the outcome to
 * JavaScript through that call's callback. execute copies title, text, image URL and link URLs
 * from the first argument object into fields. It then schedules showOnekeyshare on the UI thread
 * and answers with a kept NO_RESULT so the callback stays open. showOnekeyshare builds the dialog
 * from those fields, hides a fixed set of platforms and registers this plugin as listener, whose
 * methods then settle the stored callback. The fields and callbackContext are shared across calls,
 * so a second call before the first finishes replaces them.
 */
package com.renvovia.plugins.shareinfo;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.os.Environment;
import android.util.Log;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.onekeyshare.OnekeyShare;
import cn.sharesdk.onekeyshare.ShareContentCustomizeCallback;
import cn.sharesdk.wechat.friends.Wechat;
import cn.sharesdk.wechat.moments.WechatMoments;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ShareInfo extends CordovaPlugin implements PlatformActionListener {
	private static final String LOG_TAG = "ShareInfo"; 
    private CallbackContext callbackContext;
    private String title="";
    private String text="";
    private String url_image="";
    private String url_long="";
    private String url_short="";
    private String url_qr="";
    private String down_file="";   
    /**
     * Set in initialize. execute and showOnekeyshare use it for the UI thread, resources and the
     * dialog's host.
     */
    private  Activity activity=null;
	  
    /**
     * Constructor.
     */
    public ShareInfo() {
    }
 
    /**
     * Sets the context of the Command. This can then be used to do things like
     * get file paths associated with the Activity.
     *
     * @param cordova The context of the main Activity.
     * @param webView The CordovaWebView Cordova is running in.
     */
    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);
        this.activity = cordova.getActivity();
    }
    /**
     * The final call you receive before your activity is destroyed. 
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
    }
 
    /**
     * Missing keys become empty strings. getJSONObject(0) throws JSONException to Cordova when the
     * first argument is absent or not an object. Any action other than "shareinfo" returns false.
     */
    public boolean execute(final String action, JSONArray args, CallbackContext callbackContext)
            throws JSONException {
        this.callbackContext = callbackContext;
        if (action.equals("shareinfo")) {             	           
            JSONObject options = args.getJSONObject(0);
            title = options.has("title") ? options.getString("title") : "";
            text = options.has("text") ? options.getString("text") : "";
            url_image = options.has("url_image") ? options.getString("url_image") : "";
            url_long = options.has("url_long") ? options.getString("url_long") : "";
            url_short = options.has("url_short") ? options.getString("url_short") : "";
            
        	// The dialog is created and shown on the activity's UI thread rather than on the
        	// thread that runs execute.
        	activity.runOnUiThread(new Runnable() {
        		public void run() {
	            	showOnekeyshare(null,true);             	
        		}
        	});
            
            // Keeping the callback leaves the JavaScript side pending, so the later success or
            // error from a listener method can still reach it.
            PluginResult pluginResult = new PluginResult(PluginResult.Status.NO_RESULT);
            pluginResult.setKeepCallback(true);
            this.callbackContext.sendPluginResult(pluginResult);
                
            return true;
        }
        return false;
    }  
    
	/**
	 * execute calls this with a null platform and silent true, so no platform is preselected.
	 */
	public void showOnekeyshare(String platform, boolean silent) {
		OnekeyShare oks = new OnekeyShare();
		// The notification icon is looked up by the name "icon" among drawables, and getIdentifier
		// returns 0 when there is no match.
		oks.setNotification(getResourcesID("icon","drawable"), "分享助手");
		oks.setTitle(title);
		oks.setText(text);
		oks.setImageUrl(url_image);
		oks.setUrl(url_long);
		oks.setSilent(silent);

		if (platform != null) {
			oks.setPlatform(platform);
		}
		
		oks.setCallback(this);
		// Forces the webpage share type for the Wechat friend and moments platforms.
		oks.setShareContentCustomizeCallback(new ShareContentCustomizeDemo());	
		// Each listed name is removed from the dialog, leaving the other configured platforms on
		// offer.
		oks.addHiddenPlatform("QQ");
		oks.addHiddenPlatform("WechatFavorite");
		oks.addHiddenPlatform("Yixin");
		oks.addHiddenPlatform("YixinMoments");
		oks.addHiddenPlatform("ShortMessage");
		oks.addHiddenPlatform("Email");
		oks.addHiddenPlatform("QZone");
		oks.addHiddenPlatform("TencentWeibo");	
		oks.addHiddenPlatform("SohuMicroBlog");
		oks.addHiddenPlatform("SinaWeibo");
		//启动分享
		oks.show(activity);
	}
	
	public class ShareContentCustomizeDemo implements ShareContentCustomizeCallback {

		/**
		 * Runs for the chosen platform before sending. Platforms other than the two Wechat ones
		 * keep the share type OnekeyShare set.
		 */
		public void onShare(Platform platform, Platform.ShareParams paramsToShare) {
			String strname=platform.getName();
			System.out.println("----platform name:"+strname);
			
			if (WechatMoments.NAME.equals(strname)||Wechat.NAME.equals(strname)) {
				paramsToShare.setShareType(Platform.SHARE_WEBPAGE);
			}
		}
    }	
	
    /**
     * Fetches url_qr into share_qr.png in the temp directory, replacing any earlier file. Every
     * exception is printed and swallowed.
     */
    private void download()
	{
		try {
		    URL url = new URL(url_qr);
			HttpURLConnection ucon = (HttpURLConnection) url.openConnection();
			ucon.setRequestMethod("GET");
			ucon.setDoOutput(true);
			ucon.connect();	
			down_file=getTempDirectoryPath(activity)+"/share_qr.png";
			System.out.println("---downfile:"+down_file);
			Log.d(LOG_TAG,"Download start:"+down_file);
	        InputStream is = ucon.getInputStream();
	        byte[] buffer = new byte[1024];
	        int readed;
	        ucon.getContentLength();
	        int numreaded = 0;
	        File file = new File(down_file);
	        if(file.exists())
	        {
	        	file.delete();
	        }
	        FileOutputStream fos = new FileOutputStream(file);
	        while((readed=is.read(buffer))>0)
	        {
	        	fos.write(buffer,0,readed);
	        	numreaded += readed;
	        }
	        fos.close();
	        ucon.disconnect();
	        Log.d(LOG_TAG,"Download end:"+numreaded);			
		}catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
    /**
     * Uses the app-specific directory on external storage when it is mounted, and the internal
     * cache directory otherwise.
     */
    private String getTempDirectoryPath(Context ctx)
    {
        File cache = null;

        // SD Card Mounted
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
        	cache = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + 
                             "/Android/data/" + ctx.getPackageName() + "/cache/");
        }
        // Use internal storage
        else {
              cache = ctx.getCacheDir();
        }

        // Create the cache directory if it doesn't exist
        if (!cache.exists()) {
             cache.mkdirs();
        }

        return cache.getAbsolutePath();
    }

    
    /**
     * Looks the name up among resources of the activity's package and returns 0 when there is
     * none.
     */
    private int getResourcesID(String id,String defType) {
    	Resources local_res = activity.getResources();   	    	
    	return local_res.getIdentifier(id, defType, activity.getPackageName());   	
    }
    


	@Override
	public void onComplete(Platform platform, int action,
			HashMap<String, Object> result) {
		Log.d(LOG_TAG,"share info ok");
		System.out.println("---share info ok");
		// Settles the callback kept open by execute.
		this.callbackContext.success();
	}

	@Override
	public void onError(Platform platform, int action, Throwable throwable) {
		Log.d(LOG_TAG,"share info error");
		System.out.println("---share info error:"+
				platform.getName()+"|"+action+"|"+throwable.getMessage());
		// The error carries the throwable's message, which may be null.
		this.callbackContext.error(throwable.getMessage());
	}

	@Override
	public void onCancel(Platform platform, int action) {
		Log.d(LOG_TAG,"share info cancel");
		System.out.println("---share info cancel:"+
				platform.getName()+"|"+action);
		// A cancel reaches JavaScript as an error whose message is the string "cancel", which is
		// how a caller tells it apart from a failure.
		this.callbackContext.error("cancel");
	}    
}
