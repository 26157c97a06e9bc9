/*
 * Data holder for one application update entry, filled by UpdateInfo.parseApp from a system
 * element that matches the device build ID. The fields are public and also exposed through getters
 * and setters. paths and changes stay null when the XML has no paths or changes element.
 */
package com.caltaren.app.utils.updater;

import java.util.List;

public class AppUpdateInfo {
	
	public String forSystemVersion;
	public String version;
	public String releaseDate;
	public String url;
	public List<String> paths;
	public List<String> changes;
	
	public List<String> getChanges() {
		return changes;
	}
	public String getForSystemVersion() {
		return forSystemVersion;
	}
	public List<String> getPaths() {
		return paths;
	}
	public String getReleaseDate() {
		return releaseDate;
	}
	public String getUrl() {
		return url;
	}
	public String getVersion() {
		return version;
	}
	
	public void setChanges(List<String> changes) {
		this.changes = changes;
	}

	public void setForSystemVersion(String forSystemVersion) {
		this.forSystemVersion = forSystemVersion;
	}
	
	public void setPaths(List<String> paths) {
		this.paths = paths;
	}
	
	public void setReleaseDate(String releaseDate) {
		this.releaseDate = releaseDate;
	}
	
	public void setUrl(String url) {
		this.url = url;
	}
	
	public void setVersion(String version) {
		this.version = version;
	}

}
