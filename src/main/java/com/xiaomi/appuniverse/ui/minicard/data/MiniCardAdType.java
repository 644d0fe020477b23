/*
 * Lists the two layouts for recommended apps in a super mini card, each keyed by an identifier
 * string that also serves as its tracking type. Both share the ref "minicardSuper" and position
 * "0".
 */
package com.xiaomi.appuniverse.ui.minicard.data;

public enum MiniCardAdType {
    /**
     * 垂直
     */
    VERTICAL("recVertical"),
    /**
     * 水平
     */
    HORIZONTAL("recHoriz");

    private final String mType;
    private final String mIdentify;

    MiniCardAdType(String identify) {
        this.mIdentify = identify;
        // Type and identifier hold the same string, so VERTICAL.getType() returns "recVertical",
        // which isSameIdentify("recVertical") matches.
        mType = identify;
    }

    public boolean isSameIdentify(String identify) {
        return mIdentify.equals(identify);
    }

    public String getRef() {
        return "minicardSuper";
    }

    public String getType() {
        return mType;
    }

    public String getPos() {
        return String.valueOf(0);
    }
}
