package com.telroren.app.content.activity.memberprofile.edit;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.telroren.app.R;
import com.telroren.app.framework.connection.ETKeyValuePair;
import com.telroren.app.framework.connection.ETKeyValuePairList;

import java.util.ArrayList;
import java.util.List;

/**
 * Multiple-choice list adapter for TypeSelectionActivity (interest, relationship, personality,
 * lover criteria). Rows carry a check box; taps and long taps go to the ClickListener, which calls
 * toggleSelection. The keys given in typeKey ("1|3") are checked when the list opens, and the
 * activity reads the checked rows back through getSelectedItems.
 */
public class MultiSelectRecyclerViewAdapter extends RecyclerView.Adapter<MultiSelectRecyclerViewAdapter.ViewHolder> {
    public ETKeyValuePairList mDataset = new ETKeyValuePairList();

    /**
     * Checked rows by position; a position is either absent or true.
     */
    private SparseBooleanArray mSelectedItems = new SparseBooleanArray();
    private ViewHolder.ClickListener mClickListener;
    private String typeName, typeKey;
    private Context mContext;

    public MultiSelectRecyclerViewAdapter(Context context, ETKeyValuePairList myDataset, String Type, String TypeKey, ViewHolder.ClickListener clickListener) {
        mContext = context;
        if (myDataset != null) {
            mDataset = myDataset;
        }
        typeName = Type;
        typeKey = (TypeKey == null) ? "" : TypeKey;
        mClickListener = clickListener;

        // The current keys come joined by "|", the same form the activity returns. A "," is
        // accepted too. Keys are matched ignoring case, like TypeAdapter does.
        String[] keys = typeKey.split("[|,]");
        for (String key : keys) {
            String trimmed = key.trim();
            if (trimmed.isEmpty()) continue;
            for (int i = 0; i < mDataset.size(); i++) {
                if (mDataset.get(i).key.toString().equalsIgnoreCase(trimmed)) {
                    mSelectedItems.put(i, true);
                }
            }
        }
    }

    public static class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {
        private TextView mTVTypeSelect;
        private CheckBox mCBSelect;
        private ClickListener listener;

        public ViewHolder(View view, ClickListener listener) {
            super(view);
            this.listener = listener;
            mTVTypeSelect = (TextView) view.findViewById(R.id.tvMultiSelect);
            mCBSelect = (CheckBox) view.findViewById(R.id.cbMultiSelect);

            view.setOnClickListener(this);
            view.setOnLongClickListener(this);
            // The check box only shows the state; the row handles the tap so the state cannot
            // drift from mSelectedItems.
            mCBSelect.setClickable(false);
            mCBSelect.setFocusable(false);
        }

        @Override
        public void onClick(View v) {
            if (listener != null) {
                listener.onItemClicked(getLayoutPosition());
            }
        }

        @Override
        public boolean onLongClick(View v) {
            if (listener != null) {
                return listener.onItemLongClicked(getLayoutPosition());
            }
            return false;
        }

        public interface ClickListener {
            void onItemClicked(int position);

            boolean onItemLongClicked(int position);
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_multi_select, parent, false);
        return new ViewHolder(view, mClickListener);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        ETKeyValuePair pair = mDataset.get(position);
        holder.mTVTypeSelect.setText(pair.value == null ? "" : pair.value.toString());
        holder.mTVTypeSelect.setTextColor(mContext.getResources().getColor(R.color.white_color));
        holder.mCBSelect.setChecked(isSelected(position));
    }

    @Override
    public int getItemCount() {
        return mDataset.size();
    }

    public boolean isSelected(int position) {
        return mSelectedItems.get(position, false);
    }

    /**
     * Flips one row and redraws it. Positions outside the list are ignored.
     */
    public void toggleSelection(int position) {
        if (position < 0 || position >= mDataset.size()) return;

        if (mSelectedItems.get(position, false)) {
            mSelectedItems.delete(position);
        } else {
            mSelectedItems.put(position, true);
        }
        notifyItemChanged(position);
    }

    /**
     * Checked positions in list order, so the joined labels and keys follow the list.
     */
    public List<Integer> getSelectedItems() {
        List<Integer> items = new ArrayList<>(mSelectedItems.size());
        for (int i = 0; i < mSelectedItems.size(); i++) {
            items.add(mSelectedItems.keyAt(i));
        }
        return items;
    }
}
