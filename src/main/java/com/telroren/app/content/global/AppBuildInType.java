/*
 * Holds the app's built-in configuration keys and codes on top of BuildInType, as one lazily
 * created shared instance. The string constants are key names for values stored in the base class,
 * and the POPUP_ and REDIRECT_ ints are plain codes. Two loaders fill the store from server JSON:
 * addLocalizedSelection groups id and description entries into one map per type, and addOtherType
 * stores every top-level field as a string.
 */
package com.telroren.app.content.global;

import android.util.Log;

import com.telroren.app.framework.other.BuildInType;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppBuildInType extends BuildInType {

    public static final String PreLoadPage = "appPreLoadPage";
    public static final String YesNo_SendInterval = "yesNoSendInterval";
    public static final String YesNo_MaxInQueue = "yesNoMaxInQueue";
    public static final String TimerInterval_OtherPage = "otherPage";
    public static final String TimerInterval_ChatPage = "chatPage";
    public static final String TimerInterval_ChatMemberListing = "listingPage";
    public static String RefreshType_BadgeReload = "otherPage";
    public static final String TimerInterval_RefreshListingData = "refreshListingData";
    public static final String TimerInterval_RefreshListingDataManually = "refreshListingDataManually";
    public static final String TimerInterval_UpdateLoginDetails = "updateLoginDetails";
    public static final String Email_Support = "support";
    public static final String Email_Admin = "admin";

    //Retry
    public static final String Retry_MaxRetryCount = "maxRetryCount";
    public static final String Retry_GetDataFailRetryInterval = "getDataFailRetryInterval";
    public static final String Retry_RetryGetDataFailRetryInterval = "retryGetDataFailRetryInterval";

    //Base64EncodedPublicKey
    public static final String purchaseBase64PublicKey = "YOUR_BASE64_ENCODED_PUBLIC_KEY";

    public static final String flagOfIsFirstClickYes = "IsFirstClickYes";
    public static final String flagOfIsFirstClickNo = "IsFirstClickNo";
    public static final String flagOfIsFirstClickAddPhoto = "IsFirstClickAddPhoto";

    /**
     * Codes compared as plain ints; the sequence skips 9.
     */
    public static final int POPUP_NONE = 0;
    public static final int POPUP_FREE_CHAT_MSG_REMINDER = 1;
    public static final int POPUP_PENDING_CHAT_MSG_REMINDER = 2;
    public static final int POPUP_UPLOAD_PHOTO_REMINDER = 3;
    public static final int POPUP_FILLIN_PROFILE_REMINDER = 4;
    public static final int POPUP_EMAIL_CONFIRMATION_REMINDER = 5;
    public static final int POPUP_USERBCCHAT = 6;
    public static final int POPUP_CHAT_RECOMMEND_BOX = 7;
    public static final int POPUP_FILLIN_LANGUAGE = 8;
    public static final int POPUP_PAYMENT = 10;

    public static final int REDIRECT_NONE = 0;
    public static final int REDIRECT_PAYMENT = 1;
    public static final int REDIRECT_CHAT = 2;

    //Notification Setting Alert
    public static final String NotificationSetting_ShowAlertCount = "maxPromptNum";
    public static final String NotificationSetting_ShowAlertInterval = "promptInterval";

    private static AppBuildInType sBuildInType = null;

    /**
     * Creates the instance on the first call and returns that same one afterwards; the private
     * constructor makes this the only way to get it.
     */
    public static AppBuildInType SharedBuildType() {
        if (sBuildInType == null) {
            sBuildInType = new AppBuildInType();
        }
        return sBuildInType;
    }

    private AppBuildInType() {
        super();
    }

    // Groups entries of {"type","id","description"} by type into id -> description maps
    public void addLocalizedSelection(JSONArray jsonArray) {
        // A null array adds nothing.
        if (jsonArray == null) {
            return;
        }
        // LinkedHashMap keeps types, and ids within a type, in first-seen order until each group
        // is passed through BuildInType.SortingMap.
        Map<String, Map<String, String>> sortedSubTypeMaps = new LinkedHashMap<>();
        for (int i = 0; i < jsonArray.length(); i++) {
            try {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                // An entry with no type falls into a FailToGetType group, and a missing id or
                // description becomes an empty string. Example:
                // {type:gender,id:1,description:Male} and {type:gender,id:2,description:Female}
                // end as gender -> {1:Male, 2:Female}. An id repeated within a type overwrites the
                // earlier description but keeps its first position.
                String key = jsonObject.optString("type", "FailToGetType");
                String subKey = jsonObject.optString("id", "");
                String subValue = jsonObject.optString("description", "");
                // 没有这个key,添加新key
                if (!sortedSubTypeMaps.containsKey(key)) {
                    sortedSubTypeMaps.put(key, new LinkedHashMap<String, String>());
                }
                Map<String, String> subTypeMaps = sortedSubTypeMaps.get(key);
                //key里添加map
                subTypeMaps.put(subKey, subValue);
            } catch (Exception e) {
                // An element that is not a JSON object makes getJSONObject throw; it is logged and
                // skipped, and the remaining elements still load.
                Log.e("AppBuildInType", "Error: Some Key Cannot Add");
            }
        }

        for (String key : sortedSubTypeMaps.keySet()) {
            try {
                Map<String, String> subTypeMap = sortedSubTypeMaps.get(key);
                // A group that fails to sort or store is skipped without logging.
                super.addType(key, BuildInType.SortingMap(subTypeMap));
            } catch (Exception e) {
            }
        }
    }

    /**
     * Each value becomes text via String.valueOf, so numbers and booleans keep their printed form,
     * nested objects or arrays are stored as JSON text, and JSONObject.NULL becomes null as a
     * string.
     */
    public void addOtherType(JSONObject jsonObject) throws JSONException {
        Iterator iterator = jsonObject.keys();
        while (iterator.hasNext()) {
            String key = (String) iterator.next();
            try {
                super.addType(key, String.valueOf(jsonObject.get(key)));
            } catch (Exception e) {
                Log.e("AppBuildInType", "Error: Cannot add key:" + key);
            }
        }
    }
}
