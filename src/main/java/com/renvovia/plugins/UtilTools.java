package com.renvovia.plugins;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;
import android.widget.Toast;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UtilTools extends CordovaPlugin {

	private static final String LOG_TAG = "UtilTools";
	private CallbackContext callbackContext;
	private static ProgressDialog pBar = null;

	@Override
	public boolean execute(String action, final JSONArray args, final CallbackContext callbackContext)
			throws JSONException {
		PluginResult r;
		this.callbackContext = callbackContext;
		boolean ret = true;
		if (action.equals("downloadfile")) {
           r = downloadUrl(args);
           r.setKeepCallback(true);
           this.callbackContext.sendPluginResult(r);
		} else if (action.equals("toast")) {
           r = showToast( args.getString(0));
           r.setKeepCallback(true);
           this.callbackContext.sendPluginResult(r);
		} else if (action.equals("deletefile")) {
		   r = deleteFile( args.getString(0));
           r.setKeepCallback(true);
           this.callbackContext.sendPluginResult(r);
		} else{
			ret=false;       
		}
		return ret;
	}

	private PluginResult downloadUrl(JSONArray args) throws JSONException {
		PluginResult result;
		String prompttitle1="";
		try {
			// Create a URL for the desired page
			String fileUrl = args.getString(0);
			JSONObject params = args.getJSONObject(1);
			String fileName, dirName, dirNameEx;
			Boolean overwrite, install;
			String prompttitle = "";
			String promptinfo = "";

			if (params.has("fileName")) {
				fileName = params.getString("fileName");
			} else {
				fileName = fileUrl.substring(fileUrl.lastIndexOf("/") + 1);
			}
			dirName = this.cordova.getActivity().getFilesDir().getPath();
			String state = Environment.getExternalStorageState();
			if (Environment.MEDIA_MOUNTED.equals(state)) {
				 dirNameEx = Environment.getExternalStorageDirectory().getPath() + "/download";
			}else{
				dirNameEx="";
			}
			// if dirName is especificated, then overrides above values
			if (params.has("dirName")) {
				dirName = params.getString("dirName");
			}

			if (params.has("overwrite")) {
				overwrite = params.getBoolean("overwrite");
			} else {
				overwrite = true;
			}

			if (params.has("install")) {
				install = params.getBoolean("install");
			} else {
				install = false;
			}

			if (params.has("prompttitle")) {
				prompttitle = params.getString("prompttitle");
			}
			prompttitle1=prompttitle;
			if (params.has("promptinfo")) {
				promptinfo = params.getString("promptinfo");
			}

			Log.d(LOG_TAG, "fileName[" + fileName + "] " + "dirName[" + dirName + "] " + "overwrite[" + overwrite
					+ "] " + "install[" + install + "] " + "promptTitle[" + prompttitle + "] " + "promptInfo["
					+ promptinfo + "]");

			// Make sure directory structure exists
			File dir = new File(dirName);
			if (!dir.exists()) {
				Log.d(LOG_TAG, "directory " + dirName + " created");
				dir.mkdirs();
			}

			// lastly check if file already exists
			File file = new File(dirName, fileName);
			if (overwrite || !file.exists()) {
				final Activity act = this.cordova.getActivity();

				URL url = new URL(fileUrl);
				HttpURLConnection ucon = (HttpURLConnection) url.openConnection();
				ucon.setRequestMethod("GET");
				ucon.setDoOutput(false);	// output would turn the GET into a POST
				ucon.connect();

				if (!prompttitle.equals("")) {
					final String s = prompttitle;
					final String s1 = promptinfo;
					act.runOnUiThread(new Runnable() {
						public void run() {
							pBar = new ProgressDialog(act);
							pBar.setTitle(s);
							pBar.setMessage(s1);

							pBar.setProgressStyle(ProgressDialog.STYLE_SPINNER);
							pBar.setIndeterminate(true);
							pBar.show();
						}
					});
				}

				Log.d(LOG_TAG, "Download start");

				InputStream is = ucon.getInputStream();
				byte[] buffer = new byte[1024];
				int readed;
				int progress = 0;
				int totalReaded = 0;
				int newProgress;
				int fileSize = ucon.getContentLength();

				FileOutputStream fos = params.has("dirName") ? new FileOutputStream(file)
						: act.openFileOutput(fileName, Context.MODE_WORLD_READABLE);
				while ((readed = is.read(buffer)) > 0) {
					fos.write(buffer, 0, readed);
					totalReaded += readed;
					newProgress = fileSize > 0 ? (int) (totalReaded * 100L / fileSize) : progress;
					if (newProgress != progress) {
						progress = informProgress(fileSize, newProgress, fileName);
					}
				}

				fos.close();
				is.close();
				ucon.disconnect();
				if (!prompttitle.equals("")) {
					closeProgress();
				}

				Log.d(LOG_TAG, "Download end");
				if (install) {
					String ext = fileName.substring(fileName.lastIndexOf(".") + 1);
					if (ext.equalsIgnoreCase("apk")) {
						Intent intent = new Intent(Intent.ACTION_VIEW);
						intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
						act.startActivity(intent);
					}
				}

				JSONObject obj = new JSONObject();
				obj.put("status", 1);
				obj.put("total", fileSize);
				obj.put("file", fileName);
				obj.put("progress", progress);
				result = new PluginResult(PluginResult.Status.OK, obj);
			} else {
				Log.d(LOG_TAG, "File already exist");
				JSONObject obj = new JSONObject();
				obj.put("status", 1);
				obj.put("total", 0);
				obj.put("file", fileName);
				obj.put("progress", 100);
				result = new PluginResult(PluginResult.Status.OK, obj);
			}
		} catch (FileNotFoundException e) {
			Log.d(LOG_TAG, "File Not Found: " + e);
			if (!prompttitle1.equals("")) {
				closeProgress();
			}
			result = new PluginResult(PluginResult.Status.ERROR, "文件没有找到"+e.getMessage());
		} catch (IOException e) {
			Log.d(LOG_TAG, "Error: " + e);
			if (!prompttitle1.equals("")) {
				closeProgress();
			}
			result = new PluginResult(PluginResult.Status.IO_EXCEPTION, "网络连接失败"+e.getMessage());
		} catch (Exception e) {
			Log.d(LOG_TAG, "ErrorAll: " + e);
			if (!prompttitle1.equals("")) {
				closeProgress();
			}
			result = new PluginResult(PluginResult.Status.ERROR, "其他错误"+e.getMessage());
		}

		return result;
	}

	// The dialog is made on the UI thread; closing it there too comes after it is shown.
	private void closeProgress() {
		this.cordova.getActivity().runOnUiThread(new Runnable() {
			public void run() {
				if (pBar != null) {
					pBar.cancel();
					pBar.dismiss();
				}
			}
		});
	}

	private int informProgress(int fileSize, int progress, String fileName)
			throws InterruptedException, JSONException {
		JSONObject obj = new JSONObject();
		obj.put("status", 0);
		obj.put("total", fileSize);
		obj.put("file", fileName);
		obj.put("progress", progress);
		PluginResult res = new PluginResult(PluginResult.Status.OK, obj);
		res.setKeepCallback(true);
		this.callbackContext.sendPluginResult(res);
		Thread.sleep(100);
		return progress;
	}

	private PluginResult showToast(String message) {
		final Activity act = this.cordova.getActivity();
		final String msg = message;
		act.runOnUiThread(new Runnable() {
			public void run() {
				Toast myToast = Toast.makeText(act, msg, Toast.LENGTH_SHORT);
				myToast.show();
			}

		});
		return new PluginResult(PluginResult.Status.OK);
	}
	private PluginResult deleteFile(String filePath){
		PluginResult result;
		try {
			Log.d(LOG_TAG, "del filepath:" + filePath);
			if(filePath.startsWith("content:/")){
				Uri uri=Uri.parse(filePath);
		        int rows = this.cordova.getActivity().getContentResolver().delete(uri, null, null);   
		        this.cordova.getActivity().getContentResolver().notifyChange(uri, null);
				 Log.d(LOG_TAG, "del:" + filePath+" rows:" + rows);
				 result = rows > 0 ? new PluginResult(PluginResult.Status.OK,"succ")
						 : new PluginResult(PluginResult.Status.ERROR, "删除失败");
			}else{
				File fp=new File(filePath);
				result = fp.delete() ? new PluginResult(PluginResult.Status.OK,"succ")
						: new PluginResult(PluginResult.Status.ERROR, "删除失败");
			}
		}catch (Exception e) {
			result = new PluginResult(PluginResult.Status.ERROR, "其他错误"+e.getMessage());
		}
		return result;
	}
}
