/*
 * Runs the own-profile screen as a cycle of load, show, edit and save around one working copy,
 * mMember. onCreate builds the row views, fills them from the preview and asks for the profile;
 * the profile callback merges the answer into mMember (and into AppGlobal.mMember() for the own
 * key), sets mIsLoaded and redraws. A row tap opens an editor; onActivityResult turns its result
 * into field/value pairs for saveFields, which allows one request at a time through
 * updatingTypeName. On success the pending values are written locally, the rows redrawn and the
 * profile fetched again; on failure they are dropped.
 */
package com.telroren.app.content.activity.memberprofile;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.InputType;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.telroren.app.R;
import com.telroren.app.content.activity.BlogAddActivity;
import com.telroren.app.content.activity.bottomview.MainContentActivity;
import com.telroren.app.content.activity.chat.PhoneInputPopupActivity;
import com.telroren.app.content.activity.managephoto.MemberPhotoFragment;
import com.telroren.app.content.activity.managephoto.UploadPhotoActivity;
import com.telroren.app.content.activity.memberprofile.edit.CalendarActivity;
import com.telroren.app.content.activity.memberprofile.edit.ChangeEmailActivity;
import com.telroren.app.content.activity.memberprofile.edit.ChangePasswordActivity;
import com.telroren.app.content.activity.memberprofile.edit.LoverCriteriaActivity;
import com.telroren.app.content.activity.memberprofile.edit.ProfileTextEditActivity;
import com.telroren.app.content.activity.memberprofile.edit.TypeSelectionActivity;
import com.telroren.app.content.global.AppBuildInType;
import com.telroren.app.content.global.AppGlobal;
import com.telroren.app.content.global.Constant;
import com.telroren.app.content.helper.AnimationHelper;
import com.telroren.app.content.helper.GeneralHelper;
import com.telroren.app.content.module.Blog;
import com.telroren.app.content.module.Member;
import com.telroren.app.content.module.Photo;
import com.telroren.app.framework.Pixel.AppPixel;
import com.telroren.app.framework.alertview.weDateAlertView;
import com.telroren.app.framework.connection.ETConnection;
import com.telroren.app.request.GroupedApiRequest;
import com.telroren.app.request.MemberRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The member's own profile, the editable twin of MemberProfileActivity. It loads the profile with
 * GroupedApiRequest.doGetMemberProfile (display texts, option keys, photos, latest post) and
 * shows one row per field. A tap opens the field's editor (ProfileTextEditActivity,
 * TypeSelectionActivity, CalendarActivity, LoverCriteriaActivity, PhoneInputPopupActivity or a
 * text alert for contact ids, ChangeEmailActivity, ChangePasswordActivity); the returned value is
 * saved with MemberRequest.updateMemberDetail (/api/Manage/Edit), then the profile is read again
 * for the values the server works out (age, star sign, approval).
 * <p>
 * Extras: "userKey" (own pkey), "signup" (true right after registration or while the server keeps
 * the profile locked): then there is no Up arrow, empty fields ask to be filled in, the tick
 * checks the required fields and opens the main screen, and Back twice leaves the app.
 */
public class SelfProfileActivity extends AppCompatActivity implements GroupedApiRequest.Delegate, MemberRequest.UpdateMemberDetailDelegate {

    /**
     * Each editor's answer is routed by these codes in onActivityResult, so they must stay
     * distinct. The upload-photo code is handled before the result check because that screen's
     * result is not used; the password screen is started without a code.
     */
    private static final int RequestCode_TypeSelection = 1;
    private static final int RequestCode_Calendar = 2;
    private static final int RequestCode_TextEdit = 3;
    private static final int RequestCode_LoverCriteria = 4;
    private static final int RequestCode_ChangeEmail = 5;
    private static final int RequestCode_UploadPhoto = 6;
    private static final int RequestCode_PhoneInput = 7;
    private static final int RequestCode_BlogAdd = 8;

    /**
     * Preview cache keyed by pkey, filled by the screens that open this one, shown until the
     * profile arrives. The entry for the shown key is dropped in onDestroy.
     */
    private static Map<String, Member> tmpData = new LinkedHashMap<>();

    /**
     * A null member is ignored; a second member with the same pkey replaces the first entry. The
     * map is static, so an entry outlives the screen that stored it until an instance showing that
     * key is destroyed.
     */
    public static void setTempMemberData(Member member) {
        if (member != null) tmpData.put(member.mPkey, member);
    }

    /**
     * Returns a fresh empty Member rather than null when no preview exists, so initVar can pass
     * the result to setProfileInfo without a null check.
     */
    private static Member getTempMemberData(String memberKey) {
        if (memberKey != null && tmpData.containsKey(memberKey)) return tmpData.get(memberKey);
        return new Member();
    }

    private static void removeTempMemberData(String memberKey) {
        if (memberKey != null) tmpData.remove(memberKey);
    }

    // Row kinds: which editor a tap opens.
    private static final int KIND_HEADER = 0;
    /**
     * KIND_SHOW rows get a value view but no click listener in buildRows, so they are read-only;
     * KIND_HEADER rows get neither and carry an empty field.
     */
    private static final int KIND_TEXT = 1;
    private static final int KIND_SINGLE = 2;
    private static final int KIND_MULTI = 3;
    private static final int KIND_DATE = 4;
    private static final int KIND_SHOW = 5;
    private static final int KIND_LOVER = 6;
    private static final int KIND_CONTACT = 7;
    private static final int KIND_EMAIL = 8;
    private static final int KIND_PASSWORD = 9;

    /**
     * One line of the profile. For the option fields the field name is both the Manage/Edit key
     * and the TypeSelectionActivity typeName.
     */
    private static class ProfileRow {
        /**
         * field is the key into mRowValues and the name passed to getFieldKey, getFieldDisplay,
         * applyValue and the editors; required marks the rows finishSignup checks and the single
         * choices that cannot be cleared.
         */
        final String field;
        final String label;
        final int kind;
        final boolean required;

        ProfileRow(String field, String label, int kind, boolean required) {
            this.field = field;
            this.label = label;
            this.kind = kind;
            this.required = required;
        }
    }

    /**
     * mRows keeps the on-screen order, which showProfile and finishSignup walk. mRowValues maps a
     * field to its value TextView; headers are not in it, and a repeated field name would keep
     * only the last view.
     */
    private final ArrayList<ProfileRow> mRows = new ArrayList<>();
    private final Map<String, TextView> mRowValues = new HashMap<>();

    /**
     * The copy shown and edited here, separate from AppGlobal.mMember(); changes reach the global
     * member only through the isOwnProfile branches.
     */
    private Member mMember = new Member();
    private String mMemberKey;
    private boolean isSignup = false;
    /**
     * False until the first profile arrives. While false, rows show the loading text, taps open no
     * editor, the sign-up tick is refused, and a load failure closes the screen.
     */
    private boolean mIsLoaded = false;
    private Blog mLatestBlog;

