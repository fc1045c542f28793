package com.telroren.app.content.helper;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.telroren.app.content.global.AppGlobal;
import com.telroren.app.content.module.Chat;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.ArrayList;

/**
 * Keeps the chats of a conversation that are not on the server yet (photos being uploaded or
 * failed), so they come back in the conversation after the app is closed. One list per logged-in
 * user and member, saved as Chat JSON in its own preference file; entries are matched by their
 * local key.
 */
public class ChatDetailStorageHelper {

    private static final String kPrefs_ChatDetail = "ChatDetailStorage";

    /**
     * The saved chats of the conversation with memberKey, oldest first; empty when there are none.
     */
    public static synchronized ArrayList<Chat> getChatsDetail(Context context, String memberKey) {
        ArrayList<Chat> chats = new ArrayList<Chat>();
        if (context == null || TextUtils.isEmpty(memberKey)) {
            return chats;
        }

        String stored = getPrefs(context).getString(storageKey(context, memberKey), null);
        if (TextUtils.isEmpty(stored)) {
            return chats;
        }
        try {
            JSONArray array = new JSONArray(stored);
            for (int i = 0; i < array.length(); i++) {
                try {
                    Chat chat = new Chat(array.getString(i));
                    chat.mIsNonSentMessage = true;
                    chats.add(chat);
                } catch (JSONException e) {
                    // A damaged entry is dropped, the others are kept.
                    e.printStackTrace();
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return chats;
    }

    /**
     * Saves chat in the conversation with memberKey; a saved chat with the same local key is
     * replaced.
     */
    public static synchronized void addChatDetail(Context context, String memberKey, Chat chat) {
        if (context == null || TextUtils.isEmpty(memberKey) || chat == null) {
            return;
        }
        ArrayList<Chat> chats = getChatsDetail(context, memberKey);
        int index = indexOf(chats, chat);
        if (index >= 0) {
            chats.set(index, chat);
        } else {
            chats.add(chat);
        }
        save(context, memberKey, chats);
    }

    /**
     * Forgets the saved chat with the same local key as chat; nothing happens when there is none.
     */
    public static synchronized void removeChatDetail(Context context, String memberKey, Chat chat) {
        if (context == null || TextUtils.isEmpty(memberKey) || chat == null) {
            return;
        }
        ArrayList<Chat> chats = getChatsDetail(context, memberKey);
        int index = indexOf(chats, chat);
        if (index < 0) {
            return;
        }
        chats.remove(index);
        save(context, memberKey, chats);
    }

    private static int indexOf(ArrayList<Chat> chats, Chat chat) {
        for (int i = 0; i < chats.size(); i++) {
            Chat saved = chats.get(i);
            if (!TextUtils.isEmpty(chat.mLocalKey)) {
                if (chat.mLocalKey.equals(saved.mLocalKey)) {
                    return i;
                }
            } else if (!TextUtils.isEmpty(chat.mPkey) && chat.mPkey.equals(saved.mPkey)) {
                // A chat without a local key can only be told apart by its server key.
                return i;
            }
        }
        return -1;
    }

    private static void save(Context context, String memberKey, ArrayList<Chat> chats) {
        SharedPreferences.Editor editor = getPrefs(context).edit();
        String key = storageKey(context, memberKey);
        if (chats.isEmpty()) {
            editor.remove(key);
        } else {
            JSONArray array = new JSONArray();
            for (Chat chat : chats) {
                array.put(chat.toJSONString());
            }
            editor.putString(key, array.toString());
        }
        editor.apply();
    }

    private static SharedPreferences getPrefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(kPrefs_ChatDetail, Context.MODE_PRIVATE);
    }

    // Lists are kept per logged-in user, so another account on the device never sees them.
    private static String storageKey(Context context, String memberKey) {
        String ownerKey = AppGlobal.LoginUserPkey;
        if (TextUtils.isEmpty(ownerKey)) {
            ownerKey = AppGlobal.getSharedLoginUserPkey(context);
        }
        return (ownerKey == null ? "" : ownerKey) + "|" + memberKey;
    }
}
