/*
 * Limits the app data to one fixed tag. inst() returns the shared AppData instance only when it
 * was created as this subclass. filterTags always returns a list with exactly one entry, for that
 * tag.
 */
package com.ss.android.gallery.base;

import com.ss.android.common.AppContext;
import com.ss.android.gallery.base.data.TagData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SingleAppData extends AppData {

    protected final String mTag;

    public static SingleAppData inst() {
        // Fails fast when the shared instance was never set or is a different AppData type.
        if (!(mInstance instanceof SingleAppData))
            throw new IllegalStateException("AppData not init or invalid");

        return (SingleAppData) mInstance;
    }

    public SingleAppData(AppContext context, String downloadDir, String tag) {
        super(context, downloadDir);
        mTag = tag;
    }
    
    public String getSingleTag() {
        return mTag;
    }
    
    @Override
    protected List<TagData> filterTags(Map<String, TagData> map) {
        if (map == null)
            map = new HashMap<String, TagData>();
        List<TagData> list = new ArrayList<TagData>();
        TagData td = map.get(mTag);
        if (td == null) {
            td = new TagData();
            td.mTag = mTag;
            td.mTimestamp = 0;
        }
        list.add(td);
        return list;
    }

}
