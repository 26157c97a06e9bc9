/*
 * Builds AppItem entries for launchable installed packages other than this app's own, stores them
 * through DatabaseHelper, and delivers them to a listener. Run as a task, doInBackground fills the
 * apps field and onPostExecute passes that list to onAppsLoaded. prepareApps runs the same scan
 * synchronously into a caller's list, then appends apps parsed from a server answer after checking
 * each against the device, and saves those separately.
 */
package com.caltaren.app.task;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.caltaren.app.AppCache;
import com.caltaren.app.Settings;
import com.caltaren.app.api.json.AppItem;
import com.caltaren.app.sqlite.DatabaseHelper;

import java.util.ArrayList;
import java.util.List;

public class TaskGetApps extends BaseTask
{
	/**
	 * Package names left out of the scan; it holds only the name reported by AppCache, read once
	 * when the class loads.
	 */
	private static final String[] ownPackageNames = { AppCache.getInstance().getPackageName() }; 

	private Context context;
	private ITaskGetApps listener;
	
	private List<AppItem> apps = new ArrayList<>();

	
	public TaskGetApps(Context context)
	{
		this.context = context;
	}
	
	private void loadInstalledApps (List<AppItem> apps)
	{
		PackageManager pm = context.getPackageManager();         
         
		for (ApplicationInfo app : pm.getInstalledApplications(0)) 
 		{
			try 
			{    
				// Packages without a launch intent cannot be started from the list, so they are
				// skipped.
				if(pm.getLaunchIntentForPackage(app.packageName) == null) 
					continue;
     		    
				boolean skip = false;
     		    
				for (String packageName : ownPackageNames) 
    				if (packageName.equals(app.packageName))
     				{
	     				skip = true;
	     				break;
     				}

     			if (skip)
     				continue;
     		    
     			AppItem appItem = new AppItem();
     		    
     			// The id is the package name's String hashCode, so the same package gets the same
     			// id on each scan.
     			appItem.app_id = app.packageName.hashCode();
     			appItem.onBox = true;
     			appItem.package_name = app.packageName;
     			appItem.name = app.loadLabel(pm).toString();
     			appItem.path = "";
     			// The icon is stored as the icon resource id and the package name joined by a
     			// comma, e.g. id 123 for com.example.app gives "123,com.example.app".
     			appItem.icon = app.icon + "," + app.packageName;
     			appItem.installed = true;
     			appItem.requiresKeyboard = true;
     			appItem.version = pm.getPackageInfo(app.packageName, 0).versionName;
     			
     			addAppFiltered(apps, Settings.SHOW_APPS_ALL, appItem);
			}
			catch (Exception e) 
			{
		    	e.printStackTrace();
			}
		}
		
		DatabaseHelper.getInstance().saveApps(apps, false);
	}

	
	@Override
	protected void doInBackground() 
	{	    
		loadInstalledApps(apps);
	}

	
	protected void onPostExecute() 
	{
		if (listener != null)
			listener.onAppsLoaded(apps);
	}
	
	
	public void prepareApps (String answer, List<AppItem> outputApps)
	{
		loadInstalledApps(outputApps);

		List<AppItem> parsedApps = AppItem.parseList(answer);
		
		for (int i = 0; i < parsedApps.size(); i++)
		{
			AppItem app = parsedApps.get(i);
			
			app.verifyAppsStatus(context);
				
			outputApps.add(app);
		}		
		
		DatabaseHelper.getInstance().saveApps(parsedApps, true);
	}
	
	
	public void setListener(ITaskGetApps listener)
	{
		this.listener = listener;
	}
	
	
	// filterType: 0 - all, 1 - no keyboard needed, 2 - favorites, 3 - installed
	private void addAppFiltered (List<AppItem> apps, int filterType, AppItem app)
	{
		if (filterType == Settings.SHOW_APPS_ALL)
		{
			apps.add(app);
		}
		else if (filterType == Settings.SHOW_APPS_FAV)
		{
			if (app.isFavorite)
				apps.add(app);
		}
		else if (filterType == Settings.SHOW_APPS_KEYBOARD)
		{
			if (app.requiresKeyboard == false)
				apps.add(app);
		}
		else if (filterType == Settings.SHOW_APPS_INSTALLED)
		{
			if (app.installed)
				apps.add(app);
		}
	}
	
	public interface ITaskGetApps extends OnTaskResult
	{
		void onAppsLoaded(List<AppItem> apps);
	}
}
