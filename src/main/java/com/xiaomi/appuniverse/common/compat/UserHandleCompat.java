package com.xiaomi.appuniverse.common.compat;

import android.os.Process;

import java.lang.reflect.Field;

/**
 * User ids of the Android multi-user framework, for code that installs or reads packages on behalf
 * of another user (the owner, the second space, XSpace).
 */
public class UserHandleCompat {
    public static final int USER_OWNER = 0;
    /**
     * Stands for whichever user is in the foreground.
     */
    public static final int USER_CURRENT = -2;
    /**
     * No such user, e.g. the XSpace id on a device without XSpace.
     */
    private static final int USER_NULL = -10000;

    /**
     * Each user's app uids start at a multiple of this.
     */
    private static final int PER_USER_RANGE = 100000;

    private static final String XSPACE_USER_HANDLE_CLASS = "miui.securityspace.XSpaceUserHandle";

    private static Integer sXSpaceUserId;

    /**
     * The second space's user, which the system keeps in the owner's secure settings; USER_NULL
     * when there is none.
     */
    public static int getSecondUserId() {
        return SettingsCompat.Secure.getIntForUser("second_user_id", USER_NULL, USER_OWNER);
    }

    /**
     * The kid space's user, kept like the second space's; USER_NULL when there is none.
     */
    public static int getKidUserId() {
        return SettingsCompat.Secure.getIntForUser("kid_user_id", USER_NULL, USER_OWNER);
    }

    public static int myUserId() {
        return Process.myUid() / PER_USER_RANGE;
    }

    /**
     * The XSpace (dual apps) user, read from the system's XSpaceUserHandle; USER_NULL where the
     * system has none.
     */
    public static synchronized int getXSpaceUserId() {
        if (sXSpaceUserId == null) {
            int userId = USER_NULL;
            try {
                Field field = Class.forName(XSPACE_USER_HANDLE_CLASS).getField("XSPACE_USER_ID");
                userId = field.getInt(null);
            } catch (ReflectiveOperationException | RuntimeException e) {
                // not a system with XSpace
            }
            sXSpaceUserId = userId;
        }
        return sXSpaceUserId;
    }
}
