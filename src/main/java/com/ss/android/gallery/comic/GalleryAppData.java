/*
 * Supplies the gallery's app data and replaces the detail and tab titles with an icon. For the
 * category "comic" the title shows the text_endosome_comic drawable on its left with no text. Any
 * other category gets no icon and still loses its text.
 */
package com.ss.android.gallery.comic;

import android.widget.TextView;

import com.ss.android.common.AppContext;
import com.ss.android.gallery.base.SingleAppData;

public class GalleryAppData extends SingleAppData {

	public GalleryAppData(AppContext app, String downloadDir, String channel) {
		super(app, downloadDir, channel);
	}

    @Override
    public void tweakDetailTitle(TextView titleView, String tag, int listType) {
        tweakTitle(titleView, tag);
    }

    @Override
    public void tweakTabTitle(TextView titleView, String tag) {
        tweakTitle(titleView, tag);
    }

    /**
     * A null view or category leaves the title unchanged. Resource id 0 means no drawable on that
     * side, so any earlier left icon is removed.
     */
    private void tweakTitle(TextView textView, String category) {
        if (textView == null || category == null) return;
        int iconRes = 0;
        if ("comic".equals(category)) {
            iconRes = R.drawable.text_endosome_comic;
        }
        textView.setCompoundDrawablesWithIntrinsicBounds(iconRes, 0, 0, 0);
        textView.setText("");
    }
}
