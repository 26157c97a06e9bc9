/*
 * Lazily created singleton that keeps shown AlertDialogs through weak references, so they can be
 * dismissed together without stopping a dialog from being garbage-collected. dismissAllDialogs
 * dismisses each dialog still alive, logs any error from one and carries on, then empties the list
 * and always returns true.
 */
package com.caltaren.app.utils.updater;

import android.app.AlertDialog;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class DialogList {
	
	private List<WeakReference<AlertDialog>> dialogs = new ArrayList<WeakReference<AlertDialog>>();
	private static DialogList instance;
	
	private DialogList () {}
	
	public static void addDialog(AlertDialog dialog) {
		get().dialogs.add(new WeakReference<AlertDialog>(dialog));
		dialog.isShowing();
	}
	
	public static boolean dismissAllDialogs() {
		List<WeakReference<AlertDialog>> list = get().dialogs;
		for (WeakReference<AlertDialog> weakReference : list) {
			try {
				// collected dialogs are dropped by the clear() below
				if (weakReference.get() != null) {
					weakReference.get().dismiss();
				}
			} catch (Throwable e) {
				e.printStackTrace();
			}
		}
		list.clear();
		return true;
	}
	
	public static DialogList get() {
		if (instance == null) {
			instance = new DialogList();
		}
		return instance;
	}
	
}
