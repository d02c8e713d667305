/*
 * Carries out app-drawer and favorites popup actions, chosen by a subject string, against static
 * state imported from MainActivity (activity, pacs, searchPacks, favoritesPacs, mPrefs, homePager,
 * messageHandler). Any launch failure is reported by sending messageHandler a Message with what=1
 * and a text obj. Favorites and home-screen icons are stored in SharedPreferences under keys built
 * from an index, and for home icons also an orientation and a page suffix. dlImage saves a URL to
 * the Download folder on a background thread and adds it to MediaStore, and handleApp launches an
 * app by package or by explicit component.
 */
package com.alrera.launcherpro;

import static com.alrera.launcherpro.MainActivity.*;

import android.app.Activity;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Environment;
import android.os.Message;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

public class Handler extends Activity
{
	
/**
 * Each subject branch is tested in turn rather than as an else-if chain, and one branch may call
 * handle again (popupAddToFavorites calls saveFavorites); number is a list index whose meaning
 * depends on the branch.
 */
public static void handle(String subject, int number)
{	
	
	
	if(subject=="popupClose")
	{
		popup.dismiss();
	}
	
	if(subject=="popupFloatApp")
	{
		Intent intent; 
		ComponentName cn; 
		intent=new Intent(Intent.ACTION_MAIN); 
		// With searchMode 1 or 2, number indexes the searchPacks array; otherwise it indexes the
		// pacs list.
		if((searchMode==1)||(searchMode==2))
		cn=new ComponentName(searchPacks[number].name,searchPacks[number].cpName); 
		else
			cn=new ComponentName(pacs.get(number).name,pacs.get(number).cpName); 
		intent.addCategory(Intent.CATEGORY_LAUNCHER); 
		intent.setFlags(Intent.FLAG_ACTIVITY_RETAIN_IN_RECENTS); 
		intent.setComponent(cn); 
		try 
		{
		activity.startActivity(intent);
		} 
		catch(Exception e) 
		{
		// A what=1 message with a string obj is the shape every failure path in this class sends
		// to messageHandler.
		Message msg = new Message();
		msg.what=1;
			msg.obj="failed to launch";
			messageHandler.sendMessage(msg);
		}
	}
	
	if(subject=="favFloatApp")
	{
		// Here number indexes favoritesPacs, and the drawers are closed before the launch.
		mainView.closeDrawers();
		Intent intent; 
		ComponentName cn; 
		intent=new Intent(Intent.ACTION_MAIN); 
		cn=new ComponentName(favoritesPacs.get(number).name,favoritesPacs.get(number).cpName); 
		intent.addCategory(Intent.CATEGORY_LAUNCHER); 
		intent.setFlags(Intent.FLAG_ACTIVITY_RETAIN_IN_RECENTS); 
		intent.setComponent(cn); 
		try 
		{
		activity.startActivity(intent);
		} 
		catch(Exception e) 
		{
		Message msg = new Message();
		msg.what=1;
			msg.obj="failed to launch";
			messageHandler.sendMessage(msg);
		}
	}

	if(subject=="popupAppInfo")
	{
		Intent i=new Intent();
		i.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		if((searchMode==1)||(searchMode==2))
		i.setData(Uri.parse("package:" + searchPacks[number].name));
		else
			i.setData(Uri.parse("package:" + pacs.get(number).name));
		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		try
		{activity.startActivity(i);}
		catch (Exception e)
		{
		// If the settings screen cannot be started, an uninstall request for the same package URI
		// is started instead.
		Uri packageUri = i.getData();
		activity.startActivity(new Intent(Intent.ACTION_DELETE, packageUri));
		}
	}
	
	if(subject=="popupUninstall")
	{
		Uri packageUri;
		if((searchMode==1)||(searchMode==2))
		packageUri = Uri.parse("package:" + searchPacks[number].name);
		else
			packageUri = Uri.parse("package:" + pacs.get(number).name);
		activity.startActivity(new Intent(Intent.ACTION_DELETE, packageUri));
	}
	
	
	 if(subject=="popupAddToFavorites")
	 {
		 // The counter is raised together with the list add so that saveFavorites' loop reaches
		 // the new entry; pacPicked is the app selected in the popup.
		 numSidebarApps++;
			favoritesPacs.add(pacPicked);
			favoritesListView.invalidateViews();
			handle("saveFavorites", 0);
	 }
	 
	 if(subject=="saveFavorites")
	 {
		 SharedPreferences.Editor ed=mPrefs.edit();
		 ed.putInt("numsidebarapps", numSidebarApps);
			// The loop bound is numSidebarApps, not the list size, so the two must stay equal;
			// with three favorites this writes sidebarlabel0 to sidebarlabel2 and the matching
			// name and cpName keys.
			for(int j=0; j<numSidebarApps; j++)
			{
				ed.putString("sidebarlabel"+j, favoritesPacs.get(j).label);
				ed.putString("sidebarname"+j, favoritesPacs.get(j).name);
				ed.putString("sidebarcpname"+j, favoritesPacs.get(j).cpName);
			}
		 ed.commit();
	 }
	 
	 if(subject=="popupAddToHome")
	 {
		 	String orientation;
			if(activity.getResources().getConfiguration().orientation==Configuration.ORIENTATION_LANDSCAPE)orientation="LANDSCAPE";
			else orientation="PORTRAIT";
			String pageNumText;
			// Page 0 gets an empty suffix, so in portrait its count key is "numhomeappsPORTRAIT",
			// while page 2 in landscape uses "numhomeappsLANDSCAPEpage2".
			if(homePager.getCurrentItem()==0)pageNumText="";
			else pageNumText="page"+homePager.getCurrentItem();
			numhomeapps=mPrefs.getInt("numhomeapps"+orientation+pageNumText, 0);
			SharedPreferences.Editor ed=mPrefs.edit();
			
			// The stored count is the new icon's index: with a count of 3 on page 0 in portrait
			// the key is "homeappcpnamePORTRAIT3".
			ed.putString("homeappcpname"+orientation+numhomeapps+pageNumText, pacPicked.cpName);
			ed.putString("homeappname"+orientation+numhomeapps+pageNumText, pacPicked.name);
			
			// Each new icon starts at position 100, 100.
			ed.putInt("homeappX"+orientation+numhomeapps+pageNumText, 100);
			ed.putInt("homeappY"+orientation+numhomeapps+pageNumText, 100);
			
			// Raising the stored count means the next add takes the next index instead of
			// overwriting this one.
			ed.putInt("numhomeapps"+orientation+pageNumText, numhomeapps+1);
			
			numhomeapps++;
			ed.commit();
			
			// Every page is cleared and then rebuilt by set_up_home_page, so the new icon appears;
			// nothing is rebuilt if the current page is null.
			if(getHomePageAt(homePager.getCurrentItem())!=null)
				{
				for(int i=0; i<homePager.getAdapter().getCount(); i++)
				{
					getHomePageAt(i).removeAllViews();
				}
				set_up_home_page();
				}
	 }
	 
}

public static void dlImage(final URL url) {
	
	
	// Network and file work run on a new thread; the result reaches the UI only through
	// messageHandler.
	Thread thread = new Thread(new Runnable() { 
		
	    @Override public void run() {
	    	
	        InputStream input = null;
	        OutputStream output = null;
	        String filename="";
	        File file = null;
	        
			try 
			{
				
				input = url.openStream();
				
				File dir = new File(Environment.getExternalStorageDirectory().toString()+"/Download/");
				dir.mkdir();
				
				try 
				{
			        String path = url.toString();
			        // The name is the text after the last slash; a name with no dot gets ".png",
			        // so ".../cat" is saved as "cat.png".
			        filename = path.substring(path.lastIndexOf('/') + 1);
			        filename = filename.trim();
			        
			        if(!filename.contains("."))filename+=".png";
			        
					file = new File(dir+"/"+filename);
					// FileOutputStream replaces any existing file with the same name.
					output = new FileOutputStream(file.getAbsolutePath());
					
					try {
				        byte[] buffer = new byte[1024];
				        int bytesRead = 0;
				        // read returns -1 at end of stream, so the loop copies chunks of up to
				        // 1024 bytes until then.
				        while((bytesRead = input.read(buffer, 0, buffer.length)) >= 0) {
				            output.write(buffer, 0, bytesRead);
				            }
					}
					finally {
						output.close();
					}
				      addImageGallery(file);
			    	Message msg = new Message();
					msg.what=1;
						msg.obj=activity.getResources().getString(R.string.savedimage)+" "+dir.toString()+"/"+filename;
						messageHandler.sendMessage(msg);
				}
				finally 
				{
					// The inner finally closes the output and this one the input; any exception
					// still reaches the outer catch, which reports the failed string.
					input.close();
				}
			} 
			catch (Exception e)
			{
			    	Message msg = new Message();
					msg.what=1;
						msg.obj=activity.getResources().getString(R.string.failed);
						messageHandler.sendMessage(msg);
				}
	
		
	    }
	});	
		thread.start();
	}



static void addImageGallery(File file) {
    ContentValues values = new ContentValues();
    // The file is registered by path with an image/jpeg type, whatever its extension.
    values.put("_data", file.getAbsolutePath());
    values.put("mime_type", "image/jpeg");
    activity.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
}

