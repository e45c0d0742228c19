/*
 * Declares the cell layout resource that a section header holder type supplies.
 */
package com.melvonix.tpg.common.android.packages.discovery.dcvlistsection

interface DcvListSectionHeaderDisplay {
    val layoutResource: Int

}
