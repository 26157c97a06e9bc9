/*
 * Stands in for what the Kotlin Android Extensions Gradle plugin generates for layout/activity_vod:
 * one extension property per view id, looked up by id and cast to the layout's class. Only the ids
 * VodActivity uses are declared.
 */
package kotlinx.android.synthetic.main.activity_vod

import android.app.Activity
import android.view.View
import android.widget.TextView

import com.caltaren.app.container.ProgramsListView
import com.caltaren.app.container.SwitchLayout
import com.caltaren.app.container.genres.CoversGridView
import com.caltaren.app.container.optionsMenu.VodOptionsMenu
import com.iptvhub.app.R

val Activity.switchLayout: SwitchLayout get() = findViewById<View>(R.id.switchLayout) as SwitchLayout

val Activity.coversGridView: CoversGridView get() = findViewById<View>(R.id.coversGridView) as CoversGridView

val Activity.programsListview: ProgramsListView get() = findViewById<View>(R.id.programsListview) as ProgramsListView

val Activity.itemCounterTextView: TextView get() = findViewById<View>(R.id.itemCounterTextView) as TextView

val Activity.optionsMenu: VodOptionsMenu get() = findViewById<View>(R.id.optionsMenu) as VodOptionsMenu

val Activity.optionsMenuShadow: View get() = findViewById<View>(R.id.optionsMenuShadow) as View
