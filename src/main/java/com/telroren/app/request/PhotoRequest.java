/*
 * Builds authorised POST requests for member photo actions and turns each server reply into one
 * call on the delegate. Each public method fills an ETKeyValuePairList and calls
 * postRequestWithAuth with a request-type code. didConnectionFinished and didConnectionFailed read
 * that code back from the connection's connectionType to pick the callback. A reply counts as
 * success only when resultDict.result reads "1". Any other result, a JSON parse failure or a
 * transport failure ends in didPhotoRequest_Error. mDelegate is read only when a reply arrives and
 * may be null.
 */
package com.telroren.app.request;

import android.content.Context;

import com.telroren.app.R;
import com.telroren.app.content.global.AppGlobal;
import com.telroren.app.content.module.Photo;
import com.telroren.app.framework.connection.ConnectionBase;
import com.telroren.app.framework.connection.ETConnection;
import com.telroren.app.framework.connection.ETKeyValuePairList;
import com.telroren.app.framework.connection.ETUrlConnection;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Wraps the member photo API endpoints, all with authorisation. The upload itself is
 * WebViewRequest.doUploadPhoto (/api/photo/Add).
 *
 * Methods (request type, path, params):
 * - getPhotoList(userKey)                               1 /api/Photo/Listing (userKey)
 * - setMainPhoto(photoPkey)                             2 /api/Photo/SetMainPhoto (photoPkey)
 * - removePhoto(photoPkey)                              3 /api/Photo/Remove (photoPkey)
 * - cropper(photoPkey, x, y, width, height, rotation)   4 /api/Photo/Cropper (same names)
 * - getCropData(photoPkey)                              5 /api/Photo/GetCropData (photoPkey)
 * - setHideOrShowPhoto(showToPublic)                    6 /api/Photo/SetHideOrShowPhoto (photoShowToPublic)
 *
 * Reply keys (inside resultDict): Listing photoDatas [Photo: pkey, createdDate, photo, approvalStatus,
 * mainPhoto, canCrop]; GetCropData left, top, width, height (empty when never cropped).
 */
public class PhotoRequest extends ConnectionBase implements ETConnection.ETConnectionListener {

    /**
     * Every callback except the error one has an empty default, so a caller implements only the
     * callbacks for the requests it sends. didPhotoRequest_Error must always be implemented, and
     * its requestType argument tells which call failed.
     */
    public interface Delegate {
        default void didPhotoRequest_GetListFinished(ArrayList<Photo> photoList) {}

        default void didPhotoRequest_SetMainPhotoFinished(String message) {}

        default void didPhotoRequest_RemoveFinished(String message) {}

        /**
         * Values are passed through as strings; a key missing from the reply arrives as "".
         */
        default void didPhotoRequest_GetCropDataFinished(String left, String top, String width, String height) {}

        default void didPhotoRequest_CropperFinished(String message) {}

        default void didPhotoRequest_SetHideOrShowPhotoFinished(String message) {}

        void didPhotoRequest_Error(PhotoRequest request, int requestType, String message,
                                   int redirectActionType, int showPopUpType,
                                   ETConnection.ConnectionErrorType errorType, int responseCode);
    }

    /**
     * Public and optional. Every callback site checks it for null, so with no delegate the replies
     * are parsed and then dropped.
     */
    public Delegate mDelegate;

    /**
     * These codes travel with each connection and select the branch in both listener methods, so
     * they must stay distinct; the error callback passes them on to the caller.
     */
    public static final int PhotoRequestType_GetList = 1;
    public static final int PhotoRequestType_SetMainPhoto = 2;
    public static final int PhotoRequestType_Remove = 3;
    public static final int PhotoRequestType_Cropper = 4;
    public static final int PhotoRequestType_GetCropData = 5;
    public static final int PhotoRequestType_SetHideOrShowPhoto = 6;

    /**
     * Used only to read the localized connection-failure text.
     */
    private Context mContext;

    public PhotoRequest(Context context) {
        super();
        this.mContext = context;
    }

    public void getPhotoList(String userKey) {
        ETKeyValuePairList params = new ETKeyValuePairList();
        // A null userKey is sent as an empty string. The other methods pass their arguments on
        // unchecked.
        params.add("userKey", userKey == null ? "" : userKey);
        postRequestWithAuth(AppGlobal.Server_Api + "/api/Photo/Listing", params, PhotoRequestType_GetList);
    }

    public void setMainPhoto(String photoPkey) {
        ETKeyValuePairList params = new ETKeyValuePairList();
        params.add("photoPkey", photoPkey);
        postRequestWithAuth(AppGlobal.Server_Api + "/api/Photo/SetMainPhoto", params, PhotoRequestType_SetMainPhoto);
    }

    public void removePhoto(String photoPkey) {
        ETKeyValuePairList params = new ETKeyValuePairList();
        params.add("photoPkey", photoPkey);
        postRequestWithAuth(AppGlobal.Server_Api + "/api/Photo/Remove", params, PhotoRequestType_Remove);
    }

    public void getCropData(String photoPkey) {
        ETKeyValuePairList params = new ETKeyValuePairList();
        params.add("photoPkey", photoPkey);
        postRequestWithAuth(AppGlobal.Server_Api + "/api/Photo/GetCropData", params, PhotoRequestType_GetCropData);
    }

