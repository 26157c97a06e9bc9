/*
 * Gson fills this holder from a key-layout JSON asset, and each field holds an Android key code
 * for one remote button. Every key starts at -1, a negative value that no KeyEvent constant uses,
 * so a button missing from the JSON matches no real key press.
 */
package com.caltaren.app.utils.remote;

public class RemoteController {

    Integer keyChannelUp = -1;
    
    Integer keyChannelDown = -1;
    
    Integer keyBlueButton = -1;
    
    Integer keyGreenButton = -1;
    
    Integer keyPip = -1;
    
    Integer keyRedButton = -1;
    
    Integer keyYellowButton = -1;
    
    Integer keyFavorite = -1;
    
    Integer keyWide = -1;
    
    Integer keyOk = -1;
    
    Integer keyRefresh = -1;
    
    Integer keyTvGuide = -1;
    
    Integer keyVod = -1;
    
    Integer keyApps = -1;
    
    Integer keyMusic = -1;
    
    Integer keySearch = -1;
    
    Integer keySettings = -1;
    
    public RemoteController() {
		
	}
    
    RemoteController[] duplicatedKeys = null;
    
	/**
	 * Display name for the layout; listLayoutNames uses the file name instead when this is null.
	 */
	String controllerName = null;
}
