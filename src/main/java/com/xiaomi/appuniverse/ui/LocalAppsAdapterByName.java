/*
 * Builds an alphabetically grouped list of installed apps and serves it as a SectionIndexer for
 * fast scrolling. createSortedList turns the incoming apps into rows, inserting a header whenever
 * the first letter of an app's locale sort key changes, and ends the list with a spacing footer;
 * anything not starting with a letter falls under "#". The first indexer call derives the section
 * array from those header rows and later calls reuse it. Position and section lookups work by
 * matching header text against that array. App rows show the size and a highlighted install time.
 */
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

public class LocalAppsAdapterByName extends BaseLocalAppsAdapter implements SectionIndexer {
    public static final String TAG = "LocalAppsAdapterByName";
    /**
     * Section labels in the order their headers appear; null until createSections fills it.
     */
    private String[] mSections;

    public LocalAppsAdapterByName(UIContext uIContext) {
        super(uIContext);
    }

    /**
     * Walks the rows and records each header's first character, mapping non-letters to "#" and
     * skipping a repeat of the previous section, so headers A, A, B yield ["A", "B"]. Rows that
     * are not headers carry the last section forward without adding one.
     */
    private void createSections() {
        Character section;
        ArrayList<String> sections = new ArrayList<>();
        Character lastSection;
        if (!(this.mData == null || this.mData.isEmpty())) {
            lastSection = null;
            for (Item item : this.mData) {
                if (item.mType == ItemType.GROUP_HEADER) {
                    section = ((GroupHeader) item).mText.charAt(0);
                } else {
                    section = null;
                }
                if (section != null) {
                    if (!Character.isLetter(section.charValue())) {
                        section = '#';
                    }
                    if (!section.equals(lastSection)) {
                        sections.add(section.toString());
                    } else {
                        section = lastSection;
                    }
                } else {
                    section = lastSection;
                }
                lastSection = section;
            }
        }
        // Copying the Object[] into a String[] gives getSections and findSectionPosition a typed
        // array; null or empty data gives a zero-length array, not null.
        Object[] sectionArray = sections.toArray();
        this.mSections = new String[sectionArray.length];
        System.arraycopy(sectionArray, 0, this.mSections, 0, this.mSections.length);
    }

    /**
     * Linear search that returns the index of the label, or -1 when no header produced it.
     */
    private int findSectionPosition(String section) {
        for (int i = 0; i < this.mSections.length; i++) {
            if (TextUtils.equals(this.mSections[i], section)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * A header is added only when the letter differs from the previous app's, so a letter heads a
     * single group only if the apps sharing it arrive next to each other.
     */
    @Override
    protected ArrayList<Item> createSortedList(ArrayList<LocalAppInfo> apps) {
        String header;
        String letter;
        ArrayList<Item> items = new ArrayList<>();
        String lastHeader = null;
        if (!(apps == null || apps.isEmpty())) {
            LocaleUtils localeUtils = LocaleUtils.getIntance();
            Iterator it = apps.iterator();
            while (true) {
                // header is reset to the previous app's letter at the top of each pass, and the
                // comparison below uses it.
                header = lastHeader;
                if (!it.hasNext()) {
                    break;
                }
                LocalAppInfo localAppInfo = (LocalAppInfo) it.next();
                String displayName = localAppInfo.getDisplayName();
                String sortKey = localeUtils.getSortKey(displayName);
                // A null or empty sort key, or one starting with a digit or symbol, lands under
                // "#"; a sort key of "zoom" gives "Z".
                if (sortKey == null || sortKey.length() <= 0 || !Character.isLetter(sortKey.charAt(0))) {
                    letter = "#";
                } else {
                    letter = sortKey.toUpperCase().substring(0, 1);
                }
                if (!TextUtils.equals(header, letter)) {
                    items.add(new GroupHeader(letter));
                    header = letter;
                }
                items.add(new AppItem(localAppInfo));
                lastHeader = header;
            }
        }
        // The footer is added even for a null or empty list, so the result always has at least one
        // row.
        items.add(new ItemSpaceFooter());
        return items;
    }

    /**
     * Returns the adapter index of the first header whose text equals the given section, or -1 when the
     * data is empty or the section is out of range. Sections are built on first use.
     */
    public int getPositionForSection(int section) {
        if (this.mData == null || this.mData.isEmpty() || section < 0) {
            return -1;
        }
        if (this.mSections == null) {
            createSections();
        }
        if (section >= this.mSections.length) {
            return -1;
        }
        // Example: rows [Header A, App, Header B, App, Footer] give sections ["A", "B"]; section 1
        // is "B", which the scan below finds at position 2.
        String sectionText = this.mSections[section];
        int nextPosition = 0;
        while (true) {
            int position = nextPosition;
            if (position >= this.mData.size()) {
                return -1;
            }
            Item item = this.mData.get(position);
            if (item.mType == ItemType.GROUP_HEADER && ((GroupHeader) item).mText.equals(sectionText)) {
                return position;
            }
            nextPosition = position + 1;
        }
    }

    /**
     * Maps a row to its section index by recomputing its letter: headers use their own text, app
     * rows recompute the sort key as createSortedList does, and other rows fall to "#". With rows
     * [Header A, App, Header B, App, Footer], position 3 gives "B" and index 1, while the footer
     * gives -1 because no "#" header exists.
     */
    public int getSectionForPosition(int position) {
        Character sortKeyLetter;
        Character letter = null;
        if (this.mData == null || this.mData.isEmpty() || position < 0 || position >= this.mData.size()) {
            return -1;
        }
        if (this.mSections == null) {
            createSections();
        }
        Item item = this.mData.get(position);
        if (item.mType == ItemType.GROUP_HEADER) {
            letter = Character.valueOf(((GroupHeader) item).mText.charAt(0));
        } else if (item.mType == ItemType.SPACE_FOOTER) {
            letter = null;
        } else if (item.mType == ItemType.APP_ITEM) {
            String displayName = ((AppItem) item).mLocalAppInfo.getDisplayName();
            if (!TextUtils.isEmpty(displayName)) {
                String sortKey = LocaleUtils.getIntance().getSortKey(displayName);
                if (sortKey == null || sortKey.length() <= 0) {
                    sortKeyLetter = null;
                } else {
                    sortKeyLetter = Character.valueOf(sortKey.toUpperCase().charAt(0));
                }
                letter = sortKeyLetter;
            }
        }
        // A null letter (footer, empty display name, empty sort key) and a non-letter both become
        // "#", so sectionLetter is never null here.
        Character sectionLetter = (letter == null || !Character.isLetter(letter.charValue())) ? Character.valueOf('#') : letter;
        String section = sectionLetter != null ? sectionLetter.toString() : null;
        if (section == null) {
            return -1;
        }
        return findSectionPosition(section);
    }

    public Object[] getSections() {
        if (this.mSections == null) {
            createSections();
        }
        return this.mSections;
    }

    /**
     * In this view, app rows show the size and a highlighted install time; other rows stay as the
     * base adapter built them.
     */
    public View newView(Item item, ViewGroup viewGroup) {
        View view = super.newView(item, viewGroup);
        if (item.mType == ItemType.APP_ITEM) {
            View sizeView = view.findViewById(R.id.size);
            if (sizeView != null) {
                sizeView.setVisibility(View.VISIBLE);
            }
            TextView textView = (TextView) view.findViewById(R.id.install_time);
            if (textView != null) {
                textView.setVisibility(View.VISIBLE);
                textView.setTextColor(this.mContext.getResources().getColor(R.color.primary_text_light));
            }
        }
        return view;
    }
}
