/*
 * Stores a user id sent from JavaScript in the app's private "system_set" preferences file, and
 * offers static helpers to write and read string entries there. execute handles the "setuserid"
 * action by passing the first argument through setMessage to PutSystemSetting, with the activity
 * as context. GetSystemSetting reads from the same file, so any key written by PutSystemSetting
 * can be read back with it.
 */
package com.renvovia.plugins.haier;

import android.content.Context;
import android.content.SharedPreferences;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;

public class SetMsg extends CordovaPlugin {
	private static final String LOG_TAG = "SetMessage"; 
    private static final String SysSet = "system_set";
    private CallbackContext callbackContext;
	 
    /**
     * Constructor.
     */
    public SetMsg() {
    }
 
 
    /**
     * Returns false for any action other than "setuserid". A JSONException from reading the
     * arguments is reported as JSON_EXCEPTION, and the method still returns true.
     */
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext)
            throws JSONException  {
        this.callbackContext = callbackContext;    	
        try{
            boolean bStatus = true;    	    	           
            
        	if (action.equals("setuserid")) {
                setMessage(args);  
                // The boolean from PutSystemSetting is not checked, so success is sent even when
                // that write returned false.
                this.callbackContext.success(); 
            } else {
            	bStatus = false;
            }
        	return bStatus;
        }
        catch (JSONException e) {
        	PluginResult r = new PluginResult(PluginResult.Status.JSON_EXCEPTION);
            this.callbackContext.sendPluginResult(r);
            return true;
        }        

    }  
    private void setMessage(JSONArray args) throws JSONException {  
    	// getString(0) throws JSONException when args is empty, and execute catches it.
    	String userid = args.getString(0);
    	System.out.println("---userid:"+userid);
    	PutSystemSetting(cordova.getActivity(),"userid",userid);
    }     
    
    /**
     * True means only that no exception was thrown while writing, because the boolean returned by
     * commit is not read.
     */
    public static boolean PutSystemSetting(Context gcontext,String skey,String svalue) {
		boolean result = true;
		try {
			SharedPreferences mySharedPreferences = gcontext.getSharedPreferences(
					SysSet, Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = mySharedPreferences.edit();
			editor.putString(skey, svalue);
			editor.commit();
		} catch (Exception ex) {
			ex.printStackTrace();
			result = false;
		}
		return result;
	}
    
	public static String GetSystemSetting(Context context,String skey) {  
        SharedPreferences mySharedPreferences = context.getSharedPreferences(
        		SysSet, Context.MODE_PRIVATE);  
	    // An absent key yields the empty string, so it reads the same as a stored empty value.
	    return mySharedPreferences.getString(skey, "");       
    } 
    
}
