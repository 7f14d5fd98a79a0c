package com.ss.android.common.quickaction;

import android.graphics.drawable.Drawable;

/**
 * One action of a QuickAction: its id, title and optional icon.
 */
public class ActionItem {
    final int mActionId;
    String mTitle;
    final Drawable mIcon;

    /**
     * A null icon hides the icon view; actionId is handed back to the listener on click.
     */
    public ActionItem(int actionId, String title, Drawable icon) {
        mActionId = actionId;
        mTitle = title;
        mIcon = icon;
    }

    /** Takes effect at the next QuickAction.update(). */
    public void setTitle(String title) {
        mTitle = title;
    }
}
