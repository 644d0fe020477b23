package com.xiaomi.appuniverse.ui;

import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.xiaomi.appuniverse.R;
import com.xiaomi.appuniverse.model.LocalAppInfo;
import com.xiaomi.appuniverse.util.LocaleUtils;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Adapter that groups local apps under letter headers and exposes those headers as fast-scroll
 * sections; non-letter names go under "#".
 */
public class LocalAppsAdapterByName extends BaseLocalAppsAdapter implements SectionIndexer {
    public static final String TAG = "LocalAppsAdapterByName";
    private String[] mSections;

    public LocalAppsAdapterByName(UIContext uIContext) {
        super(uIContext);
    }

    /**
     * Builds mSections from the GROUP_HEADER items in mData, in list order. Only consecutive
     * repeats are merged, so a letter that shows up again later gets a second entry. Empty or null
     * data gives an empty array.
     */
    private void createSections() {
        Character ch;
        ArrayList<String> arrayList = new ArrayList<>();
        Character ch2;
        if (!(this.mData == null || this.mData.isEmpty())) {
            ch2 = null;
            for (Item item : this.mData) {
                if (item.mType == ItemType.GROUP_HEADER) {
                    ch = ((GroupHeader) item).mText.charAt(0);
                } else {
                    ch = null;
                }
                if (ch != null) {
                    if (!Character.isLetter(ch.charValue())) {
                        // Any non-letter first character is grouped as "#", matching the header
                        // text createSortedList writes.
                        ch = '#';
                    }
                    if (!ch.equals(ch2)) {
                        arrayList.add(ch.toString());
                    } else {
                        // Keep the previous section so the next header is compared against it.
                        ch = ch2;
                    }
                } else {
                    // App items and the footer do not start a section; carry the last section
                    // forward.
                    ch = ch2;
                }
                ch2 = ch;
            }
        }
        Object[] toArray = arrayList.toArray();
        this.mSections = new String[toArray.length];
        System.arraycopy(toArray, 0, this.mSections, 0, this.mSections.length);
    }

    /**
     * Linear search that returns the first matching index, or -1 when the section is absent.
     */
    private int findSectionPosition(String section) {
        for (int i = 0; i < this.mSections.length; i++) {
            if (TextUtils.equals(this.mSections[i], section)) {
                return i;
            }
        }
        return -1;
    }

    @Override
    protected ArrayList<Item> createSortedList(ArrayList<LocalAppInfo> arrayList) {
        String str;
        String substring;
        ArrayList<Item> arrayList2 = new ArrayList<>();
        String str2 = null;
        if (!(arrayList == null || arrayList.isEmpty())) {
            LocaleUtils instance = LocaleUtils.getIntance();
            Iterator it = arrayList.iterator();
            while (true) {
                str = str2;
                if (!it.hasNext()) {
                    break;
                }
                LocalAppInfo localAppInfo = (LocalAppInfo) it.next();
                String displayName = localAppInfo.getDisplayName();
                String sortKey = instance.getSortKey(displayName);
                // A null or empty sort key, or one that starts with a non-letter, is filed under
                // "#".
                if (sortKey == null || sortKey.length() <= 0 || !Character.isLetter(sortKey.charAt(0))) {
                    substring = "#";
                } else {
                    substring = sortKey.toUpperCase().substring(0, 1);
                }
                if (!TextUtils.equals(str, substring)) {
                    arrayList2.add(new GroupHeader(substring));
                    str = substring;
                }
                arrayList2.add(new AppItem(localAppInfo));
                str2 = str;
            }
        }
        // The footer is added even for null or empty input, so the result always has at least one
        // item.
        arrayList2.add(new ItemSpaceFooter());
        return arrayList2;
    }

    /**
     * Returns the adapter index of the first header whose text equals section i, or -1 when the
     * data is empty or i is out of range. Sections are built on first use.
     */
    public int getPositionForSection(int i) {
        if (this.mData == null || this.mData.isEmpty() || i < 0) {
            return -1;
        }
        if (this.mSections == null) {
            createSections();
        }
        if (i >= this.mSections.length) {
            return -1;
        }
        String str = this.mSections[i];
        int i2 = 0;
        while (true) {
            int i3 = i2;
            if (i3 >= this.mData.size()) {
                return -1;
            }
            Item item = (Item) this.mData.get(i3);
            if (item.mType == ItemType.GROUP_HEADER && ((GroupHeader) item).mText.equals(str)) {
                return i3;
            }
            i2 = i3 + 1;
        }
    }

    /**
     * Maps an adapter position to an index in mSections. Headers use their own text, app items
     * re-derive the letter from the sort key, and the footer or an app with an empty name falls
     * back to "#". The result is -1 when no "#" section exists.
     */
    public int getSectionForPosition(int i) {
        Character valueOf;
        Character valueOf2 = null;
        if (this.mData == null || this.mData.isEmpty() || i < 0 || i >= this.mData.size()) {
            return -1;
        }
        if (this.mSections == null) {
            createSections();
        }
        Item item = (Item) this.mData.get(i);
        if (item.mType == ItemType.GROUP_HEADER) {
            valueOf2 = Character.valueOf(((GroupHeader) item).mText.charAt(0));
        } else if (item.mType == ItemType.SPACE_FOOTER) {
            valueOf2 = null;
        } else if (item.mType == ItemType.APP_ITEM) {
            String displayName = ((AppItem) item).mLocalAppInfo.getDisplayName();
            if (!TextUtils.isEmpty(displayName)) {
                String sortKey = LocaleUtils.getIntance().getSortKey(displayName);
                if (sortKey == null || sortKey.length() <= 0) {
                    valueOf = null;
                } else {
                    valueOf = Character.valueOf(sortKey.toUpperCase().charAt(0));
                }
                valueOf2 = valueOf;
            }
        }
        // A null or non-letter character becomes '#', the same rule createSortedList uses.
        Character valueOf3 = (valueOf2 == null || !Character.isLetter(valueOf2.charValue())) ? Character.valueOf('#') : valueOf2;
        String ch = valueOf3 != null ? valueOf3.toString() : null;
        if (ch == null) {
            return -1;
        }
        return findSectionPosition(ch);
    }

    public Object[] getSections() {
        if (this.mSections == null) {
            createSections();
        }
        return this.mSections;
    }

    /**
     * App rows in this view show the size and install time, with the install time in the primary
     * text color.
     */
    public View newView(Item item, ViewGroup viewGroup) {
        View newView = super.newView(item, viewGroup);
        if (item.mType == ItemType.APP_ITEM) {
            View findViewById = newView.findViewById(R.id.size);
            if (findViewById != null) {
                findViewById.setVisibility(0);
            }
            TextView textView = (TextView) newView.findViewById(R.id.install_time);
            if (textView != null) {
                textView.setVisibility(0);
                textView.setTextColor(this.mContext.getResources().getColor(R.color.primary_text_light));
            }
        }
        return newView;
    }
}
