/*
 * Keeps the most recent chain of source packages, joined with "-", in a shared mutable field. Each
 * updateSourcePackageChain call overwrites the field, and isSourcePackageChainValid tests it.
 */
package com.xiaomi.appuniverse.util

class SourcePackageUtil {
    companion object {
        var sourcePackageChain: String = ""

        fun isSourcePackageChainValid(): Boolean {
            return sourcePackageChain.isNotEmpty()
        }

        // Appends the source package to the original chain unless the chain already contains it.
        fun updateSourcePackageChain(sourcePackage: String?, oriSourcePackageChain: String?): String {
            val chain = if (sourcePackage != null) {
                if (oriSourcePackageChain.isNullOrEmpty()) {
                    sourcePackage
                } else if (oriSourcePackageChain.contains(sourcePackage)) {
                    oriSourcePackageChain
                } else {
                    "$oriSourcePackageChain-$sourcePackage"
                }
            } else {
                oriSourcePackageChain
            }
            sourcePackageChain = chain ?: ""
            return sourcePackageChain
        }
    }
}
