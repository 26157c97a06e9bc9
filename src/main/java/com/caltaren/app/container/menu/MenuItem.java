/*
 * A menu entry that adds a custom picked drawable state and shows focus through opacity. The item
 * whose tag equals the settings string fades only its settings button and label. Every other item
 * fades as a whole: 1 when focused, 0.8 when picked, and 0.4 otherwise.
 */
package com.caltaren.app.container.menu;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.iptvhub.app.R;

public class MenuItem extends LinearLayout {

	private Context context;
	/**
	 * A custom attribute state merged into the drawable state while picked, so state-list
	 * drawables can style picked items.
	 */
	private static final int[] PICKED_STATE_SET = {R.attr.state_picked};
	private boolean picked;
	private View settingsButton;
	private View settingsLabel;

	public MenuItem(Context context){
		super(context);
		setContext(context);
	}

	public MenuItem(Context context, AttributeSet attrs){
		super(context, attrs);
		setContext(context);
	}

	public MenuItem(Context context, AttributeSet attrs, int defaultStyle){
		super(context, attrs, defaultStyle);
		setContext(context);
	}

	private void setContext(Context context){
		this.context = context;
	}

	@Override
	protected int[] onCreateDrawableState(int extraSpace) {
		// One extra slot is reserved so the picked state fits when merged.
		final int[] drawableState = super.onCreateDrawableState(extraSpace + 1);
		if (picked) {
			mergeDrawableStates(drawableState, PICKED_STATE_SET);
		}
		return drawableState;
	}

	public void setPicked(boolean picked){
		this.picked = picked;

		setAlpha(0.8f);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		// The tag must be set, or the equals call fails. Only the settings item looks up these
		// child views, and setItemAppearance relies on them for that item.
		if(getTag().equals(context.getString(R.string.settings))){
			settingsButton = findViewById(R.id.ib_settings);
			settingsLabel = findViewById(R.id.tv_settings);
		}

	}

	public void setItemAppearance(boolean hasFocus){

		if(getTag().equals(context.getString(R.string.settings))){
			if(hasFocus){
				settingsButton.setAlpha(1f);
				settingsLabel.setAlpha(1f);
			}else{
				settingsButton.setAlpha(0.2f);
				settingsLabel.setAlpha(0.2f);
			}
		}else{
			if(hasFocus){
				this.setAlpha(1f);
			}else{
				// An unfocused picked item stays more visible (0.8) than other unfocused items
				// (0.4).
				if(picked){
					this.setAlpha(0.8f);
				}else{
					this.setAlpha(0.4f);
				}
			}
		}
	}
}
