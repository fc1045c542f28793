/*
 * Represents one member's profile as public mutable fields, used both for the current user and for
 * other members shown in lists, chats and profile screens. Server JSON enters through the
 * JSONObject constructors. The single-argument one fills display texts and flags, and the
 * two-argument one fills the matching Key fields. setProfileInfo merges one instance into another,
 * copying only the field groups that a given action code allows. SaveProfile and loadProfile
 * round-trip the profile through shared preferences, using the field-named map from toMapV2 and
 * the private string constructor, while the Parcelable methods carry only key, name, age and
 * photo. The other methods derive display strings and flags from the fields, and only
 * updateContactStatusWWithType changes one.
 */
package com.telroren.app.content.module;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Parcel;
import android.os.Parcelable;

import com.telroren.app.R;
import com.telroren.app.content.MyApplication;
import com.telroren.app.content.global.AppGlobal;
import com.telroren.app.content.global.Constant;
import com.telroren.app.content.helper.GeneralHelper;
import com.telroren.app.framework.connection.authorization.TokenInfo;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Many attributes come in pairs such as mHeight and mHeightKey. The plain field holds the text
 * read by the one-argument JSON constructor, and the Key field holds the value the two-argument
 * one reads under the same JSON name. Strings start as null unless they have an initializer.
 * Boolean flags start false, except the two notification toggles, which start true.
 */
public class Member implements Parcelable {
    public String mPkey;
    public String mEmail, mPassword;
    public String mName;
    public String mGender;
    public String mLocation, mLocationKey;
    public String mAge;
    public String mHeight, mHeightKey;
    public String mBodyType, mBodyTypeKey;
    public String mBloodType, mBloodTypeKey;
    public String mSalary, mSalaryKey;
    public String mStar;
    public String mInfo;
    /**
     * Starts as an empty string rather than null, so getPhotoS1 and getPhotoS2 work on a member
     * built with the no-argument constructor. The JSON constructors replace it with null when the
     * photo key is absent.
     */
    public String mPhoto = "";
    public String mCountry;

    /**
     * Parsed by isVip and getVip_Y_M_D with the pattern yyyy-MM-dd HH:mm:ss. Text that pattern
     * cannot parse makes isVip return false and getVip_Y_M_D return an empty string.
     */
    public String mVipExpireDate;

    public String mIndustry, mIndustryKey;
    public String mEducationLevel, mEducationLevelKey;
    public String mPersonality, mInterest;
    public String mRelationship, mPersonalityKey, mInterestKey, mRelationshipKey;
    public String mSmoke, mSmokeKey;
    public String mReligion, mReligionKey;
    public String mLoverCriteria, mLoverCriteriaKey;
    public String mAgeFrom, mAgeFromKey;
    public String mAgeTo, mAgeToKey;
    public String mHeightFrom, mHeightFromKey;
    public String mHeightTo, mHeightToKey;

    public String mBirthday;
    /**
     * Approval and pending-change values kept as strings. Both JSON constructors read them from
     * profileApproved, nameApproved, tempProfile and tempName, and setProfileInfo copies them only
     * on an EDIT_PROFILE merge.
     */
    public String mProfileApproved;
    public String mNameApproved;
    public String mTempProfile;
    public String mTempName;

    public String mFaceBook;
    public String mWhatsApp;
    public String mWeChat;
    public String mLine;
    public String mWeibo;
    public String mInstagram;
    public String mPhone;
    public String mCountryCode;
    /**
     * Read from "canEditCountryCode" and stored by toMapV2 as the text "true" or "false".
     */
    public Boolean mCanEditCountryCode = false;

    /**
     * Filled from the JSON key "message" by the one-argument constructor. showAtTop comes from
     * "isTopMsg" and falls back to the string "0" there, not null.
     */
    public String latestMessage;
    public String showAtTop;
    /**
     * Read from the JSON keys "dateText", "timeText" and "date" respectively.
     */
    public String msgDateText, msgTimeText, msgDateTimeText;
    /**
     * Only toMap reads it, and when it is null that map carries the literal text "null" under
     * "Token". Nothing in this class assigns it.
     */
    public TokenInfo mTokenInfo;


    /**
     * Primitive, unlike the neighbouring Boolean flags, so it cannot be null. It is taken from
     * "lockInEditProfile" in server JSON and copied across only by a login merge.
     */
    public boolean mLockInEditProfile = false;

    public Boolean mEmailConfirmed = false;
    public Boolean mIsReplyCase = false;
    public Boolean mPhotoShowToPublic = false;
    public Boolean mSubscribeEDM = false;
    public Boolean mAccActive = false;
    /**
     * Interval values where -1 means off. isDisableNotification reports notifications disabled
     * only when this interval and the message, browse and YN intervals are all -1. A missing JSON
     * key gives 0.
     */
    public int mReceiveEmailNotifyInterval;
    public int mReceiveNotifyMsgInterval;
    public int mReceiveBrowseNotifyInterval;

    /**
     * Default to true, and the JSON constructor also falls back to true, so a profile without
     * these keys keeps sound and vibration on. toMapV2 does not store them, so a profile reloaded
     * by loadProfile shows them as true again.
     */
    public Boolean mEnableNotificationSound = true;
    public Boolean mEnableNotificationVibrate = true;
    public int mReceiveYNNotifyInterval;

    /**
     * Read from "unReadEmail" in server JSON and stored under "unreadEmailNum" by toMapV2.
     */
    public int unreadEmailNum;

    public Boolean mIsLiked = false;
    public Boolean mIsLikedMe = false;
    public Boolean mIsUnreadRecord = false;
    public Boolean mIsUnreadRecordSent = false;
    public Boolean mIsBookmarked = false;
    public Boolean mIsBlackListed = false;
    public Boolean mIsBlocked = false;
    public Boolean mIsAskedUploadPic = false;
    public Boolean mIsbothLikeUnread = false;

    /**
     * Raw array from "arDisplayContact", turned into strings by getArDisplayContactInArr. It is
     * neither written by toMapV2 nor parcelled, so a reloaded or unparcelled member has it null.
     */
    public JSONArray mArDisplayContact;

    public Member() {
    }

    /**
     * Returns mLockInEditProfile as a Boolean. Because the flag is primitive, the result is not
     * null.
     */
    public Boolean getIsLockInEditProfile() {
        try {
            boolean isLock = mLockInEditProfile;
            return mLockInEditProfile;
        }catch (Exception e){
            return false;
        }
    }

