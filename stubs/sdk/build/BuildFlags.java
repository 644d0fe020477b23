// Stand-in for the market SDK's build flags (sdk.build): whether this is the international build.
package sdk.build;

public class BuildFlags {
    /** Follows the platform's own flag: a device that is not an international build says false. */
    public static final boolean isInternational = miui.os.Build.IS_INTERNATIONAL_BUILD;
}
