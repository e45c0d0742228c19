package com.melvonix.tpg.common.android.view

/**
 * Gap between the items of a horizontal LinearLayoutManager list; ItemSpacerDecoration does this.
 */
typealias HorizontalLinearLayoutSpacer = ItemSpacerDecoration