  public static void handleApp(String action, String mPackage, String mClass, int anim1, int anim2)
  {
	     // The literal string "NULL", not a null reference, selects the package's default launch
	     // intent.
	     if(mClass.compareTo("NULL")==0)  //no class name given, use the package's launch intent
	     {
	         Intent intent;
	         intent=pm.getLaunchIntentForPackage(mPackage);
	         try
	         {
		         activity.startActivity(intent);
	         }
	         catch (Exception e)
	         {
	        	 Message msg = new Message();
	        	 msg.what=1;
	        	 msg.obj="failed to launch";
	        	 messageHandler.sendMessage(msg);
	         }
	     }
	     else
	     {
	         Intent intent;
	         ComponentName cn;
	         intent=new Intent(Intent.ACTION_MAIN);
	         cn=new ComponentName(mPackage,mClass);
	         intent.addCategory(Intent.CATEGORY_LAUNCHER);
	         // NEW_TASK starts the app in its own task, and RESET_TASK_IF_NEEDED brings an
	         // existing task back to its launch state.
	         intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
	         intent.setComponent(cn);
	         try
	         {
	        	 activity.startActivity(intent);
	         }
	         catch (Exception e)
	         {
	        	 Message msg = new Message();
	        	 msg.what=1;
	        	 msg.obj="failed to launch";
	        	 messageHandler.sendMessage(msg);
	         }
	         
	         // The transition is applied only on this explicit-component path, and only when anim1
	         // is nonzero.
	         if(anim1!=0)
	         activity.overridePendingTransition(anim1, anim2);
	     }
  }
}
