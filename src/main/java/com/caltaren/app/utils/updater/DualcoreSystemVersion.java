package com.caltaren.app.utils.updater;

import java.util.ArrayList;
import java.util.List;

/**
 * Firmware version from the system update XML, read as dot-separated numbers (e.g. "2.0.14"),
 * the same form AppUpdater compares for the app.
 */
public class DualcoreSystemVersion {

	private final String raw;
	private final List<Integer> parts = new ArrayList<Integer>();

	private DualcoreSystemVersion(String raw) {
		this.raw = raw;
	}

	/**
	 * Keeps each dot-separated part that is a number. A null string gives an empty version.
	 */
	public static DualcoreSystemVersion parse(String version) {
		DualcoreSystemVersion result = new DualcoreSystemVersion(version == null ? "" : version.trim());
		for (String part : result.raw.split("\\.")) {
			try {
				result.parts.add(Integer.parseInt(part.trim()));
			} catch (NumberFormatException ignored) {
			}
		}
		return result;
	}

	/**
	 * The numeric parts joined by dots, e.g. "02.00.14" gives "2.0.14". A version with no numeric
	 * part is shown as it was given.
	 */
	public String getUserVisibleVersionString() {
		if (parts.isEmpty()) {
			return raw;
		}
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < parts.size(); i++) {
			if (i > 0) {
				sb.append('.');
			}
			sb.append(parts.get(i));
		}
		return sb.toString();
	}
}
