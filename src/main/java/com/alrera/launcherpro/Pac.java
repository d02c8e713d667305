/*
 * Represents one launcher app entry, keyed everywhere by package name plus component class name
 * (name+cpName), and resolves its label and icon lazily. getCustomDrawerIcon tries the cached icon
 * field first, then a Base64 custom icon in imagePrefs, then getBaseIcon. getBaseIcon tries a
 * bitmap file under appicons, then the package manager, then a bundled default. Custom labels come
 * from prefs and are cached in customLabel. deleteIconData removes the custom icon only when
 * isSafeToDelete finds no home page holding pacPicked.
 */
package com.alrera.launcherpro;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Base64;
import android.util.Log;

import java.io.File;
import java.util.Map;

import fenrafen.HomeSerializable;
import fenrafen.HomeSerializableApp;
import fenrafen.SerializerTools;

//the pac class, which defines an app
public class Pac{
	public String name, label,cpName;
	public int notificationCount;
	boolean newApp;
	public int usageCounter;
	private String customLabel;
	public int installationDate;
	boolean hidden;
	/**
	 * Drawable cache shared by getIcon, getCustomDrawerIcon and getLoadedIcon; while null, those
	 * methods go to imagePrefs or getBaseIcon.
	 */
	private Drawable icon;
	public boolean zipTheme;
	Map<Integer, String> dynamicShortcutMap;

	public Pac(Drawable icon, String name, String label,String cpName){
		this.icon=icon;
		this.name=name;
		this.label=label;
		this.cpName=cpName;
	}

	public Pac(String name, String cpName){
		this.name=name;
		this.cpName=cpName;
	}

	public Pac(){}

	public void deleteIconData(MainActivity m){
		if(isSafeToDelete(m)){
			// commit writes synchronously, so the custom icon is gone before the method returns.
			MainActivity.imagePrefs.edit().remove(name+cpName).commit();
		}
	}

	@Override
	protected void finalize() throws Throwable{
		super.finalize();
		if(Properties.DEBUG) Log.d("LL",label+" pac disposed");
	}

	public Drawable getBaseIcon(Context context) {
		// The cache file name is the same name+cpName key used for imagePrefs.
		File iconFile = new File(context.getApplicationInfo().dataDir + "/appicons/" + name + cpName);
		if (iconFile.exists()) {
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = false;
			options.inPreferredConfig = Bitmap.Config.ARGB_8888;
			options.inDither = true;
			Bitmap cachedIcon = BitmapFactory.decodeFile(iconFile.getAbsolutePath(), options);
			// Validate cached bitmap before use
			if (cachedIcon != null && cachedIcon.getWidth() > 0 && cachedIcon.getHeight() > 0) {
				// Only this file path stores into icon; package manager and default icons are
				// returned uncached and reloaded on each call.
				return icon = new BitmapDrawable(context.getResources(), cachedIcon);
			} else {
				// Invalid cache file — fall through to the package manager icon
				Log.e("Pac", "Invalid bitmap found for icon: " + name + cpName);
			}
		}

		// Load icon from package manager
		Drawable drawable = null;
		Intent intent = new Intent();
		intent.setComponent(new ComponentName(name, cpName));
		try {
			// The explicit component makes resolveActivity target exactly this activity; a null
			// result falls through to the default drawable below.
			ResolveInfo resolveInfo = MainActivity.pm.resolveActivity(intent, 0);
			if (resolveInfo != null) {
				drawable = resolveInfo.loadIcon(MainActivity.pm);
			}
		} catch (Exception e) {
			Log.e("Pac", "Failed to load icon for " + name, e);
		}
		// Always return something — fall back to default android icon rather than null.
		if (drawable == null) {
			drawable = context.getResources().getDrawable(R.drawable.android_icon);
		}
		return drawable;
	}

	public Drawable getCustomDrawerIcon(Context c){
		if(icon!=null){
			return icon;
		}else if(MainActivity.imagePrefs.contains(name+cpName)){
			byte[] b=Base64.decode(MainActivity.imagePrefs.getString(name+cpName, null),Base64.DEFAULT);
			icon = new BitmapDrawable(c.getResources(),BitmapFactory.decodeByteArray(b, 0, b.length));
			return icon;
		}else{
			return getBaseIcon(c);
		}
	}

	public String getCustomLabel(){
		if(customLabel!=null){
			return customLabel;
		}else{
			// When no pref exists customLabel stays null, so prefs are read again on every call
			// until a label is set.
			customLabel = MainActivity.prefs.getString("label"+name+cpName,null);
			return (customLabel!=null)?customLabel:label; 
		}
	}

	Drawable getIcon(Context c) {
		return (icon!=null)?icon:getBaseIcon(c);
	}

	public Drawable getLoadedIcon(){
		return icon;
	}

	@Override
	public int hashCode(){
		// Mixes mutable state, so the value changes whenever the icon loads or the flags, custom
		// label or notification count change; label must be non-null or this throws.
		int result=17+installationDate;
		result=31*result+label.hashCode();
		result=13*result+((icon==null)?0:icon.hashCode()) ;
		result=7*result+(newApp?1:0);
		result=7*result+(hidden?1:0);
		result=7*result+((customLabel==null)?0:customLabel.hashCode());
		result+=notificationCount;
		return result;
	}

	public boolean isCustomIconAvaliable(){
		return MainActivity.imagePrefs.contains(name+cpName);
	}

	/**
	 * Checks pacPicked, not this Pac. Every home page whose apps list loads is searched. Returns
	 * true when no page holds it or when pacPicked is null.
	 */
	public boolean isSafeToDelete(MainActivity m) {
		HomeSerializable s;
		// Pages whose serialized data or apps list is null are skipped. The pacPicked null check
		// runs only after some page loads, so with no loadable page the result is true by falling
		// out of the loop.
		for(int i = 0; i<Properties.homePageProp.numHomePages; i++){
			s = SerializerTools.loadHomeSerializable(i, m.orientationString,m);
			if(s!=null && s.apps!=null){
				if(MainActivity.pacPicked == null)return true;

				for(int j = 0; j<s.apps.size();j++){
					HomeSerializableApp app = s.apps.get(j);
					if(app.appName.equals(MainActivity.pacPicked.name) && app.cpAppName.equals(MainActivity.pacPicked.cpName)){
						return false;
					}
				}
			}
		}
		return true;
	}

	void setCustomLabel(String customLabel){
		this.customLabel=customLabel;
	}

	public void setHidden(boolean hidden) {
		this.hidden = hidden;
	}

	public void setLoadedIcon(Drawable icon){
		this.icon=icon;
	}

	void setNotificationCount(int newNotificationCount){
		notificationCount = newNotificationCount;
	}
}
