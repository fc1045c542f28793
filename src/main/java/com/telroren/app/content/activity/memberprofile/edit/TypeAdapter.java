/*
 * Renders key/value pairs as single-choice rows, each a label with a radio button, and hands the
 * picked pair back to the calling screen. onBindViewHolder checks the row whose key equals typeKey
 * ignoring case and routes a row tap through the listener to the radio button. The radio click
 * handler puts typeName, typeVal and typeKey in an Intent, sets it with RESULT_OK (-1) and
 * finishes the hosting Activity, so one tap both selects and closes.
 */
package com.telroren.app.content.activity.memberprofile.edit;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.TextView;

import com.telroren.app.R;
import com.telroren.app.framework.connection.ETKeyValuePair;
import com.telroren.app.framework.connection.ETKeyValuePairList;

public class TypeAdapter extends RecyclerView.Adapter<TypeAdapter.ViewHolder> {
    public ETKeyValuePairList mDataset = new ETKeyValuePairList();
    private OnItemClickListener mOnItemClickListener;
    private int selectedPosition = 0;

    /**
     * typeName is only echoed back in the result; typeKey is the currently chosen key that decides
     * which radio button starts checked.
     */
    private String typeName, typeKey;
    private Context mContext;

    public TypeAdapter() {
    }

    public TypeAdapter(Context context, ETKeyValuePairList myDataset, String Type, String TypeKey) {
        mContext = context;
        mDataset = myDataset;
        typeName = Type;
        typeKey = TypeKey;
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        mOnItemClickListener = listener;
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        private final Context context;
        private TextView mTVTypeSelect;
        private RadioButton mRBSelect;

        public ViewHolder(View view) {
            super(view);
            // This context is cast to Activity in the radio click handler, so these rows must be
            // inflated inside an Activity.
            context = itemView.getContext();
            mTVTypeSelect = (TextView) view.findViewById(R.id.tvTypeSelect);
            mRBSelect = (RadioButton) view.findViewById(R.id.rbSelect);
        }
    }

    @Override
    public TypeAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // create a new view
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_type_select, parent, false);

        ViewHolder vh = new ViewHolder(view);
        return vh;
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        // - get element from your dataset at this position
        // - replace the contents of the view with that element
        String Text = ((ETKeyValuePair) mDataset.get(position)).value.toString();
        // Row handlers are attached only when a listener is set; a row tap reports its position
        // and then clicks the radio button, so tapping anywhere on the row ends the selection.
        if (mOnItemClickListener != null) {
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int pos = holder.getLayoutPosition();
                    mOnItemClickListener.onItemClick(holder.itemView, pos);
                    holder.mRBSelect.performClick();
                }
            });

            holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    int pos = holder.getLayoutPosition();
                    mOnItemClickListener.onItemLongClick(holder.itemView, pos);
                    // Returning false leaves the long press unconsumed.
                    return false;
                }
            });
        }
        holder.mTVTypeSelect.setText(Text);

        // The entry whose text matches the fate_msg_custom string, ignoring case, is drawn red;
        // every other entry uses white_color.
        if (Text.equalsIgnoreCase(mContext.getResources().getString(R.string.fate_msg_custom))) {
            holder.mTVTypeSelect.setTextColor(Color.RED);
        } else {
            holder.mTVTypeSelect.setTextColor(mContext.getResources().getColor(R.color.white_color));
        }

        // Both sides are lowercased, so key "Male" with typeKey "male" is checked; an empty
        // typeKey checks the empty-key row if one exists.
        holder.mRBSelect.setChecked(((ETKeyValuePair) mDataset.get(position)).key.toString().toLowerCase().equals(typeKey.toLowerCase()));
        holder.mRBSelect.setTag(position);
        holder.mRBSelect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The tag set just above carries the bound position.
                selectedPosition = (int) v.getTag();
                notifyDataSetChanged();

                Intent intent = new Intent();
                intent.putExtra("typeName", typeName);
                // A pair with an empty key returns an empty typeVal as well, so picking the
                // no-selection entry clears both value and key.
                intent.putExtra("typeVal", ((ETKeyValuePair) mDataset.get(position)).key.toString().isEmpty() ? "" : ((ETKeyValuePair) mDataset.get(position)).value.toString());
                intent.putExtra("typeKey", ((ETKeyValuePair) mDataset.get(position)).key.toString());
                ((Activity) holder.context).setResult(-1, intent);
                ((Activity) holder.context).finish();
            }
        });
    }

    @Override
    public int getItemCount() {
        return mDataset.size();
    }

    public interface OnItemClickListener {
        void onItemClick(View view, int position);

        void onItemLongClick(View view, int position);
    }
}
