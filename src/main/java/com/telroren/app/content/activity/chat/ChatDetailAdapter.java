/*
 * Binds a list of chat messages to RecyclerView rows and chooses among three row types: a loading
 * spinner for null entries, a three-button quick-reply row for message type 5, and a general
 * message row for everything else. The general row is inflated once per view holder and
 * reconfigured on each bind, so every branch sets the visibility of each sub-layout it depends on,
 * because views are recycled between message types. Besides the message itself, each bind reads
 * the previous entry, which decides whether a date header is shown. Clicks are forwarded through
 * three optional listener interfaces, which receive the row position, while a few alert rows start
 * app screens directly. Callers set mActivity, mUserName, mUserPhoto and mIsSystemMsg directly,
 * and these fields affect binding and click handling.
 */
package com.telroren.app.content.activity.chat;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.BlurMaskFilter;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.telroren.app.R;
import com.telroren.app.content.activity.managephoto.UploadPhotoActivity;
import com.telroren.app.content.activity.memberprofile.SelfProfileActivity;
import com.telroren.app.content.activity.payment.PaymentPlanActivity;
import com.telroren.app.content.activity.userbcchat.UserBCChatActivity;
import com.telroren.app.content.global.AppGlobal;
import com.telroren.app.content.helper.AnimationHelper;
import com.telroren.app.content.helper.GeneralHelper;
import com.telroren.app.content.helper.PicassoHelper;
import com.telroren.app.content.module.Chat;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import jp.wasabeef.picasso.transformations.CropCircleTransformation;
import jp.wasabeef.picasso.transformations.RoundedCornersTransformation;

public class ChatDetailAdapter extends RecyclerView.Adapter<ChatDetailAdapter.ViewHolder> {

    /**
     * Backing list for all positions, where a null element marks a load-more spinner row. The
     * two-argument constructor stores the caller's list reference, so the caller's later edits
     * show here only after a notify call.
     */
    public ArrayList<Chat> mDataset;
    /**
     * When true, every incoming bubble gets the system bubble colour, which overrides any
     * per-message colour.
     */
    public  boolean mIsSystemMsg;
    /**
     * Name and photo of the other chat member. Both are sent to the payment screen, and the photo
     * also becomes the incoming avatar through AppGlobal.getPhotoUrl.
     */
    public String mUserPhoto,mUserName;
    /**
     * Not set by any constructor. It must be assigned before alert rows are clicked, because their
     * handlers pass it to AnimationHelper or call overridePendingTransition on it.
     */
    public Activity mActivity;

    private Context mContext;
    private OnItemClickListener mOnItemClickListener;
    private OnImageLoadListener mOnImageLoadListener;
    private OnReplyOptionClickListener mOnReplyOptionClickListener;
    /**
     * Button labels for the quick-reply row. An empty or null label hides its button.
     */
    private String replyOption1, replyOption2, replyOption3;
    /**
     * View type codes returned by getItemViewType and matched in onCreateViewHolder.
     */
    private final int VIEW_LOAD = 0;
    private final int VIEW_ITEM = 1;
    private final int VIEW_CONTACT_REPLY = 2;

    /**
     * Leaves mContext and the reply labels null. The bind code reads resources through mContext,
     * so rows need the other constructor.
     */
    public ChatDetailAdapter() {

        mDataset = new ArrayList<Chat>();
        mUserPhoto = "";
        mUserName = "";
    }

