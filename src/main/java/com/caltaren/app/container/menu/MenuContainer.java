/*
 * A side menu that widens when focus enters any of its MenuItem descendants and narrows when focus
 * leaves all of them. After inflation it collects those items depth-first into menuItems and gives
 * each one shared focus handler. The handler calls openMenu or closeMenu, which animate the layout
 * width between two dimension resources over 400 ms. These calls track the menuOpened, opening and
 * closing flags and report the start and end of each animation to an optional listener.
 */
package com.caltaren.app.container.menu;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Transformation;
import android.widget.LinearLayout;

import com.caltaren.app.utils.Logger;
import com.iptvhub.app.R;

import java.util.ArrayList;
import java.util.List;

public class MenuContainer extends LinearLayout {
	public static final int MENU_ITEM_ID_TV = 0;
	public static final int MENU_ITEM_ID_TELETEKA = 1;
	public static final int MENU_ITEM_ID_VOD = 2;
	public static final int MENU_ITEM_ID_FAV = 3;
	public static final int MENU_ITEM_ID_RADIO = 4;
	public static final int MENU_ITEM_ID_APPS = 5;
	public static final int MENU_ITEM_ID_SEARCH = 6;
	public static final int MENU_ITEM_ID_SETTINGS = 7;

	/**
	 * Filled once after inflation, in depth-first layout order; setItemPicked and setItemSelected
	 * use positions in this list.
	 */
	private List<MenuItem> menuItems;
	/**
	 * Position of the last picked item, 0 by default; focus entering a closed menu is sent here.
	 */
	private int pickedIndex;
	private FocusChangeHandler focusChangeListener;
	private DecelerateInterpolator interpolator = new DecelerateInterpolator(1.5f);
	/**
	 * menuOpened becomes true only when an open animation ends; opening and closing are true only
	 * while their animations run.
	 */
	private boolean menuOpened;
	private boolean opening;
	private boolean closing;
	private IMenuAnimationListener animationListener;

	/**
	 * The search does not descend into a MenuItem, so items nested inside another item are not
	 * collected.
	 */
	private void collectMenuItems(ViewGroup viewGroup){
		for(int index=0; index<viewGroup.getChildCount(); index++){
			View child = viewGroup.getChildAt(index);

			if(child instanceof MenuItem){
				menuItems.add((MenuItem) child);
			}else{
				if(child instanceof ViewGroup){
					collectMenuItems((ViewGroup) child);
				}
			}
		}
	}

	public MenuContainer(Context context){
		super(context);

		init();

	}

	public  MenuContainer(Context context, AttributeSet attrs){
		super(context, attrs);

		init();
	}

	public MenuContainer(Context context, AttributeSet attrs, int defaultStyle){
		super(context, attrs, defaultStyle);

		init();
	}

