/*
 * Shows a full-screen popup announcing newly matched members. It plays the default notification
 * sound, draws the current member's photo, and draws up to four matched photos in one of four
 * layouts picked by list size; a description and a "+N" counter come from intent extras. Taps on
 * Chat and the counter are ignored until mCanAction is set, which onStart does at once or after a
 * delay, depending on the "comeFrom" extra. Chat opens a conversation, the matched list or the
 * payment plan, according to the "canSentMsg" extra. Whenever the activity is destroyed, it asks
 * the shared YesNoHelper to show the next unread matched popup.
 */
package com.telroren.app.content.activity.chat;

import android.app.Activity;
import android.content.Intent;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.telroren.app.R;
import com.telroren.app.content.activity.base.CircleBorderTransform;
import com.telroren.app.content.activity.matchedMember.ChatMatchedMemberListActivity;
import com.telroren.app.content.activity.payment.PaymentPlanActivity;
import com.telroren.app.content.global.AppGlobal;
import com.telroren.app.content.helper.AnimationHelper;
import com.telroren.app.content.helper.GeneralHelper;
import com.telroren.app.content.helper.YesNoHelper;
import com.telroren.app.content.module.Member;
import com.telroren.app.framework.Pixel.AppPixel;

import java.util.ArrayList;

public class ChatRecommendActivity extends Activity {

	private TextView tvMoreNum;
	/**
	 * Unread matches beyond those in the members list, derived in onCreate; for example, a total
	 * of 7 with 4 members gives 3, shown as "+3".
	 */
	private int extraMatchedCount = 0;

	private ImageView ivSelfIcon;
	/**
	 * At most one of these is made visible, matching the member count: one, two, three, or four
	 * and more.
	 */
	private RelativeLayout layout_1Matched, layout_2Matched, layout_3Matched, layout_4Matched;
	private ImageView iv_1MatchedUserIcon;
	private ImageView iv_2MatchedUserIcon1, iv_2MatchedUserIcon2;
	private ImageView iv_3MatchedUserIcon1, iv_3MatchedUserIcon2, iv_3MatchedUserIcon3;
	private ImageView iv_4MatchedUserIcon1, iv_4MatchedUserIcon2, iv_4MatchedUserIcon3, iv_4MatchedUserIcon4;
	private TextView tvDesc;
	private Button btnChat, btnContinue, btnClose;
	private Uri notification;
	private ArrayList<Member> members;
	/**
	 * mCanSentMsg picks between chatting and the payment screen; mCanAction gates the Chat button
	 * and the counter tap.
	 */
	private boolean mCanSentMsg = false, mCanBackgroundBack = false, mCanAction = false;
	/**
	 * Milliseconds to wait before actions are enabled when the screen was opened from a source
	 * other than "-1".
	 */
	private int mDelayActionTime = 2500;