    public ChatDetailAdapter(Context context, ArrayList<Chat> chatArray, String reply1, String reply2, String reply3) {
        mDataset = new ArrayList<Chat>();
        // Replaces the list created on the line above, so the adapter works on the caller's own
        // list instance.
        mDataset = chatArray;
        mUserPhoto = "";
        mUserName = "";
        mContext = context;
        replyOption1 = reply1;
        replyOption2 = reply2;
        replyOption3 = reply3;
    }

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.mOnItemClickListener = onItemClickListener;
    }
    public void setOnImageLoadListener(OnImageLoadListener onImageLoadListener) {
        this.mOnImageLoadListener = onImageLoadListener;
    }
    public void setOnReplyOptionClickListener(OnReplyOptionClickListener onReplyOptionClickListener) {
        this.mOnReplyOptionClickListener = onReplyOptionClickListener;
    }

    /**
     * Holds lookups for every sub-view of the general message layout. Both subclasses call this
     * constructor on their own layouts as well, and a lookup gives null for any id that layout
     * lacks.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {

        public Activity mActivity;
        private final Context context;
        /**
         * Its gravity is switched between RIGHT for outgoing and LEFT for incoming at the end of
         * each bind.
         */
        private LinearLayout mParentLayout;// Aligns the chat bubble left or right
        public TextView mTVHeaderDate; // Date Field

        private LinearLayout mMsgParentLayout;
        private ImageView mIVProfilePic;// Income Profile Picture

        private FrameLayout mParentFrameLayout_Photo;// Chat Bubble - Photo (Parent)
        public ImageView mIvPhotoMsg;// Chat Photo
        /**
         * Overlay shown over a photo while it loads. For remote images it is hidden in the Picasso
         * success callback.
         */
        public View mViewDimPhoto;
        public ProgressBar mPbLoadingMsg;
        public TextView mTVPhotoDateTIme;
        public ImageView mIvPhotoError;

        private FrameLayout mParentFrameLayout_Text;// Chat Bubble - Text (Parent)
        /**
         * Shown for plain text and photo messages. Alert types 1 to 3 hide it and show
         * mAlertLayout in its place.
         */
        public RelativeLayout mNormalTextMessageLayout;// Normal text message (other than alert message layout)
        public TextView mTVMessage;// Content / Message of Chat Bubble
        public TextView mTVDateTime;// Chat message time
        private RelativeLayout mIncomingContactIconLayout;// incoming ChatBubble - contact icon layout
        private ImageView mIvIncomingContactIcon;
        private RelativeLayout mOutgoingContactIconLayout;// outgoing ChatBubble - contact icon layout
        private ImageView mIvOutgoingContactIcon;

        private LinearLayout mAlertLayout;// Alert Chat Bubble (Parent)
        private ImageView mIVAlertIcon;// Alert Message Icon
        private TextView mAlertContentMsg;// Alert Message / Content
        private TextView mAlertDesc;// Further explanation of alert in button
        private TextView mAlertDateTime;
        /**
         * Made GONE on every bind of a non-null message, for both senders.
         */
        public ImageView mIvNonSentIcon;// exclamation icon for not sent message

        /**
         * Uses the view's context for resource and Picasso calls, so holders do not depend on the
         * adapter's mContext.
         */
        public ViewHolder(View view) {
            super(view);

            context = view.getContext();

            /* Bubble alignment layout */
            mParentLayout = view.findViewById(R.id.bubble_layout_parent);
            /* Date Field */
            mTVHeaderDate = view.findViewById(R.id.tvDate);

            mMsgParentLayout = view.findViewById(R.id.msg_layout_parent);
            /* Profile Picture */
            mIVProfilePic = view.findViewById(R.id.profilePicImage);

            /* Chat Bubble - Photo */
            mParentFrameLayout_Photo = view.findViewById(R.id.frame_layout_parent_photo);
            mIvPhotoMsg = view.findViewById(R.id.ivPhotoMsg);
            mViewDimPhoto = view.findViewById(R.id.viewDimPhoto);
            mPbLoadingMsg = view.findViewById(R.id.pbLoadingMsg);
            mTVPhotoDateTIme = view.findViewById(R.id.tvPhotoTime);
            mIvPhotoError = view.findViewById(R.id.ivPhotoError);

            /* Chat Bubble - Normal Text */
            mParentFrameLayout_Text = view.findViewById(R.id.frame_layout_parent_text);// Chat Bubble - Text (Parent)
            mNormalTextMessageLayout = view.findViewById(R.id.normal_msg_layout);// Normal text message (other than alert message layout)
            /* Content / Message of Chat Bubble */
            mTVMessage = view.findViewById(R.id.tvMessage);
            /* Chat message time */
            mTVDateTime = view.findViewById(R.id.tvDateTime);
            mIncomingContactIconLayout = view.findViewById(R.id.incoming_contactIcon_layout);
            mIvIncomingContactIcon = view.findViewById(R.id.ivIncomingContactIcon);
            mOutgoingContactIconLayout = view.findViewById(R.id.outgoing_contactIcon_layout);
            mIvOutgoingContactIcon = view.findViewById(R.id.ivOutgoingContactIcon);

            /* Alert Chat Bubble (Parent) */
            mAlertLayout = view.findViewById(R.id.alert_layout);
            /* Alert Message Icon */
            mIVAlertIcon = view.findViewById(R.id.ivAlertIcon);
            /* Alert Message / Content */
            mAlertContentMsg = view.findViewById(R.id.tvAlertContentMsg);
            /* Further explanation of alert in button */
            mAlertDesc = view.findViewById(R.id.tvAlertDesc);
            mAlertDateTime = view.findViewById(R.id.tvAlertDateTime);

            mIvNonSentIcon = view.findViewById(R.id.ivNonSendIcon);// exclamation icon for not sent message
        }
    }

    /**
     * Row holder for null list entries. Binding only makes its bar indeterminate, because the null
     * item skips the message bind code.
     */
    public static class ProgressViewHolder extends ChatDetailAdapter.ViewHolder {
        public ProgressBar progressBar;
        public ProgressViewHolder(View v) {
            super(v);
            progressBar = v.findViewById(R.id.pbLoadMore);
        }
    }

    /**
     * Row holder for message type 5. Its three buttons report reply types 1, 2 and 3, and
     * progressLayout covers the row while the message is sending.
     */
    public static class ContactReplyViewHolder extends ChatDetailAdapter.ViewHolder {
        private Button btnYes, btnNo, btnNotNow;
        private RelativeLayout progressLayout;
        public ContactReplyViewHolder(View v) {
            super(v);
            btnYes = v.findViewById(R.id.btnYes);
            btnNo = v.findViewById(R.id.btnNo);
            btnNotNow = v.findViewById(R.id.btnNotNow);
            progressLayout = v.findViewById(R.id.progressLayout);

        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The viewType value comes from getItemViewType. Any value other than load or contact
        // reply falls through to the general message layout.
        if (viewType == VIEW_LOAD) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.view_progressbar_on_load_more, parent, false);
            return new ProgressViewHolder(view);
        } else if (viewType == VIEW_CONTACT_REPLY) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_chat_message_contact_reply, parent, false);
            return new ContactReplyViewHolder(view);
        } else {
            // Normal Message Layout
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_chat_message_content, parent, false);
            return new ViewHolder(view);
        }
    }

    @Override
    public int getItemViewType(final int position) {
        // A null entry is checked first, because calling getMessageType on it would throw.
        if (mDataset.get(position) == null) {
            return VIEW_LOAD;
        }
        else if(mDataset.get(position).getMessageType()==5) {
            return VIEW_CONTACT_REPLY;
        }
        return VIEW_ITEM;
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        // No return follows this check, so a progress row continues into the general branch below,
        // where its null item stops further binding.
        if (holder instanceof ChatDetailAdapter.ProgressViewHolder) {
            ((ProgressViewHolder) holder).progressBar.setIndeterminate(true);
        }

        if (holder instanceof ChatDetailAdapter.ContactReplyViewHolder) {
            ContactReplyViewHolder contactReplyViewHolder = (ContactReplyViewHolder) holder;
            Chat chat = mDataset.get(position);

            // Each button is shown or hidden on every bind, because a recycled row may have hidden
            // it before.
            if (TextUtils.isEmpty(replyOption1)) {
                contactReplyViewHolder.btnYes.setVisibility(View.GONE);
            } else {
                contactReplyViewHolder.btnYes.setVisibility(View.VISIBLE);
                contactReplyViewHolder.btnYes.setText(replyOption1);
            }
            if (TextUtils.isEmpty(replyOption2)) {
                contactReplyViewHolder.btnNo.setVisibility(View.GONE);
            } else {
                contactReplyViewHolder.btnNo.setVisibility(View.VISIBLE);
                contactReplyViewHolder.btnNo.setText(replyOption2);
            }
            if (TextUtils.isEmpty(replyOption3)) {
                contactReplyViewHolder.btnNotNow.setVisibility(View.GONE);
            } else {
                contactReplyViewHolder.btnNotNow.setVisibility(View.VISIBLE);
                contactReplyViewHolder.btnNotNow.setText(replyOption3);
            }

            // Reflects the chat's sending flag. The owner must rebind the row, for example with
            // notifyItemChanged, after clearing mSending to hide the overlay.
            if(chat.mSending) {
                contactReplyViewHolder.progressLayout.setVisibility(View.VISIBLE);
            }
            else {
                contactReplyViewHolder.progressLayout.setVisibility(View.GONE);
            }

            // Listeners are attached on every bind and look up the position when clicked, so a
            // recycled row reports its current position. getAdapterPosition returns -1
            // (NO_POSITION) while a change is still pending.
            contactReplyViewHolder.btnYes.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Log.d("Chat", "Yes");
                    if (mOnReplyOptionClickListener != null) {
                        // The number passed is the reply type: 1 for the first label, 2 for the
                        // second and 3 for the third.
                        mOnReplyOptionClickListener.onReplyOptionClick(view, 1, holder.getAdapterPosition());
                    }
                }
            });
            contactReplyViewHolder.btnNo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Log.d("Chat", "No");
                    if (mOnReplyOptionClickListener != null) {
                        mOnReplyOptionClickListener.onReplyOptionClick(view, 2, holder.getAdapterPosition());
                    }
                }
            });
            contactReplyViewHolder.btnNotNow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Log.d("Chat", "NotNow");
                    if (mOnReplyOptionClickListener != null) {
                        mOnReplyOptionClickListener.onReplyOptionClick(view, 3, holder.getAdapterPosition());
                    }
                }
            });
        } else {
            final Chat item = mDataset.get(position);
            // The previous entry decides the date header and the sender-change check further down.
            // It is null for the first row, and it may also be null when position 0 is a load-more
            // placeholder.
            Chat prev = position - 1 < 0 ? null : mDataset.get(position - 1);

            if (item != null) {
                final String mDate = item.mDate;
                final String mMessage = item.mMessage;
                String msgTimeText = item.msgTimeText;

                // Row clicks, long-presses and the not-sent icon are wired only if a listener is
                // set at bind time. A listener set later takes effect only after the row is
                // rebound.
                if (mOnItemClickListener != null) {
                    holder.itemView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // The position is read when the click happens, not taken from the bind
                            // argument, because insertions above the row shift it after binding.
                            int position = holder.getLayoutPosition();
                            mOnItemClickListener.onItemClick(holder.itemView, position);
                        }
                    });
                    holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                        @Override
                        public boolean onLongClick(View view) {
                            int position = holder.getLayoutPosition();
                            mOnItemClickListener.onItemLongClick(holder.itemView, position);
                            // Returning false leaves the long-press unconsumed, so other
                            // long-press handling on the row can still run.
                            return false;
                        }
                    });

                    holder.mIvNonSentIcon.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            int position = holder.getLayoutPosition();
                            mOnItemClickListener.onResendClick(view, position);
                        }
                    });
                }
                // Make text is able to be long-pressed and selected
                holder.mTVMessage.setTextIsSelectable(true);
                // Set layout desired message type
                switch (item.getMessageType()) {
                    // Locked message. It shows a lock icon and an unlock prompt, and tapping the
                    // bubble opens the payment plan screen as a popup with the member's name and
                    // photo.
                    case 1:  // Alert Unblur Photo or Text
                        holder.mParentFrameLayout_Photo.setVisibility(View.GONE);
                        holder.mParentFrameLayout_Text.setVisibility(View.VISIBLE);

                        holder.mAlertLayout.setVisibility(View.VISIBLE);
                        holder.mNormalTextMessageLayout.setVisibility(View.GONE);
                        holder.mIvPhotoError.setVisibility(View.GONE);

                        holder.mIVAlertIcon.setVisibility(View.VISIBLE);
                        holder.mAlertContentMsg.setVisibility(View.GONE);

                        holder.mIVAlertIcon.setImageResource(R.drawable.ic_lock);
                        // Clears only the underline bit and keeps the other paint flags. Case 2
                        // sets this bit, and a recycled holder would otherwise keep it.
                        holder.mAlertDesc.setPaintFlags(holder.mAlertDesc.getPaintFlags() & ~Paint.UNDERLINE_TEXT_FLAG);
                        holder.mAlertDesc.setText(holder.context.getResources().getString(R.string.chat_unlock_msg));
                        holder.mAlertLayout.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                Intent iPayment = new Intent(view.getContext(), PaymentPlanActivity.class);
                                iPayment.putExtra("isPopup", true);
                                iPayment.putExtra("username", mUserName);
                                iPayment.putExtra("userPhoto", mUserPhoto);
                                iPayment.putExtra("comeFrom", "chatText");
                                view.getContext().startActivity(iPayment);
                                AnimationHelper.intentDialogAnimation(mActivity);
                            }
                        });

                        // BlurMaskFilter is not drawn by hardware-accelerated rendering, so this
                        // view is switched to a software layer first.
                        holder.mAlertContentMsg.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
                        // The blur radius scales with the font. For example, a 42 px text size
                        // gives a 14 px radius.
                        float radius = holder.mAlertContentMsg.getTextSize() / 3;
                        BlurMaskFilter filter = new BlurMaskFilter(radius, BlurMaskFilter.Blur.NORMAL);
                        holder.mAlertContentMsg.getPaint().setMaskFilter(filter);
                        break;

                    // Engagement alert. It shows the message with an underlined action text, and
                    // tapping it routes by the message's action path.
                    case 2: // Alert Message Engagement
                        holder.mParentFrameLayout_Photo.setVisibility(View.GONE);
                        holder.mParentFrameLayout_Text.setVisibility(View.VISIBLE);

                        holder.mIvPhotoError.setVisibility(View.GONE);
                        holder.mAlertLayout.setVisibility(View.VISIBLE);
                        holder.mNormalTextMessageLayout.setVisibility(View.GONE);

                        holder.mIVAlertIcon.setVisibility(View.GONE);
                        holder.mAlertContentMsg.setVisibility(View.VISIBLE);
                        // Removes any blur left on this recycled TextView's paint by a case 1
                        // bind.
                        holder.mAlertContentMsg.getPaint().setMaskFilter(null);
                        holder.mAlertContentMsg.setText(mMessage);

                        holder.mAlertDesc.setPaintFlags(holder.mAlertDesc.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
                        holder.mAlertDesc.setText(item.mActionText);
                        holder.mAlertLayout.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                String url = item.mActionURL;
                                // The path is compared in lower case, so "/Photo" and "/photo"
                                // match the same case. A path that matches none of the three cases
                                // does nothing.
                                switch (url.toLowerCase()) {
                                    case "/photo":
                                        Intent iPhoto = new Intent(holder.context, UploadPhotoActivity.class);
                                        holder.context.startActivity(iPhoto);
                                        break;
                                    case "/manage/edit":
                                        // The member data is stored on SelfProfileActivity before
                                        // the activity starts, so that it is available when the
                                        // new screen opens.
                                        SelfProfileActivity.setTempMemberData(AppGlobal.mMember());
                                        Intent iSelfProfile = new Intent(holder.context, SelfProfileActivity.class);
                                        iSelfProfile.putExtra("userKey", AppGlobal.mMember().mPkey);
                                        holder.context.startActivity(iSelfProfile);
                                        break;
                                    case "/userbcchat":
                                        Intent iBCChat = new Intent(holder.context, UserBCChatActivity.class);
                                        // Sends -1 as a string, not as an int extra.
                                        iBCChat.putExtra("comeFrom", String.valueOf(-1));
                                        holder.context.startActivity(iBCChat);
                                        mActivity.overridePendingTransition(R.anim.top_to_bottom, R.anim.bottom_to_top);
                                        break;
                                }
                            }
                        });
                        break;

                    // Message-not-sent alert. It shows an accent-tinted error icon and a two-part
                    // description, and tapping it opens the same payment popup as case 1.
                    case 3: // Alert Message "Message not sent"
                        holder.mParentFrameLayout_Photo.setVisibility(View.GONE);
                        holder.mParentFrameLayout_Text.setVisibility(View.VISIBLE);

                        holder.mIvPhotoError.setVisibility(View.GONE);
                        holder.mAlertLayout.setVisibility(View.VISIBLE);
                        holder.mNormalTextMessageLayout.setVisibility(View.GONE);

                        holder.mIVAlertIcon.setVisibility(View.VISIBLE);
                        holder.mAlertContentMsg.setVisibility(View.VISIBLE);
                        holder.mAlertContentMsg.getPaint().setMaskFilter(null);
                        holder.mAlertDesc.setPaintFlags(holder.mAlertDesc.getPaintFlags() & ~Paint.UNDERLINE_TEXT_FLAG);
                        holder.mAlertContentMsg.setText(mMessage);
                        holder.mAlertLayout.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                Intent iPayment = new Intent(view.getContext(), PaymentPlanActivity.class);
                                iPayment.putExtra("isPopup", true);
                                iPayment.putExtra("username", mUserName);
                                iPayment.putExtra("userPhoto", mUserPhoto);
                                iPayment.putExtra("comeFrom", "chatText");
                                view.getContext().startActivity(iPayment);
                                AnimationHelper.intentDialogAnimation(mActivity);
                            }
                        });

                        holder.mIVAlertIcon.setImageResource(R.drawable.ic_error_white_24dp);
                        holder.mIVAlertIcon.setColorFilter(ContextCompat.getColor(holder.context, R.color.colorAccent));
                        // Builds the description from two string resources. Only the second part
                        // is coloured, because the span covers just its own text from 0 to its
                        // length.
                        SpannableString beVIPString1 = new SpannableString(mContext.getResources().getString(R.string.chat_msg_not_sent_become_vip_1));
                        Spannable beVIPString2 = new SpannableString(mContext.getResources().getString(R.string.chat_msg_not_sent_become_vip_2));
                        beVIPString2.setSpan(new ForegroundColorSpan(ContextCompat.getColor(mContext, R.color.textColorPurpleLight)), 0, beVIPString2.length(), 0);
                        // Add "msg not sent" message
                        holder.mAlertDesc.setText(beVIPString1);
                        // Add "joinVIP" message
                        holder.mAlertDesc.append(beVIPString2);
                       break;

                    // Plain text and photo messages, including any message type not handled above.
                    // The mType field chooses between the photo bubble and the text bubble.
                    case 4:
                    default:   // Normal Text Message
                        // Reverse these two layouts
                        holder.mAlertLayout.setVisibility(View.GONE);
                        holder.mNormalTextMessageLayout.setVisibility(View.VISIBLE);
                        // Hide this layout if exist
                        holder.mIvPhotoError.setVisibility(View.GONE);
                        // Set BlurMaskFilter to null
                        holder.mAlertContentMsg.getPaint().setMaskFilter(null);

                        // For Incoming / Outgoing Image URL message
                        if (item.mType.equalsIgnoreCase("image")) {
                            // Spinner and dim overlay start visible on every photo bind. Only a
                            // successful remote load or a failed local upload hides the spinner.
                            holder.mPbLoadingMsg.setVisibility(View.VISIBLE);
                            holder.mViewDimPhoto.setVisibility(View.VISIBLE);

                            // Local image that has a temporary file path
                            if (item.mTempImageUrl != null && item.mTempImageUrl.length() > 0) {
                                // A non-empty temporary path is a local file for a photo being
                                // sent. It is displayed only if the file still exists, and no
                                // callback is passed, so the dim overlay stays on.
                                File fileImage = new File(item.mTempImageUrl);// Get saved image file
                                // Check image file exist?
                                if (fileImage.exists()) {
                                    PicassoHelper.load(
                                            holder.context,
                                            "MessagePhoto",
                                            fileImage,
                                            holder.mIvPhotoMsg,
                                            R.drawable.empty_photo_placeholder_s2,
                                            R.drawable.empty_photo_placeholder_s2,
                                            new RoundedCornersTransformation(15, 0),
                                            null
                                    );
                                }
                                // Not sending and no key, it means failed to upload
                                if (!item.mSending && (item.mPkey == null || item.mPkey.length() == 0)) {
                                    // An upload counts as failed when the message is no longer
                                    // sending and has no server key. The spinner is replaced by
                                    // the error icon, whose click asks the listener to resend.
                                    holder.mPbLoadingMsg.setVisibility(View.GONE);
                                    holder.mIvPhotoMsg.setOnClickListener(null);
                                    holder.mIvPhotoError.setVisibility(View.VISIBLE);
                                    holder.mIvPhotoError.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            if (mOnItemClickListener != null) {
                                                int position = holder.getLayoutPosition();
                                                mOnItemClickListener.onResendClick(holder.itemView, position);
                                            }
                                        }
                                    });
                                }

                            } else {// Otherwise load the photo from the message URL
                                // For photo messages without a local file, the message text is
                                // used as the image URL.
                                String photoUrl = mMessage;
                                PicassoHelper.load(
                                        holder.context,
                                        "MessagePhoto",
                                        photoUrl,
                                        holder.mIvPhotoMsg,
                                        R.drawable.empty_photo_placeholder_s2,
                                        R.drawable.empty_photo_placeholder_s2,
                                        new RoundedCornersTransformation(15, 0),
                                        new Callback() {
                                            // Runs after Picasso has set the image. It clears the
                                            // loading visuals and tells the listener, for example
                                            // so the owner can rescroll after the row's height
                                            // changes.
                                            @Override
                                            public void onSuccess() {
                                                holder.mPbLoadingMsg.setVisibility(View.GONE);
                                                holder.mViewDimPhoto.setVisibility(View.GONE);

                                                if (mOnImageLoadListener != null) {
                                                    int position = holder.getLayoutPosition();
                                                    mOnImageLoadListener.onImageMessageLoaded(holder.itemView, position);
                                                }
                                            }

                                            // On a failed remote load, the spinner and dim overlay
                                            // are left visible over the error placeholder.
                                            @Override
                                            public void onError() {
                                            }
                                        }
                                );
                            }
                            // Photo taps always reach onPhotoClick when a listener exists at click
                            // time, including on rows whose upload failed.
                            holder.mIvPhotoMsg.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    if (mOnItemClickListener != null) {
                                        int position = holder.getLayoutPosition();
                                        mOnItemClickListener.onPhotoClick(holder.itemView, position);
                                    }
                                }
                            });

                            // The photo frame replaces the text frame, and each bind sets both so
                            // a recycled text row does not keep its bubble.
                            holder.mParentFrameLayout_Text.setVisibility(View.GONE);
                            holder.mParentFrameLayout_Photo.setVisibility(View.VISIBLE);
                        }
                        else { // For Incoming / Outgoing Message
                            // Both contact icons are hidden first, and at most one is shown again
                            // below.
                            holder.mOutgoingContactIconLayout.setVisibility(View.GONE);
                            holder.mIncomingContactIconLayout.setVisibility(View.GONE);

                            if(!TextUtils.isEmpty(item.msgFunction)) {
                                // Builds a drawable name from the function text. For example,
                                // "GetContactPhone" becomes "ic_phone_square" after "GetContact"
                                // is removed and the rest is lower-cased.
                                String msgFunction = item.msgFunction.replace("GetContact", "");
                                int iconResId = mContext.getResources().getIdentifier("ic_" + msgFunction.toLowerCase() + "_square", "drawable", mContext.getPackageName());

                                // getIdentifier returns 0 when no drawable has that name, so an
                                // unknown function shows no icon.
                                if (iconResId > 0) {
                                    ImageView ivContactIcon = null;

                                    // The icon sits beside the bubble on the sender's side:
                                    // outgoing when mSender is 1, incoming for any other value.
                                    if (item.mSender == 1) {
                                        holder.mOutgoingContactIconLayout.setVisibility(View.VISIBLE);
                                        ivContactIcon = holder.mIvOutgoingContactIcon;
                                    } else {
                                        holder.mIncomingContactIconLayout.setVisibility(View.VISIBLE);
                                        ivContactIcon = holder.mIvIncomingContactIcon;
                                    }

                                    // The corner radius is converted from 15 dp to pixels here,
                                    // while the photo transformations above pass 15 directly.
                                    Picasso.with(mContext).load(iconResId)
                                            .transform(new RoundedCornersTransformation(GeneralHelper.convertDp2Px(mContext, 15), 0))
                                            .into(ivContactIcon);
                                }
                            }

                            // Show Message
                            holder.mTVMessage.setText(mMessage);

                            holder.mParentFrameLayout_Text.setVisibility(View.VISIBLE);
                            holder.mParentFrameLayout_Photo.setVisibility(View.GONE);
                        }
                        break;
                }

                // Set Date Time
                holder.mTVDateTime.setText(msgTimeText);
                // All three time views get the same text, because only the one inside the visible
                // bubble can be seen.
                holder.mTVPhotoDateTIme.setText(msgTimeText);
                holder.mAlertDateTime.setText(msgTimeText);

                try {
                    // Both this message's and the previous message's mDate must match this
                    // pattern. A ParseException from either hides the header.
                    SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
                    Date chatDate = simpleDateFormat.parse(mDate);

                    // Dates are formatted and then parsed again with this day-only pattern to drop
                    // the time. The Date objects compared then stand for the start of each day.
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");

                    boolean isSameDay = false;
                    if (prev != null) {
                        Date d = simpleDateFormat.parse(prev.mDate);
                        String strDate1 = sdf.format(chatDate);
                        String strDate2 = sdf.format(d);

                        // True only when this message's day is strictly later than the previous
                        // message's day. For example, a message at 00:01 following one at 23:59
                        // the day before gives true. Two messages on the same day give false, and
                        // so does a message dated earlier than the one before it.
                        isSameDay = sdf.parse(strDate1).after(sdf.parse(strDate2));
                    }

                    // A header is shown above the first row and above each row that starts a later
                    // day than the row before it.
                    if (prev == null || isSameDay) {
                        // Today's date with the time dropped, for comparison with the message's
                        // day.
                        Date curDate = sdf.parse(sdf.format(new Date()));
                        Date date = sdf.parse(sdf.format(chatDate));

                        if (curDate.equals(date)) {// Date is equal to today
                            holder.mTVHeaderDate.setText(holder.context.getResources().getString(R.string.general_today));
                        } else if (sdf.parse(sdf.format(new Date().getTime() - 24 * 60 * 60*1000)).equals(date)) {// Date is equal to yesterday
                            holder.mTVHeaderDate.setText(holder.context.getResources().getString(R.string.general_yesterday));
                        } else {// Date is before yesterday
                            // Older days show the month, day and full weekday name in the device's
                            // default locale.
                            SimpleDateFormat dateFormat = new SimpleDateFormat("M月d日，EEEE", Locale.getDefault());
                            String textDate = dateFormat.format(chatDate);
                            holder.mTVHeaderDate.setText(textDate);
                        }
                        holder.mTVHeaderDate.setVisibility(View.VISIBLE);
                    } else {
                        holder.mTVHeaderDate.setVisibility(View.GONE);
                    }
                } catch (ParseException e) {
                    // A parse failure only hides the header. The rest of the bind continues.
                    holder.mTVHeaderDate.setVisibility(View.GONE);
                    e.printStackTrace();
                }

                // True only when the previous row exists and its mSender differs from this one.
                boolean isNewSender = false;
                if (prev != null) {
                    if (prev.mSender != item.mSender) {
                        isNewSender = true;
                    }
                }

                // Both branches set the same 15-pixel top margin, so the spacing is currently the
                // same whether or not the sender changes.
                if (prev != null && isNewSender) {
                    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    layoutParams.setMargins(0, 15, 0, 0);
                    holder.mMsgParentLayout.setLayoutParams(layoutParams);
                } else {
                    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    layoutParams.setMargins(0, 15, 0, 0);
                    holder.mMsgParentLayout.setLayoutParams(layoutParams);
                }

                Log.d("Color", "Code:" + item.mBubbleColor);
                // mSender 1 is the outgoing side. Any other value is treated as incoming.
                if (item.mSender == 1) { // Outgoing Message
                    holder.mIVProfilePic.setVisibility(View.GONE);

                    // Bubble Layout
                    Drawable bg_outgo = ContextCompat.getDrawable(mContext, R.drawable.bg_chat_bubble_outgo).mutate();
                    // mutate() above gives this bubble its own drawable state, so tinting it does
                    // not recolour other bubbles loaded from the same resource. SRC_IN keeps the
                    // bubble's shape and replaces its colour with the parsed value, such as
                    // "#RRGGBB".
                    if(!TextUtils.isEmpty(item.mBubbleColor)) {
                        bg_outgo.setColorFilter(new PorterDuffColorFilter(Color.parseColor(item.mBubbleColor), PorterDuff.Mode.SRC_IN));
                    }
                    else {
                        bg_outgo.setColorFilter(new PorterDuffColorFilter(ContextCompat.getColor(mContext, R.color.chat_msg_outgoing_bubble), PorterDuff.Mode.SRC_IN));
                    }

                    // setBackground exists from API 16 (Jelly Bean). Older devices use the
                    // deprecated setBackgroundDrawable. Both frames share one drawable, but only
                    // one frame is visible.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        holder.mParentFrameLayout_Text.setBackground(bg_outgo);  // API 16
                        holder.mParentFrameLayout_Photo.setBackground(bg_outgo);  // API 16
                    } else {
                        holder.mParentFrameLayout_Text.setBackgroundDrawable(bg_outgo);
                        holder.mParentFrameLayout_Photo.setBackgroundDrawable(bg_outgo);
                    }

                    // Outgoing bubbles hide the avatar and line up on the right side.
                    holder.mParentLayout.setGravity(Gravity.RIGHT);
                    holder.mTVMessage.setTextColor(ContextCompat.getColor(holder.context, R.color.black_color));
                    holder.mIvNonSentIcon.setVisibility(View.GONE);
                }

                else { // Incoming Message
                    // Profile Picture
                    PicassoHelper.load(holder.context, holder, AppGlobal.getPhotoUrl(mUserPhoto), holder.mIVProfilePic,
                            GeneralHelper.getEmptyCircleProfileResInv(),
                            GeneralHelper.getEmptyCircleProfileResInv(),
                            new CropCircleTransformation());

                    // Bubble Layout
                    Drawable bg_outgo = ContextCompat.getDrawable(mContext, R.drawable.bg_chat_bubble_income).mutate();
                    // The system flag takes priority over the message's own colour, and the
                    // default incoming colour applies only when neither is set.
                    if(mIsSystemMsg) {
                        bg_outgo.setColorFilter(new PorterDuffColorFilter(ContextCompat.getColor(mContext, R.color.color_bubble_system), PorterDuff.Mode.SRC_IN));
                    }
                    else if(!TextUtils.isEmpty(item.mBubbleColor)) {
                        bg_outgo.setColorFilter(new PorterDuffColorFilter(Color.parseColor(item.mBubbleColor), PorterDuff.Mode.SRC_IN));
                    }
                    else {
                        bg_outgo.setColorFilter(new PorterDuffColorFilter(ContextCompat.getColor(mContext, R.color.chat_msg_incoming_bubble), PorterDuff.Mode.SRC_IN));
                    }

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        holder.mParentFrameLayout_Text.setBackground(bg_outgo);  // API 16
                        holder.mParentFrameLayout_Photo.setBackground(bg_outgo);  // API 16
                    } else {
                        holder.mParentFrameLayout_Text.setBackgroundDrawable(bg_outgo);
                        holder.mParentFrameLayout_Photo.setBackgroundDrawable(bg_outgo);
                    }

                    holder.mTVMessage.setTextColor(ContextCompat.getColor(holder.context, R.color.black_color));
                    // Incoming bubbles line up on the left with the avatar loaded above.
                    holder.mParentLayout.setGravity(Gravity.LEFT);
                    holder.mIvNonSentIcon.setVisibility(View.GONE);
                }
            }
        }
    }

    @Override
    public int getItemCount() {
        // Null placeholder entries are included, since they are rendered as spinner rows.
        return mDataset.size();
    }

    /**
     * Row-level callbacks for the general message layout. Every position passed is the holder's
     * layout position at the moment of the click.
     */
    public interface OnItemClickListener {
        void onItemClick(View view, int position);
        void onItemLongClick(View view, int position);
        void onPhotoClick(View view, int position);
        void onResendClick(View view, int position);
    }

    /**
     * Called only after a remote photo message loads successfully. Local images never trigger it.
     */
    public interface OnImageLoadListener {
        void onImageMessageLoaded(View view, int position);
    }

    /**
     * replyType is 1, 2 or 3 for the first, second and third reply button.
     */
    public interface OnReplyOptionClickListener {
        void onReplyOptionClick(View view, int replyType, int position);
    }
}
