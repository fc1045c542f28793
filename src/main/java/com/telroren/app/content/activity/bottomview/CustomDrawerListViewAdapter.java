/*
 * Adapter that fills each drawer list row with an item's icon and title, reusing recycled rows
 * through a holder stored in the row's tag.
 */
package com.telroren.app.content.activity.bottomview;

import android.app.Activity;
import android.content.Context;
import android.support.v7.content.res.AppCompatResources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.telroren.app.R;
import com.telroren.app.content.module.DrawerItem;

import java.util.ArrayList;

public class CustomDrawerListViewAdapter extends ArrayAdapter<DrawerItem> {

    Context mContext;
    int layoutResourceId;
    ArrayList<DrawerItem> data;

    public CustomDrawerListViewAdapter(Context mContext, int layoutResourceId, ArrayList<DrawerItem> data) {
        super(mContext, layoutResourceId, data);
        this.mContext = mContext;
        this.data = data;
        this.layoutResourceId = layoutResourceId;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View row = convertView;
        DrawerItemHolder drawerHolder;

        if (row == null) {
            // mContext must be an Activity here, or the cast throws.
            LayoutInflater inflater = ((Activity) mContext).getLayoutInflater();

            drawerHolder = new DrawerItemHolder();
            // attachToRoot is false because the list attaches the row itself; parent still
            // supplies the layout params.
            row = inflater.inflate(layoutResourceId, parent, false);

            drawerHolder.ItemName = (TextView) row.findViewById(R.id.tvTitle);
            drawerHolder.icon = (ImageView) row.findViewById(R.id.ivIcon);

            row.setTag(drawerHolder);

        } else {
            // Recycled row: its holder was set when the row was created, so the view lookups are
            // not repeated.
            drawerHolder = (DrawerItemHolder) row.getTag();

        }

        DrawerItem dItem = (DrawerItem) this.data.get(position);
        // AppCompatResources resolves vector drawables on older platform versions too.
        drawerHolder.icon.setImageDrawable(AppCompatResources.getDrawable(getContext(), dItem.getIconResId()));
        drawerHolder.ItemName.setText(dItem.getTitle());

        return row;
    }

    /**
     * Caches the two child views of one row.
     */
    private static class DrawerItemHolder {
        TextView ItemName;
        ImageView icon;
    }
}