	@Override
	protected void onStart() {
		super.onStart();

		// A missing "comeFrom" extra or the value "-1" enables actions at once; any other value
		// enables them after mDelayActionTime ms. The flag only ever goes from false to true, so a
		// second post on a later onStart does no harm.
		if (!getIntent().hasExtra("comeFrom") || getIntent().getStringExtra("comeFrom").equals(String.valueOf(-1)))
			mCanAction = true;
		else {
			// allow actions only after a short delay
			final Handler handler = new Handler();
			// The handler is created on the main thread, so the flag is set on the same thread
			// that runs the click listeners reading it.
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {

					mCanAction = true;

				}
			}, mDelayActionTime);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_chat_recommend);
		// -1 is MATCH_PARENT for both width and height.
		getWindow().setLayout(-1, -1);//设置全屏

		Intent intent = getIntent();

		mCanSentMsg = intent.getBooleanExtra("canSentMsg", false);
		// The list must be present in the intent, because its size is read straight away.
		members = intent.getParcelableArrayListExtra("memberList");

		// Can be zero or negative when the total is not larger than the list; the counter is then
		// hidden below.
		extraMatchedCount = intent.getIntExtra("totalUnreadMatchedRecord", 0) - members.size();

		// Must run after setContentView and before any view field is used below.
		findViewById();
		playNotificationSound();

		if (extraMatchedCount > 0) {
			tvMoreNum.setText("+" + String.valueOf(extraMatchedCount));
			tvMoreNum.setVisibility(View.VISIBLE);
		} else {
			tvMoreNum.setVisibility(View.GONE);
		}

		// One pixel radius and one colour are shared by every circular photo on this screen.
		int radius = (int) getResources().getDimension(R.dimen.photo_borderRadius);
		int borderColor = ContextCompat.getColor(this, R.color.white_color);

		// Uses the non-"Inv" placeholder, unlike the matched photos below; tagging with this
		// activity groups all its Picasso requests under one tag.
		Picasso.with(this)
				.load(AppGlobal.getPhotoUrl(AppGlobal.mMember().getPhotoS2()))
				.transform(new CircleBorderTransform().borderRadius(radius).borderColor(borderColor).build())
				.placeholder(GeneralHelper.getEmptyCircleProfileRes())
				.error(GeneralHelper.getEmptyCircleProfileRes())
				.tag(this)
				.into(ivSelfIcon);

		// With an empty list, no branch runs and the four layouts keep their layout-file
		// visibility.
		if (members.size() == 1) {
			layout_1Matched.setVisibility(View.VISIBLE);
			layout_2Matched.setVisibility(View.GONE);
			layout_3Matched.setVisibility(View.GONE);
			layout_4Matched.setVisibility(View.GONE);

			Picasso.with(this)
					.load(AppGlobal.getPhotoUrl(members.get(0).getPhotoS2()))
					.transform(new CircleBorderTransform().borderRadius(radius).borderColor(borderColor).build())
					.placeholder(GeneralHelper.getEmptyCircleProfileResInv())
					.error(GeneralHelper.getEmptyCircleProfileResInv())
					.tag(this)
					.into(iv_1MatchedUserIcon);
		} else if (members.size() == 2) {
			layout_1Matched.setVisibility(View.GONE);
			layout_2Matched.setVisibility(View.VISIBLE);
			layout_3Matched.setVisibility(View.GONE);
			layout_4Matched.setVisibility(View.GONE);

			Picasso.with(this)
					.load(AppGlobal.getPhotoUrl(members.get(0).getPhotoS2()))
					.transform(new CircleBorderTransform().borderRadius(radius).borderColor(borderColor).build())
					.placeholder(GeneralHelper.getEmptyCircleProfileResInv())
					.error(GeneralHelper.getEmptyCircleProfileResInv())
					.tag(this)
					.into(iv_2MatchedUserIcon1);

			Picasso.with(this)
					.load(AppGlobal.getPhotoUrl(members.get(1).getPhotoS2()))
					.transform(new CircleBorderTransform().borderRadius(radius).borderColor(borderColor).build())
					.placeholder(GeneralHelper.getEmptyCircleProfileResInv())
					.error(GeneralHelper.getEmptyCircleProfileResInv())
					.tag(this)
					.into(iv_2MatchedUserIcon2);
		} else if (members.size() == 3) {
			layout_1Matched.setVisibility(View.GONE);
			layout_2Matched.setVisibility(View.GONE);
			layout_3Matched.setVisibility(View.VISIBLE);
			layout_4Matched.setVisibility(View.GONE);

			Picasso.with(this)
					.load(AppGlobal.getPhotoUrl(members.get(0).getPhotoS2()))
					.transform(new CircleBorderTransform().borderRadius(radius).borderColor(borderColor).build())
					.placeholder(GeneralHelper.getEmptyCircleProfileResInv())
					.error(GeneralHelper.getEmptyCircleProfileResInv())
					.tag(this)
					.into(iv_3MatchedUserIcon1);

			Picasso.with(this)
					.load(AppGlobal.getPhotoUrl(members.get(1).getPhotoS2()))
					.transform(new CircleBorderTransform().borderRadius(radius).borderColor(borderColor).build())
					.placeholder(GeneralHelper.getEmptyCircleProfileResInv())
					.error(GeneralHelper.getEmptyCircleProfileResInv())
					.tag(this)
					.into(iv_3MatchedUserIcon2);

			Picasso.with(this)
					.load(AppGlobal.getPhotoUrl(members.get(2).getPhotoS2()))
					.transform(new CircleBorderTransform().borderRadius(radius).borderColor(borderColor).build())
					.placeholder(GeneralHelper.getEmptyCircleProfileResInv())
					.error(GeneralHelper.getEmptyCircleProfileResInv())
					.tag(this)
					.into(iv_3MatchedUserIcon3);
		} else if (members.size() >= 4) {
			layout_1Matched.setVisibility(View.GONE);
			layout_2Matched.setVisibility(View.GONE);
			layout_3Matched.setVisibility(View.GONE);
			layout_4Matched.setVisibility(View.VISIBLE);

			Picasso.with(this)
					.load(AppGlobal.getPhotoUrl(members.get(0).getPhotoS2()))
					.transform(new CircleBorderTransform().borderRadius(radius).borderColor(borderColor).build())
					.placeholder(GeneralHelper.getEmptyCircleProfileResInv())
					.error(GeneralHelper.getEmptyCircleProfileResInv())
					.tag(this)
					.into(iv_4MatchedUserIcon1);

			Picasso.with(this)
					.load(AppGlobal.getPhotoUrl(members.get(1).getPhotoS2()))
					.transform(new CircleBorderTransform().borderRadius(radius).borderColor(borderColor).build())
					.placeholder(GeneralHelper.getEmptyCircleProfileResInv())
					.error(GeneralHelper.getEmptyCircleProfileResInv())
					.tag(this)
					.into(iv_4MatchedUserIcon2);

			Picasso.with(this)
					.load(AppGlobal.getPhotoUrl(members.get(2).getPhotoS2()))
					.transform(new CircleBorderTransform().borderRadius(radius).borderColor(borderColor).build())
					.placeholder(GeneralHelper.getEmptyCircleProfileResInv())
					.error(GeneralHelper.getEmptyCircleProfileResInv())
					.tag(this)
					.into(iv_4MatchedUserIcon3);

			Picasso.with(this)
					.load(AppGlobal.getPhotoUrl(members.get(3).getPhotoS2()))
					.transform(new CircleBorderTransform().borderRadius(radius).borderColor(borderColor).build())
					.placeholder(GeneralHelper.getEmptyCircleProfileResInv())
					.error(GeneralHelper.getEmptyCircleProfileResInv())
					.tag(this)
					.into(iv_4MatchedUserIcon4);
		}

		//Set Text for Description
		if (members.size() == 1) {
			// With one match, the text names that member.
			TextView desc = (TextView) findViewById(R.id.tvDesc);
			String infoStr = getResources().getString(R.string.chat_recommend_popup_1match_content, members.get(0).getNameNoBlank(this));
			desc.setText(infoStr);
		} else {
			TextView desc = (TextView) findViewById(R.id.tvDesc);
			// members.size() + extraMatchedCount equals the "totalUnreadMatchedRecord" extra. The
			// gender word is general_male when the current member's gender, trimmed and
			// lowercased, is "female"; any other value, including null, gives general_female.
			String infoStr = getResources().getString(R.string.chat_recommend_popup_matches_content, String.valueOf(members.size() + extraMatchedCount),
					(AppGlobal.mMember().mGender != null && AppGlobal.mMember().mGender.trim().toLowerCase().equals("female")) ? getResources().getString(R.string.general_male) : getResources().getString(R.string.general_female));
			desc.setText(infoStr);
		}

		//Button Chat Click
		btnChat.setFocusable(true);
		btnChat.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Taps before the delay in onStart has passed are dropped.
				if (!mCanAction)
					return;

				// The queue is cleared before leaving, so the helper holds no pending popups when
				// onDestroy calls it.
				YesNoHelper.getSharedHelper(ChatRecommendActivity.this).clearUnreadMatchedPopupQueue();

				if (mCanSentMsg) {

					// finish() only marks the activity to close, so the startActivity calls that
					// follow still run using the view's context.
					finish();
					if (members.size() == 1) {
						// The single match goes straight to its conversation, identified by its
						// key, photo, name and age.
						Intent intent = new Intent(arg0.getContext(), ChatDetailActivity.class);
						intent.putExtra("memberKey", members.get(0).mPkey);
						intent.putExtra("memberPhoto", members.get(0).mPhoto);
						intent.putExtra("memberName", members.get(0).mName);
						intent.putExtra("memberAge", members.get(0).mAge);

						arg0.getContext().startActivity(intent);

					} else {

						// Two or more matches open the full matched-member list instead.
						Intent intent = new Intent(arg0.getContext(), ChatMatchedMemberListActivity.class);
						arg0.getContext().startActivity(intent);
					}

				} else {
					// Without messaging rights, the payment plan screen opens with the dialog
					// animation.
					Intent intent = new Intent(ChatRecommendActivity.this, PaymentPlanActivity.class);
					startActivity(intent);
					AnimationHelper.intentDialogAnimation(ChatRecommendActivity.this);
				}

				// Runs on both branches and adds the slide-down exit animation; in the messaging
				// branch finish() was already called.
				finishAct();//关闭当前Activity
			}
		});

		//Match Number Text Click
		tvMoreNum.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Unlike Chat, this tap opens the list whatever mCanSentMsg says, and closes
				// without the slide-down animation.
				if (!mCanAction)
					return;

				Intent intent = new Intent(arg0.getContext(), ChatMatchedMemberListActivity.class);
				arg0.getContext().startActivity(intent);
				YesNoHelper.getSharedHelper(ChatRecommendActivity.this).clearUnreadMatchedPopupQueue();
				finish();
			}
		});

		//Button Continue
		btnContinue.setOnClickListener(new View.OnClickListener() {
			// Continue and Close are not gated by mCanAction and do not clear the popup queue.
			@Override
			public void onClick(View arg0) {
				finishAct();//关闭当前Activity

			}
		});

		//Button Close
		btnClose.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				finishAct();//关闭当前Activity

			}
		});
	}


	/**
	 * Takes no arguments, so the calls inside resolve to the framework's findViewById(int). Binds
	 * every view field used by onCreate.
	 */
	private void findViewById() {
		tvMoreNum = (TextView) findViewById(R.id.tvMoreNum);
		ivSelfIcon = (ImageView) findViewById(R.id.ivSelfIcon);

		layout_1Matched = (RelativeLayout) findViewById(R.id.layout_1Matched);
		layout_2Matched = (RelativeLayout) findViewById(R.id.layout_2Matched);
		layout_3Matched = (RelativeLayout) findViewById(R.id.layout_3Matched);
		layout_4Matched = (RelativeLayout) findViewById(R.id.layout_4Matched);

		iv_1MatchedUserIcon = (ImageView) findViewById(R.id.iv_1MatchedUserIcon);

		iv_2MatchedUserIcon1 = (ImageView) findViewById(R.id.iv_2MatchedUserIcon1);
		iv_2MatchedUserIcon2 = (ImageView) findViewById(R.id.iv_2MatchedUserIcon2);

		iv_3MatchedUserIcon1 = (ImageView) findViewById(R.id.iv_3MatchedUserIcon1);
		iv_3MatchedUserIcon2 = (ImageView) findViewById(R.id.iv_3MatchedUserIcon2);
		iv_3MatchedUserIcon3 = (ImageView) findViewById(R.id.iv_3MatchedUserIcon3);

		iv_4MatchedUserIcon1 = (ImageView) findViewById(R.id.iv_4MatchedUserIcon1);
		iv_4MatchedUserIcon2 = (ImageView) findViewById(R.id.iv_4MatchedUserIcon2);
		iv_4MatchedUserIcon3 = (ImageView) findViewById(R.id.iv_4MatchedUserIcon3);
		iv_4MatchedUserIcon4 = (ImageView) findViewById(R.id.iv_4MatchedUserIcon4);

		tvDesc = (TextView) findViewById(R.id.tvDesc);
		btnChat = (Button) findViewById(R.id.btnChat);
		btnContinue = (Button) findViewById(R.id.btnContinue);
		btnClose = (Button) findViewById(R.id.btnClose);
	}


	/**
	 * 关闭此页面退出动画
	 */
	private void finishAct() {
		// The exit animation is applied after finish() has been requested.
		finish();
		AnimationHelper.finishExitSlideDown(ChatRecommendActivity.this);
	}


	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Nothing is inflated, so the menu stays empty.
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
		int id = menuItem.getItemId();

		// No items are handled here, so every selection goes to the framework.
		switch (id) {

		}

		return super.onOptionsItemSelected(menuItem);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Reports the screen name each time the activity resumes, not only on first display.
		AppPixel.setScreenName(this, "ChatRecommendActivity");
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Runs on every destruction, whether the screen was closed by a button, by back or by the
		// system.
		YesNoHelper.getSharedHelper(ChatRecommendActivity.this).showNextUnreadMatchedPopup();
	}

	@Override
	public void onBackPressed() {
		// The framework's back handling already finishes the activity; finishAct then adds the
		// slide-down exit animation.
		super.onBackPressed();

		finishAct();

	}

	private void playNotificationSound() {
		// Any exception, including a null ringtone, is printed and swallowed so that onCreate
		// carries on.
		try {
			Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

			Ringtone r = RingtoneManager.getRingtone(getApplicationContext(), notification);
			r.play();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
