/*
 * Draws a timeline marker: a stroked circle near the top, centred horizontally, and a vertical
 * line from below the circle down to the view's bottom. Line style and visibility come from XML
 * attributes in init or from the lineType and showLine setters, which update the paint and redraw.
 * onMeasure records the centre and height, and the centerX and currentHeight setters copy them
 * into the drawing coordinates. Because of that, onDraw relies on a measure pass having run first.
 */
package com.melvonix.tpg.common.android.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.DashPathEffect
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PathEffect
import android.util.AttributeSet
import android.view.View

import com.melvonix.tpg.common.android.R
import com.melvonix.tpg.common.android.utils.convertDpToPixels

open class TimelineView(context: Context, attrs: AttributeSet): View(context, attrs) {

    /**
     * Setting it swaps the dash effect on linePaint and redraws; DOTTED here uses 20 px dashes
     * with 12 px gaps.
     */
    var lineType: LineType = LineType.SOLID
        set(value) {
            field = value
            when (value) {
                LineType.SOLID -> { dashEffect = DashPathEffect(floatArrayOf(0.0F, 0.0F), 0.0F) }
                LineType.DOTTED -> { dashEffect = DashPathEffect(floatArrayOf(20.0F, 12.0F), 0.0F) }
            }
            linePaint.pathEffect = dashEffect
            invalidate()
        }

    var showLine: Boolean = true
        set(value) {
            field = value
            invalidate()
        }

    enum class LineType {
        DOTTED,
        SOLID
    }

    private var linePaint = Paint()
    private var circlePaint = Paint()
    private var linePath = Path()
    private var dashEffect: PathEffect? = null

    /**
     * The centre moves the circle and both line ends to the same x, which keeps the line vertical.
     */
    private var centerX: Int = 0; private set(value) {
        field = value
        circleXLocation = value
        lineXStartLocation = value
        lineXEndLocation = value
    }

    /**
     * The measured height becomes the line's end y when showLine is true.
     */
    private var currentHeight: Int = 0; private set(value) {
        field = value
        circleYLocation = value
    }

    private var circleCenterXPosition: Int = 0
    private var circleCenterYPosition: Int = 0
    private var circleXLocation: Int = 0
    private var circleYLocation: Int = 0
    private var lineXStartLocation: Int = 0
    private var lineYStartLocation: Int = 0
    private var lineXEndLocation: Int = 0
    private var lineYEndLocation: Int = 0
    /**
     * Given in pixels, unlike the margins and stroke widths, which init converts from dp.
     */
    private var circleRadius: Int = 20

    private var circleTopMargin: Int = 0
    private var circleBottomMargin: Int = 0
    private var circleStrokeWidth: Int = 0
    private var lineStrokeWidth: Int = 0

    init {
        circleTopMargin = context.convertDpToPixels(2)
        circleBottomMargin = context.convertDpToPixels(4)
        circleStrokeWidth = context.convertDpToPixels(2) // line_size - default size is convert 2dp to Px
        lineStrokeWidth = context.convertDpToPixels(2) // line_size - default size is convert 2dp to Px

        val typedArray = context.theme.obtainStyledAttributes(attrs, R.styleable.TimeLineView, 0, 0)
        try {
            if (typedArray.hasValue(R.styleable.TimeLineView_lineType)) {
                // The XML int is used as an index into values(), so 0 means DOTTED and 1 means
                // SOLID. The assignment runs through the setter, which invalidates.
                lineType = if (LineType.values()[typedArray.getInt(R.styleable.TimeLineView_lineType, 0)] == LineType.DOTTED) LineType.DOTTED else LineType.SOLID
            }

            if (typedArray.hasValue(R.styleable.TimeLineView_showLine)) {
                showLine = typedArray.getBoolean(R.styleable.TimeLineView_showLine, true)
            }

        } finally {
            // Recycled in finally so the TypedArray is returned even if reading an attribute
            // throws.
            typedArray.recycle()
        }

        linePaint.apply {
            style = Paint.Style.STROKE
            strokeWidth = lineStrokeWidth.toFloat()
            isAntiAlias = true
            color = ThemeHelper.getThemeColor(context, R.attr.colorAccent)
        }

        circlePaint.apply {
            style = Paint.Style.STROKE
            strokeWidth = circleStrokeWidth.toFloat()
            isAntiAlias = true
            color = ThemeHelper.getThemeColor(context, R.attr.colorAccent)
        }

        // This runs after the attributes are read and replaces the effect the setter chose, so a
        // DOTTED line from XML uses 6dp dashes and 2dp gaps.
        if (lineType == LineType.SOLID) {
            dashEffect = DashPathEffect(floatArrayOf(0.0F, 0.0F), 0.0F)
        } else {
            dashEffect = DashPathEffect(floatArrayOf(context.convertDpToPixels(6).toFloat(), context.convertDpToPixels(2).toFloat()), 0.0F)
        }

        linePaint.pathEffect = dashEffect
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        // Uses the spec sizes, so a 40 px wide spec puts the circle and line at x 20.
        centerX = MeasureSpec.getSize(widthMeasureSpec) / 2
        currentHeight = MeasureSpec.getSize(heightMeasureSpec)
    }

    override fun onDraw(canvas: Canvas?) {
        super.onDraw(canvas)

        // center circle
        circleCenterXPosition = centerX
        // The stroke width is added so the stroke clears the top margin. For example, top margin
        // 4, stroke 4 and radius 20 put the centre at y 28.
        circleCenterYPosition = circleTopMargin + circleStrokeWidth + circleRadius
        canvas?.drawCircle(circleCenterXPosition.toFloat(), circleCenterYPosition.toFloat(), circleRadius.toFloat(), circlePaint)

        // line
        lineYStartLocation = circleTopMargin + circleStrokeWidth + circleRadius + circleRadius + circleBottomMargin
        // When showLine is false, start and end match, giving a zero-length path.
        lineYEndLocation = if (showLine) { currentHeight } else { lineYStartLocation }

        linePath.reset()
        linePath.moveTo(lineXStartLocation.toFloat(), lineYStartLocation.toFloat())
        linePath.lineTo(lineXEndLocation.toFloat(), lineYEndLocation.toFloat())
        canvas?.drawPath(linePath, linePaint)
    }
}
