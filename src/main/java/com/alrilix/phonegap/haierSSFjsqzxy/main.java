/*
 * Starts a Cordova web app and checks for an update before showing its page. onCreate registers a
 * broadcast receiver, adds a home-screen shortcut once (tracked by a shared-preference flag) and
 * starts AlrilixService if it is not running. It then builds a version-check URL from SIM and
 * device identifiers and hands it, with the handler, to HttpApi. The handler reads the reply as
 * JSON; when the versions differ, updateapp downloads the file and, for an APK with this app's
 * package name and signatures, opens the installer and exits. Every other outcome ends in
 * startapp, which loads the portal page.
 */
package com.alrilix.phonegap.haierSSFjsqzxy;

import android.app.ActivityManager;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.StrictMode;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.galdarix.api.HttpApi;
import com.galdarix.api.SysInfo;
import com.galdarix.message.service.AlrilixBroadcastReceiver;
import com.galdarix.message.service.AlrilixService;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.List;

import org.apache.cordova.CordovaActivity;
import org.json.JSONObject;

public class main extends CordovaActivity 
{
	/**
	 * Static, so every instance of this activity adds its actions to the same filter object.
	 */
	private static final IntentFilter filter=new IntentFilter();
	private Context gcontext;
	private AlrilixBroadcastReceiver castreceiver;
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			String m = (String)msg.obj;
			Log.i(TAG,"rece:"+m);
					if ((m==null)||(m.length()<=0))
					{
						startapp();
					}else{
						try
						{
							JSONObject jsonobj = new JSONObject(m);	
							if (jsonobj.getString("retcode").equals("SUCC"))
							{
								String version = jsonobj.getString("version");
								// DownloadUrl is stored before the version compare, so it is set
								// even when no update follows.
								SysInfo.DownloadUrl = jsonobj.getString("downurl");
								if (!SysInfo.Version.equals(version))
								{
									// updateapp returns false on any failure, a non-APK file or a
									// signature mismatch. On success it exits the process, so
									// startapp is not reached.
									if (updateapp(SysInfo.DownloadUrl,version)==false)
										startapp();
								}else{
									startapp();
								}
							}else{
								startapp();
							}
						}catch(Exception ex)
						{
							ex.printStackTrace();
							startapp();
						}
					}
		}
	};

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		if (castreceiver!=null)
			this.unregisterReceiver(castreceiver);
	}
	
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
    	super.onCreate(savedInstanceState);
    	super.init();
    	// castreceiver is an instance field and starts null, so this block runs once per activity
    	// instance.
    	if (castreceiver==null)
    	{
    		castreceiver = new AlrilixBroadcastReceiver();
	    	filter.addAction("android.intent.action.haier.checkmsg");
	    	filter.addAction("android.intent.action.BOOT_COMPLETED");
	    	filter.addAction("android.intent.action.haier.clearmsg");
	    	filter.addAction("android.intent.action.SCREEN_ON");
    	
	    	//register the receiver
	    	try
	    	{
	    		this.registerReceiver(castreceiver,filter);
	    	}catch(Exception e)
	    	{
	    		e.printStackTrace();
	    	}
    	}

		// GetBoolICON yields false when the flag was never written or cannot be read. The shortcut
		// broadcast therefore goes out on first launch, and the stored flag stops later repeats.
		if (!this.GetBoolICON("ICON"))
    	{
    		addDesktopIcon();	//在主界面上添加快捷图标
    		this.PutBoolICON("ICON", true);
    	}
    	//启动服务
	    if (!isServiceRunning(this))	//非运行中，则启动 
		{
			Intent serverIntent = new Intent(this,AlrilixService.class);
			serverIntent.setAction(Intent.ACTION_BOOT_COMPLETED);
			this.startService(serverIntent);
		}
  	    // The handler was created on the main thread, so updateapp's HttpURLConnection runs there.
  	    // Permitting all thread-policy checks lets that network I/O proceed on newer API levels.
  	    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD) {
          StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
          StrictMode.setThreadPolicy(policy);
	     }
    	super.setIntegerProperty("splashscreen", R.drawable.splash);
    	//系统升级判断
    	gcontext = this.getActivity();
    	try
    	{
    		// Each identifier falls back to an empty string when null, so the URL path never gets
    		// the text "null". An exception here, such as a refused telephony call, skips the
    		// request and loads the page directly.
    		TelephonyManager tm = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE); 
    		String imsi = tm.getSubscriberId();	//采集用户卡和设备信息
    		if (imsi==null) imsi = "";
    		String iccid = tm.getSimSerialNumber();
    		if (iccid==null) iccid = "";
    		String telno = tm.getLine1Number();
    		if (telno==null) telno = "";
    		String deviceid = tm.getDeviceId();
    		if (deviceid==null) deviceid = "";
    		String brand = Build.BRAND.toLowerCase();	//品牌名称
    		// Runs before the URL is built, and the URL reads SysInfo.MD5(), Version and UserId.
    		SysInfo.GetSystemSetting(this);	//获取权限等信息
			String url = "http://portal.example/mobile/Service/Version/token/"+
					SysInfo.MD5()+"/version/"+SysInfo.Version+"/userid/"+SysInfo.UserId+"/imsi/"+imsi
					+"/iccid/"+iccid+"/telno/"+telno+"/deviceid/"+deviceid+"/brand/"+brand;
			new HttpApi(handler,url).start();
    	}catch(Exception ex)
    	{
    		ex.printStackTrace();
    		//直接打开首页
    		super.loadUrl("http://portal.example/mobile/", 3000);
    	}
    }
    
    /**
     * The second argument is the delay in milliseconds passed to CordovaActivity.loadUrl. Both the
     * fallback paths and the handler use the same page.
     */
    private void startapp()
    {
    	super.loadUrl("http://portal.example/mobile/", 3000);
    }
    
    private boolean updateapp(String downurl,String version)
    {
    	ProgressDialog pBar = null;
    	try
    	{
    		pBar = new ProgressDialog(gcontext);
    		String fileName = downurl.substring(downurl.lastIndexOf("/")+1);
    		String dirName = this.getFilesDir().getPath();
    		File dir = new File(dirName);
    		if (!dir.exists())
    		{
    			dir.mkdirs();
    		}
    		// Points at the same path openFileOutput writes to below, since both resolve to
    		// getFilesDir.
    		File file = new File(dirName,fileName);
    		pBar.setTitle("软件版本升级，版本号："+version);
    		pBar.setMessage("正在下载文件......");
    		pBar.setProgressStyle(ProgressDialog.STYLE_SPINNER);
    		pBar.setIndeterminate(true);
    		pBar.show();
    		URL url = new URL(downurl);
    		HttpURLConnection ucon = (HttpURLConnection) url.openConnection();
    		InputStream is = ucon.getInputStream();
    		byte[] buffer = new byte[1024];
			FileOutputStream fos = this.openFileOutput(fileName, MODE_WORLD_READABLE);
			int readed=0;
			// Copies in 1024-byte chunks until read returns -1 at end of stream.
			while ((readed = is.read(buffer)) > 0) {
			    fos.write(buffer, 0, readed);
			}
			fos.close();	//关闭文件
			is.close();
			ucon.disconnect();
			pBar.cancel();
			pBar.dismiss();
			//安装文件
			if (fileName.substring(fileName.lastIndexOf(".")+1).equalsIgnoreCase("apk"))
			{
				// A rejected archive is deleted rather than left in app storage.
				if (!isSignedLikeThisApp(file))
				{
					file.delete();
					return false;
				}
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setDataAndType(Uri.fromFile(file),"application/vnd.android.package-archive");
				gcontext.startActivity(intent);	//安装apk
				// Ends the process right after launching the installer, so the caller never sees
				// the true below.
				System.exit(0);	//退出
				return true;
			}
    	}catch(FileNotFoundException e)
    	{
    		e.printStackTrace();
    		pBar.cancel();
			pBar.dismiss();
    		return false;
    	}catch(IOException e)
    	{
    		e.printStackTrace();
    		pBar.cancel();
			pBar.dismiss();
    		return false;
    	}catch(Exception e)
    	{
    		e.printStackTrace();
    		pBar.cancel();
			pBar.dismiss();
    		return false;
    	}	
    	// Reached when the download succeeded but the file is not an APK. The file stays in
    	// storage.
    	return false;	//不是安装包，打开首页
    }
    
    //校验安装包的包名和签名与本应用一致
    private boolean isSignedLikeThisApp(File apk)
    {
    	PackageManager pm = this.getPackageManager();
    	PackageInfo archive = pm.getPackageArchiveInfo(apk.getPath(), PackageManager.GET_SIGNATURES);
    	if (archive == null || archive.signatures == null || archive.signatures.length == 0
    			|| !this.getPackageName().equals(archive.packageName))
    		return false;
    	try
    	{
    		PackageInfo own = pm.getPackageInfo(this.getPackageName(), PackageManager.GET_SIGNATURES);
    		return own.signatures != null && Arrays.equals(own.signatures, archive.signatures);
    	}catch(PackageManager.NameNotFoundException e)
    	{
    		// If this app's own package info cannot be found, the archive is treated as a
    		// mismatch.
    		return false;
    	}
    }
    
	//保存布尔参数
	private boolean PutBoolICON(String key,Boolean value)
	{
		try
		{
			// Writes to the "sys_set" preferences and commits synchronously, returning true. Any
			// exception returns false, and onCreate ignores the result.
			SharedPreferences settings = this.getSharedPreferences("sys_set", Context.MODE_WORLD_WRITEABLE);
			SharedPreferences.Editor editor = settings.edit();
			editor.putBoolean(key, value);
			editor.commit();	//提交数据
			return true;
		}catch(Exception e)
		{
			return false;
		}
	}
	
	//读取布尔参数
	private boolean GetBoolICON(String key)
	{
		try
		{
			
			SharedPreferences settings = this.getSharedPreferences("sys_set",Context.MODE_WORLD_READABLE);
			// Defaults to false, so a missing key and a failed read look the same to the caller.
			return settings.getBoolean(key, false);
		}catch(Exception e)
		{
			return false;
		}
	}
	
	/**
	 * Builds a launcher install-shortcut broadcast labelled with the app name. It launches this
	 * activity class through ACTION_MAIN and uses the app icon. "duplicate" set to false asks the
	 * launcher not to add a second copy.
	 */
	private void addDesktopIcon() {
		String TOP_ICON = "com.android.launcher.action.INSTALL_SHORTCUT";       
		// 创建"快捷方式"的Action ,带入字符串作为参数
		Intent topicon = new Intent(TOP_ICON);
		
		// 设置图标的名称        
		topicon.putExtra(Intent.EXTRA_SHORTCUT_NAME,getString(R.string.app_name));
		topicon.putExtra("duplicate", false);
		// 设置点击后对应的组件名    
		ComponentName comp = new ComponentName(this.getPackageName(),"com.alrilix.phonegap.haierSSFjsqzxy.main");       
		// 设置快捷行为    
		Intent topintent = new Intent(Intent.ACTION_MAIN).setComponent(comp);
		// putExtra()表示扩展功能，        
		topicon.putExtra(Intent.EXTRA_SHORTCUT_INTENT, topintent);    
		// 添加快捷行为        
		topintent.addCategory(Intent.CATEGORY_LAUNCHER);    
		// 设置图标        
		Intent.ShortcutIconResource icon = Intent.ShortcutIconResource.fromContext(this,R.drawable.icon);
		// putExtra()表示扩展功能        
		topicon.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, icon);       
		// 该广播即可实现添加快捷方式        
		this.sendBroadcast(topicon);
	}
	
	/**
	 * Searches all launcher activities for the first one belonging to packageName and takes its
	 * label, class name and icon. It returns false when none matches; otherwise it sends the
	 * shortcut broadcast and returns true.
	 */
	private boolean addShortcut(Context context, String packageName) {         
		String title = "unknown";             
		String className = null;             
		int iconRes = 0;             
		PackageManager pkgManage = context.getPackageManager();             
		//由packageName设置className             
		Intent i = new Intent(Intent.ACTION_MAIN, null);             
		i.addCategory(Intent.CATEGORY_LAUNCHER);             
		List<ResolveInfo> list = pkgManage.queryIntentActivities(i,PackageManager.GET_ACTIVITIES);            
		for (int j = 0; j < list.size(); j++) {                
			ResolveInfo info = list.get(j);                 
			if (info.activityInfo.packageName.equals(packageName)) 
			{                    
				title = info.loadLabel(pkgManage).toString();                  
				className = info.activityInfo.name;                    
				iconRes = info.activityInfo.applicationInfo.icon;                     
				break;                 
			}             
		}
		if (className == null) { // 包名不存在                
			return false;             
		}
		Intent shortcutintent = new Intent("com.Android.launcher.action.INSTALL_SHORTCUT");             
		shortcutintent.putExtra(Intent.EXTRA_SHORTCUT_NAME, title);             
		ComponentName comp = new ComponentName(packageName, className);             
		shortcutintent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, new Intent(Intent.ACTION_MAIN).setComponent(comp));                          
		Context friendContext = null;             
		if (context.getPackageName().equals(packageName)) 
		{                 
			friendContext = context;             
		} 
		else {                 
			try 
			{                     
				// For another package, a context including its code is created so its icon
				// resource can be resolved. If this fails, the shortcut is sent without an icon.
				friendContext = context.createPackageContext(packageName,Context.CONTEXT_INCLUDE_CODE | Context.CONTEXT_IGNORE_SECURITY);                 
			} catch (PackageManager.NameNotFoundException e) 
			{                    
				e.printStackTrace();                 
			}             
		}                          
		/* 开始创建快捷方式 */             
		if (friendContext != null) {                 
			Intent.ShortcutIconResource iconResource = Intent.ShortcutIconResource.fromContext(friendContext,iconRes);                 
			shortcutintent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE,iconResource);             
		}                          
		context.sendBroadcast(shortcutintent);             
		return true;         
	} 
	
	private final static String READ_SETTINGS = "com.android.launcher.permission.READ_SETTINGS";    
	/**
	 * Scans every installed package's providers and returns the authority of the first whose read
	 * or write permission equals the given one. It returns null for a null permission or when
	 * nothing matches.
	 */
	private static String getAuthorityFromPermission(Context context, String permission) 
	{         
		if (permission == null) return null;         
		List<PackageInfo> packageInfos = context.getPackageManager().getInstalledPackages(PackageManager.GET_PROVIDERS);         
		if (packageInfos != null) 
		{             
			for (PackageInfo info : packageInfos) 
			{                 
				ProviderInfo[] providers = info.providers;                 
				if (providers != null) 
				{                     
					for (ProviderInfo provider : providers) 
					{  
						System.out.println(provider.readPermission+"...."+provider.writePermission);
						if (permission.equals(provider.readPermission))                            
							return provider.authority;                         
						if (permission.equals(provider.writePermission))                            
							return provider.authority;                     
					}                
				}             
			}         
		}         
		return null;     
	} 
	private static int getSystemVersion() 
	{         
		return Build.VERSION.SDK_INT;     
	}     
	
	private static boolean  hasShortCut(Context context)
	{        
		String url;         
		// Uses the matched provider's favorites table when an authority was found. Otherwise it
		// picks the launcher settings URI for SDK levels below Froyo and launcher2 from Froyo on.
		String authority = getAuthorityFromPermission(context, READ_SETTINGS);         
		if (authority == null) 
		{             
			if (getSystemVersion() < Build.VERSION_CODES.FROYO) {             
				url = "content://com.android.launcher.settings/favorites?notify=true";             
			} else {                 
				url = "content://com.android.launcher2.settings/favorites?notify=true";             
			}         
		} 
		else
		{             
			url = "content://" + authority + "/favorites?notify=true";         
		}                  
		String title = null;         
		try
		{             
			PackageManager pm = context.getPackageManager();             
			// If the label lookup fails, title stays null and the query runs with a null argument.
			title = pm.getApplicationLabel(pm.getApplicationInfo(context.getPackageName(),PackageManager.GET_META_DATA)).toString();         
		} catch (Exception e)
		{         }                  
		ContentResolver resolver = context.getContentResolver();         
		Cursor cursor = resolver.query(Uri.parse(url), null, "title=?",new String[] { title }, null);        
		// True when at least one favorites row has this app's label as its title.
		if (cursor != null && cursor.moveToFirst()) {             
			cursor.close();             
			return true;      
		}                  
		return false;     
	}
	//判断常驻服务是否运行
	public boolean isServiceRunning(Context mContext)
	{
		boolean IsRunning = false;
		ActivityManager am = (ActivityManager)mContext.getSystemService(Context.ACTIVITY_SERVICE);

		// Only the first 30 running services are returned and checked. With more running,
		// AlrilixService can be missed and reported as not running.
		List<ActivityManager.RunningServiceInfo> lists = am.getRunningServices(30);
		if (lists.size()>0)
		{
			for(int i=0;i<lists.size();i++)
			{
				if (lists.get(i).service.getClassName().equals(AlrilixService.class.getName()))
				{
					IsRunning = true;
					break;
				}
			}
		}

		return IsRunning;
	}
}