	/**
	 * Closes the menu with animation, but only if menu is opened or animating
	 *
	 */
	public void closeMenu(){
		// Does nothing when the menu is fully closed and idle.
		if(!menuOpened && !opening && !closing){
			Logger.v();
			return;
		}

		Logger.v();
		// Cancels any running open animation; the close always animates from the opened width.
		clearAnimation();

		final float closedWidth = getResources().getDimension(R.dimen.menu_closed_width);
		final float openedWidth = getResources().getDimension(R.dimen.menu_opened_width);

		Animation animation = new Animation() {
			@Override
			protected void applyTransformation(float interpolatedTime, Transformation t) {
				// The final frame is skipped; onAnimationEnd sets the exact closed width instead.
				// With closed 80 px and opened 300 px, an interpolated time of 0.5 gives 300 - 220
				// * 0.5 = 190 px.
				if(interpolatedTime != 1f){
					ViewGroup.LayoutParams params = getLayoutParams();
					params.width = (int) (openedWidth - (openedWidth - closedWidth) * interpolatedTime);
					requestLayout();
				}
			}

			@Override
			public boolean willChangeBounds() {
				return true;
			}
		};

		animation.setDuration(400);
		animation.setInterpolator(interpolator);
		animation.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
				if(animationListener != null)
				    animationListener.onMenuClose();

				// menuOpened is cleared at the start of the close, so isMenuOpened is false during
				// it while isMenuActive stays true through closing.
				menuOpened = false;
				closing = true;
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				if(animationListener != null)
					animationListener.onMenuClosed();

				// Snaps to the exact closed width if truncation or a skipped frame left it
				// elsewhere.
				if(getWidth() != closedWidth){
					getLayoutParams().width = (int) closedWidth;
					requestLayout();
				}

				closing = false;
			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}
		});

		startAnimation(animation);
	}

	@Override
	public boolean hasFocus(){
		// The menu counts as focused only when one of its collected items has focus, not the
		// container or any other child.
		for(int i=0; i<menuItems.size(); i++){
			if(menuItems.get(i).hasFocus()){
				Logger.v(String.valueOf(i));
				return true;
			}
		}

		Logger.v();
		return false;
	}

	public void hideMenuItems() {

	}

	public boolean isMenuActive() {
		return menuOpened || closing || opening;
	}

    public boolean isMenuOpened() {
        return this.menuOpened;
    }

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		collectMenuItems(this);
		// Must run after collection so every item shares the one focus handler.
		for (View menuItem : menuItems) {
			menuItem.setOnFocusChangeListener(focusChangeListener);
		}
	}

	public void setItemPicked(int itemId, boolean picked){
		Logger.v();
		// itemId is a position in menuItems; a value outside the list throws
		// IndexOutOfBoundsException.
		menuItems.get(itemId).setPicked(picked);

		pickedIndex = itemId;
	}

	public void setItemSelected(int itemId){
		Logger.v();
		menuItems.get(itemId).setItemAppearance(true);
	}

	public void setMenuListener(IMenuAnimationListener listener){
	    this.animationListener = listener;
    }

    public void setMenuOpened(boolean menuOpened) {
        this.menuOpened = menuOpened;
    }

    @Override
	public void setNextFocusRightId(int id){
		// Forwards the id to every item instead of setting it on the container itself.
		for(MenuItem menuItem : menuItems){
			menuItem.setNextFocusRightId(id);
		}
	}

	private void init(){
		Logger.v();
		// Created here because onFinishInflate adds to this list after construction.
		menuItems = new ArrayList<>(20);
		focusChangeListener = new FocusChangeHandler();
	}

	private void openMenu(){
		// Returns early only when fully opened; a running open or close is cancelled and the width
		// restarts from the closed width.
		if(menuOpened){
			Logger.v();
			return;
		}

		Logger.v();
		clearAnimation();

		final float closedWidth = getResources().getDimension(R.dimen.menu_closed_width);
		final float openedWidth = getResources().getDimension(R.dimen.menu_opened_width);
		Animation animation = new Animation() {
			@Override
			protected void applyTransformation(float interpolatedTime, Transformation t) {

				ViewGroup.LayoutParams params = getLayoutParams();
				// Grows linearly in interpolated time: with 80 px closed and 300 px opened, 0.5
				// gives 80 + 220 * 0.5 = 190 px.
				params.width = (int) (closedWidth + (openedWidth - closedWidth) * interpolatedTime);


				requestLayout();
			}

			@Override
			public boolean willChangeBounds() {
				return false;
			}
		};

		animation.setInterpolator(interpolator);
		animation.setDuration(400);
		animation.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
                if(animationListener != null)
                    animationListener.onMenuOpen();
                // Only opening is set here; menuOpened waits until the animation ends.
                opening = true;
			}

			@Override
			public void onAnimationEnd(Animation animation) {
                if(animationListener != null)
				    animationListener.onMenuOpened();
				if(getWidth() != openedWidth){
					getLayoutParams().width = (int) openedWidth;
					requestLayout();

				}

				menuOpened = true;
				opening = false;
			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}
		});

		startAnimation(animation);
	}

	private class FocusChangeHandler implements OnFocusChangeListener{

		@Override
		public void onFocusChange(View v, boolean hasFocus) {
			Logger.v(String.valueOf(hasFocus));

			// Whether any menu item holds the focus, not only this view
			if(MenuContainer.this.hasFocus()){
				// When focus enters a closed menu, the picked item is highlighted and posted to
				// take focus at the front of the queue. Focus then jumps there from whichever item
				// received it, and the method returns before the incoming item's look is changed.
				if(!menuOpened && !opening){
					setItemSelected(pickedIndex);
					Handler handler = new Handler();
					handler.postAtFrontOfQueue(() -> (menuItems.get(pickedIndex)).requestFocus());
					openMenu();
					return;
				}
			}else{
				// Focus left every item, so the menu closes unless a close is already running.
				if(!closing){
					closeMenu();
				}
			}

			((MenuItem) v).setItemAppearance(hasFocus);
		}
	}

	/**
	 * onMenuOpen and onMenuClose fire when an animation starts; onMenuOpened and onMenuClosed fire
	 * when it ends.
	 */
	public interface IMenuAnimationListener {
		void onMenuOpen();
		void onMenuOpened();
		void onMenuClose();
		void onMenuClosed();
	}
}
