/*
 * Adapter that turns a list of Member objects into swipe cards. getView inflates the card layout
 * only when there is no view to reuse, keeps its views in a ViewHolder stored as the view's tag,
 * and fills the name, yes/no text, blog text and liked-you badge from the member at that position.
 * The photo is loaded with Picasso through one shared rounded-corner transformation: from a
 * drawable resource id inside the tutorial screen, and from a URL everywhere else.
 */
package com.telroren.app.content.activity.yesno;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Transformation;
import com.telroren.app.R;
import com.telroren.app.content.activity.tutorial.TutorialActivity;
import com.telroren.app.content.global.AppGlobal;
import com.telroren.app.content.helper.GeneralHelper;
import com.telroren.app.content.module.Member;

import java.util.List;

import jp.wasabeef.picasso.transformations.RoundedCornersTransformation;

public class YesNoCardAdapter extends BaseAdapter {

    private Context context;
    private LayoutInflater inflater;
    private List<Member> memberList;
    /**
     * Built once and shared by every card, so all photos get the same corner: a radius of 15 dp
     * converted to pixels, with a margin of 0.
     */
    private Transformation transformation;

    public YesNoCardAdapter(List<Member> memberList, Context context) {
        this.memberList = memberList;
        this.context = context;
        this.inflater = ((LayoutInflater) this.context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE));
        this.transformation = new RoundedCornersTransformation(
                GeneralHelper.convertDp2Px(context, 15), 0);

    }

    @Override
    public int getCount() {
        // The adapter keeps the caller's list, not a copy, so the count follows any change made to
        // that list.
        return memberList.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns the position itself rather than a Member, so callers that need the member must
        // index the list they passed in.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View rowView = null;
        ViewHolder holder;

        // Views are inflated and looked up only when there is no recycled view; otherwise the
        // holder kept in the view's tag is reused.
        if (convertView == null) {
            rowView = inflater.inflate(R.layout.item_yes_no_card, parent, false);

            holder = new ViewHolder();
            holder.tvBlog = (TextView) rowView.findViewById(R.id.tvBlog);
            holder.DataText_Name = (TextView) rowView.findViewById(R.id.tvName);
            holder.DataText_Location = (TextView) rowView.findViewById(R.id.tvLocation);
            holder.cardImage = (ImageView) rowView.findViewById(R.id.ivProfile);
            holder.ivLeftIndicator = (ImageView) rowView.findViewById(R.id.item_swipe_left_indicator);
            holder.ivRightIndicator = (ImageView) rowView.findViewById(R.id.item_swipe_right_indicator);
            holder.ivLikedYou = (ImageView) rowView.findViewById(R.id.ivLikedYou);

            // Called once at inflation so both swipe indicators are drawn above their sibling
            // views in the same parent.
            holder.ivRightIndicator.bringToFront();
            holder.ivLeftIndicator.bringToFront();

            rowView.setTag(holder);

        } else {
            holder = (ViewHolder) convertView.getTag();
            rowView = convertView;
        }

        String memberBlog = memberList.get(position).mBlog;
        String memberLocation = memberList.get(position).mLocation;
        String memberRelationship = memberList.get(position).mFindRelationship;
        String memberYesNoLongText =memberList.get(position).mYesNoLongText;

        holder.DataText_Name.setText(memberList.get(position).getFormattedNameAndAge(context));

        // Each optional text sets both VISIBLE and GONE because a reused card may still show the
        // previous member's state.
        if (GeneralHelper.isValidString(memberYesNoLongText)) {
            holder.DataText_Location.setVisibility(View.VISIBLE);
            holder.DataText_Location.setText(memberYesNoLongText);
        } else {
            holder.DataText_Location.setVisibility(View.GONE);
        }

        if (GeneralHelper.isValidString(memberBlog)) {
            holder.tvBlog.setVisibility(View.VISIBLE);
            holder.tvBlog.setText(memberBlog);
        } else {
            holder.tvBlog.setVisibility(View.GONE);
        }

        // On the tutorial screen the photo field must hold a numeric drawable resource id, since
        // Integer.parseInt throws NumberFormatException on anything else. On every other screen
        // the field becomes a URL through AppGlobal.getPhotoUrl.
        if (context instanceof TutorialActivity) {
            // Requests are tagged with the context, so Picasso can pause or cancel them as one
            // group for that screen.
            Picasso.with(context)
                    .load(Integer.parseInt(memberList.get(position).mPhoto))
                    .placeholder(GeneralHelper.getEmptyProfileResInv())
                    .error(GeneralHelper.getEmptyProfileResInv())
                    .fit()
                    .tag(context)
                    .transform(transformation)
                    .centerCrop()
                    .into(holder.cardImage);
        } else {
            Picasso.with(context)
                    .load(AppGlobal.getPhotoUrl(memberList.get(position).mPhoto))
                    .placeholder(GeneralHelper.getEmptyProfileResInv())
                    .error(GeneralHelper.getEmptyProfileResInv())
                    .fit()
                    .tag(context)
                    .transform(transformation)
                    .centerCrop()
                    .into(holder.cardImage);
        }

        // mIsReplyCase is a Boolean that may be null; checking for null first avoids an unboxing
        // exception and treats null as false. INVISIBLE keeps the badge's space, so the card
        // layout does not shift between members.
        if (memberList.get(position).mIsReplyCase != null && memberList.get(position).mIsReplyCase) {
            holder.ivLikedYou.setVisibility(View.VISIBLE);
        } else {
            holder.ivLikedYou.setVisibility(View.INVISIBLE);
        }

        return rowView;
    }

    public static class ViewHolder {
        private TextView tvBlog;
        private TextView DataText_Name;
        private TextView DataText_Location;
        private ImageView cardImage;
        private ImageView ivLeftIndicator;
        private ImageView ivRightIndicator;
        private ImageView ivLikedYou;
    }

}