    /**
     * Copies fields from data into this object, choosing groups by action. The common block (key,
     * VIP date, name, age, birthday, horoscope) runs for any action. Gender is copied for LOGIN
     * and EDIT_PROFILE, and location, industry, height and info for LOGIN and VIEW_PROFILE.
     * Account and notification settings are copied for LOGIN only, and lifestyle texts plus
     * mIsBlocked for VIEW_PROFILE. Key, approval and temp fields are copied for EDIT_PROFILE.
     * Nullable fields are copied only when non-null, so a partial source keeps existing values. An
     * unknown action copies just the common block, and data must not be null.
     */
    public void setProfileInfo(Member data, int action) {
        //common member information
        if (data.mPkey != null)
            this.mPkey = data.mPkey;

        if (data.mVipExpireDate != null)
            this.mVipExpireDate = data.mVipExpireDate;

        if (data.mName != null)
            this.mName = data.mName;

        if (data.mAge != null)
            this.mAge = data.mAge;

        // Drops only a midnight time suffix. A birthday carrying any other time of day is kept
        // whole, time included.
        if (data.mBirthday != null)
            this.mBirthday = data.mBirthday.replace(" 00:00:00", "");         //YYYY-MM-DD

        if (data.mStar != null)
            this.mStar = data.mStar;


        //member's basic information
        if ((action == SET_PROFILE_ACTION_LOGIN) ||
                (action == SET_PROFILE_ACTION_EDIT_PROFILE)) {
            // A VIEW_PROFILE merge leaves the stored gender alone, even when data carries a
            // different gender.
            if (data.mGender != null)
                this.mGender = data.mGender;
        }

        //member's profile information
        if ((action == SET_PROFILE_ACTION_LOGIN) ||
                (action == SET_PROFILE_ACTION_VIEW_PROFILE)) {
            // Display texts shared by login and profile viewing. An EDIT_PROFILE merge updates the
            // Key forms of these attributes instead, further down.
            if (data.mLocation != null)
                this.mLocation = data.mLocation;

            if (data.mIndustry != null)
                this.mIndustry = data.mIndustry;

            if (data.mHeight != null)
                this.mHeight = data.mHeight;

            if (data.mInfo != null)
                this.mInfo = data.mInfo;
        }

        //member own profile information
        if (action == SET_PROFILE_ACTION_LOGIN) {
            // Account fields reach this object only on login. A VIEW_PROFILE or EDIT_PROFILE merge
            // with data.mEmail set leaves mEmail unchanged.
            if (data.mPassword != null)
                this.mPassword = data.mPassword;

            if (data.mEmail != null)
                this.mEmail = data.mEmail;

            if (data.mCountry != null)
                this.mCountry = data.mCountry;

            if (data.mPhoto != null)
                this.mPhoto = data.mPhoto;

            // The source's Boolean flags start false, so these null checks skip a copy only when a
            // caller has set the source flag to null.
            if (data.mEmailConfirmed != null)
                this.mEmailConfirmed = data.mEmailConfirmed;

            if (data.mPhotoShowToPublic != null)
                this.mPhotoShowToPublic = data.mPhotoShowToPublic;

            if (data.mSubscribeEDM != null)
                this.mSubscribeEDM = data.mSubscribeEDM;

            if (data.mAccActive != null)
                this.mAccActive = data.mAccActive;

            // Ints have no null state, so these are copied unconditionally. A source whose
            // intervals were never set overwrites the current values with 0.
            this.mReceiveEmailNotifyInterval = data.mReceiveEmailNotifyInterval;
            this.mReceiveNotifyMsgInterval = data.mReceiveNotifyMsgInterval;
            this.mReceiveBrowseNotifyInterval = data.mReceiveBrowseNotifyInterval;
            this.mReceiveYNNotifyInterval = data.mReceiveYNNotifyInterval;

            this.mReceiveBlogLikeNotifyInterval = data.mReceiveBlogLikeNotifyInterval;

            // Copied without a null check, unlike the fields above, so a login merge takes the
            // source's toggles and edit lock whatever they hold.
            this.mEnableNotificationSound = data.mEnableNotificationSound;
            this.mEnableNotificationVibrate = data.mEnableNotificationVibrate;

            this.mLockInEditProfile = data.mLockInEditProfile;
        }


        // Readable texts shown on a viewed profile, such as blood type, salary and the partner age
        // and height ranges.
        if ((action == SET_PROFILE_ACTION_VIEW_PROFILE)) {

            if (data.mBloodType != null)
                this.mBloodType = data.mBloodType;

            if (data.mBodyType != null)
                this.mBodyType = data.mBodyType;

            if (data.mSalary != null)
                this.mSalary = data.mSalary;

            if (data.mEducationLevel != null)
                this.mEducationLevel = data.mEducationLevel;

            if (data.mPersonality != null)
                this.mPersonality = data.mPersonality;

            if (data.mInterest != null)
                this.mInterest = data.mInterest;

            if (data.mRelationship != null)
                this.mRelationship = data.mRelationship;

            if (data.mReligion != null)
                this.mReligion = data.mReligion;

            if (data.mSmoke != null)
                this.mSmoke = data.mSmoke;

            if (data.mLoverCriteria != null)
                this.mLoverCriteria = data.mLoverCriteria;

            if (data.mAgeFrom != null)
                this.mAgeFrom = data.mAgeFrom;

            if (data.mAgeTo != null)
                this.mAgeTo = data.mAgeTo;

            if (data.mHeightFrom != null)
                this.mHeightFrom = data.mHeightFrom;

            if (data.mHeightTo != null)
                this.mHeightTo = data.mHeightTo;
            // Copied unconditionally, so each profile view refreshes the blocked state from the
            // source, including back to false.
            this.mIsBlocked = data.mIsBlocked;
        }


        // The Key values read by the two-argument JSON constructor, plus the approval and
        // pending-change fields. The display texts for these attributes are not touched here.
        if (action == SET_PROFILE_ACTION_EDIT_PROFILE) {

            if (data.mBloodTypeKey != null)
                this.mBloodTypeKey = data.mBloodTypeKey;

            if (data.mBodyTypeKey != null)
                this.mBodyTypeKey = data.mBodyTypeKey;

            if (data.mLocationKey != null)
                this.mLocationKey = data.mLocationKey;

            if (data.mIndustryKey != null)
                this.mIndustryKey = data.mIndustryKey;

            if (data.mHeightKey != null)
                this.mHeightKey = data.mHeightKey;

            if (data.mSalaryKey != null)
                this.mSalaryKey = data.mSalaryKey;

            if (data.mEducationLevelKey != null)
                this.mEducationLevelKey = data.mEducationLevelKey;

            if (data.mPersonalityKey != null)
                this.mPersonalityKey = data.mPersonalityKey;

            if (data.mInterestKey != null)
                this.mInterestKey = data.mInterestKey;

            if (data.mRelationshipKey != null)
                this.mRelationshipKey = data.mRelationshipKey;

            if (data.mReligionKey != null)
                this.mReligionKey = data.mReligionKey;

            if (data.mSmokeKey != null)
                this.mSmokeKey = data.mSmokeKey;

            if (data.mLoverCriteriaKey != null)
                this.mLoverCriteriaKey = data.mLoverCriteriaKey;

            if (data.mAgeFromKey != null)
                this.mAgeFromKey = data.mAgeFromKey;

            if (data.mAgeToKey != null)
                this.mAgeToKey = data.mAgeToKey;

            if (data.mHeightFromKey != null)
                this.mHeightFromKey = data.mHeightFromKey;

            if (data.mHeightToKey != null)
                this.mHeightToKey = data.mHeightToKey;

            if (data.mProfileApproved != null)
                this.mProfileApproved = data.mProfileApproved;

            if (data.mNameApproved != null)
                this.mNameApproved = data.mNameApproved;

            if (data.mTempProfile != null)
                this.mTempProfile = data.mTempProfile;

            if (data.mTempName != null)
                this.mTempName = data.mTempName;

        }
    }