    private GroupedApiRequest mGroupedApiRequest;
    private MemberRequest mUpdateMemberRequest;

    /**
     * Field of the edit being sent; only one edit runs at a time.
     */
    private String updatingTypeName = "";
    /**
     * Parallel arrays of the edit in flight: displays[i] is the display text for pairs[i]. They
     * stay set until one of the two update callbacks clears them.
     */
    private String[][] mPendingPairs;
    private String[] mPendingDisplays;

    /**
     * Row placeholders read once in initVar: loading, nothing entered, and the sign-up request to
     * fill in.
     */
    private String strLoading = "";
    private String strNotEnter = "";
    private String strPlsFillIn = "";

    private View profileLoadingView, profileContentView, progressSubmitting;
    private LinearLayout profileFieldContainer;
    private TextView tvNameAndAge, tvLocation, tvBlog, tvPhotoIndicator;
    private ViewPager mPager;
    private ImageView ivNoPhoto;
    /**
     * urls is compared with the new list in initMemberPhoto to decide whether the pager is
     * rebuilt; the adapter reads arPhotos and urls when it creates a page.
     */
    private ArrayList<Photo> arPhotos = new ArrayList<>();
    private ArrayList<String> urls = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_self_profile);

        // Order matters: buildRows needs profileFieldContainer from findViewById, and showProfile
        // needs both the row map from buildRows and the preview member from initVar. mIsLoaded is
        // still false here, so every row shows the loading text.
        findViewById();
        initVar();
        setupAppBar();
        buildRows();
        showProfile();
        setupListener();

        // The content stays hidden until didGroupedApiRequestGetMemberProfileFinished swaps the
        // two views.
        profileLoadingView.setVisibility(View.VISIBLE);
        profileContentView.setVisibility(View.GONE);
        mGroupedApiRequest.doGetMemberProfile(mMemberKey);
    }

    private void findViewById() {
        profileLoadingView = findViewById(R.id.profileLoadingView);
        profileContentView = findViewById(R.id.profileContentView);
        progressSubmitting = findViewById(R.id.progress_submitting);
        profileFieldContainer = (LinearLayout) findViewById(R.id.profileFieldContainer);
        tvNameAndAge = (TextView) findViewById(R.id.tvNameAndAge);
        tvLocation = (TextView) findViewById(R.id.tvLocation);
        tvBlog = (TextView) findViewById(R.id.tvBlog);
        tvPhotoIndicator = (TextView) findViewById(R.id.tvPhotoIndicator);
        mPager = (ViewPager) findViewById(R.id.VPMemberPhoto);
        ivNoPhoto = (ImageView) findViewById(R.id.ivNoPhoto);
    }

    /**
     * The key defaults to the signed-in member. The preview (the caller's copy of the own member)
     * fills the rows until the server answers.
     */
    private void initVar() {
        // Reads the extras, the placeholder strings and both request objects, then seeds mMember
        // from the preview.
        Intent intent = getIntent();
        isSignup = intent.getBooleanExtra("signup", false);
        mMemberKey = intent.getStringExtra("userKey");
        // A missing or blank key (for example "  ") falls back to the signed-in member's pkey.
        if (mMemberKey == null || mMemberKey.trim().isEmpty()) {
            mMemberKey = AppGlobal.mMember().mPkey;
        }

        strLoading = getResources().getString(R.string.profile_not_disclosed_loading);
        strNotEnter = getResources().getString(R.string.profile_not_enter);
        strPlsFillIn = getResources().getString(R.string.profile_fill_in);

        // Both requests report back to this activity; onDestroy clears the two delegate fields
        // again.
        mGroupedApiRequest = new GroupedApiRequest(this);
        mGroupedApiRequest.mDelegate = this;

        mUpdateMemberRequest = new MemberRequest(this);
        mUpdateMemberRequest.mUpdateDelegate = this;

        // With no stored preview this is an empty Member, so the rows simply wait for the server.
        Member preview = getTempMemberData(mMemberKey);
        mMember.setProfileInfo(preview, Member.SET_PROFILE_ACTION_LOGIN);
        // Keeps mMember tied to the key even when the preview carried no pkey.
        if (mMember.mPkey == null) mMember.mPkey = mMemberKey;
        // A list entry carries contact states, not ids, so the ids come from the own member.
        if (isOwnProfile()) copyContact(AppGlobal.mMember(), mMember);
    }

    /**
     * Decides whether loaded and saved values are also written into AppGlobal.mMember() and stored
     * with Member.SaveProfile.
     */
    private boolean isOwnProfile() {
        return mMemberKey != null && mMemberKey.equals(AppGlobal.mMember().mPkey);
    }

    private void setupAppBar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayShowTitleEnabled(false);
        // In sign-up mode there is no Up arrow, and onOptionsItemSelected ignores home as well.
        if (!isSignup) actionBar.setDisplayHomeAsUpEnabled(true);

        TextView toolbarTitle = (TextView) findViewById(R.id.my_toolbar_title);
        toolbarTitle.setText(getResources().getString(R.string.self_profile_title));

        findViewById(R.id.tvSignupHint).setVisibility(isSignup ? View.VISIBLE : View.GONE);
    }

    private void setupListener() {
        // One listener serves the manage-photo link and the empty-photo placeholder, both opening
        // the upload screen.
        View.OnClickListener photoListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(SelfProfileActivity.this, UploadPhotoActivity.class);
                startActivityForResult(intent, RequestCode_UploadPhoto);
            }
        };
        findViewById(R.id.tvManagePhoto).setOnClickListener(photoListener);
        ivNoPhoto.setOnClickListener(photoListener);

        findViewById(R.id.rlBlog).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openBlogAdd();
            }
        });

        // Keeps the "n/total" indicator in step with swipes.
        mPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                showPageIndicator(position);
            }
        });
    }

    // region Rows

    /**
     * Contact rows follow Constant.contactArr, except e-mail, which is the account row.
     */
    private void buildRows() {
        // Clearing first lets buildRows run again without doubling the rows.
        mRows.clear();
        mRows.add(new ProfileRow("", getString(R.string.self_profile_section_basic), KIND_HEADER, false));
        mRows.add(new ProfileRow("name", getString(R.string.self_profile_name), KIND_TEXT, true));
        mRows.add(new ProfileRow("gender", getString(R.string.self_profile_gender), KIND_SINGLE, true));
        mRows.add(new ProfileRow("birthday", getString(R.string.profile_birthday), KIND_DATE, true));
        mRows.add(new ProfileRow("horoscope", getString(R.string.self_profile_horoscope), KIND_SHOW, false));
        mRows.add(new ProfileRow("displayLocation", getString(R.string.self_profile_location), KIND_SINGLE, true));
        mRows.add(new ProfileRow("height", getString(R.string.self_profile_height), KIND_SINGLE, false));
        mRows.add(new ProfileRow("bodyType", getString(R.string.self_profile_body_type), KIND_SINGLE, false));
        mRows.add(new ProfileRow("bloodType", getString(R.string.self_profile_blood_type), KIND_SINGLE, false));
        mRows.add(new ProfileRow("occupation", getString(R.string.self_profile_occupation), KIND_SINGLE, false));
        mRows.add(new ProfileRow("educationLevel", getString(R.string.self_profile_education), KIND_SINGLE, false));
        mRows.add(new ProfileRow("salary", getString(R.string.self_profile_salary), KIND_SINGLE, false));

        mRows.add(new ProfileRow("", getString(R.string.self_profile_section_details), KIND_HEADER, false));
        mRows.add(new ProfileRow("profile", getString(R.string.self_profile_intro), KIND_TEXT, false));
        mRows.add(new ProfileRow("personality", getString(R.string.self_profile_personality), KIND_MULTI, false));
        mRows.add(new ProfileRow("interest", getString(R.string.self_profile_interest), KIND_MULTI, false));
        mRows.add(new ProfileRow("relationship", getString(R.string.self_profile_relationship), KIND_MULTI, false));
        mRows.add(new ProfileRow("smoke", getString(R.string.self_profile_smoke), KIND_SINGLE, false));
        mRows.add(new ProfileRow("religion", getString(R.string.self_profile_religion), KIND_SINGLE, false));

        mRows.add(new ProfileRow("", getString(R.string.self_profile_section_lover), KIND_HEADER, false));
        mRows.add(new ProfileRow("loverCriteria", getString(R.string.self_profile_lover_criteria), KIND_LOVER, false));
        mRows.add(new ProfileRow("ageRange", getString(R.string.self_profile_age_range), KIND_LOVER, false));
        mRows.add(new ProfileRow("heightRange", getString(R.string.self_profile_height_range), KIND_LOVER, false));

        mRows.add(new ProfileRow("", getString(R.string.self_profile_section_contact), KIND_HEADER, false));
        // Order follows Constant.contactArr; an "email" entry in any letter case is skipped here
        // because the account section adds its own e-mail row.
        for (String type : Constant.contactArr) {
            if (type.equalsIgnoreCase("email")) continue;
            mRows.add(new ProfileRow(type, getContactName(type), KIND_CONTACT, false));
        }

        mRows.add(new ProfileRow("", getString(R.string.self_profile_section_account), KIND_HEADER, false));
        mRows.add(new ProfileRow("email", getString(R.string.self_profile_email), KIND_EMAIL, false));
        mRows.add(new ProfileRow("password", getString(R.string.self_profile_password), KIND_PASSWORD, false));

        // Old row views and their map entries are removed so the map matches the views now on
        // screen.
        LayoutInflater inflater = LayoutInflater.from(this);
        profileFieldContainer.removeAllViews();
        mRowValues.clear();
        for (final ProfileRow row : mRows) {
            if (row.kind == KIND_HEADER) {
                View header = inflater.inflate(R.layout.item_self_profile_header, profileFieldContainer, false);
                ((TextView) header.findViewById(R.id.tvSectionTitle)).setText(row.label);
                profileFieldContainer.addView(header);
                continue;
            }
            View rowView = inflater.inflate(R.layout.item_self_profile_row, profileFieldContainer, false);
            ((TextView) rowView.findViewById(R.id.tvRowLabel)).setText(row.label);
            // The value view is registered under the field so showProfile can refresh it without
            // rebuilding rows.
            mRowValues.put(row.field, (TextView) rowView.findViewById(R.id.tvRowValue));
            // The horoscope row is the only KIND_SHOW row; it has no listener, so the star sign
            // cannot be edited here.
            if (row.kind != KIND_SHOW) {
                rowView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        openEditor(row);
                    }
                });
            }
            profileFieldContainer.addView(rowView);
        }
    }

    /**
     * The contact type names its string resource in lower case, as in the chat screen; the raw
     * type is the fallback.
     */
    private String getContactName(String type) {
        // For example "weChat" looks up a string named "wechat"; getIdentifier returns 0 when none
        // exists, and then the raw type is shown.
        int resourceID = getResources().getIdentifier(type.toLowerCase(), "string", getPackageName());
        return resourceID > 0 ? getResources().getString(resourceID) : type;
    }

    private void showProfile() {
        // Redraws the header, every row value and the post preview from mMember and mLatestBlog;
        // it is called after each load, save and returned editor result.
        String nameAndAge = mMember.getFormattedNameAndAge(this);
        tvNameAndAge.setText(TextUtils.isEmpty(nameAndAge) ? getResources().getString(R.string.member_profile_name_blank) : nameAndAge);
        tvLocation.setText(isValid(mMember.mLocation) ? mMember.mLocation.trim() : "");
        tvLocation.setVisibility(isValid(mMember.mLocation) ? View.VISIBLE : View.GONE);

        // Rows without a map entry (headers) are skipped.
        for (ProfileRow row : mRows) {
            TextView valueView = mRowValues.get(row.field);
            if (valueView != null) valueView.setText(getRowText(row));
        }

        // A latest post with approval status "0" is wrapped in the rejected wording; a post
        // without text shows the empty-post prompt.
        if (mLatestBlog != null && isValid(mLatestBlog.mBlogContent)) {
            String content = mLatestBlog.mBlogContent.trim();
            tvBlog.setText("0".equals(mLatestBlog.mApprovalStatus) ? getResources().getString(R.string.self_profile_rejected, content) : content);
        } else {
            tvBlog.setText(getResources().getString(R.string.self_profile_blog_empty));
        }
    }

    private CharSequence getRowText(ProfileRow row) {
        // Until the first profile arrives every row, password included, shows the loading text.
        if (!mIsLoaded) return strLoading;

        String text;
        switch (row.kind) {
            case KIND_TEXT:
                text = getApprovalText(row.field);
                break;
            case KIND_LOVER:
                text = getLoverText(row.field);
                break;
            case KIND_CONTACT:
                text = getContactText(row.field);
                break;
            case KIND_EMAIL:
                text = valueOrEmpty(AppGlobal.mMember().mEmail);
                // A null confirmation flag counts as unconfirmed, so the address is shown with the
                // unconfirmed wording unless the flag is TRUE.
                if (!text.isEmpty() && !Boolean.TRUE.equals(AppGlobal.mMember().mEmailConfirmed)) {
                    text = getResources().getString(R.string.self_profile_email_unconfirmed, text);
                }
                break;
            // The password row returns its fixed wording at once and so skips the empty-value
            // placeholder below.
            case KIND_PASSWORD:
                return getResources().getString(R.string.self_profile_password_change);
            case KIND_SINGLE:
            case KIND_MULTI:
                text = getFieldDisplay(mMember, row.field);
                // The server may send only the key; the option list then gives the text.
                if (text.isEmpty()) text = lookupDisplay(row.field, getFieldKey(mMember, row.field));
                break;
            default:
                text = getFieldDisplay(mMember, row.field);
                break;
        }
        // Any empty result becomes the fill-in request in sign-up mode, otherwise the not-entered
        // text.
        if (text.isEmpty()) return isSignup ? strPlsFillIn : strNotEnter;
        return text;
    }

    /**
     * Name and introduction go through approval: a pending new text is shown with its state.
     */
    private String getApprovalText(String field) {
        // Example: current "Amy", pending "Amie" and approval "1" give the pending wording around
        // "Amie"; with approval "0" the rejected wording. If the pending text equals the current
        // one, only a "0" approval on a non-empty current text adds the rejected wording.
        boolean isName = field.equals("name");
        String current = valueOrEmpty(isName ? mMember.mName : mMember.mInfo).trim();
        String temp = valueOrEmpty(isName ? mMember.mTempName : mMember.mTempProfile).trim();
        String approved = valueOrEmpty(isName ? mMember.mNameApproved : mMember.mProfileApproved);
        if (!temp.isEmpty() && !temp.equals(current)) {
            return getResources().getString(approved.equals("0") ? R.string.self_profile_rejected : R.string.self_profile_pending_approval, temp);
        }
        if (approved.equals("0") && !current.isEmpty()) {
            return getResources().getString(R.string.self_profile_rejected, current);
        }
        return current;
    }

    /**
     * The editor starts from the pending text when there is one, so the member edits what was last
     * sent rather than the approved text.
     */
    private String getEditableText(String field) {
        boolean isName = field.equals("name");
        String temp = valueOrEmpty(isName ? mMember.mTempName : mMember.mTempProfile).trim();
        if (!temp.isEmpty()) return temp;
        return valueOrEmpty(isName ? mMember.mName : mMember.mInfo).trim();
    }

    /**
     * Example: age from "20" and no age to gives the from-only wording with "20"; both empty give
     * "", which getRowText turns into a placeholder. The display text is preferred and the key is
     * looked up only when it is empty.
     */
    private String getLoverText(String field) {
        if (field.equals("loverCriteria")) {
            String text = valueOrEmpty(mMember.mLoverCriteria).trim();
            return text.isEmpty() ? lookupDisplay("loverCriteria", mMember.mLoverCriteriaKey) : text;
        }
        String from, to;
        if (field.equals("ageRange")) {
            from = displayOrLookup(mMember.mAgeFrom, "age", mMember.mAgeFromKey);
            to = displayOrLookup(mMember.mAgeTo, "age", mMember.mAgeToKey);
        } else {
            from = displayOrLookup(mMember.mHeightFrom, "height", mMember.mHeightFromKey);
            to = displayOrLookup(mMember.mHeightTo, "height", mMember.mHeightToKey);
        }
        if (!from.isEmpty() && !to.isEmpty()) return getResources().getString(R.string.self_profile_range, from, to);
        if (!from.isEmpty()) return getResources().getString(R.string.self_profile_range_from, from);
        if (!to.isEmpty()) return getResources().getString(R.string.self_profile_range_to, to);
        return "";
    }

    /**
     * Example: phone "12345678" with country code "1" shows "+1 12345678"; without a usable code
     * only the number is shown. Other contact types show the stored id as is.
     */
    private String getContactText(String type) {
        String value = valueOrEmpty(getFieldKey(mMember, type)).trim();
        if (type.equalsIgnoreCase("phone") && !value.isEmpty() && isValid(mMember.mCountryCode)) {
            return "+" + mMember.mCountryCode.trim() + " " + value;
        }
        return value;
    }

    private String displayOrLookup(String display, String typeName, String key) {
        String text = valueOrEmpty(display).trim();
        return text.isEmpty() ? lookupDisplay(typeName, key) : text;
    }

    /**
     * Text of one key, or of several keys joined by "|", from the server's option lists.
     */
    private String lookupDisplay(String typeName, String key) {
        // Gender keys "female" and "male" (any case) map to fixed strings. Other keys are split on
        // "|" or ",", so "3|7" looks up "3" and "7" under the type and joins the found texts with
        // ", "; parts with no text are skipped, and an empty result falls back to the row
        // placeholder.
        if (!isValid(key)) return "";
        if (typeName.equals("gender")) {
            if (key.equalsIgnoreCase("female")) return getResources().getString(R.string.general_female);
            if (key.equalsIgnoreCase("male")) return getResources().getString(R.string.general_male);
        }
        StringBuilder text = new StringBuilder();
        for (String part : key.split("[|,]")) {
            String value = AppBuildInType.SharedBuildType().getStringValueByKeyWithType(typeName, part.trim());
            if (value.isEmpty()) continue;
            if (text.length() > 0) text.append(", ");
            text.append(value);
        }
        return text.toString();
    }

    // endregion

    // region Member fields

    /**
     * The value stored for a Manage/Edit field: the option key, the date or the text itself.
     */
    private static String getFieldKey(Member m, String field) {
        // Fields without a case ("ageRange", "heightRange", "email", "password" and the headers'
        // "") return null, which finishSignup would count as missing; the only required rows,
        // name, gender, birthday and displayLocation, all have a case.
        switch (field) {
            case "name": return m.mName;
            case "gender": return m.mGender;
            case "birthday": return m.mBirthday;
            case "horoscope": return m.mStar;
            case "displayLocation": return m.mLocationKey;
            case "height": return m.mHeightKey;
            case "bodyType": return m.mBodyTypeKey;
            case "bloodType": return m.mBloodTypeKey;
            case "occupation": return m.mIndustryKey;
            case "educationLevel": return m.mEducationLevelKey;
            case "salary": return m.mSalaryKey;
            case "smoke": return m.mSmokeKey;
            case "religion": return m.mReligionKey;
            case "personality": return m.mPersonalityKey;
            case "interest": return m.mInterestKey;
            case "relationship": return m.mRelationshipKey;
            case "profile": return m.mInfo;
            case "loverCriteria": return m.mLoverCriteriaKey;
            case "ageFrom": return m.mAgeFromKey;
            case "ageTo": return m.mAgeToKey;
            case "heightFrom": return m.mHeightFromKey;
            case "heightTo": return m.mHeightToKey;
            case "facebook": return m.mFaceBook;
            case "whatsApp": return m.mWhatsApp;
            case "weChat": return m.mWeChat;
            case "line": return m.mLine;
            case "weibo": return m.mWeibo;
            case "instagram": return m.mInstagram;
            case "phone": return m.mPhone;
            case "countryCode": return m.mCountryCode;
            default: return null;
        }
    }

    /**
     * Gender always goes through lookupDisplay. Fields without their own display text fall to
     * getFieldKey, so birthday shows the stored date and horoscope the stored star sign. The
     * result is trimmed and never null.
     */
    private String getFieldDisplay(Member m, String field) {
        String value;
        switch (field) {
            case "gender":
                return lookupDisplay("gender", m.mGender);
            case "displayLocation": value = m.mLocation; break;
            case "height": value = m.mHeight; break;
            case "bodyType": value = m.mBodyType; break;
            case "bloodType": value = m.mBloodType; break;
            case "occupation": value = m.mIndustry; break;
            case "educationLevel": value = m.mEducationLevel; break;
            case "salary": value = m.mSalary; break;
            case "smoke": value = m.mSmoke; break;
            case "religion": value = m.mReligion; break;
            case "personality": value = m.mPersonality; break;
            case "interest": value = m.mInterest; break;
            case "relationship": value = m.mRelationship; break;
            default: value = getFieldKey(m, field); break;
        }
        return valueOrEmpty(value).trim();
    }

    /**
     * Stores a saved value in a member: the key (or text) and, for option fields, its display text.
     */
    private static void applyValue(Member m, String field, String key, String display) {
        // The display argument is used only for option fields and lover criteria; name, gender,
        // birthday, profile and contact fields store the key alone. An unknown field changes
        // nothing.
        switch (field) {
            case "name": m.mName = key; break;
            case "gender": m.mGender = key; break;
            case "birthday": m.mBirthday = key; break;
            case "displayLocation": m.mLocationKey = key; m.mLocation = display; break;
            case "height": m.mHeightKey = key; m.mHeight = display; break;
            case "bodyType": m.mBodyTypeKey = key; m.mBodyType = display; break;
            case "bloodType": m.mBloodTypeKey = key; m.mBloodType = display; break;
            case "occupation": m.mIndustryKey = key; m.mIndustry = display; break;
            case "educationLevel": m.mEducationLevelKey = key; m.mEducationLevel = display; break;
            case "salary": m.mSalaryKey = key; m.mSalary = display; break;
            case "smoke": m.mSmokeKey = key; m.mSmoke = display; break;
            case "religion": m.mReligionKey = key; m.mReligion = display; break;
            case "personality": m.mPersonalityKey = key; m.mPersonality = display; break;
            case "interest": m.mInterestKey = key; m.mInterest = display; break;
            case "relationship": m.mRelationshipKey = key; m.mRelationship = display; break;
            case "profile": m.mInfo = key; break;
            case "loverCriteria": m.mLoverCriteriaKey = key; m.mLoverCriteria = display; break;
            case "ageFrom": m.mAgeFromKey = key; m.mAgeFrom = display; break;
            case "ageTo": m.mAgeToKey = key; m.mAgeTo = display; break;
            case "heightFrom": m.mHeightFromKey = key; m.mHeightFrom = display; break;
            case "heightTo": m.mHeightToKey = key; m.mHeightTo = display; break;
            case "facebook": m.mFaceBook = key; break;
            case "whatsApp": m.mWhatsApp = key; break;
            case "weChat": m.mWeChat = key; break;
            case "line": m.mLine = key; break;
            case "weibo": m.mWeibo = key; break;
            case "instagram": m.mInstagram = key; break;
            case "phone": m.mPhone = key; break;
            case "countryCode": m.mCountryCode = key; break;
            default: break;
        }
    }

    /**
     * setProfileInfo leaves the contact ids alone, so they are copied here when present.
     */
    private static void copyContact(Member from, Member to) {
        // A null id in the source leaves the target's id as it was, and the country code is copied
        // only when non-blank. The can-edit flag is only ever raised to true here, never lowered.
        if (from == null) return;
        if (from.mFaceBook != null) to.mFaceBook = from.mFaceBook;
        if (from.mWhatsApp != null) to.mWhatsApp = from.mWhatsApp;
        if (from.mWeChat != null) to.mWeChat = from.mWeChat;
        if (from.mLine != null) to.mLine = from.mLine;
        if (from.mWeibo != null) to.mWeibo = from.mWeibo;
        if (from.mInstagram != null) to.mInstagram = from.mInstagram;
        if (from.mPhone != null) to.mPhone = from.mPhone;
        if (isValid(from.mCountryCode)) to.mCountryCode = from.mCountryCode;
        if (from.mCanEditCountryCode != null && from.mCanEditCountryCode) to.mCanEditCountryCode = true;
    }

    /**
     * Treats null, blank and the literal text "null" alike as no value.
     */
    private static boolean isValid(String value) {
        return value != null && !value.trim().isEmpty() && !value.equals("null");
    }

    private static String valueOrEmpty(String value) {
        return isValid(value) ? value : "";
    }

    // endregion

    // region Editors

    private void openEditor(ProfileRow row) {
        // Before the first load mMember holds only the preview, so edits are not started.
        if (!mIsLoaded) return;

        Intent intent;
        switch (row.kind) {
            case KIND_TEXT:
                intent = new Intent(this, ProfileTextEditActivity.class);
                intent.putExtra("typeName", row.field);
                intent.putExtra("typeTitle", row.label);
                intent.putExtra("displayVal", getEditableText(row.field));
                intent.putExtra("valApproved", valueOrEmpty(row.field.equals("name") ? mMember.mNameApproved : mMember.mProfileApproved));
                startActivityForResult(intent, RequestCode_TextEdit);
                break;
            case KIND_SINGLE:
            case KIND_MULTI:
                intent = new Intent(this, TypeSelectionActivity.class);
                intent.putExtra("typeName", row.field);
                // An unset key is sent as "", and TypeSelectionActivity's answer is later compared
                // with the same valueOrEmpty form.
                intent.putExtra("typeKey", valueOrEmpty(getFieldKey(mMember, row.field)));
                intent.putExtra("typeTitle", row.label);
                // An optional single choice can be cleared again.
                if (row.kind == KIND_SINGLE && !row.required) {
                    intent.putExtra("emptySelectionVal", getResources().getString(R.string.self_profile_not_say));
                }
                startActivityForResult(intent, RequestCode_TypeSelection);
                break;
            case KIND_DATE:
                intent = new Intent(this, CalendarActivity.class);
                intent.putExtra("typeName", row.field);
                // CalendarActivity reads only yyyy-MM-dd.
                String birthday = valueOrEmpty(mMember.mBirthday).trim();
                // For example "1990-5-3" is passed on, while "1990/05/03" or an empty birthday
                // sends "".
                intent.putExtra("typeVal", birthday.matches("\\d{4}-\\d{1,2}-\\d{1,2}") ? birthday : "");
                intent.putExtra("typeTitle", row.label);
                startActivityForResult(intent, RequestCode_Calendar);
                break;
            case KIND_LOVER:
                intent = new Intent(this, LoverCriteriaActivity.class);
                // The loop pairs displays[i] with LoverCriteriaActivity.FIELDS[i], so FIELDS must
                // name these five fields in this same order; the keys themselves come from
                // getFieldKey by name.
                String[] displays = {mMember.mLoverCriteria, mMember.mAgeFrom, mMember.mAgeTo, mMember.mHeightFrom, mMember.mHeightTo};
                for (int i = 0; i < LoverCriteriaActivity.FIELDS.length; i++) {
                    String field = LoverCriteriaActivity.FIELDS[i];
                    intent.putExtra(field + "Key", valueOrEmpty(getFieldKey(mMember, field)));
                    intent.putExtra(field + "Val", valueOrEmpty(displays[i]));
                }
                startActivityForResult(intent, RequestCode_LoverCriteria);
                break;
            case KIND_CONTACT:
                editContact(row);
                break;
            case KIND_EMAIL:
                startActivityForResult(new Intent(this, ChangeEmailActivity.class), RequestCode_ChangeEmail);
                break;
            case KIND_PASSWORD:
                // Started without a request code, so nothing on this screen changes when it
                // returns.
                startActivity(new Intent(this, ChangePasswordActivity.class));
                break;
            default:
                break;
        }
    }

    /**
     * The phone number goes through the phone pop-up with its country code; the other ids through
     * a text alert. A blank id clears the field.
     */
    private void editContact(final ProfileRow row) {
        // The phone row opens the pop-up with the current country code; its answer arrives under
        // RequestCode_PhoneInput.
        if (row.field.equalsIgnoreCase("phone")) {
            Intent intent = new Intent(this, PhoneInputPopupActivity.class);
            intent.putExtra("defCode", valueOrEmpty(mMember.mCountryCode));
            // The code can be changed when the member is flagged for it or has no code yet.
            intent.putExtra("canEditCountryCode", mMember.mCanEditCountryCode || !isValid(mMember.mCountryCode));
            startActivityForResult(intent, RequestCode_PhoneInput);
            AnimationHelper.intentEnterSlideDown(this);
            return;
        }

        // Other contact ids are typed into an alert prefilled with the current id; WhatsApp gets
        // the phone keyboard.
        final weDateAlertView alertView = new weDateAlertView(this);
        alertView.setTitle(getResources().getString(R.string.contact_input_popip_title, row.label));
        alertView.setHorizontal(true);
        alertView.addMessage(row.label);
        alertView.addEditText("input");
        EditText editText = alertView.getEditText("input");
        editText.setText(valueOrEmpty(getFieldKey(mMember, row.field)));
        if (row.field.equalsIgnoreCase("whatsApp")) {
            editText.setInputType(InputType.TYPE_CLASS_PHONE);
        }
        alertView.addButton(getResources().getString(R.string.general_cancel), null);
        alertView.addButton(getResources().getString(R.string.general_confirm), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String input = alertView.getEditText("input").getText().toString().trim();
                // An unchanged id sends no request; an emptied one is saved as "" and so clears
                // the field.
                if (!input.equals(valueOrEmpty(getFieldKey(mMember, row.field)))) {
                    saveFields(new String[][]{{row.field, input}}, new String[]{input});
                }
            }
        });
        alertView.show(this);
    }

    /**
     * A rejected post is offered again for correction; otherwise a new post starts empty.
     */
    private void openBlogAdd() {
        Intent intent = new Intent(this, BlogAddActivity.class);
        // Only a rejected post with text is handed back for correction, with approval "0" so the
        // editor can show its state.
        if (mLatestBlog != null && "0".equals(mLatestBlog.mApprovalStatus) && isValid(mLatestBlog.mBlogContent)) {
            intent.putExtra("displayVal", mLatestBlog.mBlogContent.trim());
            intent.putExtra("valApproved", "0");
        }
        startActivityForResult(intent, RequestCode_BlogAdd);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        // The photo screen sets no result; its changes are read back from the server.
        if (requestCode == RequestCode_UploadPhoto) {
            // Every return from the photo screen, cancelled or not, reloads the profile, which
            // rebuilds the pager only if the photo list changed.
            mGroupedApiRequest.doGetMemberProfile(mMemberKey);
            return;
        }
        // A cancelled or data-less result from any other editor leaves everything as it was.
        if (resultCode != RESULT_OK || intent == null) return;

        switch (requestCode) {
            case RequestCode_TypeSelection: {
                String field = intent.getStringExtra("typeName");
                String key = valueOrEmpty(intent.getStringExtra("typeKey"));
                String val = valueOrEmpty(intent.getStringExtra("typeVal"));
                // Saves only when the key differs from the stored one, so "" versus an unset key
                // is no change; the selection's display text is stored with it.
                if (field != null && !key.equals(valueOrEmpty(getFieldKey(mMember, field)))) {
                    saveFields(new String[][]{{field, key}}, new String[]{val});
                }
                break;
            }
            case RequestCode_Calendar: {
                String val = valueOrEmpty(intent.getStringExtra("typeVal"));
                // An empty date is ignored, as is the same date picked again.
                if (!val.isEmpty() && !val.equals(valueOrEmpty(mMember.mBirthday))) {
                    saveFields(new String[][]{{"birthday", val}}, new String[]{val});
                }
                break;
            }
            case RequestCode_TextEdit: {
                String field = intent.getStringExtra("typeName");
                String val = valueOrEmpty(intent.getStringExtra("typeVal"));
                // Name and introduction are sent even when unchanged, as long as the field name
                // came back.
                if (field != null) {
                    saveFields(new String[][]{{field, val}}, new String[]{val});
                }
                break;
            }
            case RequestCode_LoverCriteria: {
                // All five lover values go in one request, so the screen's blanks clear the
                // matching criteria.
                int size = LoverCriteriaActivity.FIELDS.length;
                String[][] pairs = new String[size][2];
                String[] displays = new String[size];
                for (int i = 0; i < size; i++) {
                    String field = LoverCriteriaActivity.FIELDS[i];
                    pairs[i][0] = field;
                    pairs[i][1] = valueOrEmpty(intent.getStringExtra(field + "Key"));
                    displays[i] = valueOrEmpty(intent.getStringExtra(field + "Val"));
                }
                saveFields(pairs, displays);
                break;
            }
            case RequestCode_PhoneInput: {
                String code = valueOrEmpty(intent.getStringExtra("countryCode")).trim();
                String phone = valueOrEmpty(intent.getStringExtra("phone")).trim();
                // Code and number are saved together, with "countryCode" first, which makes it the
                // updatingTypeName of this edit.
                saveFields(new String[][]{{"countryCode", code}, {"phone", phone}}, new String[]{code, phone});
                break;
            }
            case RequestCode_ChangeEmail:
                // ChangeEmailActivity has already stored the new address on the member.
                showProfile();
                break;
            case RequestCode_BlogAdd: {
                String content = intent.getStringExtra("blogContent");
                if (isValid(content)) {
                    // The post is shown locally without reloading; a null approval status keeps
                    // showProfile from adding the rejected wording.
                    if (mLatestBlog == null) mLatestBlog = new Blog();
                    mLatestBlog.mBlogContent = content;
                    mLatestBlog.mApprovalStatus = null;
                    showProfile();
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * Sends one edit. A second edit while one is pending is refused with a "try later" alert,
     * as in MemberProfileActivity.
     */
    private void saveFields(String[][] pairs, String[] displays) {
        // A non-empty updatingTypeName means a request is still out; the new edit is dropped, not
        // queued, and the member must make it again.
        if (!updatingTypeName.isEmpty()) {
            new weDateAlertView(this)
                    .setTitle(R.string.Activity_Msg_Alert_Title)
                    .addMessage(R.string.Connection_Fail_Message_TryLater)
                    .addButton(R.string.general_confirm, null)
                    .show(this);
            return;
        }
        // The first pair's field marks the request as busy; the pending arrays let the success
        // callback store what was sent.
        updatingTypeName = pairs[0][0];
        mPendingPairs = pairs;
        mPendingDisplays = displays;
        showProgress();
        mUpdateMemberRequest.updateMemberDetail(pairs);
    }

    @Override
    public void didMemberRequest_UpdateMemberDetailFinished() {
        // The server accepted the edit, so the sent keys and display texts are written into
        // mMember, and for the own key into the global member, which is then stored.
        hideProgress();
        if (mPendingPairs != null) {
            for (int i = 0; i < mPendingPairs.length; i++) {
                applyValue(mMember, mPendingPairs[i][0], mPendingPairs[i][1], mPendingDisplays[i]);
                if (isOwnProfile()) applyValue(AppGlobal.mMember(), mPendingPairs[i][0], mPendingPairs[i][1], mPendingDisplays[i]);
            }
            if (isOwnProfile()) Member.SaveProfile(this, AppGlobal.mMember());
        }
        // The busy mark is cleared before the reload, so the member can start another edit while
        // the refreshed profile is on its way.
        updatingTypeName = "";
        mPendingPairs = null;
        mPendingDisplays = null;
        showProfile();

        // Age, star sign and approval state are worked out by the server.
        mGroupedApiRequest.doGetMemberProfile(mMemberKey);
    }

    @Override
    public void didMemberRequest_UpdateMemberDetail_Error(MemberRequest request, int reqType, String message, ETConnection.ConnectionErrorType errorType, int statusCode) {
        // The pending values are thrown away without touching mMember, so the rows keep showing
        // the old values. No alert appears when GeneralHelper.isForceReLogin handles the error.
        hideProgress();
        updatingTypeName = "";
        mPendingPairs = null;
        mPendingDisplays = null;
        if (!GeneralHelper.isForceReLogin(this, errorType, statusCode)) {
            AppGlobal.showAlertConfirmOnly(this, AppGlobal.showErrorMeesageWithType(this, message, errorType, this, request, reqType, statusCode), null);
        }
    }

    // endregion

    // region Profile loading

    /**
     * The first answer swaps the loading view for the content; later answers (after an edit or
     * the photo screen) only refresh the rows. The own member is updated too, so other screens
     * show the new values.
     */
    @Override
    public void didGroupedApiRequestGetMemberProfileFinished(String errorMessage, Member myProfile, Member editProfile,
                                                             Blog blog, ArrayList<Photo> arrPhotos, Member contactInfo) {
        // An answer arriving while the screen is closing is ignored.
        if (isFinishing()) return;

        // A missing profile on the first load ends in an alert that closes the screen; after that,
        // a missing profile leaves what is shown.
        if (myProfile == null) {
            if (!mIsLoaded) {
                AppGlobal.showAlertConfirmOnly(this, errorMessage, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        SelfProfileActivity.this.finish();
                    }
                });
            }
            return;
        }

        // Merge order: the viewed profile first, then gender and contact ids, which setProfileInfo
        // is not relied on to carry, then the edit profile on top with its option keys and pending
        // texts.
        mMember.setProfileInfo(myProfile, Member.SET_PROFILE_ACTION_VIEW_PROFILE);
        if (myProfile.mGender != null) mMember.mGender = myProfile.mGender;
        copyContact(myProfile, mMember);
        if (editProfile != null) {
            mMember.setProfileInfo(editProfile, Member.SET_PROFILE_ACTION_EDIT_PROFILE);
        }
        // An empty temp text means nothing waits for approval any more.
        if (editProfile != null && editProfile.mTempName == null) mMember.mTempName = null;
        if (editProfile != null && editProfile.mTempProfile == null) mMember.mTempProfile = null;

        // The global member gets the same merges and the same pending texts, and is stored so
        // other screens start from the new values.
        if (isOwnProfile()) {
            Member me = AppGlobal.mMember();
            me.setProfileInfo(myProfile, Member.SET_PROFILE_ACTION_VIEW_PROFILE);
            if (editProfile != null) {
                me.setProfileInfo(editProfile, Member.SET_PROFILE_ACTION_EDIT_PROFILE);
                me.mTempName = mMember.mTempName;
                me.mTempProfile = mMember.mTempProfile;
            }
            copyContact(myProfile, me);
            Member.SaveProfile(this, me);
        }

        mLatestBlog = blog;
        // Set before showProfile, so rows leave the loading text and become tappable.
        mIsLoaded = true;

        profileLoadingView.setVisibility(View.GONE);
        profileContentView.setVisibility(View.VISIBLE);

        initMemberPhoto(arrPhotos);
        showProfile();
    }

    @Override
    public void didGroupedApiRequestError(GroupedApiRequest request, int subType, String message, ETConnection.ConnectionErrorType errorType, int errorCode) {
        if (!GeneralHelper.isForceReLogin(this, errorType, errorCode)) {
            // Only a failed profile fetch is reported here; other grouped sub-requests fail
            // silently.
            if (subType == GroupedApiRequest.GroupedApiRequestType_GetMemberProfile) {
                // Without a first profile there is nothing to edit, so the screen closes; a failed
                // refresh keeps what is shown.
                AppGlobal.showAlertConfirmOnly(this, AppGlobal.showErrorMeesageWithType(this, message, errorType, this, request, subType, errorCode), mIsLoaded ? null : new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        SelfProfileActivity.this.finish();
                    }
                });
            }
        }
    }

    /**
     * Pages for the photos not refused ("0"); without any, a tappable placeholder leads to the
     * photo screen. The main photo is kept on the own member, as the photo screen does.
     */
    private void initMemberPhoto(ArrayList<Photo> arrPhoto) {
        // A null list is handled as no photos. Once the fragment manager is destroyed, a new
        // adapter cannot be attached, so nothing is changed.
        if (arrPhoto == null) arrPhoto = new ArrayList<>();
        if (getSupportFragmentManager().isDestroyed()) return;

        ArrayList<Photo> approved = new ArrayList<>();
        ArrayList<String> newUrls = new ArrayList<>();
        for (Photo photo : arrPhoto) {
            // Photos with approval "0" are dropped; a null status counts as shown. For example
            // statuses null, "1" and "0" give two pages.
            if (photo.mApprovalStatus == null || !photo.mApprovalStatus.equals("0")) {
                approved.add(photo);
                newUrls.add(photo.mPhotoURL);
            }
        }

        String mainPhoto = "";
        // The main photo is searched among all photos, refused ones included. Its URL has "_s2."
        // turned into "_s1.", so "abc_s2.jpg" becomes "abc_s1.jpg"; with no main photo an empty
        // string is stored.
        for (Photo photo : arrPhoto) {
            if (Boolean.TRUE.equals(photo.mMainPhoto)) {
                mainPhoto = photo.mPhotoURL.replace("_s2.", "_s1.");
                break;
            }
        }
        if (isOwnProfile()) {
            AppGlobal.mMember().mPhoto = mainPhoto;
            Member.SaveProfile(this, AppGlobal.mMember());
        }
        mMember.mPhoto = mainPhoto;

        // With no page to show the adapter is removed and the placeholder image shown, so a tap
        // leads to the photo screen.
        if (approved.isEmpty()) {
            arPhotos = approved;
            urls = newUrls;
            mPager.setAdapter(null);
            mPager.setVisibility(View.GONE);
            tvPhotoIndicator.setVisibility(View.GONE);
            ivNoPhoto.setVisibility(View.VISIBLE);
            Picasso.with(this).load(GeneralHelper.getEmptyProfileRes()).into(ivNoPhoto);
            return;
        }

        ivNoPhoto.setVisibility(View.GONE);
        mPager.setVisibility(View.VISIBLE);
        // The pager is rebuilt only when the photos changed, so a refresh after an edit keeps the
        // page the member is looking at.
        if (!newUrls.equals(urls) || mPager.getAdapter() == null) {
            arPhotos = approved;
            urls = newUrls;
            mPager.setAdapter(new ImagePagerAdapter(getSupportFragmentManager(), arPhotos.size()));
            mPager.setOffscreenPageLimit(2);
        }
        // Rechecks the indicator for the current page, which also hides it when one photo is left.
        showPageIndicator(mPager.getCurrentItem());
    }

    private void showPageIndicator(int position) {
        // Example: on the first of three photos this shows "1/3"; with one photo it is hidden.
        if (arPhotos.size() > 1) {
            tvPhotoIndicator.setVisibility(View.VISIBLE);
            tvPhotoIndicator.setText((position + 1) + "/" + arPhotos.size());
        } else {
            tvPhotoIndicator.setVisibility(View.GONE);
        }
    }

    // endregion

    // region Sign-up mode and leaving

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Only sign-up mode gets the confirm tick; returning true still shows the menu otherwise
        // empty.
        if (isSignup) {
            getMenuInflater().inflate(R.menu.menu_confirm, menu);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            // In sign-up mode home is consumed without leaving.
            if (!isSignup) finish();
            return true;
        } else if (id == R.id.action_confirm) {
            finishSignup();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Sign-up ends only when every required field has a value and no edit is pending; then the
     * main screen opens in place of this one.
     */
    private void finishSignup() {
        // Refuses before the first load or while a save is out, since mMember may not yet hold the
        // final values.
        if (!mIsLoaded || !updatingTypeName.isEmpty()) {
            new weDateAlertView(this)
                    .setTitle(R.string.Activity_Msg_Alert_Title)
                    .addMessage(R.string.Connection_Fail_Message_TryLater)
                    .addButton(R.string.general_confirm, null)
                    .show(this);
            return;
        }

        StringBuilder missing = new StringBuilder();
        for (ProfileRow row : mRows) {
            // Checks stored keys, not display texts, and gathers every missing label, for example
            // "Name, Birthday", into one alert.
            if (row.required && !isValid(getFieldKey(mMember, row.field))) {
                if (missing.length() > 0) missing.append(", ");
                missing.append(row.label);
            }
        }
        if (missing.length() > 0) {
            new weDateAlertView(this)
                    .setTitle(R.string.Activity_Msg_Alert_Title)
                    .addMessage(getResources().getString(R.string.self_profile_required_missing, missing.toString()))
                    .addButton(R.string.general_confirm, null)
                    .show(this);
            return;
        }

        Intent intent = new Intent(this, MainContentActivity.class);
        // Clears activities above an existing main screen or reuses it instead of stacking a
        // second one, then this screen finishes.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
        finish();
    }

    /**
     * In sign-up mode Back does not return to the sign-up screens: twice in a row leaves the app.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back goes to AppGlobal.closeApp instead of the previous screen; outside sign-up the
        // normal handling applies.
        if (isSignup && keyCode == KeyEvent.KEYCODE_BACK) {
            AppGlobal.closeApp(this);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onResume() {
        super.onResume();
        AppPixel.setScreenName(this, "SelfProfileActivity");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Detaches this activity from both request objects and drops the preview stored for the
        // shown key.
        mGroupedApiRequest.mDelegate = null;
        mUpdateMemberRequest.mUpdateDelegate = null;
        removeTempMemberData(mMemberKey);
    }

    private void showProgress() {
        // Both indicators fade over 200 ms around a save request.
        AnimationHelper.animateFadeIn(progressSubmitting, 200);
    }

    private void hideProgress() {
        AnimationHelper.animateFadeOut(progressSubmitting, 200);
    }

    // endregion

    /**
     * Photo pages; the count is fixed when the adapter is made.
     */
    private class ImagePagerAdapter extends FragmentStatePagerAdapter {
        /**
         * The page count is fixed at creation, so initMemberPhoto replaces arPhotos and urls
         * together with a new adapter whenever the photo list changes.
         */
        private final int mSize;

        public ImagePagerAdapter(FragmentManager fragmentManager, int size) {
            super(fragmentManager);
            mSize = size;
        }

        @Override
        public int getCount() {
            return mSize;
        }

        @Override
        public Fragment getItem(int position) {
            // Reads arPhotos and urls at the time a page is created, passing the whole URL list
            // along with the page's own photo.
            return MemberPhotoFragment.newInstance(position, arPhotos.get(position), urls);
        }
    }
}
