package com.telroren.app.request;

import android.content.Context;

import com.telroren.app.R;
import com.telroren.app.content.global.AppGlobal;
import com.telroren.app.content.module.UserBCChat;
import com.telroren.app.framework.connection.ConnectionBase;
import com.telroren.app.framework.connection.ETConnection;
import com.telroren.app.framework.connection.ETKeyValuePairList;
import com.telroren.app.framework.connection.ETUrlConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Wraps the greeting-template ("fate message") API endpoints, all with authorisation.
 *
 * Methods (request type, path, params):
 * - getSetting()                                      1 /api/UserBCChat/GetSetting
 * - getTemplates()                                    2 /api/UserBCChat/GetTemplates
 * - fillContentPopUp(comeFrom)                        3 /api/UserBCChat/FillContentPopUp (comeFrom)
 * - checkHasRight()                                   4 /api/UserBCChat/CheckHasRight
 * - updateDetail(templateKey, customMessage, usedByYesNo, usedByUserBCChat)
 *                                                     5 /api/UserBCChat/UpdateDetail (same names)
 * - sendNoRecordBCMsg(title, templateKey, receiverKey, usedByYesNo, usedByUserBCChat)
 *                                                     6 /api/UserBCChat/SendNoRecordBCMsg (same names)
 *
 * Reply keys (inside resultDict): the settings keys of UserBCChat (customMessage, templateKey,
 * usedByUserBCChat, usedByYesNo, approvalStatus, autoSelectFirstMsg) for GetSetting, GetTemplates
 * and FillContentPopUp; GetTemplates also templateDatas [{templateKey, title}]; FillContentPopUp
 * also notShowSelectMessage and showFillContentPopUp; CheckHasRight hasRight.
 *
 * didUserBCChatRequest_FillContentPopUpFinished(userBCChat, notShowSelectMessage,
 * showFillContentPopUp): the third argument is true when the server asks for the greeting popup.
 */
public class UserBCChatRequest extends ConnectionBase implements ETConnection.ETConnectionListener {

    //region Delegate

    public interface Delegate {
        default void didUserBCChatRequest_GetSettingFinished(UserBCChat userBCChat) {}

        /**
         * userBCChat.mTemplatesSelection holds templateKey → title in the server's order.
         */
        default void didUserBCChatRequest_GetTemplatesFinished(UserBCChat userBCChat) {}

        default void didUserBCChatRequest_FillContentPopUpFinished(UserBCChat userBCChat,
                                                                   boolean notShowSelectMessage,
                                                                   boolean showFillContentPopUp) {}

        default void didUserBCChatRequest_UpdateDetailFinished(String message) {}

        default void didUserBCChatRequest_SendNoRecordBCMsgFinished(String message) {}

        void didUserBCChatRequest_Error(UserBCChatRequest request, int requestType, String message,
                                        int redirectActionType, int showPopUpType,
                                        ETConnection.ConnectionErrorType errorType, int responseCode);
    }

    public Delegate mDelegate;

    public interface CheckHasRightDelegate {
        void didUserBCChatRequest_CheckHasRightFinished(boolean hasRight);

        void didUserBCChatRequest_Error(UserBCChatRequest request, int requestType, String message,
                                        ETConnection.ConnectionErrorType errorType, int responseCode);
    }

    /**
     * Receives checkHasRight replies and their errors; when null they go to mDelegate (success is
     * then dropped, errors reported).
     */
    public CheckHasRightDelegate mCheckHasRightDelegate;

    //endregion

    public static final int UserBCChatRequestType_GetSetting = 1;
    public static final int UserBCChatRequestType_GetTemplates = 2;
    public static final int UserBCChatRequestType_FillContentPopUp = 3;
    public static final int UserBCChatRequestType_CheckHasRight = 4;
    public static final int UserBCChatRequestType_UpdateDetail = 5;
    public static final int UserBCChatRequestType_SendNoRecordBCMsg = 6;

    private Context mContext;

    public UserBCChatRequest(Context context) {
        super();
        this.mContext = context;
    }

    public void getSetting() {
        ETKeyValuePairList params = new ETKeyValuePairList();
        postRequestWithAuth(AppGlobal.Server_Api + "/api/UserBCChat/GetSetting", params, UserBCChatRequestType_GetSetting);
    }

    public void getTemplates() {
        ETKeyValuePairList params = new ETKeyValuePairList();
        postRequestWithAuth(AppGlobal.Server_Api + "/api/UserBCChat/GetTemplates", params, UserBCChatRequestType_GetTemplates);
    }

    /**
     * comeFrom is one of the UserBCChat.FROM_* values as text ("0" yes/no, "2" daily promote).
     */
    public void fillContentPopUp(String comeFrom) {
        ETKeyValuePairList params = new ETKeyValuePairList();
        params.add("comeFrom", comeFrom);
        postRequestWithAuth(AppGlobal.Server_Api + "/api/UserBCChat/FillContentPopUp", params, UserBCChatRequestType_FillContentPopUp);
    }

    public void checkHasRight() {
        ETKeyValuePairList params = new ETKeyValuePairList();
        postRequestWithAuth(AppGlobal.Server_Api + "/api/UserBCChat/CheckHasRight", params, UserBCChatRequestType_CheckHasRight);
    }

