/*
 * Holds one firmware update description filled by UpdateInfo.parseSystem. The string setters take
 * raw XML text and remove newlines and surrounding whitespace before storing it. The boolean flags
 * are true only when the trimmed text equals "true" ignoring case, so " TRUE\n" gives true and
 * "yes" gives false. getPath falls back to update.zip in the app files directory unless setPath
 * has supplied a path.
 */
package com.caltaren.app.utils.updater;

import com.caltaren.app.AppCache;

import java.util.List;

public class SystemUpdateInfo {
	
	private String cachedPath;
	public String version;
	public String url;
	public String releaseDate;
	public List<String> changes;
	public String md5;
	public boolean criticalUpdate;
	public boolean popup;
	
	/**
	 * Removes every newline, not just trailing ones, then trims, so "a\nb " becomes "ab". A null
	 * argument throws NullPointerException.
	 */
	public static String trim(String s) {
		return s.replace("\n", "").trim();
	}
	
	public List<String> getChanges() {
		return this.changes;
	}
	
	public String getMd5() {
		return this.md5;
	}
	
	/**
	 * Computed once and cached; a later setPath overwrites the cached value.
	 */
	public String getPath() {
		if (cachedPath == null) {
			cachedPath = AppCache.getInstance().getFilesDir().getPath()+"/update.zip";
		}
		return cachedPath;
	}
	
	public String getReleaseDate() {
		return this.releaseDate;
	}
	
	public String getUrl() {
		return this.url;
	}
	
	public String getVersion() {
		return this.version;
	}
	
	public boolean isCriticalUpdate() {
		return this.criticalUpdate;
	}
	
	public boolean isPopup() {
		return this.popup;
	}
	
	public void setChanges(List<String> changes) {
		this.changes = changes;
	}
	
	public void setCriticalUpdate(String criticalUpdate) {
		this.criticalUpdate = trim(criticalUpdate).equalsIgnoreCase("true");
	}
	
	public void setMd5(String md5) {
		this.md5 = trim(md5);
	}
	
	public void setPath(String path) {
		this.cachedPath = trim(path);
	}
	
	public void setPopup(String popup) {
		this.popup = trim(popup).equalsIgnoreCase("true");
	}
	
	public void setReleaseDate(String releaseDate) {
		this.releaseDate = trim(releaseDate);
	}
	
	public void setUrl(String url) {
		this.url = trim(url);
	}
	
	public void setVersion(String version) {
		this.version = trim(version);
	}

}
