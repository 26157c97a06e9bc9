package com.caltaren.app.utils;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class TypefaceTools {

	private static Typeface defaultTypeface;
	private static Typeface boldTypeface;
	private static Typeface lightTypeface;
	
	private static void applyDefaultTypeface(TextView t2) {
		if (t2.getTypeface() == null) {
			t2.setTypeface(defaultTypeface);
		} else {
			
			int style = t2.getTypeface().getStyle();
			switch (style) {
			case Typeface.BOLD:
				t2.setTypeface(boldTypeface);
				break;
			default:
				t2.setTypeface(defaultTypeface);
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
	
				if (child instanceof TextView) {
					TextView t2 = (TextView) child;
					applyDefaultTypeface(t2);
				}
	
				if (child instanceof ViewGroup) {
					setAppDefaultTypeface(child);
				}
			}
		} else if (v instanceof TextView) {
			TextView t2 = (TextView) v;
			applyDefaultTypeface(t2);
		}
	}

	public static void setBoldTypeface(View v, boolean bold) {
		if (v instanceof ViewGroup) {
			ViewGroup vg = (ViewGroup) v;

			int vgCount = vg.getChildCount();
			for (int i = 0; i < vgCount; i++) {
				View child = vg.getChildAt(i);

				if (child instanceof TextView) {
					TextView t2 = (TextView) child;
					applyBoldTypeface(t2, bold);
				}

				if (child instanceof ViewGroup) {
					setBoldTypeface(child, bold);
				}
			}
		}else if (v instanceof TextView) {
			TextView t2 = (TextView) v;
			applyBoldTypeface(t2, bold);
		}
	}

	private static void applyBoldTypeface(TextView t2, boolean bold) {
		if (bold) {
			t2.setTypeface(boldTypeface);
		} else {
			t2.setTypeface(defaultTypeface);
		}
	}

	public static void setLightTypeface(View v) {
		if (v instanceof ViewGroup) {
			ViewGroup vg = (ViewGroup) v;

			int vgCount = vg.getChildCount();
			for (int i = 0; i < vgCount; i++) {
				View child = vg.getChildAt(i);

				if (child instanceof TextView) {
					TextView t2 = (TextView) child;
					applyLightTypeface(t2);
				}

				if (child instanceof ViewGroup) {
					setLightTypeface(child);
				}
			}
		}else if (v instanceof TextView) {
			TextView t2 = (TextView) v;
			applyLightTypeface(t2);
		}
	}
	
	private static void applyLightTypeface(TextView t2) {
		t2.setTypeface(lightTypeface);
	}

}
