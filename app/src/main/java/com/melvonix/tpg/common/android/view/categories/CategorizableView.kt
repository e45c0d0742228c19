/*
 * A FrameLayout that inflates the layout named by its Firmament_viewLayout attribute and recycles
 * the attributes in finally. configure accepts a Categorizable but leaves its body empty, so what
 * is shown comes only from the inflated layout.
 */
package com.melvonix.tpg.common.android.view.categories

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout

import com.melvonix.tpg.common.android.R
import com.melvonix.tpg.packages.categories.Categorizable

open class CategorizableView : FrameLayout, CategorizableViewProtocol {
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        val styled = getContext().theme.obtainStyledAttributes(attrs, R.styleable.Firmament, 0, 0)
        try {
            val layoutId = styled.getResourceId(R.styleable.Firmament_viewLayout, 0)

            if (layoutId != 0) {
                inflate(context, layoutId, this)
            }
        } finally {
            styled.recycle()
        }
    }

    override fun configure(item: Categorizable) {}
}
