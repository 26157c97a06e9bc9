/*
 * Stands in for Anko's childrenSequence (org.jetbrains.anko, not available here), in the form
 * SwitchLayout uses: a property on ViewGroup giving its children in order.
 */
package org.jetbrains.anko

import android.view.View
import android.view.ViewGroup

val ViewGroup.childrenSequence: Sequence<View>
    get() = (0 until childCount).asSequence().map { getChildAt(it) }
