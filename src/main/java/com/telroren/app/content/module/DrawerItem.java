package com.telroren.app.content.module;

/**
 * A row of the drawer list: an icon and its title.
 */
public class DrawerItem {

    private int mIconResId;
    private String mTitle;

    public DrawerItem(int iconResId, String title) {
        this.mIconResId = iconResId;
        this.mTitle = title;
    }

    public int getIconResId() {
        return mIconResId;
    }

    public String getTitle() {
        return mTitle;
    }
}
