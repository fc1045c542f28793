/*
 * Sample client for ConnectionBase: each request method fills a key-value list, picks a relative
 * url and a request code, and posts it. The code returns as connectionType, and
 * didConnectionFinished routes the JSON to the matching DemoRequestDelegate method. Image fetches
 * use GET and reach the delegate through the Bitmap overload. Every dispatch casts delegate to
 * DemoRequestDelegate, so the constructor must be given one.
 */
package com.telroren.app.framework.connection;

import android.graphics.Bitmap;

import org.json.JSONObject;

public class DemoRequest extends ConnectionBase implements ETConnection.ETConnectionListener {
	/**
	 * Request codes; each request passes one as responseType, and both switch statements match on
	 * it.
	 */
	public final int kRequestLogin = 1;
	public final int kRequestEmoji = 2;
	public final int kRequestLogout = 3;
	public final int kRequestImage = 4;
	public final int kRequestUploadPhoto = 5;
	
	/**
	 * Holds only the most recent upload, since each call to requestUploadPhoto overwrites it.
	 */
	private Bitmap uploadedPhoto;
	
	public static interface DemoRequestDelegate extends ConnectionBaseDelegate{
		public void requestLoginResult(JSONObject json);
		public void requestSendEmojiResult(JSONObject json);
		public void requestLogoutResult(JSONObject json);
		public void requestImage(Bitmap bitmap);
		public void requestUploadPhoto(Bitmap bitmap);
	}
	
	public DemoRequest(DemoRequestDelegate delegate){
		super(delegate);
	}
	
	public void requestImage(String url){
		// A null list sends no parameters and leaves isPostFiles false.
		getImageWithNamedValuePair(url, null,  kRequestImage);
	}

	public void requestLogin(String username, String password){
		ETKeyValuePairList list = new ETKeyValuePairList();
		list.add("username", username);
		list.add("password", password);
        postRequest("login.asp", list, kRequestLogin);
	}
	
	public void requestLogout(){
		postRequest("logout.asp", null, kRequestLogout);
	}
	
	public void requetSendEmoji(String fStr){
		ETKeyValuePairList list = new ETKeyValuePairList();
		list.add("fStr", fStr);
		postRequest("FaiFile.asp", list, kRequestEmoji);
	}
	
	public void requestUploadPhoto(Bitmap bitmap){
		ETKeyValuePairList list = new ETKeyValuePairList();
		list.add("username", "demo.user@mail.example");
		list.add("password", "PASSWORD_PLACEHOLDER");
		list.add("MyProfile", bitmap);
		// The upload has its own code, so its JSON reply is dispatched in didConnectionFinished.
		uploadedPhoto = bitmap;
		postRequest("uploadphoto.aspx", list, kRequestUploadPhoto);
		
	}
	
	/**
	 * Same mapping as didConnectionFinished but without the upload case; any other code is
	 * ignored.
	 */
	public void receiveResponse(JSONObject json,final int responseType) {
		switch (responseType) {
		case kRequestLogin:
			((DemoRequestDelegate) delegate).requestLoginResult(json);	
			break;
		case kRequestEmoji:
			((DemoRequestDelegate) delegate).requestSendEmojiResult(json);
			break;
		case kRequestLogout:
			((DemoRequestDelegate) delegate).requestLogoutResult(json);
			break;

		default:
			break;
		}
	}


	@Override
	public void didConnectionFinished(ETConnection connection, JSONObject json) {
		// The cast reads back the code given when the request was built; for example, a login
		// posts code 1 and ends in requestLoginResult.
		switch (((ETUrlConnection)connection).connectionType) {
		case kRequestLogin:
			((DemoRequestDelegate) delegate).requestLoginResult(json);	
			break;
		case kRequestEmoji:
			((DemoRequestDelegate) delegate).requestSendEmojiResult(json);
			break;
		case kRequestLogout:
			((DemoRequestDelegate) delegate).requestLogoutResult(json);
			break;
		case kRequestUploadPhoto:
			((DemoRequestDelegate) delegate).requestUploadPhoto(uploadedPhoto);
			break;
	
		default:
			break;
		}

	}

	@Override
	public void didConnectionFinished(ETConnection connection, Bitmap bitmap) {
		((DemoRequestDelegate) delegate).requestImage(bitmap);

	}

	@Override
	public void didConnectionFailed(ETConnection connection, ETConnection.ConnectionErrorType errorType) {

	}

}
