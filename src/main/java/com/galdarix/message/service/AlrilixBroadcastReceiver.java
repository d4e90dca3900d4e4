package com.galdarix.message.service;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.List;

public class AlrilixBroadcastReceiver extends BroadcastReceiver {
	
	private String TAG="AlrilixBroadcastReceiver";
	
	public static final String ACTION_BOOT_COMPLETED = "android.intent.action.BOOT_COMPLETED";
	public static final String ACTION_SCREEN_ON = "android.intent.action.SCREEN_ON";
	public static final String ACTION_CHECK_DATA="android.intent.action.haier.checkmsg";
	public static final String CLEAR_NOTICE_DATA="android.intent.action.haier.clearmsg";
	
	@Override
	public void onReceive(Context context, Intent intent) {
		Log.d(TAG, "onReceive");
		String action = intent.getAction();
		if (action!=null &&(action.equals(ACTION_BOOT_COMPLETED)||action.equals(ACTION_SCREEN_ON))) {
			Intent serverIntent = new Intent(context, AlrilixService.class);
			serverIntent.setAction(ACTION_BOOT_COMPLETED);
			context.startService(serverIntent);
		} else if(action!=null &&action.equals(ACTION_CHECK_DATA)){
		    if(!AlrilixService.IsStarting()&&isServiceRunning(context)) {
			      AlrilixService.startSendData();
		    } else {
			         Intent serverIntent = new Intent(context, AlrilixService.class);
			            serverIntent.setAction(ACTION_CHECK_DATA);
			            context.startService(serverIntent);
		    }
		}else if(action!=null &&action.equals(CLEAR_NOTICE_DATA)){
			         Intent serverIntent = new Intent(context, AlrilixService.class);
			            serverIntent.setAction(CLEAR_NOTICE_DATA);
			            context.startService(serverIntent);
		}
	}
	

	public boolean isServiceRunning(Context mContext) {
		boolean isRunning = false;
		ActivityManager activityManager = (ActivityManager)
	    mContext.getSystemService(Context.ACTIVITY_SERVICE);
	List<ActivityManager.RunningServiceInfo> serviceList
	         = activityManager.getRunningServices(30);
	if (serviceList.size() <= 0) {
	    return false;
	}
	for (int i = 0; i < serviceList.size(); i++) {
	      if (serviceList.get(i).service.getPackageName().equals("com.galdarix.message.service")) {
	        isRunning = true;
	        break;
	      }
	 }
	return isRunning;
   }
}