    /**
     * Saves the member's greeting settings. customMessage may be empty; null is sent as "".
     */
    public void updateDetail(String templateKey, String customMessage, boolean usedByYesNo, boolean usedByUserBCChat) {
        ETKeyValuePairList params = new ETKeyValuePairList();
        params.add("templateKey", templateKey == null ? "" : templateKey);
        params.add("customMessage", customMessage == null ? "" : customMessage);
        params.add("usedByYesNo", String.valueOf(usedByYesNo));
        params.add("usedByUserBCChat", String.valueOf(usedByUserBCChat));
        postRequestWithAuth(AppGlobal.Server_Api + "/api/UserBCChat/UpdateDetail", params, UserBCChatRequestType_UpdateDetail);
    }

    /**
     * Sends the chosen template to receiverKey (may be empty) and saves the choice as the member's
     * settings.
     */
    public void sendNoRecordBCMsg(String title, String templateKey, String receiverKey,
                                  boolean usedByYesNo, boolean usedByUserBCChat) {
        ETKeyValuePairList params = new ETKeyValuePairList();
        params.add("title", title == null ? "" : title);
        params.add("templateKey", templateKey == null ? "" : templateKey);
        params.add("receiverKey", receiverKey == null ? "" : receiverKey);
        params.add("usedByYesNo", String.valueOf(usedByYesNo));
        params.add("usedByUserBCChat", String.valueOf(usedByUserBCChat));
        postRequestWithAuth(AppGlobal.Server_Api + "/api/UserBCChat/SendNoRecordBCMsg", params, UserBCChatRequestType_SendNoRecordBCMsg);
    }

    @Override
    public void didConnectionFinished(ETConnection connection, JSONObject json) {
        int requestType = ((ETUrlConnection) connection).connectionType;

        /*
         * {"resultDict":{"result":"1","message":"", ...}}
         */
        String message = mContext.getResources().getString(R.string.Connection_Fail_Message);
        int redirectActionType = 0;
        int showPopUpType = 0;
        try {
            if (json.has("resultDict")) {
                JSONObject resultDict = json.getJSONObject("resultDict");
                String result = resultDict.optString("result", "");
                message = resultDict.optString("message", "");
                redirectActionType = resultDict.optInt("redirectActionType", 0);
                showPopUpType = resultDict.optInt("showPopUpType", 0);

                if (result.equals("1")) {
                    switch (requestType) {
                        case UserBCChatRequestType_GetSetting: {
                            UserBCChat userBCChat = new UserBCChat(resultDict);
                            if (mDelegate != null) {
                                mDelegate.didUserBCChatRequest_GetSettingFinished(userBCChat);
                            }
                        }
                        break;

                        case UserBCChatRequestType_GetTemplates: {
                            UserBCChat userBCChat = new UserBCChat(resultDict);
                            JSONArray templates = resultDict.optJSONArray("templateDatas");
                            if (templates != null) {
                                for (int i = 0; i < templates.length(); i++) {
                                    JSONObject template = templates.getJSONObject(i);
                                    String key = template.optString("templateKey", "");
                                    if (!key.isEmpty()) {
                                        userBCChat.mTemplatesSelection.add(key, template.optString("title", ""));
                                    }
                                }
                            }
                            if (mDelegate != null) {
                                mDelegate.didUserBCChatRequest_GetTemplatesFinished(userBCChat);
                            }
                        }
                        break;

                        case UserBCChatRequestType_FillContentPopUp: {
                            UserBCChat userBCChat = new UserBCChat(resultDict);
                            userBCChat.mNotShowSelectMessage = resultDict.optBoolean("notShowSelectMessage", false);
                            userBCChat.mShowFillContentPopUp = resultDict.optBoolean("showFillContentPopUp", false);
                            if (mDelegate != null) {
                                mDelegate.didUserBCChatRequest_FillContentPopUpFinished(userBCChat,
                                        userBCChat.mNotShowSelectMessage, userBCChat.mShowFillContentPopUp);
                            }
                        }
                        break;

                        case UserBCChatRequestType_CheckHasRight:
                            if (mCheckHasRightDelegate != null) {
                                mCheckHasRightDelegate.didUserBCChatRequest_CheckHasRightFinished(
                                        resultDict.optBoolean("hasRight", false));
                            }
                            break;

                        case UserBCChatRequestType_UpdateDetail:
                            if (mDelegate != null) {
                                mDelegate.didUserBCChatRequest_UpdateDetailFinished(message);
                            }
                            break;

                        case UserBCChatRequestType_SendNoRecordBCMsg:
                            if (mDelegate != null) {
                                mDelegate.didUserBCChatRequest_SendNoRecordBCMsgFinished(message);
                            }
                            break;
                    }
                    return;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        notifyError(requestType, message, redirectActionType, showPopUpType,
                ETConnection.ConnectionErrorType.DataReturnZero, connection.connectionResponseCode);
    }

    @Override
    public void didConnectionFailed(ETConnection connection, ETConnection.ConnectionErrorType errorType) {
        int requestType = ((ETUrlConnection) connection).connectionType;
        String message = mContext.getResources().getString(R.string.Connection_Fail_Message);
        notifyError(requestType, message, 0, 0, errorType, connection.connectionResponseCode);
    }

    private void notifyError(int requestType, String message, int redirectActionType, int showPopUpType,
                             ETConnection.ConnectionErrorType errorType, int responseCode) {
        if (requestType == UserBCChatRequestType_CheckHasRight && mCheckHasRightDelegate != null) {
            mCheckHasRightDelegate.didUserBCChatRequest_Error(UserBCChatRequest.this, requestType, message,
                    errorType, responseCode);
        } else if (mDelegate != null) {
            mDelegate.didUserBCChatRequest_Error(UserBCChatRequest.this, requestType, message,
                    redirectActionType, showPopUpType, errorType, responseCode);
        }
    }
}
