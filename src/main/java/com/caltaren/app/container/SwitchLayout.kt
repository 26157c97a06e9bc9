/*
 * A frame layout that shows at most one child, the one at the selected index, and sets every other
 * child to GONE. The starting index of -1 shows none.
 */
package com.caltaren.app.container

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout

import org.jetbrains.anko.childrenSequence

class SwitchLayout : FrameLayout {
    private var selectedIndex = -1

    /**
     * Reading returns null when the index matches no child. Setting a view that is not a child
     * gives index -1 and hides every child.
     */
    var selectedChild: View?
        get() = childrenSequence.elementAtOrNull(selectedIndex)
        set(value) { selectedChildIndex = indexOfChild(value) }

    var selectedChildIndex: Int
        get() = selectedIndex
        set(value) {
            selectedIndex = value
            for (i in 0 until childCount) getChildAt(i).visibility = if (selectedIndex == i) View.VISIBLE else View.GONE
        }

    /**
     * Visibility is reapplied before layout and before measure, so children added after a
     * selection also follow the stored index.
     */
    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        for (i in 0 until childCount) getChildAt(i).visibility = if (selectedIndex == i) View.VISIBLE else View.GONE
        super.onLayout(changed, left, top, right, bottom)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        for (i in 0 until childCount) getChildAt(i).visibility = if (selectedIndex == i) View.VISIBLE else View.GONE
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
    }

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int, defStyleRes: Int) : super(context, attrs, defStyleAttr, defStyleRes)
}
