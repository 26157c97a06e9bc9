/*
 * Loads three typefaces from the app assets and walks a view tree to put them on the TextViews
 * found there. initialize must run before any setter, because the three static fields stay null
 * until then and each TextView would be given null. Each public setter recurses through ViewGroup
 * children and passes each TextView to a private apply method. A root that is itself a TextView is
 * handled directly, and any other kind of view is left unchanged.
 */
package com.caltaren.app.utils;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class TypefaceTools {

	/**
	 * Shared by all setters and assigned only in initialize.
	 */
	private static Typeface defaultTypeface;
	private static Typeface boldTypeface;
	private static Typeface lightTypeface;
	
	/**
	 * Keeps bold text bold. A current typeface whose style is exactly Typeface.BOLD gets the bold
	 * asset, and any other style, including italic or bold-italic, gets the regular one.
	 */
	private static void applyDefaultTypeface(TextView textView) {
		// A TextView with no typeface yet has no style to read, so it goes straight to the regular
		// font.
		if (textView.getTypeface() == null) {
			textView.setTypeface(defaultTypeface);
		} else {
			
			int style = textView.getTypeface().getStyle();
			switch (style) {
			case Typeface.BOLD:
				textView.setTypeface(boldTypeface);
				break;
			default:
				textView.setTypeface(defaultTypeface);
				break;
			}
		}
	}
	
	public static void initialize(Context c) {
		defaultTypeface = Typeface.createFromAsset(c.getAssets(), "fonts/Exo2-Regular.ttf");
		boldTypeface = Typeface.createFromAsset(c.getAssets(), "fonts/Exo2-Bold.ttf");
		lightTypeface = Typeface.createFromAsset(c.getAssets(), "fonts/Exo2-Light.ttf");
	}

	public static void setAppDefaultTypeface(View v) {
		if (v instanceof ViewGroup) {
			ViewGroup vg = (ViewGroup) v;
	
			int vgCount = vg.getChildCount();
			for (int i = 0; i < vgCount; i++) {
				View child = vg.getChildAt(i);
	
				// These are two separate ifs rather than else-if, so each child is tested both as
				// a TextView and as a container to descend into.
				if (child instanceof TextView) {
					TextView textView = (TextView) child;
					applyDefaultTypeface(textView);
				}
	
				if (child instanceof ViewGroup) {
					setAppDefaultTypeface(child);
				}
			}
		} else if (v instanceof TextView) {
			TextView textView = (TextView) v;
			applyDefaultTypeface(textView);
		}
	}

	/**
	 * Passing bold=false sets the regular typeface rather than leaving the current one.
	 */
	public static void setBoldTypeface(View v, boolean bold) {
		if (v instanceof ViewGroup) {
			ViewGroup vg = (ViewGroup) v;

			int vgCount = vg.getChildCount();
			for (int i = 0; i < vgCount; i++) {
				View child = vg.getChildAt(i);

				if (child instanceof TextView) {
					TextView textView = (TextView) child;
					applyBoldTypeface(textView, bold);
				}

				if (child instanceof ViewGroup) {
					setBoldTypeface(child, bold);
				}
			}
		}else if (v instanceof TextView) {
			TextView textView = (TextView) v;
			applyBoldTypeface(textView, bold);
		}
	}

	private static void applyBoldTypeface(TextView textView, boolean bold) {
		if (bold) {
			textView.setTypeface(boldTypeface);
		} else {
			textView.setTypeface(defaultTypeface);
		}
	}

	/**
	 * Unlike setAppDefaultTypeface, this overrides every TextView whatever its current style.
	 */
	public static void setLightTypeface(View v) {
		if (v instanceof ViewGroup) {
			ViewGroup vg = (ViewGroup) v;

			int vgCount = vg.getChildCount();
			for (int i = 0; i < vgCount; i++) {
				View child = vg.getChildAt(i);

				if (child instanceof TextView) {
					TextView textView = (TextView) child;
					applyLightTypeface(textView);
				}

				if (child instanceof ViewGroup) {
					setLightTypeface(child);
				}
			}
		}else if (v instanceof TextView) {
			TextView textView = (TextView) v;
			applyLightTypeface(textView);
		}
	}
	
	private static void applyLightTypeface(TextView textView) {
		textView.setTypeface(lightTypeface);
	}

}
