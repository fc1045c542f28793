/*
 * Builds and shows a full-screen modal popup with an optional title, a sequence of message texts
 * and input fields, and a row or list of buttons. Builder-style setters only record content in
 * lists and maps. Nothing is inflated until show(View), which lays out views from that state each
 * time it runs, so one instance can be shown again after changes. Input fields are stored by
 * prefixed tag and referenced in the content list by the same key, which keeps messages and fields
 * in insertion order. Button clicks go first to the optional delegate, which decides whether the
 * popup closes before the button's own listener runs.
 */
package com.telroren.app.framework.alertview;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.support.annotation.StringRes;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.telroren.app.R;
import com.telroren.app.content.MyApplication;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class weDateAlertView extends PopupWindow {

    private boolean isHorizontal = false;
    /**
     * Null when the no-argument constructor runs before setsActivity; in that case show(View) logs
     * and returns without showing anything.
     */
    private Context mContext;
    private CharSequence mTitle;
    /**
     * Button titles in display order, with duplicates allowed; mActionDict maps a title to its
     * listener, so equal titles share one listener.
     */
    private ArrayList<CharSequence> mActions;
    private Map<CharSequence, View.OnClickListener> mActionDict;
    /**
     * Message texts and prefixed input-field keys, in the order they are rendered.
     */
    private ArrayList<CharSequence> mContents;
    /**
     * The LinkedHashMap keeps fields in insertion order, which getEditText(int) relies on.
     */
    private Map<String, EditText> mEditText;
    private boolean mCancelable;
    private boolean mIsList;
    /**
     * Shared default Activity used by the no-argument constructor and show(); it must be set
     * before either of them is used.
     */
    static public Activity sActivity;

    public static void setsActivity(Activity sActivity) {
        weDateAlertView.sActivity = sActivity;
    }

    /**
     * Prefix marks entries in mContents that stand for input fields; message text containing
     * this prefix is treated as a field key only when such a field exists.
     */
    private static String Flag_InputText = "InputText_";

    public weDateAlertView(){
        // Uses whatever Activity was last set through setsActivity as the Context.
        this(weDateAlertView.sActivity);
    }

    public weDateAlertView(Context context) {
        mContext = context;
        mTitle = "";
        mActions = new ArrayList<>();
        mActionDict = new HashMap<>();
        mContents = new ArrayList<>();
        mEditText = new LinkedHashMap<>();
        mCancelable = false;
        mIsList = false;
    }

    public weDateAlertView setIsList(boolean isList){
        mIsList = isList;
        return this;
    }

    public weDateAlertView setCancelable(boolean isCancelable){
        mCancelable = isCancelable;
        return this;
    }

    public weDateAlertView setTitle(@StringRes int resId){
        return setTitle(mContext.getText(resId));
    }

    public weDateAlertView setTitle(CharSequence title){
        // A null title leaves the current one in place; an empty title hides the title bar in
        // show.
        if (title != null) {
            mTitle = title;
        }
        return this;
    }


    public weDateAlertView addMessage(@StringRes int resId) {
        return addMessage(mContext.getText(resId));
    }

    public weDateAlertView addMessage(CharSequence message) {
        if (message != null) {
            mContents.add(message);
        }
        return this;
    }

    public weDateAlertView addEditText(String EditText_tag) {
        if (EditText_tag != null && EditText_tag.length() > 0) {
            // Tags must be unique; re-adding a tag replaces the stored field and keeps a single
            // key in mContents.
            final String tag = Flag_InputText + EditText_tag;
            final EditText et = new EditText(mContext);
            et.setTextColor(Color.DKGRAY);
            et.setHintTextColor(Color.GRAY);
            et.setTextSize(16);
            et.setPadding(10, 2, 10, 2);
            et.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
                    // Any editor action clears a shown error and is consumed by returning true, so
                    // the keyboard action gets no further default handling.
                    et.setError(null);
                    return true;
                }
            });
            // Only the first addition puts the key into mContents, so the field keeps its original
            // position while the newer EditText replaces the stored one.
            if (!mEditText.containsKey(tag)) {
                mContents.add(tag);
            }
            mEditText.put(tag, et);
        }
        return this;
    }

    public void setHorizontal(boolean horizontal) {
        isHorizontal = horizontal;
    }

    /**
     * The index follows tag insertion order: after adding "name" and then "phone", index 1 returns
     * the phone field. An index at or past the size gives null; a negative index passes this check
     * and makes the list lookup throw.
     */
    public EditText getEditText(int index) {
        if (mEditText.size() > index) {
            List<EditText> editTexts = new ArrayList<>(mEditText.values());
            return editTexts.get(index);
        }
        return null;
    }

    public EditText getEditText(String editTextTag) {
        EditText editText = null;
        if (editTextTag != null && editTextTag.length() > 0) {
            // Callers pass the tag without the prefix, exactly as they did in addEditText.
            editTextTag = Flag_InputText + editTextTag;
            if (mEditText.containsKey(editTextTag)) {
                editText = mEditText.get(editTextTag);
            }
        }
        return editText;
    }


    public weDateAlertView addButton(@StringRes int resId, View.OnClickListener listener) {
        return addButton(mContext.getText(resId), listener);
    }

    /**
     * A null listener still adds the button; clicking it then only dismisses the popup, subject to
     * the delegate.
     */
    public weDateAlertView addButton(CharSequence actionText, View.OnClickListener listener) {
        if (actionText != null) {
            mActions.add(actionText);
            if (listener != null) {
                mActionDict.put(actionText, listener);
            }
        }
        return this;
    }

    public weDateAlertView removeButton(@StringRes int resId) {
        return removeButton(mContext.getText(resId));
    }

    /**
     * Removes the first button with this title together with its listener, which also removes the
     * listener for any remaining button with the same title.
     */
    public weDateAlertView removeButton(CharSequence actionText) {
        if (actionText != null) {
            mActions.remove(actionText);
            if (mActionDict.containsKey(actionText)) {
                mActionDict.remove(actionText);
            }
        }
        return this;
    }
    public void show(){
        if(sActivity != null) {
            show(sActivity);
        }
    }

    public void show(Activity activity) {

        // The activity argument is replaced by the application's current activity, whose content
        // view becomes the anchor.
        activity = MyApplication.getApplication().mCurrentActivity;
        show(activity.findViewById(android.R.id.content));
    }

    public void show(View v) {
        if (mContext == null) {
            Log.e("weDateAlertView", "No Context Can be use.");
            return;
        }

        // Inflated fresh on every call, so repeated shows rebuild all views from the current
        // state.
        View content = LayoutInflater.from(mContext).inflate(R.layout.alert_view, null);
        TextView tvTitle = (TextView) content.findViewById(R.id.tvTitle);
        RelativeLayout llTitleView = (RelativeLayout) content.findViewById(R.id.llTitleView);

        // Both the title text and its container are hidden when there is no title.
        if (mTitle == null || mTitle.length() == 0) {
            tvTitle.setVisibility(View.GONE);
            llTitleView.setVisibility(View.GONE);
        } else {
            tvTitle.setText(mTitle);
        }

        LinearLayout llTextViews = (LinearLayout) content.findViewById(R.id.llTextViews);
        if (isHorizontal) {
            llTextViews.setOrientation(LinearLayout.HORIZONTAL);
        }

        // Without contents, both the divider line under the body and the body container are
        // hidden.
        if (mContents.size() == 0) {
            LinearLayout llTextViewLine = (LinearLayout) content.findViewById(R.id.llTextViewLine);
            llTextViewLine.setVisibility(View.GONE);
            llTextViews.setVisibility(View.GONE);
        } else {
            if (isHorizontal) {
                for (CharSequence contentText : mContents) {
                    // An entry becomes a field only if it carries the prefix and a field is
                    // registered under that exact key; any other entry, including a plain message
                    // that contains the prefix, is shown as text.
                    if (contentText.toString().contains(Flag_InputText) && mEditText.containsKey(contentText.toString())) {
                        EditText editText = mEditText.get(contentText.toString());
                        // The same EditText instance is reused across shows, so it is detached
                        // from its previous parent first; adding a view that still has a parent
                        // throws IllegalStateException.
                        if (editText.getParent() != null) {
                            ((ViewGroup) editText.getParent()).removeView(editText);
                        }
                        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                        params.setMargins(5, 0, 0, 0);
                        llTextViews.addView(editText, params);

                    } else {

                        TextView tvContent = new TextView(mContext);
                        tvContent.setText(contentText);
                        tvContent.setTextColor(Color.DKGRAY);
                        tvContent.setTextSize(16);
                        tvContent.setGravity(Gravity.CENTER);
                        // In horizontal mode messages take only their own width, while fields
                        // stretch and get a small left margin.
                        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                        llTextViews.addView(tvContent, params);
                    }
                }
            } else {
                for (CharSequence contentText : mContents) {
                    if (contentText.toString().contains(Flag_InputText) && mEditText.containsKey(contentText.toString())) {
                        EditText editText = mEditText.get(contentText.toString());
                        if (editText.getParent() != null) {
                            ((ViewGroup) editText.getParent()).removeView(editText);
                        }
                        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                        llTextViews.addView(editText, params);

                    } else {
                        TextView tvContent = new TextView(mContext);
                        tvContent.setText(contentText);
                        tvContent.setTextColor(Color.DKGRAY);
                        tvContent.setTextSize(16);
                        tvContent.setGravity(Gravity.CENTER);
                        // Vertical mode stretches messages and fields alike to full width.
                        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                        llTextViews.addView(tvContent, params);
                    }
                }
            }
        }

        // Integer half of the button count, minus 0.10 for each button after the first: 1 button
        // gives 0, 2 give 0.9, 3 give 0.8 and 4 give 1.7. Every button receives this same weight
        // and the dividers get none.
        float buttonCount = mActions.size() / 2 - (mActions.size() - 1) * 0.10f;
        LinearLayout llButtons = (LinearLayout) content.findViewById(R.id.llButtons);
        if (mIsList == true) {
            llButtons.setOrientation(LinearLayout.VERTICAL);
        }


        int btnIndex = 0;
        for (final CharSequence action : mActions) {
            // A 1-pixel divider goes before every button except the first: a horizontal line in
            // list mode and a vertical line otherwise.
            if (llButtons.getChildCount() > 0) {
                if (mIsList == true) {
                    LinearLayout llDivider = new LinearLayout(mContext);
                    llDivider.setBackgroundColor(Color.DKGRAY);
                    llButtons.addView(llDivider, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1));
                } else {
                    LinearLayout llDivider = new LinearLayout(mContext);
                    llDivider.setBackgroundColor(Color.DKGRAY);
                    llButtons.addView(llDivider, new LinearLayout.LayoutParams(1, ViewGroup.LayoutParams.MATCH_PARENT));
                }
            }

            Button btnAction = new Button(mContext);
            btnAction.setText(action);
            btnAction.setTextColor(ContextCompat.getColor(mContext, R.color.alert_view_button));
            btnAction.setBackgroundDrawable(ContextCompat.getDrawable(mContext, R.drawable.alert_view_bg_normal_sel));
            // List mode gives only the last button a special background. In a row, the first and
            // last buttons get their own backgrounds, and a single button ends up with the
            // last-button style because that check runs second.
            if (mIsList) {
                if (btnIndex == mActions.size() - 1) {
                    btnAction.setBackgroundDrawable(ContextCompat.getDrawable(mContext, R.drawable.alert_view_bg_vertical_last_sel));
                }
            } else {
                if (btnIndex == 0) {
                    btnAction.setBackgroundDrawable(ContextCompat.getDrawable(mContext, R.drawable.alert_view_bg_horizontal_first_sel));
                }

                if (btnIndex == (mActions.size() - 1)) {
                    btnAction.setBackgroundDrawable(ContextCompat.getDrawable(mContext, R.drawable.alert_view_bg_horizontal_last_sel));
                }
            }

            btnAction.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The delegate may keep the popup open by returning false
                    Boolean willClose = true;
                    if (mDelegate != null) {
                        // The delegate receives the first index of this title, so buttons with
                        // duplicate titles report the same index.
                        willClose = mDelegate.didWeDateAlertViewOnButtonClick(weDateAlertView.this, mActions.indexOf(action));
                    }
                    // The popup is dismissed before the button's own listener runs, so that
                    // listener sees it already closed.
                    if (willClose == true) {
                        weDateAlertView.this.dismiss();
                        if (mActionDict.containsKey(action)) {
                            mActionDict.get(action).onClick(v);
                        }
                    }

                }
            });
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            layoutParams.weight = buttonCount;
            llButtons.addView(btnAction, layoutParams);
            btnIndex++;
        }

        setContentView(content);
        // Semi-transparent dark backdrop filling the screen behind the dialog.
        setBackgroundDrawable(new ColorDrawable(0x66333333));
        setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
        showAtLocation(v, Gravity.CENTER, 0, 0);
        // Outside-touch, animation and focus are set after showAtLocation, and the update() call
        // that follows applies them to the window already on screen.
        setOutsideTouchable(true);
        setAnimationStyle(R.style.PopUpWindowAnimation);
        setFocusable(true);
        update();

    }

    /**
     * Optional; when null, every button click closes the popup.
     */
    public weDateAlertViewDelegate mDelegate;

    public interface weDateAlertViewDelegate {
        /**
         * Returning true dismisses the popup and runs the button's listener; returning false
         * leaves the popup open and skips the listener.
         */
        Boolean didWeDateAlertViewOnButtonClick(weDateAlertView alertView, int index);
    }

}
