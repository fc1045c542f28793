/*
 * Lists message templates as single-choice rows, each showing its title, with a tick and bold text
 * when selected. It works directly on the list it is given, so the caller sees every change to
 * selection and content. initOptions fills rows from a JSON object, one option can be preselected
 * by key, and a tap clears all selections before marking the tapped row.
 */
package com.telroren.app.content.activity.userbcchat;

import android.content.Context;
import android.graphics.Typeface;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.telroren.app.R;
import com.telroren.app.content.ViewModule.Option;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class UserBCChatOptionAdapter extends RecyclerView.Adapter<UserBCChatOptionAdapter.ViewHolder> {

    private Context mContext;
    private ArrayList<Option> options;

    public UserBCChatOptionAdapter(Context context, ArrayList<Option> options) {
        this.mContext = context;
        // No copy is made, so the activity's list and this adapter's list are the same object.
        this.options = options;
    }

    @NonNull
    @Override
    public UserBCChatOptionAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_userbcchat_option, parent, false);
        return new UserBCChatOptionAdapter.ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull UserBCChatOptionAdapter.ViewHolder holder, int position) {
        final Option option = options.get(position);

        if (option != null) {
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Clearing every option first leaves exactly one selected, and the full
                    // refresh then redraws both the old and the new row.
                    resetAll();
                    option.setSelected(true);
                    notifyDataSetChanged();
                }
            });

            holder.tvTitle.setText(option.getTitle());
            if (option.isSelected()) {
                holder.ivTick.setVisibility(View.VISIBLE);
                holder.tvTitle.setTypeface(null, Typeface.BOLD);
            } else {
                holder.ivTick.setVisibility(View.INVISIBLE);
                holder.tvTitle.setTypeface(null, Typeface.NORMAL);
            }
        }
    }

    @Override
    public int getItemCount() {
        return options.size();
    }

    public void initOptions(String json, Boolean withNone) {
        // The optional leading row uses key "0"; the activity passes false, so that row is not
        // added there.
        if (withNone)
            options.add(new Option(mContext.getResources().getString(R.string.fate_msg_option_none), "0", false));
        try {
            // Each name in the object becomes a key and its value, trimmed, becomes the title:
            // {"5":" Hi "} gives an option titled "Hi" with key "5". Rows are appended to whatever
            // the list already holds.
            JSONObject jsonObject = new JSONObject(json);
            for (int i = 0; i < jsonObject.length(); i++) {
                options.add(new Option(jsonObject.getString(jsonObject.names().get(i).toString()).trim(),
                        jsonObject.names().get(i).toString(),
                        false));
            }
            this.notifyDataSetChanged();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Marks the first option whose key equals the argument and returns its index, without clearing
     * other selections or refreshing; -1 means no match and nothing changed.
     */
    public int setSelectedOptionAndGetPos(String key) {
        for (int i = 0; i < options.size(); i++) {
            Option option = options.get(i);
            if (option.getKey().equals(key)) {
                option.setSelected(true);
                return i;
            }
        }
        return -1;
    }

    public Option getSelectedOption() {
        for (Option option : options) {
            if (option.isSelected())
                return option;
        }

        // With nothing selected, a placeholder with an empty title and key "null" is returned
        // instead of null.
        return new Option("", "null", false);
    }

    public void resetAll() {
        for (Option option : options) {
            option.setSelected(false);
        }
    }

    /**
     * Returns the live list, not a copy.
     */
    public ArrayList<Option> getOptions() {
        return options;
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        private RelativeLayout content;
        private TextView tvTitle;
        private ImageView ivTick;

        public ViewHolder(View view) {
            super(view);
            content = (RelativeLayout) view.findViewById(R.id.content);
            tvTitle = (TextView) view.findViewById(R.id.tvTitle);
            ivTick = (ImageView) view.findViewById(R.id.ivTick);
        }

    }
}