    /**
     * x and y are the crop's left and top in the unrotated image; rotation is 0, 90, 180 or 270.
     */
    public void cropper(String photoPkey, String x, String y, String width, String height, String rotation) {
        ETKeyValuePairList params = new ETKeyValuePairList();
        params.add("photoPkey", photoPkey);
        params.add("x", x);
        params.add("y", y);
        params.add("width", width);
        params.add("height", height);
        params.add("rotation", rotation);
        postRequestWithAuth(AppGlobal.Server_Api + "/api/Photo/Cropper", params, PhotoRequestType_Cropper);
    }

    /**
     * Shows or hides the member's photos to the public (Member photoShowToPublic).
     */
    public void setHideOrShowPhoto(boolean showToPublic) {
        ETKeyValuePairList params = new ETKeyValuePairList();
        // String.valueOf sends the literal "true" or "false".
        params.add("photoShowToPublic", String.valueOf(showToPublic));
        postRequestWithAuth(AppGlobal.Server_Api + "/api/Photo/SetHideOrShowPhoto", params, PhotoRequestType_SetHideOrShowPhoto);
    }

    @Override
    public void didConnectionFinished(ETConnection connection, JSONObject json) {
        // The cast assumes every connection reaching this listener is an ETUrlConnection.
        int requestType = ((ETUrlConnection) connection).connectionType;

        /*
         * {"resultDict":{"result":"1","message":"", ...}}
         */
        String message = mContext.getResources().getString(R.string.Connection_Fail_Message);
        // message starts as the local failure text and keeps it only when resultDict is absent.
        // Once resultDict exists, its message (possibly "") replaces it, even for an error reply.
        int redirectActionType = 0;
        int showPopUpType = 0;
        try {
            if (json.has("resultDict")) {
                JSONObject resultDict = json.getJSONObject("resultDict");
                // The "" default makes a missing result fail the check below and go to the error
                // callback.
                String result = resultDict.optString("result", "");
                message = resultDict.optString("message", "");
                redirectActionType = resultDict.optInt("redirectActionType", 0);
                showPopUpType = resultDict.optInt("showPopUpType", 0);

                // optString turns a numeric 1 into "1", so both forms pass. "0", "" or anything
                // else falls through to the error call.
                if (result.equals("1")) {
                    // A request type not listed here matches no case but still returns, so no
                    // callback fires at all.
                    switch (requestType) {
                        case PhotoRequestType_GetList: {
                            ArrayList<Photo> photoList = new ArrayList<Photo>();
                            JSONArray photoArray = resultDict.optJSONArray("photoDatas");
                            if (photoArray != null) {
                                for (int i = 0; i < photoArray.length(); i++) {
                                    // getJSONObject throws when an entry is not an object. That
                                    // abandons the whole list, including photos already parsed,
                                    // and the error callback fires instead.
                                    Photo photo = new Photo(photoArray.getJSONObject(i));
                                    // Entries without a photo path are dropped.
                                    if (photo.mPhotoURL != null && !photo.mPhotoURL.trim().isEmpty()) {
                                        photoList.add(photo);
                                    }
                                }
                            }
                            if (mDelegate != null) {
                                mDelegate.didPhotoRequest_GetListFinished(photoList);
                            }
                        }
                        break;

                        case PhotoRequestType_SetMainPhoto:
                            if (mDelegate != null) {
                                mDelegate.didPhotoRequest_SetMainPhotoFinished(message);
                            }
                            break;

                        case PhotoRequestType_Remove:
                            if (mDelegate != null) {
                                mDelegate.didPhotoRequest_RemoveFinished(message);
                            }
                            break;

                        case PhotoRequestType_GetCropData:
                            if (mDelegate != null) {
                                mDelegate.didPhotoRequest_GetCropDataFinished(
                                        resultDict.optString("left", ""),
                                        resultDict.optString("top", ""),
                                        resultDict.optString("width", ""),
                                        resultDict.optString("height", ""));
                            }
                            break;

                        case PhotoRequestType_Cropper:
                            if (mDelegate != null) {
                                mDelegate.didPhotoRequest_CropperFinished(message);
                            }
                            break;

                        case PhotoRequestType_SetHideOrShowPhoto:
                            if (mDelegate != null) {
                                mDelegate.didPhotoRequest_SetHideOrShowPhotoFinished(message);
                            }
                            break;
                    }
                    // This return keeps a successful reply from also reaching the error callback
                    // below.
                    return;
                }
            }
        } catch (JSONException e) {
            // Execution continues to the error callback with whatever message, redirect and popup
            // values were read before the exception.
            e.printStackTrace();
        }

        // This branch always reports DataReturnZero, both for a non-"1" result and for a parse
        // failure. The transport errors from didConnectionFailed are reported there instead.
        if (mDelegate != null) {
            mDelegate.didPhotoRequest_Error(PhotoRequest.this, requestType, message,
                    redirectActionType, showPopUpType,
                    ETConnection.ConnectionErrorType.DataReturnZero, connection.connectionResponseCode);
        }
    }

    @Override
    public void didConnectionFailed(ETConnection connection, ETConnection.ConnectionErrorType errorType) {
        int requestType = ((ETUrlConnection) connection).connectionType;
        // For a transport failure the message is always the local text, and the redirect and popup
        // types are 0.
        String message = mContext.getResources().getString(R.string.Connection_Fail_Message);
        if (mDelegate != null) {
            mDelegate.didPhotoRequest_Error(PhotoRequest.this, requestType, message,
                    0, 0, errorType, connection.connectionResponseCode);
        }
    }
}