    /**
     * Rebuilds a member from the text toJSONStringV2 produces, reading each field under its own
     * name. It is the inverse of toMapV2, so a key added to one must be added to the other with
     * the same spelling and encoding. Fields toMapV2 does not write stay at their declared
     * defaults, such as the blog-like interval, the notification toggles, mArDisplayContact and
     * mTokenInfo. Malformed JSON fails at the JSONObject call and is caught, so every field keeps
     * its default.
     */
    private Member(String jsonString) {
        try {
            JSONObject object = new JSONObject(jsonString);
            mPkey = object.optString("mPkey", null);
            this.mPkey = object.optString("mPkey", null);
            this.mEmail = object.optString("mEmail", null);
            this.mPassword = object.optString("mPassword", null);
            this.mName = object.optString("mName", null);
            this.mGender = object.optString("mGender", null);
            this.mLocation = object.optString("mLocation", null);
            this.mLocationKey = object.optString("mLocationKey", null);

            this.mAge = object.optString("mAge", null);
            this.mHeight = object.optString("mHeight", null);
            this.mHeightKey = object.optString("mHeightKey", null);

            this.mBodyType = object.optString("mBodyType", null);
            this.mBodyTypeKey = object.optString("mBodyTypeKey", null);
            this.mBloodType = object.optString("mBloodType", null);
            this.mBloodTypeKey = object.optString("mBloodTypeKey", null);

            this.mSalary = object.optString("mSalary", null);
            this.mSalaryKey = object.optString("mSalaryKey", null);
            this.mStar = object.optString("mStar", null);
            this.mInfo = object.optString("mInfo", null);

            this.mPhoto = object.optString("mPhoto", null);
            this.mCountry = object.optString("mCountry", null);

            this.mVipExpireDate = object.optString("mVipExpireDate", null);

            this.mIndustry = object.optString("mIndustry", null);
            this.mIndustryKey = object.optString("mIndustryKey", null);
            this.mEducationLevel = object.optString("mEducationLevel", null);
            this.mEducationLevelKey = object.optString("mEducationLevelKey", null);
            this.mPersonality = object.optString("mPersonality", null);
            this.mInterest = object.optString("mInterest", null);
            this.mRelationship = object.optString("mRelationship", null);
            this.mPersonalityKey = object.optString("mPersonalityKey", null);
            this.mInterestKey = object.optString("mInterestKey", null);
            this.mRelationshipKey = object.optString("mRelationshipKey", null);
            this.mSmoke = object.optString("mSmoke", null);
            this.mSmokeKey = object.optString("mSmokeKey", null);
            this.mReligion = object.optString("mReligion", null);
            this.mReligionKey = object.optString("mReligionKey", null);
            this.mLoverCriteria = object.optString("mLoverCriteria", null);
            this.mLoverCriteriaKey = object.optString("mLoverCriteriaKey", null);
            this.mAgeFrom = object.optString("mAgeFrom", null);
            this.mAgeFromKey = object.optString("mAgeFromKey", null);
            this.mAgeTo = object.optString("mAgeTo", null);
            this.mAgeToKey = object.optString("mAgeToKey", null);

            this.mHeightFrom = object.optString("mHeightFrom", null);
            this.mHeightFromKey = object.optString("mHeightFromKey", null);
            this.mHeightTo = object.optString("mHeightTo", null);
            this.mHeightToKey = object.optString("mHeightToKey", null);

            this.mBirthday = object.optString("mBirthday", null);
            this.mProfileApproved = object.optString("mProfileApproved", null);
            this.mNameApproved = object.optString("mNameApproved", null);
            this.mTempProfile = object.optString("mTempProfile", null);
            this.mTempName = object.optString("mTempName", null);

            this.mFaceBook = object.optString("mFaceBook", null);
            this.mWhatsApp = object.optString("mWhatsApp", null);
            this.mWeChat = object.optString("mWeChat", null);
            this.mLine = object.optString("mLine", null);
            this.mWeibo = object.optString("mWeibo", null);
            this.mInstagram = object.optString("mInstagram", null);
            this.mPhone = object.optString("mPhone", null);
            this.mCountryCode = object.optString("mCountryCode", null);
            // Booleans are stored as the strings "true" and "false". Only the exact text "true"
            // gives true, and a missing key falls back to "false".
            this.mCanEditCountryCode = "true".equals(object.optString("mCanEditCountryCode", "false"));
            this.latestMessage = object.optString("latestMessage", null);
            this.showAtTop = object.optString("showAtTop", null);
            this.msgDateText = object.optString("msgDateText", null);
            this.msgTimeText = object.optString("msgTimeText", null);
            this.msgDateTimeText = object.optString("msgDateTimeText", null);
            this.mLockInEditProfile = "true".equals(object.optString("mLockInEditProfile", "false"));

            this.mEmailConfirmed = "true".equals(object.optString("mEmailConfirmed", "false"));
            this.mIsReplyCase = "true".equals(object.optString("mIsReplyCase", "false"));
            this.mPhotoShowToPublic = "true".equals(object.optString("mPhotoShowToPublic", "false"));
            this.mSubscribeEDM = "true".equals(object.optString("mSubscribeEDM", "false"));
            this.mAccActive = "true".equals(object.optString("mAccActive", "false"));

            this.mIsLiked = "true".equals(object.optString("mIsLiked", "false"));
            this.mIsLikedMe = "true".equals(object.optString("mIsLikedMe", "false"));
            this.mIsUnreadRecord = "true".equals(object.optString("mIsUnreadRecord", "false"));
            this.mIsUnreadRecordSent = "true".equals(object.optString("mIsUnreadRecordSent", "false"));
            this.mIsBookmarked = "true".equals(object.optString("mIsBookmarked", "false"));
            this.mIsBlackListed = "true".equals(object.optString("mIsBlackListed", "false"));

            this.mIsBlocked = "true".equals(object.optString("mIsBlocked", "false"));
            this.mIsAskedUploadPic = "true".equals(object.optString("mIsAskedUploadPic", "false"));
            this.mIsbothLikeUnread = "true".equals(object.optString("mIsbothLikeUnread", "false"));

            // Stored as decimal text by String.valueOf in toMapV2 and parsed back here. A missing
            // key reads as "0", so the interval becomes 0.
            this.mReceiveEmailNotifyInterval = Integer.parseInt(object.optString("mReceiveEmailNotifyInterval", "0"));
            this.mReceiveNotifyMsgInterval = Integer.parseInt(object.optString("mReceiveNotifyMsgInterval", "0"));
            this.mReceiveBrowseNotifyInterval = Integer.parseInt(object.optString("mReceiveBrowseNotifyInterval", "0"));
            this.mReceiveYNNotifyInterval = Integer.parseInt(object.optString("mReceiveYNNotifyInterval", "0"));
            this.unreadEmailNum = Integer.parseInt(object.optString("unreadEmailNum", "0"));

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Records the profile in two places. Any non-null data goes to the object store of
     * MyApplication under "Flag_ApplicationMember", and to shared preferences only when a context
     * is given. Null data returns at once and stores nothing.
     */
    public static void SaveProfile(Context context, Member data) {
        if (data == null)
            return;

        MyApplication.getApplication().saveObject("Flag_ApplicationMember", data);

        if (context != null) {
            SharedPreferences pref = context.getSharedPreferences(
                    "weDate", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = pref.edit();
            // Stores the V2 form, whose keys match the field names, because loadProfile reads it
            // back through the private string constructor. The keys of toJSONString, such as
            // "pkey", would not match there. apply() queues the disk write without blocking the
            // caller.
            editor.putString(MEMBER_PROFILE, data.toJSONStringV2());
            editor.apply();
        }
    }

    /**
     * Returns a new member rebuilt from the stored V2 JSON, or null when nothing is stored. It
     * reads the same preferences file and key that SaveProfile writes. The context must be
     * non-null here, unlike in SaveProfile.
     */
    public static Member loadProfile(Context context) {
        SharedPreferences pref = context.getSharedPreferences(
                "weDate", Context.MODE_PRIVATE);

        if (pref.contains(MEMBER_PROFILE)) {
            String jsonString = pref.getString(MEMBER_PROFILE, null);
            if (jsonString != null) {
                return new Member(jsonString);
            }
        }
        return null;
    }

    /**
     * Removes only the preferences entry. The object handed to MyApplication in SaveProfile is not
     * touched by this method.
     */
    public static void clearProfile(Context context) {
        SharedPreferences sp = context.getSharedPreferences(
                "weDate", Context.MODE_PRIVATE);
        if (sp.contains(MEMBER_PROFILE)) {
            SharedPreferences.Editor editor = sp.edit();
            editor.remove(MEMBER_PROFILE);
            editor.apply();
        }
    }

    /**
     * Flattens this member into string pairs keyed by the exact field names, the format the
     * private string constructor reads. Booleans become "true" or "false", ints become their
     * decimal text, and null strings go into the map as null values.
     */
    public Map<String, String> toMapV2() {
        // Load Data
        Map<String, String> JSONMap = new HashMap<String, String>();

        JSONMap.put("mPkey", this.mPkey);
        JSONMap.put("mEmail", this.mEmail);
        JSONMap.put("mPassword", this.mPassword);
        JSONMap.put("mName", this.mName);
        JSONMap.put("mGender", this.mGender);
        JSONMap.put("mLocation", this.mLocation);
        JSONMap.put("mLocationKey", this.mLocationKey);

        JSONMap.put("mAge", this.mAge);
        JSONMap.put("mHeight", this.mHeight);
        JSONMap.put("mHeightKey", this.mHeightKey);

        JSONMap.put("mBloodType", this.mBloodType);
        JSONMap.put("mBloodTypeKey", this.mBloodTypeKey);
        JSONMap.put("mBodyType", this.mBodyType);
        JSONMap.put("mBodyTypeKey", this.mBodyTypeKey);

        JSONMap.put("mSalary", this.mSalary);
        JSONMap.put("mSalaryKey", this.mSalaryKey);
        JSONMap.put("mStar", this.mStar);
        JSONMap.put("mInfo", this.mInfo);

        JSONMap.put("mPhoto", this.mPhoto);
        JSONMap.put("mCountry", this.mCountry);

        JSONMap.put("mVipExpireDate", this.mVipExpireDate);

        JSONMap.put("mIndustry", this.mIndustry);
        JSONMap.put("mIndustryKey", this.mIndustryKey);
        JSONMap.put("mEducationLevel", this.mEducationLevel);
        JSONMap.put("mEducationLevelKey", this.mEducationLevelKey);

        JSONMap.put("mPersonality", this.mPersonality);
        JSONMap.put("mInterest", this.mInterest);
        JSONMap.put("mRelationship", this.mRelationship);

        JSONMap.put("mPersonalityKey", this.mPersonalityKey);
        JSONMap.put("mInterestKey", this.mInterestKey);
        JSONMap.put("mRelationshipKey", this.mRelationshipKey);

        JSONMap.put("mSmoke", this.mSmoke);
        JSONMap.put("mSmokeKey", this.mSmokeKey);

        JSONMap.put("mReligion", this.mReligion);
        JSONMap.put("mReligionKey", this.mReligionKey);

        JSONMap.put("mLoverCriteria", this.mLoverCriteria);
        JSONMap.put("mLoverCriteriaKey", this.mLoverCriteriaKey);

        JSONMap.put("mAgeFrom", this.mAgeFrom);
        JSONMap.put("mAgeFromKey", this.mAgeFromKey);
        JSONMap.put("mAgeTo", this.mAgeTo);
        JSONMap.put("mAgeToKey", this.mAgeToKey);

        JSONMap.put("mHeightFrom", this.mHeightFrom);
        JSONMap.put("mHeightFromKey", this.mHeightFromKey);
        JSONMap.put("mHeightTo", this.mHeightTo);
        JSONMap.put("mHeightToKey", this.mHeightToKey);

        JSONMap.put("mBirthday", this.mBirthday);
        JSONMap.put("mProfileApproved", this.mProfileApproved);
        JSONMap.put("mNameApproved", this.mNameApproved);
        JSONMap.put("mTempProfile", this.mTempProfile);
        JSONMap.put("mTempName", this.mTempName);

        JSONMap.put("mFaceBook", this.mFaceBook);
        JSONMap.put("mWhatsApp", this.mWhatsApp);
        JSONMap.put("mWeChat", this.mWeChat);
        JSONMap.put("mLine", this.mLine);
        JSONMap.put("mWeibo", this.mWeibo);
        JSONMap.put("mInstagram", this.mInstagram);
        JSONMap.put("mPhone", this.mPhone);
        JSONMap.put("mCountryCode", this.mCountryCode);
        JSONMap.put("mCanEditCountryCode", this.mCanEditCountryCode ? "true" : "false");
        JSONMap.put("latestMessage", this.latestMessage);
        JSONMap.put("showAtTop", this.showAtTop);
        JSONMap.put("msgDateText", this.msgDateText);
        JSONMap.put("msgTimeText", this.msgTimeText);
        JSONMap.put("msgDateTimeText", this.msgDateTimeText);
        JSONMap.put("mLockInEditProfile", this.mLockInEditProfile ? "true" : "false");

        JSONMap.put("mEmailConfirmed", this.mEmailConfirmed ? "true" : "false");
        JSONMap.put("mIsReplyCase", this.mIsReplyCase ? "true" : "false");
        JSONMap.put("mPhotoShowToPublic", this.mPhotoShowToPublic ? "true" : "false");
        JSONMap.put("mSubscribeEDM", this.mSubscribeEDM ? "true" : "false");
        JSONMap.put("mAccActive", this.mAccActive ? "true" : "false");

        JSONMap.put("mIsLiked", this.mIsLiked ? "true" : "false");
        JSONMap.put("mIsLikedMe", this.mIsLikedMe ? "true" : "false");
        JSONMap.put("mIsUnreadRecord", this.mIsUnreadRecord ? "true" : "false");
        JSONMap.put("mIsUnreadRecordSent", this.mIsUnreadRecordSent ? "true" : "false");
        JSONMap.put("mIsBookmarked", this.mIsBookmarked ? "true" : "false");
        JSONMap.put("mIsBlackListed", this.mIsBlackListed ? "true" : "false");

        JSONMap.put("mIsBlocked", this.mIsBlocked ? "true" : "false");
        JSONMap.put("mIsAskedUploadPic", this.mIsAskedUploadPic ? "true" : "false");
        JSONMap.put("mIsbothLikeUnread", this.mIsbothLikeUnread ? "true" : "false");

        JSONMap.put("mReceiveEmailNotifyInterval", String.valueOf(this.mReceiveEmailNotifyInterval));
        JSONMap.put("mReceiveNotifyMsgInterval", String.valueOf(this.mReceiveNotifyMsgInterval));
        JSONMap.put("mReceiveBrowseNotifyInterval", String.valueOf(this.mReceiveBrowseNotifyInterval));
        JSONMap.put("mReceiveYNNotifyInterval", String.valueOf(this.mReceiveYNNotifyInterval));
        JSONMap.put("unreadEmailNum", String.valueOf(this.unreadEmailNum));


        return JSONMap;
    }

    /**
     * A smaller map under server-side names (pkey, email, password, name, gender, displayLocation)
     * plus the token. No other field is included.
     */
    public Map<String, String> toMap() {
        // Load Data
        Map<String, String> JSONMap = new HashMap<String, String>();

        JSONMap.put("pkey", this.mPkey);
        JSONMap.put("email", this.mEmail);
        JSONMap.put("password", this.mPassword);
        JSONMap.put("name", this.mName);
        JSONMap.put("gender", this.mGender);
        JSONMap.put("displayLocation", this.mLocation);

        // The literal text "null" is used when there is no token, so the "Token" key is present in
        // either case.
        if (this.mTokenInfo == null)
            JSONMap.put("Token", "null");
        else
            JSONMap.put("Token", this.mTokenInfo.toJSONString());

        return JSONMap;
    }

    public String toJSONString() {
        JSONObject obj = new JSONObject(this.toMap());

        return obj.toString();
    }

    public String toJSONStringV2() {
        JSONObject obj = new JSONObject(this.toMapV2());
        return obj.toString();
    }

    /**
     * Parcel factory. createFromParcel hands the parcel to Member(Parcel), which reads what
     * writeToParcel wrote.
     */
    public static final Parcelable.Creator CREATOR = new Creator() {
        @Override
        public Member createFromParcel(Parcel source) {
            return new Member(source);
        }

        @Override
        public Member[] newArray(int size) {
            return new Member[size];
        }

    };



    /**
     * Writes only key, name, age and photo, in that order, as one string array. Member(Parcel)
     * reads the same four positions, so adding a field here means changing the array size and
     * index order there too. Every other field is lost across a parcel.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeStringArray(new String[]{mPkey, mName, mAge, mPhoto});
    }

    /**
     * Preference key under which SaveProfile, loadProfile and clearProfile keep the V2 JSON.
     */
    public static final String MEMBER_PROFILE = "MemberProfile";

    /**
     * Action codes for setProfileInfo. Each code selects which field groups are merged, and any
     * other value merges only the common block.
     */
    public static final int SET_PROFILE_ACTION_LOGIN = 1;
    public static final int SET_PROFILE_ACTION_VIEW_PROFILE = 2;
    public static final int SET_PROFILE_ACTION_EDIT_PROFILE = 3;

    /**
     * Filled by the one-argument JSON constructor and by a login merge. It is not part of
     * isDisableNotification and is not written by toMapV2.
     */
    public int mReceiveBlogLikeNotifyInterval;

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The array length must match the four strings writeToParcel wrote. Indexes 0 to 3 map to key,
     * name, age and photo.
     */
    public Member(Parcel in) {
        String[] data = new String[4];
        in.readStringArray(data);
        this.mPkey = data[0];
        this.mName = data[1];
        this.mAge = data[2];
        this.mPhoto = data[3];
    }

    /**
     * Fills the fields a short list entry needs. mBlog and mFindRelationship are set only here and
     * in the one-argument JSON constructor.
     */
    public Member(String mName, String mAge, String mLocation, String mPhoto, String mBlog, String mFindRelationship) {
        this.mName = mName;
        this.mAge = mAge;
        this.mLocation = mLocation;
        this.mPhoto = mPhoto;
        this.mBlog = mBlog;
        this.mFindRelationship = mFindRelationship;
    }

    /**
     * Maps occupation to mIndustry, horoscope to mStar and profile to mInfo, the same pairing the
     * one-argument JSON constructor uses for those keys.
     */
    public Member(String name, String location, String age, String height, String occupation, String horoscope, String profile, String photo) {
        super();
        this.mName = name;
        this.mLocation = location;
        this.mAge = age;
        this.mHeight = height;
        this.mIndustry = occupation;
        this.mStar = horoscope;
        this.mInfo = profile;
        this.mPhoto = photo;
    }

    /**
     * True only when all four listed intervals equal -1, so intervals of -1, -1, -1 and 0 give
     * false. The blog-like interval is not consulted.
     */
    public boolean isDisableNotification() {
        return (mReceiveNotifyMsgInterval == -1 &&
                mReceiveEmailNotifyInterval == -1 &&
                mReceiveBrowseNotifyInterval == -1 &&
                mReceiveYNNotifyInterval == -1);
    }

    /**
     * Reads a server profile, list or chat item into the display fields, translating server names.
     * For example, occupation goes to mIndustry, horoscope to mStar, profile to mInfo,
     * displayLocation to mLocation and unReadEmail to unreadEmailNum. Missing string keys give
     * null, missing flags false and missing ints 0, apart from the exceptions noted below. A null
     * object leaves every field at its default. No Key field is set here.
     */
    public Member(JSONObject obj) throws JSONException {
        if (obj == null)
            return;

        this.mName = obj.optString("name", null);
        this.mEmail = obj.optString("email", null);
        this.mPkey = obj.optString("pkey", null);
        this.mGender = obj.optString("gender", null);
        this.mLocation = obj.optString("displayLocation", null);
        this.mAge = obj.optString("age", null);
        this.mHeight = obj.optString("height", null);
        this.mBodyType = obj.optString("bodyType", null);
        this.mBloodType = obj.optString("bloodType", null);

        this.mIndustry = obj.optString("occupation", null);
        this.mStar = obj.optString("horoscope", null);
        this.mInfo = obj.optString("profile", null);
        this.mPhoto = obj.optString("photo", null);

        this.mIsReplyCase = obj.optBoolean("isReplyCase", false);

        this.mIsLiked = obj.optBoolean("islikedRecord", false);
        this.mIsLikedMe = obj.optBoolean("islikedMe", false);
        this.mIsUnreadRecord = obj.optBoolean("isUnreadRecord", false);
        this.mBlog = obj.optString("blog", null);
        this.mFindRelationship = obj.optString("findRelationship", null);

        // Texts and icon of a yes/no entry, read from the generic keys "text", "icon" and
        // "longText".
        this.mYesNoText = obj.optString("text", null);
        this.mYesNoIcon = obj.optString("icon", null);
        this.mYesNoLongText = obj.optString("longText", null);
        this.isBlur = obj.optBoolean("blur", false);
        // Unlike the other flags, a missing "readflag" counts as read.
        this.isRead = obj.optBoolean("readflag", true);

        this.mVipExpireDate = obj.optString("vipExpireDate", null);

        this.mSalary = obj.optString("salary", null);
        this.mEducationLevel = obj.optString("educationLevel", null);
        this.mPersonality = obj.optString("personality", null);
        this.mInterest = obj.optString("interest", null);
        this.mRelationship = obj.optString("relationship", null);
        this.mSmoke = obj.optString("smoke", null);
        this.mReligion = obj.optString("religion", null);
        this.mLoverCriteria = obj.optString("loverCriteria", null);

        this.mAgeFrom = obj.optString("ageFrom", null);
        this.mAgeTo = obj.optString("ageTo", null);

        this.mHeightFrom = obj.optString("heightFrom", null);
        this.mHeightTo = obj.optString("heightTo", null);

        this.mBirthday = obj.optString("birthday", null);

        // The same midnight-suffix strip as in setProfileInfo, guarded so that an absent birthday
        // stays null.
        if (this.mBirthday != null && !this.mBirthday.isEmpty()) {
            this.mBirthday = this.mBirthday.replace(" 00:00:00", "");
        }

        this.mIsBookmarked = obj.optBoolean("isBookmarkedRecord", false);
        this.mIsBlackListed = obj.optBoolean("isBlackListedRecord", false);

        this.mProfileApproved = obj.optString("profileApproved", null);
        this.mNameApproved = obj.optString("nameApproved", null);
        this.mTempProfile = obj.optString("tempProfile", null);
        this.mTempName = obj.optString("tempName", null);

        this.mPhotoShowToPublic = obj.optBoolean("photoShowToPublic", false);
        this.mSubscribeEDM = obj.optBoolean("subscribeEDM", false);
        this.mAccActive = obj.optBoolean("accActive", false);

        this.mReceiveEmailNotifyInterval = obj.optInt("receiveEmailNotifyInterval", 0);
        this.mReceiveNotifyMsgInterval = obj.optInt("receiveNotifyMsgInterval", 0);
        this.mReceiveBrowseNotifyInterval = obj.optInt("receiveBrowseNotifyInterval", 0);
        this.mReceiveYNNotifyInterval = obj.optInt("receiveYNNotifyInterval", 0);
        this.mReceiveBlogLikeNotifyInterval = obj.optInt("receiveBlogLikeNotifyInterval", 0);

        this.mEnableNotificationSound = obj.optBoolean("enableNotificationSound", true);
        this.mEnableNotificationVibrate = obj.optBoolean("enableNotificationVibrate", true);

        this.mCountry = obj.optString("country", null);

        this.mEmailConfirmed = obj.optBoolean("emailConfirmed", false);
        this.unreadEmailNum = obj.optInt("unReadEmail", 0);

        this.latestMessage = obj.optString("message", null);
        // Falls back to the string "0" rather than null when "isTopMsg" is missing.
        this.showAtTop = obj.optString("isTopMsg", "0");

        this.mIsBlocked = obj.optBoolean("isBlocked", false);
        this.mIsAskedUploadPic = obj.optBoolean("isAskedUploadPic", false);
        this.msgDateText = obj.optString("dateText", null);
        this.msgTimeText = obj.optString("timeText", null);
        this.msgDateTimeText = obj.optString("date", null);

        this.mFaceBook = obj.optString("facebook",null);
        this.mWhatsApp = obj.optString("whatsApp",null);
        this.mLine = obj.optString("line",null);
        this.mWeChat = obj.optString("weChat",null);
        this.mWeibo = obj.optString("weibo",null);
        this.mInstagram = obj.optString("instagram",null);
        this.mPhone = obj.optString("phone",null);

        this.mArDisplayContact = obj.optJSONArray("arDisplayContact");
        // The one-argument optString returns an empty string when "countryCode" is missing, so
        // mCountryCode is non-null after this constructor.
        this.mCountryCode = obj.optString("countryCode");
        this.mCanEditCountryCode = obj.optBoolean("canEditCountryCode", false);
        this.mIsbothLikeUnread = obj.optBoolean("isbothLikeUnread",false);
        this.mLockInEditProfile = obj.optBoolean("lockInEditProfile",false);
        // The fallback is the field's current value, so an entry without "type" keeps "text".
        this.mChatMessageType =  obj.optString("type", mChatMessageType);
    }

    /**
     * Set only by the six-argument constructor and the one-argument JSON constructor. It is not
     * stored by toMapV2 or parcelled.
     */
    public String mBlog;
    public String mFindRelationship;
    public String mYesNoText, mYesNoIcon, mYesNoLongText;
    /**
     * Read from "blur" and "readflag" by the one-argument JSON constructor.
     */
    public boolean isBlur, isRead;
    /**
     * Java runs this initializer before any constructor body, so the JSON constructor already sees
     * "text" as its fallback.
     */
    public String mChatMessageType = "text";

    /**
     * The boolean argument is not read and only selects this overload. The same server names as
     * the one-argument constructor are stored into the Key fields, so "height" goes to mHeightKey
     * and "occupation" to mIndustryKey, and the display texts stay null. The fields filled match
     * those an EDIT_PROFILE merge in setProfileInfo copies, together with the common block and
     * gender.
     */
    public Member(JSONObject obj, boolean isUnUse) throws JSONException {
        if (obj == null)
            return;

        this.mPkey = obj.optString("pkey", null);
        this.mVipExpireDate = obj.optString("vipExpireDate", null);
        this.mName = obj.optString("name", null);
        this.mAge = obj.optString("age", null);
        this.mBirthday = obj.optString("birthday", null);

        if (this.mBirthday != null && !this.mBirthday.isEmpty()) {
            this.mBirthday = this.mBirthday.replace(" 00:00:00", "");
        }

        this.mStar = obj.optString("horoscope", null);
        this.mGender = obj.optString("gender", null);

        this.mProfileApproved = obj.optString("profileApproved", null);
        this.mNameApproved = obj.optString("nameApproved", null);
        this.mTempProfile = obj.optString("tempProfile", null);
        this.mTempName = obj.optString("tempName", null);

        this.mLocationKey = obj.optString("displayLocation", null);
        this.mHeightKey = obj.optString("height", null);
        this.mBodyTypeKey = obj.optString("bodyType", null);
        this.mBloodTypeKey = obj.optString("bloodType", null);

        this.mIndustryKey = obj.optString("occupation", null);
        this.mSalaryKey = obj.optString("salary", null);

        this.mEducationLevelKey = obj.optString("educationLevel", null);
        this.mReligionKey = obj.optString("religion", null);
        this.mSmokeKey = obj.optString("smoke", null);
        this.mPersonalityKey = obj.optString("personality", null);
        this.mInterestKey = obj.optString("interest", null);
        this.mRelationshipKey = obj.optString("relationship", null);
        this.mLoverCriteriaKey = obj.optString("loverCriteria", null);

        this.mAgeFromKey = obj.optString("ageFrom", null);
        this.mAgeToKey = obj.optString("ageTo", null);

        this.mHeightFromKey = obj.optString("heightFrom", null);
        this.mHeightToKey = obj.optString("heightTo", null);
    }

    /**
     * Each isXKeyExist check treats null, empty and whitespace-only values as absent, so "  "
     * gives false and "3" gives true.
     */
    public boolean isLocationKeyExist() {
        return mLocationKey != null && !mLocationKey.trim().isEmpty();
    }

    public boolean isHeightKeyExist() {
        return mHeightKey != null && !mHeightKey.trim().isEmpty();
    }

    public boolean isBodyTypeKeyExist() {
        return mBodyTypeKey != null && !mBodyTypeKey.trim().isEmpty();
    }

    public boolean isBloodTypeKeyExist() {
        return mBloodTypeKey != null && !mBloodTypeKey.trim().isEmpty();
    }

    public boolean isSalaryKeyExist() {
        return mSalaryKey != null && !mSalaryKey.trim().isEmpty();
    }

    public boolean isIndustryKeyExist() {
        return mIndustryKey != null && !mIndustryKey.trim().isEmpty();
    }

    public boolean isEducationLevelKeyExist() {
        return mEducationLevelKey != null && !mEducationLevelKey.trim().isEmpty();
    }

    public boolean isPersonalityKeyExist() {
        return mPersonalityKey != null && !mPersonalityKey.trim().isEmpty();
    }

    public boolean isRelationshipKeyExist() {
        return mRelationshipKey != null && !mRelationshipKey.trim().isEmpty();
    }

    public boolean isSmokeKeyExist() {
        return mSmokeKey != null && !mSmokeKey.trim().isEmpty();
    }

    public boolean isReligionKeyExist() {
        return mReligionKey != null && !mReligionKey.trim().isEmpty();
    }

    public boolean isLoverCriteriaKeyExist() {
        return mLoverCriteriaKey != null && !mLoverCriteriaKey.trim().isEmpty();
    }

    public boolean isAgeFromKeyExist() {
        return mAgeFromKey != null && !mAgeFromKey.trim().isEmpty();
    }

    public boolean isAgeToKeyExist() {
        return mAgeToKey != null && !mAgeToKey.trim().isEmpty();
    }

    public boolean isHeightFromKeyExist() {
        return mHeightFromKey != null && !mHeightFromKey.trim().isEmpty();
    }

    public boolean isHeightToKeyExist() {
        return mHeightToKey != null && !mHeightToKey.trim().isEmpty();
    }

    public boolean isInterestKeyExist() {
        return mInterestKey != null && !mInterestKey.trim().isEmpty();
    }

    /**
     * The same test for the pending profile text. Trimming means blank text does not count.
     */
    public boolean isTempProfileExist() {
        return mTempProfile != null && !mTempProfile.trim().isEmpty();
    }

    /**
     * Parses the expiry with yyyy-MM-dd HH:mm:ss in the default time zone, then formats and
     * re-parses it. It returns true while the current time is not after that instant, so the exact
     * expiry second still counts. A null, blank or unparseable value gives false, and a parse
     * failure is only printed.
     */
    public boolean isVip() {
        if(mVipExpireDate != null && !mVipExpireDate.trim().isEmpty())
        {
            try {
                SimpleDateFormat sdf=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                String expireDay=sdf.format(sdf.parse(mVipExpireDate.trim()));
                Date left=sdf.parse(expireDay);
                Date today = new Date();
                return !today.after(left);

            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        return false;

    }

    /**
     * Runs the same parse as isVip and returns only the yyyy-MM-dd part of the expiry. A null,
     * blank or unparseable value gives an empty string.
     */
    public String getVip_Y_M_D(){
        if(mVipExpireDate != null && !mVipExpireDate.trim().isEmpty())
        {
            try {
                SimpleDateFormat sdf1=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                SimpleDateFormat sdf2 =new SimpleDateFormat("yyyy-MM-dd");
                String expireDay=sdf1.format(sdf1.parse(mVipExpireDate.trim()));
                String Y_M_D=(sdf2.format(sdf1.parse(expireDay)));
                return Y_M_D;

            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        return "";

    }

    /**
     * Shorthand for the two-argument form, with the age passed through the localized age format.
     */
    public String getFormattedNameAndAge(Context context) {
        return getFormattedNameAndAge(context, true);
    }

    /**
     * Joins name and age as "name, age". With includeAge the age first goes through
     * getFormattedAge, otherwise it is used raw, so name "X" and age "30" give "X, 30" when
     * includeAge is false. Only an age gives the age alone, only a name gives the name, and
     * neither gives an empty string. Validity is whatever GeneralHelper.isValidString accepts.
     */
    public String getFormattedNameAndAge(Context context, boolean includeAge) {
        String NameAndAge = "";
        if (GeneralHelper.isValidString(this.mAge)) {
            if(includeAge)
                NameAndAge = getFormattedAge(context);
            else
                NameAndAge = this.mAge;
        }
        if (GeneralHelper.isValidString(this.mName) && GeneralHelper.isValidString(this.mAge)) {
            NameAndAge = this.mName + ", " + NameAndAge;
        } else if (GeneralHelper.isValidString(this.mName)) {
            NameAndAge = this.mName;
        }

        return NameAndAge;
    }

    /**
     * Inserts mAge into the general_x_age string resource with String.format. Returns an empty
     * string when GeneralHelper.isValidString rejects the age.
     */
    public String getFormattedAge(Context context) {
        String age = "";
        if (GeneralHelper.isValidString(this.mAge))
            age = String.format(context.getResources().getString(
                    R.string.general_x_age), this.mAge);
        return age;
    }

    /**
     * Falls back to a pronoun string resource when there is no usable name. The pronoun follows
     * the gender of AppGlobal.mMember(), not of this member. A trimmed, lower-cased "female" there
     * selects general_he, and any other value or null selects general_she.
     */
    public String getNameNoBlank(Context context) {
        String name = "";
        if (GeneralHelper.isValidString(this.mName)) {
            name = this.mName;
        }else
        {
            String pronoun = "";
            if (AppGlobal.mMember().mGender != null && AppGlobal.mMember().mGender.trim().toLowerCase().equals("female"))
                pronoun = context.getResources().getString(R.string.general_he);
            else
                pronoun = context.getResources().getString(R.string.general_she);
            name = pronoun;
        }
        return name;
    }

    /**
     * Returns the localized female or male label when isFemale or isMale matches. Any other gender
     * text is returned trimmed.
     */
    public String getGenderName(Context context){
        if(isFemale()){
            return context.getResources().getString(R.string.general_female);
        }else if (isMale()){
            return context.getResources().getString(R.string.general_male);
        }
        return mGender.trim();
    }



    /**
     * Lower-cases but does not trim, so "Female" matches while " female" does not. isMale follows
     * the same rule.
     */
    public boolean isFemale() {
        return mGender != null && mGender.toLowerCase().equals("female");
    }

    public boolean isMale() {
        return mGender != null && mGender.toLowerCase().equals("male");
    }

    // contact data
    public String getmFaceBookDisplay(String defaultValue){
        // Each contact getter returns its field when GeneralHelper.isValidString accepts it, and
        // otherwise the caller's defaultValue. The caller decides what an empty channel shows.
        return GeneralHelper.isValidString(this.mFaceBook) ? this.mFaceBook : defaultValue;
    }

    public String getmWhatsAppDisplay(String defaultValue){
        return GeneralHelper.isValidString(this.mWhatsApp) ? this.mWhatsApp : defaultValue;
    }

    public String getmWeChatDisplay(String defaultValue){
        return GeneralHelper.isValidString(this.mWeChat) ? this.mWeChat : defaultValue;
    }

    public String getmLineDisplay(String defaultValue){
        return GeneralHelper.isValidString(this.mLine) ? this.mLine : defaultValue;
    }

    public String getmWeiboDisplay(String defaultValue){
        return GeneralHelper.isValidString(this.mWeibo) ? this.mWeibo : defaultValue;
    }

    public String getmInstagramDisplay(String defaultValue){
        return GeneralHelper.isValidString(this.mInstagram) ? this.mInstagram : defaultValue;
    }

    public String getmPhoneDisplay(String defaultValue){
        return GeneralHelper.isValidString(this.mPhone) ? this.mPhone : defaultValue;
    }

    public String getmCountryCode(String defaultValue){
        return GeneralHelper.isValidString(this.mCountryCode) ? this.mCountryCode : defaultValue;
    }

    /**
     * Reorders a dash-separated birthday from year-month-day to month/day/year, so "YYYY-MM-DD"
     * becomes "MM/DD/YYYY". Null, the literal text "null" and values without a dash come back
     * unchanged.
     */
    public String getBirthdayDMY(){
        // 優先依據  mBirthday 判斷
        String formatBirthday = this.mBirthday;
        if(formatBirthday != null && !formatBirthday.equals("null") && formatBirthday.contains("-")){
            // yyyy-mm-dd to  mm/dd/yyyy
            String[] splitStr = formatBirthday.split("-");
            String yearStr = splitStr[0];
            String monthStr = splitStr[1];
            String dayStr = splitStr[2];

            formatBirthday = monthStr + "/"+ dayStr +"/"+ yearStr;


        }
        return formatBirthday;
    }

    public String getPhoto(){
        return this.mPhoto;
    }

    /**
     * Swaps every "_s1" in the photo path for "_s2", so "abc_s1.jpg" becomes "abc_s2.jpg". A path
     * without the marker is returned unchanged, and getPhotoS1 does the reverse swap.
     */
    public String getPhotoS2(){
        return this.getPhoto().replace("_s1", "_s2");
    }

    public String getPhotoS1(){
        return this.getPhoto().replace("_s2", "_s1");
    }


    /**
     * Maps each entry of Constant.contactArr to its contact field, comparing without case. The
     * array entry itself is the key, so the map keeps the array's spelling. Entries matching none
     * of the seven listed types are left out, since mWeibo is not among those fields. Matched
     * values may be null.
     */
    public HashMap<String, String> getContactDataMap(){
        HashMap<String, String >contactDataMap = new HashMap<>();
        for(String type : Constant.contactArr){
            if(type.equalsIgnoreCase("facebook")){
                contactDataMap.put(type, this.mFaceBook);
            }else if(type.equalsIgnoreCase("whatsApp")){
                contactDataMap.put(type, this.mWhatsApp);
            }else if(type.equalsIgnoreCase("weChat")){
                contactDataMap.put(type, this.mWeChat);
            }else if(type.equalsIgnoreCase("line")){
                contactDataMap.put(type, this.mLine);
            }else if(type.equalsIgnoreCase("phone")){
                contactDataMap.put(type, this.mPhone);
            }else if(type.equalsIgnoreCase("instagram")){
                contactDataMap.put(type, this.mInstagram);
            }else if(type.equalsIgnoreCase("email")){
                contactDataMap.put(type, this.mEmail);
            }
        }
        return contactDataMap;
    }

    /**
     * Writes status into the contact field whose type matches case-insensitively, from the same
     * seven types getContactDataMap reads, so "EMAIL" replaces mEmail. An unmatched type changes
     * nothing.
     */
    public void updateContactStatusWWithType(String type, String status){
        if(type.equalsIgnoreCase("facebook")){
            this.mFaceBook = status;
        }else if(type.equalsIgnoreCase("whatsApp")){
            this.mWhatsApp = status;
        }else if(type.equalsIgnoreCase("weChat")){
            this.mWeChat = status;
        }else if(type.equalsIgnoreCase("line")){
            this.mLine = status;
        }else if(type.equalsIgnoreCase("phone")){
            this.mPhone = status;
        }else if(type.equalsIgnoreCase("instagram")){
            this.mInstagram = status;
        }else if(type.equalsIgnoreCase("email")){
            this.mEmail = status;
        }
    }

    /**
     * Copies the display-contact JSON array into a string array of the same length. An element
     * that is not a String causes a caught cast failure and leaves that slot null. A null array
     * gives an empty array.
     */
    public String[] getArDisplayContactInArr(){
        if(this.mArDisplayContact != null){
            String[] stringArr = new String[this.mArDisplayContact.length()];
            for(int i = 0; i < this.mArDisplayContact.length(); i++){

                try {
                    stringArr[i] = (String)this.mArDisplayContact.get(i);
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
            return stringArr;
        }

        return new String[0];
    }

    /**
     * Not read elsewhere in this class and not kept by toMapV2 or the parcel. It starts false for
     * every new member.
     */
    public boolean isSelected = false;
}
