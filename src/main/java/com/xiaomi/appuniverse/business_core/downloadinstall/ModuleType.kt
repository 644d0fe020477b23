package com.xiaomi.appuniverse.business_core.downloadinstall

/**
 * The modules of an app bundle in download order: the main apk splits, the dynamic feature
 * splits, then the expansion files.
 */
enum class ModuleType(val moduleName: String, val priority: Int, val splits: Set<SplitType>) {
    MAIN(ModuleName.MAIN, 0, getApkSplits()),
    DYNAMIC(ModuleName.DYNAMIC, 1, getApkSplits()),
    OBB(ModuleName.OBB, 2, getObbSplits());

    companion object {
        /**
         * Unknown modules or types sort after every known split.
         */
        private const val UNKNOWN_PRIORITY = Int.MAX_VALUE / 2

        /**
         * The sort key of a split: the module's priority in the hundreds, tensPlace (the number of
         * a dynamic feature) in the tens and the split type's priority in the units.
         */
        @JvmStatic
        fun getPiority(module: String, type: String, tensPlace: Int): Int {
            val moduleType = values().firstOrNull { it.moduleName == module } ?: return UNKNOWN_PRIORITY
            val splitType = moduleType.splits.firstOrNull { it.splitName == type } ?: return UNKNOWN_PRIORITY
            return moduleType.priority * 100 + tensPlace * 10 + splitType.priority
        }
    }
}
