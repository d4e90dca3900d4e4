package com.galdarix.message.service;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;

import com.alrilix.phonegap.haierSSFjsqzxy.R;
import com.alrilix.phonegap.haierSSFjsqzxy.main;
import com.galdarix.api.HttpApi;
import com.galdarix.api.SysInfo;

import org.json.JSONObject;

@SuppressWarnings("deprecation")
public class AlrilixService extends Service {
	private static AlrilixService instance=null;
	private NotificationManager nm; 
	private static  String TAG="AlrilixService";
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	@Override
	public void onCreate() {
		super.onCreate();
		 SysInfo.GetSystemSetting(getApplicationContext());
	}
	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
		if(instance==null)
			instance=this;
		if(intent!=null){
			String action = intent.getAction();
			if (action!=null &&(action.equals(AlrilixBroadcastReceiver.ACTION_BOOT_COMPLETED)||action.equals(AlrilixBroadcastReceiver.ACTION_SCREEN_ON))) {
				Log.e(TAG, "android.intent.action.BOOT_COMPLETED");
				 AlarmManager am= (AlarmManager) getSystemService(ALARM_SERVICE);   
				 Intent in=new Intent(AlrilixBroadcastReceiver.ACTION_CHECK_DATA);   
				 PendingIntent sender=PendingIntent.getBroadcast(this, 0, in, PendingIntent.FLAG_CANCEL_CURRENT);    
				 long firstime=SystemClock.elapsedRealtime();    		                  
				 am.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, // 开机启动  	   
			                     firstime,       
			                     AlarmManager.INTERVAL_HALF_HOUR,     
    	                             sender); 
			} else if(action!=null &&action.equals(AlrilixBroadcastReceiver.ACTION_CHECK_DATA)){
		            sendquery();  
			}else if(action!=null &&action.equals(AlrilixBroadcastReceiver.CLEAR_NOTICE_DATA)){
		    	   if(nm==null)
				    nm=(NotificationManager)getSystemService(NOTIFICATION_SERVICE);
		    	   nm.cancel(R.string.app_name);  
			}
		}
	}
	
	private Handler handler = new Handler(){
		public void handleMessage(Message msg) { 
			String m=(String) msg.obj;
			Log.i(TAG, "rece:"+(m));
			if(m!=null&&m.length()>0){
				try{
					JSONObject jsonobj=new JSONObject(m);
					 if(jsonobj.getString("retcode").equals("SUCC")){
	            String  s=jsonobj.getString("num");
	            int inum=Integer.parseInt(s);
	           if(inum>0){
	               String str="您有"+inum+"条新消息";
	               noti(str);
	             }
					 }
        }catch(Exception ex){
            ex.printStackTrace();
            Log.i(TAG, "err:"+ex.getMessage());
        }
			}
		}
	};
	public void sendquery(){ 
		Log.i(TAG, "===start query===");
		boolean isWifiConnected = false; 
    boolean isGprsConnected = false;  
    // 查看网络连接情况  
		ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);   
		NetworkInfo wifi = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);	//无此类网络的设备上为null
		NetworkInfo mobile = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
    if(wifi != null && wifi.getState() == NetworkInfo.State.CONNECTED) {  
       isWifiConnected = true;           
    }  
    if(mobile != null && mobile.getState() == NetworkInfo.State.CONNECTED) {  
      isGprsConnected = true;   
    }  
    if(isWifiConnected || isGprsConnected){//网络可用才送更新， 否则就放弃，等待  
       try{
				    SysInfo.GetSystemSetting(getApplicationContext());
				    if(!SysInfo.UserId.equals("")) {
			     	  String url ="http://notice.example/mobile/Service/noticeCount/userid/"+SysInfo.UserId+"/token/" + SysInfo.MD5();
			   	     new HttpApi(handler,url).start() ;
        }
			 } catch (Exception ex) { 
				 Log.i(TAG, ex.getMessage());
			}
   }
	}
	private String currnow="";
	 /* 显示通知信息   */
	 private void noti(String msg){
		    if(nm==null)
		      nm=(NotificationManager)getSystemService(NOTIFICATION_SERVICE);
		    int icon = R.drawable.notification; //通知图标   
		    long when = System.currentTimeMillis(); //通知产生的时间，会在通知信息里显示  
		    Notification notification=null;
               Intent in=new Intent(this, main.class);
               in.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |Intent.FLAG_ACTIVITY_CLEAR_TOP);
               PendingIntent sender=PendingIntent.getActivity(this, R.string.app_name, in, PendingIntent.FLAG_UPDATE_CURRENT);     
               notification =new Notification(icon, null, when);  
               notification.flags = Notification.FLAG_AUTO_CANCEL; // 点击后自动清除通知   
               notification.defaults |= Notification.DEFAULT_SOUND;  //提示音
               notification.defaults |= Notification.DEFAULT_VIBRATE;    
               notification.vibrate = new long[]{0,100,200,300}; //震动就间隔
		           notification.setLatestEventInfo(this, "消息提醒",msg, sender);   
		           nm.notify(R.string.app_name, notification);  
		 
	  }
	 public static void startSendData(){
			 instance.sendquery();
	}
	public static boolean IsStarting(){
		 return instance==null;
	}
}
