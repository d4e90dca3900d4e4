/*
 * Posts one share to a single platform through ShareSDK, using intent extras for the title,
 * description, several URLs and a target flag, and then finishes. onCreate initialises the SDK,
 * makes the window full-screen, copies the extras into fields and dispatches on the lower-cased
 * "shareflag" to one of three share methods. The activity registers itself as the platform
 * listener, so onComplete, onError or onCancel sets the result code the caller receives and closes
 * the activity. onDestroy stops the SDK. For the Weibo route, the QR image is first downloaded on
 * the calling thread into a cache file, and that file's path becomes the image path.
 */
package com.renvovia.plugins.shareinfo;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.StrictMode;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.onekeyshare.OnekeyShare;
import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.wechat.friends.Wechat;
import cn.sharesdk.wechat.moments.WechatMoments;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;

public class ShareActivity extends Activity implements PlatformActionListener {
	private static final String LOG_TAG = "ShareActivity"; 	 
	/**
	 * These initial empty strings are replaced in onCreate by getStringExtra, which returns null
	 * for any extra the intent lacks.
	 */
	private String taskname="";
	private String description="";
	private String url_image="";
	private String url_long="";
	private String url_short="";
	private String url_qr="";
	private String url_intro="";
	private String shareflag="";
	private String down_file="";
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        // Must run before any ShareSDK.getPlatform call in the share methods; onDestroy undoes it
        // with stopSDK.
        ShareSDK.initSDK(this);
        
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Android requires this before any content is added to the window.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,   
        		WindowManager.LayoutParams.FLAG_FULLSCREEN);  
        
		String strVer=Build.VERSION.RELEASE;
		System.out.println("---strver---:"+strVer);
		// Takes up to the first three characters of the release string, e.g. "4.4.2" gives 4.4 and
		// "15" gives 15, which are above 2.3 and turn StrictMode on.
		float fv=Float.valueOf(strVer.substring(0, Math.min(3, strVer.length())).trim());
		// The thread policy only logs disk and network access on this thread, including the Weibo
		// download below. The VM policy kills the process on a leaked SQLite object.
		if (fv>2.3) {   
	        StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder() 
	        .detectDiskReads() 
	        .detectDiskWrites() 
	        .detectNetwork()   // or .detectAll() for all detectable problems 
	        .penaltyLog() 
	        .build()); 
	        StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder() 
	        .detectLeakedSqlLiteObjects() 
	        .penaltyLog() 
	        .penaltyDeath() 
	        .build());
		}
        
        Intent intent=getIntent();
        taskname=intent.getStringExtra("taskname");
        description=intent.getStringExtra("description");
        url_image=intent.getStringExtra("url_image");
        url_long=intent.getStringExtra("url_long");
        url_short=intent.getStringExtra("url_short");
        url_qr=intent.getStringExtra("url_qr");
        url_intro=intent.getStringExtra("url_intro");
        // The shareflag extra is required: without it getStringExtra returns null and toLowerCase
        // throws a NullPointerException.
        shareflag=intent.getStringExtra("shareflag").toLowerCase();     


        // Flags match case-insensitively. Any other value starts no share, so no listener callback
        // arrives and the activity stays open with no result set.
        if (shareflag.equals("sinaweibo")){    	
    		shareSinaWeibo();
        }else if (shareflag.equals("weixin")){   
    		shareWeixin();
        }else if (shareflag.equals("weixinmoments")){   
    		shareWeixinMoments();
        }

	}
	
    protected void onDestroy() {
    	ShareSDK.stopSDK(this);   	
        super.onDestroy();
    }
    
    /**
     * Shares a webpage card whose link is url_intro. The SDK fetches the thumbnail from the url_qr
     * address.
     */
    private void shareWeixin() {
    	Platform weixin = ShareSDK.getPlatform(this, Wechat.NAME);	    
	    weixin.setPlatformActionListener(this);
	    Wechat.ShareParams sp = new Wechat.ShareParams();
	    sp.title = taskname;
	    sp.text = description+url_short;	    
	    sp.shareType = Platform.SHARE_WEBPAGE;
	    sp.url = url_intro;
	    sp.imageUrl=url_qr;
	    weixin.share(sp);
    }
    
    private void shareWeixinMoments() {
    	Platform wxmoments = ShareSDK.getPlatform(this, WechatMoments.NAME);	    
    	wxmoments.setPlatformActionListener(this);
    	WechatMoments.ShareParams sp = new WechatMoments.ShareParams();
	    // Moments puts taskname and description together in the title with one space between them,
	    // e.g. "Run" and "today" give "Run today".
	    sp.title=taskname+" "+description;
	    sp.text = description+url_short;
	    sp.shareType = Platform.SHARE_WEBPAGE;
	    sp.imageUrl=url_qr;
	    sp.url=url_intro;
	    wxmoments.share(sp);
    }
    
	/**
	 * Weibo gets a local image path rather than a URL, so the QR image is downloaded before the
	 * share.
	 */
	private void shareSinaWeibo() {
    	Platform weibo = ShareSDK.getPlatform(this, SinaWeibo.NAME);	    
    	weibo.setPlatformActionListener(this);
	    // share text
	    SinaWeibo.ShareParams sp = new SinaWeibo.ShareParams();
	    sp.text = description+url_short;
	    if (!url_qr.equals("")&&url_qr.startsWith("http://")){
		    download();		
	    	// If the connection fails before download assigns the path, down_file still holds the
	    	// empty string from its initializer.
	    	sp.imagePath = down_file;
	    }
	    weibo.SSOSetting(false);
	    weibo.share(sp);
	}
    
	/**
	 * Builds the one-key share dialog from the same fields. A null platform leaves the choice to
	 * the dialog, and the results come back through this activity's listener methods.
	 */
	private void showShare(boolean silent,String platform) {
		OnekeyShare oks = new OnekeyShare();
		oks.setTitle(taskname);
		oks.setTitleUrl(url_short);
		oks.setText(description+url_short);
		System.out.println("url_test:"+url_qr);
	    if (!url_qr.equals("")&&url_qr.startsWith("http://")){
		    download();		
		    oks.setImagePath(down_file);		    
	    }
	    oks.setSilent(silent);
		if (platform != null) {
			oks.setPlatform(platform);
		}
		oks.setCallback(this);
		//启动分享
		oks.show(this);	
	}

	/**
	 * Fetches url_qr synchronously into share_qr.png in the temp directory, replacing any earlier
	 * file. Every exception is printed and swallowed, so the caller cannot tell whether the file
	 * is complete.
	 */
	private void download()
	{
		try {
		    URL url = new URL(url_qr);
			HttpURLConnection ucon = (HttpURLConnection) url.openConnection();
			ucon.setRequestMethod("GET");
			ucon.setDoOutput(false);	// output would turn the GET into a POST
			ucon.connect();	
			// The path is set only after connect succeeds, so a connection failure leaves
			// down_file unchanged.
			down_file=getTempDirectoryPath(this)+"/share_qr.png";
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
	        // read returns -1 at end of stream, which ends the loop. numreaded exists only for the
	        // closing log line.
	        while((readed=is.read(buffer))>0)
	        {
	        	fos.write(buffer,0,readed);
	        	numreaded += readed;
	        }
	        fos.close();
	        is.close();
	        ucon.disconnect();
	        Log.d(LOG_TAG,"Download end:"+numreaded);			
		}catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
    /**
     * Uses the app-specific directory on external storage when it is mounted, and the internal
     * cache directory otherwise. The result of mkdirs is not checked.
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
    
    private int getResourcesID(String id,String defType) {
    	Resources local_res = getApplication().getResources();   	    	
    	return local_res.getIdentifier(id, defType, getApplication().getPackageName());   	
    }
    


	/**
	 * RESULT_OK, RESULT_FIRST_USER for errors and RESULT_CANCELED for a cancel are the three
	 * result codes the caller can tell apart.
	 */
	@Override
	public void onComplete(Platform platform, int action,
			HashMap<String, Object> result) {
		Log.d(LOG_TAG,"share info ok");
		System.out.println("---share info ok");
		setResult(Activity.RESULT_OK);
		finish();
		
	}

	@Override
	public void onError(Platform platform, int action, Throwable throwable) {
		Log.d(LOG_TAG,"share info error");
		System.out.println("---share info error:"+
				platform.getName()+"|"+action+"|"+throwable.getMessage());
		throwable.printStackTrace();
		setResult(Activity.RESULT_FIRST_USER);
		finish();
	}

	@Override
	public void onCancel(Platform platform, int action) {
		Log.d(LOG_TAG,"share info cancel");
		System.out.println("---share info cancel:"+
				platform.getName()+"|"+action);
		setResult(Activity.RESULT_CANCELED);
		finish();
	}
}
