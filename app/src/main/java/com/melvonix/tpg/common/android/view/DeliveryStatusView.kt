/*
 * A FrameLayout that inflates a status layout, then shows a title, an icon and an optional numeric
 * badge read from XML attributes. Selection changes restyle the title between accent bold and
 * tertiary normal.
 */
package com.melvonix.tpg.common.android.view

import android.content.Context
import android.graphics.Typeface
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import com.melvonix.tpg.common.android.R

class DeliveryStatusView @JvmOverloads constructor(
  context: Context,
  attrs: AttributeSet
) : FrameLayout(context, attrs) {
  private var shouldShowBadge: Boolean = false
  private var iconImageView: ImageView? = null
  private var titleTextView: TextView? = null
  private var badgeNumberTextView: TextView? = null

  var title: String? = null
    set(value) {
      field = value
      titleTextView?.text = value
    }

  /**
   * The layout must be inflated and the child views found before the attributes are read, since
   * the title setter and the icon assignment write into those children.
   */
  init {
    shouldShowBadge = true
    context.theme
      .obtainStyledAttributes(attrs, R.styleable.Firmament, 0, 0).apply {
        try {
          // Falls back to view_delivery_status when the viewLayout attribute is absent.
          val layoutResource = this.getResourceId(
            R.styleable.Firmament_viewLayout,
            R.layout.view_delivery_status
          )
          if (layoutResource != 0) inflate(context, layoutResource, this@DeliveryStatusView)
        } finally {
          this.recycle()
        }
      }
    // Children are found by resource name at runtime, so a custom layout must use these exact ids;
    // a missing id leaves the field null, and its updates are skipped.
    iconImageView =
      this.findViewById(context.resources.getIdentifier("iconImageView", "id", context.packageName))
    titleTextView =
      this.findViewById(context.resources.getIdentifier("titleTextView", "id", context.packageName))
    badgeNumberTextView =
      this.findViewById(context.resources.getIdentifier("badgeNumberTextView", "id", context.packageName))
    context.theme.obtainStyledAttributes(attrs, R.styleable.DeliveryStatusView, 0, 0).apply {
      try {
        this@DeliveryStatusView.title = getString(R.styleable.DeliveryStatusView_title)
        iconImageView?.setImageDrawable(getDrawable(R.styleable.DeliveryStatusView_icon))
        // The badge stays hidden unless showBadge is set to true in XML.
        shouldShowBadge = getBoolean(R.styleable.DeliveryStatusView_showBadge, false)
      } finally {
        recycle()
      }
    }

    // Triggers setSelected so the title starts in the unselected style.
    isSelected = false
  }

  override fun setSelected(selected: Boolean) {
    super.setSelected(selected)

    val color = this.appColor(if (selected) AppTheme.Color.ACCENT else AppTheme.Color.TERTIARY)
    titleTextView?.setTextColor(color)
    titleTextView?.setTypeface(null, if (selected) Typeface.BOLD else Typeface.NORMAL)
  }

  fun setBadgeNumber(number: Int) {
    badgeNumberTextView?.text = "$number"
    // Zero hides the badge, and so does a view without showBadge, whatever the number.
    badgeNumberTextView?.visibility = if (number == 0 || !shouldShowBadge) View.GONE else View.VISIBLE
  }
}
