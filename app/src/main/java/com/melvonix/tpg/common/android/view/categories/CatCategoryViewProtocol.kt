/*
 * Ties the CatCategory model to the generic ViewProtocol configure contract.
 */
package com.melvonix.tpg.common.android.view.categories

import com.melvonix.firmament.view.ViewProtocol
import com.melvonix.tpg.packages.categories.CatCategory

interface CatCategoryViewProtocol : ViewProtocol<CatCategory>
