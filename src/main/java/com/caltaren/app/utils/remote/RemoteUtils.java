/*
 * Loads one key-layout JSON file from the assets folder keylayouts into a static RemoteController
 * and answers, for a raw key code, which remote button it stands for. init picks the file from the
 * layout name saved in settings, then a default from InStaticMemorySettings, then a fixed fallback
 * name, then the first file listed. selectControllerAtPosition saves a new name and calls init
 * again. Every check except isLeftPressed, isRightPressed and isStop dereferences controller, so
 * init must run first. Position indexes follow the order of listLayoutFileNames, which
 * listLayoutNames and getSelectedLayoutIndex also use.
 */
package com.caltaren.app.utils.remote;

import android.view.KeyEvent;

import com.caltaren.app.AppCache;
import com.caltaren.app.TVApp;
import com.caltaren.app.utils.InStaticMemorySettings;
import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class RemoteUtils {
	
	private RemoteUtils() {}
	
	/**
	 * Null until init runs; each later init replaces it.
	 */
	private static RemoteController controller;
	
	/**
	 * Appends '\n' after every line, so the result ends with a newline, which Gson ignores as
	 * whitespace. Closing the reader in finally also closes the asset stream.
	 */
	private static String readAssetText(String path) throws IOException {
		StringBuilder builder = new StringBuilder();
		InputStream is = AppCache.getInstance().getAssets().open(path);
		BufferedReader reader = null;
		try {
			reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));

			// do reading, usually loop until end of file reading
			String line;
			while ((line = reader.readLine()) != null) {
				builder.append(line);
				builder.append('\n');
			}
		} finally {
			if (reader != null) {
				reader.close();
			}
		}
		
		return builder.toString();
	}
	
	public static int getBlueKeyMapping() {
		return controller.keyBlueButton;
	}
	
	public static int getGreenKeyMapping() {
		return controller.keyGreenButton;
	}
	
	public static int getRedKeyMapping() {
		return controller.keyRedButton;
	}
	
	/**
	 * Finds the saved layout name among the asset file names, or the fixed fallback name when none
	 * is saved, and turns a miss (-1) into 0. For files [a, b, c], a saved "b" gives 1 and a saved
	 * "x" gives 0. Unlike init, this does not look at InStaticMemorySettings.defaultKeyLayout.
	 */
	public static int getSelectedLayoutIndex() {
		List<String> layouts = listLayoutFileNames();
		String keyLayout = TVApp.getSettings().getKeyLayoutName();
		int selIndex = -1;
		if (keyLayout != null) {
			selIndex = layouts.indexOf(keyLayout);
		}else{
			selIndex = layouts.indexOf("iptvhub");
		}
		
		return (selIndex<0?0:selIndex);
	}
	
	public static int getYellowKeyMapping() {
		return controller.keyYellowButton;
	}
	
	public static void init() {
		try {
			List<String> layouts = listLayoutFileNames();
			String keyLayout = TVApp.getSettings().getKeyLayoutName();
			
			// This applies only when settings hold no name. A saved name is used even if no such
			// file exists; the read below then throws, and the catch installs the empty layout.
			if (keyLayout == null) {
				if (InStaticMemorySettings.defaultKeyLayout != null && layouts.contains(InStaticMemorySettings.defaultKeyLayout)) {
					keyLayout = InStaticMemorySettings.defaultKeyLayout;
				}else if (layouts.contains("iptvhub")) {
					keyLayout = "iptvhub";
				}else{
					// get(0) throws on an empty folder, and that exception is also caught below.
					keyLayout = layouts.get(0);
				}
			}

			String controllerJson = readAssetText("keylayouts/"+keyLayout);
			// Gson builds a RemoteController and sets only the keys present in the JSON; absent
			// keys keep -1.
			controller = new Gson().fromJson(controllerJson, RemoteController.class);
			
		} catch (Exception e) {
			
			e.printStackTrace();
			
			// Parsing "{}" gives a controller with every key at -1. Only the KeyEvent constants
			// that some checks add can then match.
			controller = new Gson().fromJson("{}", RemoteController.class);
		}
	}

	public static boolean isAppsPressed(int keyCode) {
		return controller.keyApps == keyCode;
	}
	
	public static boolean isAspect(int keyCode) {
		return controller.keyWide == keyCode;
	}

	public static boolean isBlueButton(int keyCode) {
		// KEYCODE_INFO counts as blue whatever the layout says.
		return controller.keyBlueButton == keyCode || keyCode == KeyEvent.KEYCODE_INFO;
	}

	public static boolean isChMinusPressed(int keyCode) {
		return controller.keyChannelDown == keyCode;
	}

	public static boolean isChPlusPressed(int keyCode) {
		return controller.keyChannelUp == keyCode;
	}

	/**
	 * Also accepts D-pad down, unlike isChMinusPressed, which checks only the mapped key.
	 */
	public static boolean isChannelDownPressed(int keyCode) {
		return controller.keyChannelDown == keyCode || KeyEvent.KEYCODE_DPAD_DOWN == keyCode;
	}

	public static boolean isChannelUpPressed(int keyCode) {
		return controller.keyChannelUp == keyCode || KeyEvent.KEYCODE_DPAD_UP == keyCode;
	}

	public static boolean isDownPressed(int keyCode) {
		return controller.keyChannelUp == keyCode || KeyEvent.KEYCODE_DPAD_DOWN == keyCode;
	}

	public static boolean isFavButton(int keyCode) {
		return controller.keyFavorite == keyCode;
	}

	public static boolean isGreenButton(int keyCode) {
		return controller.keyGreenButton == keyCode;
	}

    public static boolean isLeftPressed(int keyCode) {
        return keyCode == KeyEvent.KEYCODE_DPAD_LEFT;
    }
	public static boolean isMusicPressed(int keyCode) {
		return controller.keyMusic == keyCode;
	}
	
	public static boolean isPip(int keyCode) {
		return controller.keyPip == keyCode;
	}
	
	public static boolean isPlayPauseButton(int keyCode) {
		// Both the mapped OK key and the media play/pause key count.
		return controller.keyOk == keyCode || KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE == keyCode;
	}
	
	public static boolean isRedButton(int keyCode) {
		return controller.keyRedButton == keyCode;
	}
	
	public static boolean isRefresh(int keyCode) {
		return controller.keyRefresh == keyCode;
	}
	
	public static boolean isRightPressed(int keyCode) {
        return keyCode == KeyEvent.KEYCODE_DPAD_RIGHT;
    }

    public static boolean isSearchPressed(int keyCode) {
		return controller.keySearch == keyCode;
	}
	
	public static boolean isSettings(int keyCode) {
		return controller.keySettings == keyCode;
	}
	
	public static boolean isStop(int keyCode) {
		return keyCode == KeyEvent.KEYCODE_MEDIA_STOP;
	}
	
	public static boolean isTvGuide(int keyCode) {
		return controller.keyTvGuide == keyCode;
	}
	
	public static boolean isUpPressed(int keyCode) {
		return controller.keyChannelDown == keyCode || KeyEvent.KEYCODE_DPAD_UP == keyCode;
	}

	public static boolean isVodPressed(int keyCode) {
		return controller.keyVod == keyCode;
	}
	
	public static boolean isYellowButton(int keyCode) {
		return controller.keyYellowButton == keyCode;
	}
	
	public static List<String> listLayoutFileNames(){
		try {
			// AssetManager.list returns bare file names, and their order defines every position
			// index used in this class.
			return Arrays.asList(AppCache.getInstance().getAssets().list("keylayouts"));
		} catch (IOException e) {
			e.printStackTrace();
			return Collections.emptyList();
		}
	}
	
	public static List<String> listLayoutNames() {
		List<String> availableLayouts = new ArrayList<String>();
		try {
			List<String> files = listLayoutFileNames();
			
			for (String file : files) {
                // This local controller shadows the static field, so listing names never changes
                // the active layout. A file that fails to read or parse ends the loop, and the
                // names gathered so far are returned.
                RemoteController controller = new Gson().fromJson(readAssetText("keylayouts/" + file), RemoteController.class);
                String layoutName = controller.controllerName != null?controller.controllerName:file;
				availableLayouts.add(layoutName);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return availableLayouts;
	}
	
	/**
	 * pos indexes the file list. An out-of-range position throws inside the try, and then neither
	 * the settings nor the layout change.
	 */
	public static void selectControllerAtPosition(int pos) {
		try {
			List<String> files = listLayoutFileNames();
			String keyLayout = files.get(pos);
			TVApp.getSettings().setKeyLayoutName(keyLayout);
			init();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
