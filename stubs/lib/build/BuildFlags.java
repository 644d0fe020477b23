// Stand-in for the platform library's build flags (lib.build): whether this is a special (carrier/custom) build.
package lib.build;

public class BuildFlags {
    /** A plain build is no special build. */
    public static final boolean IS_SPECIAL_BUILD = false;
}
