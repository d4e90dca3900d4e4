/*
 * Static helpers for the app's shared settings and a fixed token hash. A private preferences file
 * named system_set stores string values, one read loads the userid entry into the shared UserId
 * field, and MD5 turns Token into a lowercase hex string through Bytes2Str.
 */
package com.galdarix.api;

import android.content.Context;
import android.content.SharedPreferences;

import java.security.MessageDigest;

public class SysInfo {
	
	public static final String HOST = "http://app-service.example/mobile/Service/noticeCount/";
	public static final String HOSTVERSION = "http://app-service.example/mobile/Service/Version/";
	public static final String Token = "APPTOKEN";
	
	public static String UserId = "";
	public static String Version = "0003";
	private static final String SysSet = "system_set";
	public static String DownloadUrl = "";
	
	/**
	 * Copies userid into the static UserId, defaulting to an empty string; returns false only if
	 * reading throws.
	 */
	public static boolean GetSystemSetting(Context c){
		boolean flag = true;
		try {
			SharedPreferences setSet = c.getSharedPreferences(SysSet, Context.MODE_PRIVATE);
			UserId = setSet.getString("userid", "");
		} catch (Exception e) {
			flag = false;
		}
		return flag;
	}
	
	/**
	 * Missing keys return an empty string, so callers cannot tell an absent key from a stored
	 * empty value.
	 */
	public static String GetSystemSetting(Context gcontext,String key){
		SharedPreferences setSet = gcontext.getSharedPreferences(SysSet, Context.MODE_PRIVATE);
		return setSet.getString(key, "");
	}
	
	public static boolean PutSystemSetting(Context gcontext,String key, String value){
		boolean flag = true;
		try {
			SharedPreferences setSet = gcontext.getSharedPreferences(SysSet, Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = setSet.edit();
			editor.putString(key, value);
			// commit writes synchronously, but its boolean result is ignored, so true means only
			// that nothing threw.
			editor.commit();
		} catch (Exception ex) {
			ex.printStackTrace();
			flag = false;
		}
		
		return flag;
	}
	
	/**
	 * Hashes Token's bytes in the platform default charset and returns 32 hex characters, or an
	 * empty string if MD5 is unavailable.
	 */
	public static String MD5() {
		String retstr = "";
		try {
			MessageDigest md5 = MessageDigest.getInstance("MD5");
			byte[] tokenBytes = Token.getBytes();
			md5.update(tokenBytes);
			byte[] digest = md5.digest();
			retstr = Bytes2Str(digest);
		} catch (Exception e) {
		}
		return retstr;
	}
	
	public static String Bytes2Str(byte[] bytes) {
		if (bytes != null) {
			StringBuffer hexString = new StringBuffer();
			for (int i = 0; i < bytes.length; i++) {
				// 0xFF & widens the signed byte to 0-255, so -1 becomes ff; single digits are
				// padded, so 10 becomes 0a.
				String appendString = Integer.toHexString(0xFF & bytes[i]);
				if (appendString.length() == 1)
					hexString.append("0");
				hexString.append(appendString);
			}
			return hexString.toString();
		} else {
			return null;
		}
	}

}
