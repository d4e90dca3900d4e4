/*
 * Runs one HTTP exchange per instance on its own thread and reports the outcome to a
 * caller-supplied Handler. The constructor used fixes SEND_DATA_FORMAT_TYPE, and networkExchange
 * reads it to pick one of three paths: a form POST through Apache HttpClient, a raw octet-stream
 * POST of each buffer in sendVector, or a file download. Every path ends in processResult, which
 * posts a Message whose what is the current RESULT_STATE and whose obj is the response text or an
 * empty string. Downloads also post progress messages coded 301 to 303. Because results travel
 * through the Handler, the caller reads them on that Handler's looper thread, not on this one.
 */
package com.galdarix.api;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;

//网络通讯接口
public class HttpApi extends Thread {
	
	public static final int DOWNLOADFILE_START= 301;
	public static final int DOWNLOADFILE_ING = 302;
	public static final int DOWNLOADFILE_END = 303;
	HttpURLConnection httpURLConnection = null;
	private String sendtime;
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) 
		{
			super.handleMessage(msg);
		    Log.i("32", "handler-+++");
		 }
	};
	public static final int RESULT_STATE_SUCC = 0;//网络通信成功
	public static final int RESULT_STATE_FAIL = 1;//网络通信失败
	public static final int RESULT_STATE_SUCC_IMAGE = 11;//图片发送成功
	public static final int RESULT_STATE_FAIL_IO = 12;//图片发送网络通信失败
	
	/**
	 * Static, so every instance shares it: it holds the index of the image buffer currently being
	 * posted, and is 0 before the loop starts.
	 */
	public static int SendMessage;
	public static byte SEND_DATA_FORMAT_TEXT = 0x00;
	public static byte SEND_DATA_FORMAT_IMAGE = 0x01;
	public static byte SEND_DATA_FORMAT_DOWNLOAD_FILE = 0x02;
	public static int RESULT_STATE_FAIL_TIMEOUT = 3;//请求超时
	public static int RESULT_STATE_FAIL_NOTFOUND_URL = 4;//请求地址不存在
	public static byte SEND_DATA_FORMAT_BASEDATA = 0x03;
	/**
	 * Starts at 0, which equals RESULT_STATE_SUCC, so a path that never assigns it reports
	 * success. Paths set it to RESULT_STATE_FAIL on error before calling processResult.
	 */
	int RESULT_STATE;//返回通信结果
	int timeoutConnection = 3000;//3秒
	int timeoutSocket = 5000;//5秒
	/**
	 * Set once by the chosen constructor; networkExchange branches on it.
	 */
	final byte SEND_DATA_FORMAT_TYPE;
	final String phoneId;
	private List<NameValuePair> listPairs ;
	private String ApiSendString;
    int counter;
    private String device;
    private boolean flag = false;
    private Vector<byte[]> sendVector;
    private String textid;

	private String ApiUrl;
	private byte[] ApiSendBuf;
	private Handler resultHandler;//返回结果的Handler对象
	private String downFilePath;
	private String LocationString;
	
	/**
	 * Text POST that also keeps the send time; listPairs stays null, so the request goes out with
	 * no body.
	 */
	public HttpApi(String time, Handler _handler, String _url, String _s, String pp, String textid){
		resultHandler = _handler;
		phoneId = pp;
		this.textid = textid;
		sendtime = time;
		SEND_DATA_FORMAT_TYPE =  SEND_DATA_FORMAT_TEXT;
		setApiUrl(_url);
		setApiSendString(_s);
	}
	
	/**
	 * Text POST that also keeps a location string; as above, listPairs stays null and no body is
	 * sent.
	 */
	public HttpApi(Handler _handler, String _url, String _s, String pp, String loc, String textid){
		resultHandler = _handler;
		phoneId = pp;
		this.textid = textid;
		SEND_DATA_FORMAT_TYPE =  SEND_DATA_FORMAT_TEXT;
		LocationString = loc;
		setApiUrl(_url);
		setApiSendString(_s);
	}
	
	//图片发送使用
	public HttpApi(Handler _handler, String _url, Vector<byte[]> sendbytes)
	{
		resultHandler = _handler;
		ApiUrl = _url;
		SEND_DATA_FORMAT_TYPE = SEND_DATA_FORMAT_IMAGE;
		phoneId = "";
		sendVector = sendbytes;
	}
	
	/**
	 * Arrays.asList on a single byte[] yields a one-element list, so sendVector holds just buf and
	 * the image loop posts it once.
	 */
	public HttpApi(Handler _handler, String _url, String ph, byte[] buf, String textid){
		resultHandler = _handler;
		phoneId = ph;
		this.textid = textid;
		SEND_DATA_FORMAT_TYPE =  SEND_DATA_FORMAT_IMAGE;
		ApiUrl = _url;
		ApiSendBuf = buf;
		sendVector = new Vector<byte[]>(Arrays.asList(buf));
	}

	//文件下载对象生成
	public HttpApi(String downpath, String _url, String textid, Handler _handler){
		downFilePath = downpath;
		resultHandler = _handler;
		ApiUrl = _url;
		this.textid = textid;
		SEND_DATA_FORMAT_TYPE =  SEND_DATA_FORMAT_DOWNLOAD_FILE;
		phoneId = "";
	}

	public HttpApi(Handler _handler,String _url){
		resultHandler = _handler;
		SEND_DATA_FORMAT_TYPE =  SEND_DATA_FORMAT_TEXT;
		phoneId = "";
		setApiUrl(_url);
		listPairs = null;
	}
	
	//发送List<NameValuePair>数据的HttpApi对象生成
	public HttpApi(Handler _handler,String _url,List<NameValuePair> _pairs){
		resultHandler = _handler;
		SEND_DATA_FORMAT_TYPE =  SEND_DATA_FORMAT_TEXT;
		phoneId = "";
		setApiUrl(_url);
		listPairs = _pairs;
	}
	
	/**
	 * Called on the new thread after start(); a Thread can be started only once, so each instance
	 * performs a single exchange.
	 */
	@Override
	public void run() {
		Log.d("HttpApi", "start");
		networkExchange();
		Log.d("HttpApi", "exit");
	}	
	
	//网络通讯函数
	void networkExchange(){
		if(SEND_DATA_FORMAT_TYPE==SEND_DATA_FORMAT_TEXT){
			doNetworkingTextTry();
		}
		else if(SEND_DATA_FORMAT_TYPE==SEND_DATA_FORMAT_IMAGE){
            // Each buffer is posted separately and produces its own result message, so the handler
            // gets one message per element while SendMessage tracks the current index.
            SendMessage = 0;
			for (int i = 0; i < sendVector.size(); i++) {
				SendMessage = i;
				System.out.println(" -------------->i "+i);
				doNetworkingImageTry(sendVector.elementAt(i));

			}
			sendVector = null;
		}
		else if(SEND_DATA_FORMAT_TYPE == SEND_DATA_FORMAT_DOWNLOAD_FILE){
			doNetworkingUpdateFile();
		}
	}
	
	void doNetworkingTextTry(){
		BasicHttpParams httpParameters = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
		HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
		HttpClient httpclient = new DefaultHttpClient(httpParameters);
		// 6*1000*10 is 60000 ms. These writes go to the same params object, replacing the 3000 and
		// 5000 ms connect and socket timeouts set above.
		httpclient.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 6*1000*10);
	    httpclient.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT, 6*1000*10);
		HttpPost httppost = new HttpPost(ApiUrl);
		try {
			HttpResponse response;
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
			if(listPairs!=null){
				for(int i=0;i<listPairs.size();i++){
					nameValuePairs.add(listPairs.get(i));
				}
			}
			// With no pairs no entity is set, so the POST carries an empty body.
			if(listPairs!=null){
				httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs,"utf-8"));
			}
			response = httpclient.execute(httppost);
			//读取请求的网页内容
			if(response.getStatusLine().getStatusCode()==HttpStatus.SC_OK){
				// On HTTP 200 the body is decoded as UTF-8 and sent with the current RESULT_STATE,
				// which is 0 (success) on a fresh instance.
				String res = EntityUtils.toString(response.getEntity(), "utf-8");
				processResult(res);
			}else{
				// Any other status, such as 404 or 500, reports RESULT_STATE_FAIL with an empty
				// string.
				RESULT_STATE = RESULT_STATE_FAIL;
				processResult("");
			}
			//关闭请求
			httppost.abort();
			RESULT_STATE = RESULT_STATE_SUCC;
		} catch (ClientProtocolException e) {
			// Protocol and I/O errors, including the 60 s connect and socket timeouts, are
			// reported the same way as a bad status.
			e.printStackTrace();
			RESULT_STATE = RESULT_STATE_FAIL;
			processResult("");
		} catch (IOException e) {
			e.printStackTrace();	
			RESULT_STATE = RESULT_STATE_FAIL;
			processResult("");
		}
	}

	void doNetworkingImageTry( byte[] sendbuf) {
		try {
			URL url = new URL(ApiUrl);
		    HttpURLConnection httpURLConnection = (HttpURLConnection) url.openConnection();
		    httpURLConnection.setRequestMethod("POST");
		    httpURLConnection.setDoInput(true);
		    httpURLConnection.setDoOutput(true);
		    httpURLConnection.setUseCaches(false);
		    // 90000 ms limits for connect and read, independent of timeoutConnection and
		    // timeoutSocket.
		    httpURLConnection.setConnectTimeout(90*1000);
	        httpURLConnection.setReadTimeout(90*1000);
	        httpURLConnection.setInstanceFollowRedirects(true);
	        httpURLConnection.setRequestProperty("Content-Type", "application/octet-stream");
    		DataOutputStream out=new DataOutputStream(httpURLConnection.getOutputStream());
    		out.write(sendbuf, 0, sendbuf.length);
    		Thread.yield();
    		out.flush();
    		out.close();

    		//服务器端返回数据
    		byte[] buf = new byte[512];
    		int ch = 0;
    		int datalen;
    		InputStream is = httpURLConnection.getInputStream();
    		// Fills at most 512 bytes, stopping early at end of stream; a 700-byte reply is cut to
    		// its first 512 bytes and the rest is left unread.
    		while (ch<buf.length) {
    			datalen = is.read(buf, ch, buf.length-ch);
    			if (datalen<0)
    				break;
    			ch +=datalen;
    		}
    		// Decoded with the platform default charset.
    		String resultData = new String(buf, 0, ch);
    		is.close();
    		httpURLConnection.disconnect();
    		RESULT_STATE = RESULT_STATE_SUCC;
    		Log.d("HttpApi-IMG", resultData);
    		processResult(resultData);
		} catch (Exception ex) {
			// Any failure, including a malformed ApiUrl or a timeout, reports RESULT_STATE_FAIL
			// with an empty string, and the loop then moves on to the next buffer.
			RESULT_STATE = RESULT_STATE_FAIL;
			processResult("");
			ex.printStackTrace();
		}
	}
	
	void doNetworkingUpdateFile() {
		int fileSize = 0;
		int downLoadFileSize = 0;
		try {
			URL url = new URL(ApiUrl);
			// Takes the text after the last '/', so a URL ending in /dir/app.apk saves as app.apk,
			// and a URL ending in '/' yields an empty name.
			String filename = ApiUrl.substring(ApiUrl.lastIndexOf("/")+1);
			HttpURLConnection con = (HttpURLConnection) url.openConnection();
			InputStream in = con.getInputStream();
			// getContentLength returns -1 when the server sends no length, so filesize in the
			// progress messages is not always a usable total.
			fileSize = con.getContentLength();
			
			File fileOut = new File(downFilePath+"/"+filename);
			FileOutputStream out = new FileOutputStream(fileOut);
			byte[] bytes = new byte[1024];
			int c = -1;
			// START goes out with nowsize 0, then ING follows after each chunk of up to 1024
			// bytes. A 3000-byte file therefore yields ING at 1024, 2048 and 3000.
			sendMsg(DOWNLOADFILE_START, fileSize, downLoadFileSize);
			while ((c = in.read(bytes)) != -1) {
				out.write(bytes, 0, c);
				downLoadFileSize = downLoadFileSize + c;
				sendMsg(DOWNLOADFILE_ING, fileSize, downLoadFileSize);
			}
			in.close();
			out.close();
		} catch (Exception e) {			
			e.printStackTrace();
			// A failure only changes RESULT_STATE; execution continues to the END and result
			// messages below.
			RESULT_STATE = RESULT_STATE_FAIL;
		}
		// Always sent, with the bytes received so far, and followed by a result message whose what
		// is 0 on success or 1 on failure.
		sendMsg(DOWNLOADFILE_END, fileSize, downLoadFileSize);
		processResult("");
	}
	
	/**
	 * Posts a fresh Message whose what is a DOWNLOADFILE_* code, with the sizes in its Bundle
	 * under the keys filesize and nowsize.
	 */
	private void sendMsg(int flag,int filesize,int nowsize) {  
        Message msg = new Message();  
        msg.what = flag;  
        Bundle mBundle = new Bundle();  
        mBundle.putInt("filesize", filesize);
        mBundle.putInt("nowsize", nowsize);
        msg.setData(mBundle);  
        resultHandler.sendMessage(msg);  
    }  
	private void openFile(File f) {  
		Intent intent = new Intent();  
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);  
		intent.setAction(android.content.Intent.ACTION_VIEW);  
		String type = getMIMEType(f);  
		intent.setDataAndType(Uri.fromFile(f), type);  
	}  
	
	private String getMIMEType(File f) {  
		String type = "";  
		String fName = f.getName();  
		/* 取得扩展名 */
		String end = fName.substring(fName.lastIndexOf(".") + 1, fName.length())  
		.toLowerCase();  
		/* 依扩展名的类型决定MimeType */
		if (end.equals("m4a") || end.equals("mp3") || end.equals("mid")  
				|| end.equals("xmf") || end.equals("ogg") || end.equals("wav")) {  
			type = "audio";  
		} else if (end.equals("3gp") || end.equals("mp4")) {  
			type = "video";  
		} else if (end.equals("jpg") || end.equals("gif") || end.equals("png")  
				|| end.equals("jpeg") || end.equals("bmp")) {  
			type = "image";  
		} else if (end.equals("apk")) {  
			type = "application/vnd.android.package-archive";  
		} else {  
			type = "*";  
		}  
		if(end.equals("apk")) {  
		} else {  
			type += "/*";   
		}  
		return type;  
	}  

	/**
	 * Message.obtain reuses a pooled Message. String.valueOf turns a null argument into the text
	 * null, so obj is never null.
	 */
	void processResult(String resultData){
		Message mg = Message.obtain();
		mg.obj = String.valueOf(resultData);
		mg.what = RESULT_STATE;
		resultHandler.sendMessage(mg);
	}

	public void setApiUrl(String apiUrl) {
		ApiUrl = apiUrl;
	}
	public String getApiUrl() {
		return ApiUrl;
	}
	public void setApiSendString(String apiSendString) {
		ApiSendString = apiSendString;
	}
	public String getApiSendString() {
		return ApiSendString;
	}
}
