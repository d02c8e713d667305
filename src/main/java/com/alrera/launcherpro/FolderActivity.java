/*
 * Shows one stored launcher folder as an editable grid in a translucent, dimmed and, where the
 * system allows, blurred window over the home screen or app drawer. onCreate reads the page,
 * orientation and folder index from the intent, loads the folder data through SerializerTools and
 * wires a FolderGridAdapter plus click, long-click and drop listeners around that folder's apps.
 * finish() writes the edited label back into freshly loaded folder data and then refreshes either
 * the drawer or the matching home page tile. All of this shares the MainActivity obtained from
 * RecieverService: new icons from a gallery pick (via cropping) or from an icon theme are handed
 * to its editFolder. The doNotSave flag must be set before finish() whenever setup failed, so
 * nothing is loaded, indexed or saved.
 */
package com.alrera.launcherpro;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.annotation.RequiresApi;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.cardview.widget.CardView;

import com.canhub.cropper.CropImageContract;
import com.canhub.cropper.CropImageContractOptions;
import com.canhub.cropper.CropImageOptions;
import com.canhub.cropper.CropImageView;
import com.alrera.launcher.arrangeablegrid.DynamicGridView;
import com.alrera.launcher.view.CustomHomeView;

import java.util.List;
import java.util.function.Consumer;

import fenrafen.FolderSerializable;
import fenrafen.FolderSerializableItem;
import fenrafen.SerializerTools;

import tools.Tools;

public class FolderActivity extends AppCompatActivity {
    /**
     * Page index, orientation string and folder index come from intent extras and locate the
     * folder in stored data; -1 or null mean the extra was missing.
     */
    int currentPage;
    String orientation;
    int folderNum;
    /**
     * When true, finish() skips loading, saving and refreshing the tile, and only clears listeners
     * and closes.
     */
    boolean doNotSave;
    /**
     * Chooses which view finish() refreshes: the drawer adapter when true, the home page tile
     * otherwise.
     */
    boolean drawerMode;
    /**
     * Taken from RecieverService in onCreate and again in onPostResume; if it is null at creation
     * the activity closes at once.
     */
    MainActivity activity;
    private Drawable mWindowBackgroundDrawable;
    /**
     * These defaults are replaced in onCreate by 90 dp and 40 dp converted to pixels.
     */
    private int mBackgroundBlurRadius = 90;
    private int mBlurBehindRadius = 22;
    /**
     * With blur the dim is lighter (0.1) and the background more see-through (alpha 170 of 255);
     * without blur they are 0.4 and 250, so the content stays readable.
     */
    private final float mDimAmountWithBlur = 0.1f;
    private final float mDimAmountNoBlur = 0.4f;
    private final int mWindowBackgroundAlphaWithBlur = 170;
    private final int mWindowBackgroundAlphaNoBlur = 250;

    private static boolean buildIsAtLeastS() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.S;
    }

    private boolean isBatterySaverEnabled() {
        PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        return powerManager != null && powerManager.isPowerSaveMode();
    }

    private boolean isBlurFeatureAvailable() {
        return android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.S;
    }

    /**
     * Short-circuit order matters: isCrossWindowBlurEnabled is only reached on API 31+ and with
     * battery saver off.
     */
    private boolean isSystemBlur() {
        return !isBatterySaverEnabled() && isBlurFeatureAvailable()
                && getWindowManager().isCrossWindowBlurEnabled();
    }

    @RequiresApi(Build.VERSION_CODES.S)
    private void setupWindowBlurListener() {
        // The listener re-applies the window styling every time the system blur setting flips,
        // with the value it receives.
        final Consumer<Boolean> crossWindowBlurEnabledListener = enabled -> updateWindowForBlurs(enabled);
        // The blur listener is registered only while the decor view is attached and removed on
        // detach. On API 31+ onCreate never calls updateWindowForBlurs directly, so the window
        // styling there comes only from this listener.
        getWindow().getDecorView().addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
                getWindowManager().addCrossWindowBlurEnabledListener(crossWindowBlurEnabledListener);
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
                getWindowManager().removeCrossWindowBlurEnabledListener(crossWindowBlurEnabledListener);
            }
        });
    }

    /**
     * A radius of 0 counts as blur off even when the system allows blur. Example: enabled is true
     * and mBackgroundBlurRadius = dpToPx(90) > 0, so the alpha is 170; on pre-S devices onCreate
     * passes false, giving alpha 250 and dim 0.4, and no radii are applied.
     */
    private void updateWindowForBlurs(boolean blursEnabled) {
        mWindowBackgroundDrawable.setAlpha(blursEnabled && mBackgroundBlurRadius > 0
                ? mWindowBackgroundAlphaWithBlur : mWindowBackgroundAlphaNoBlur);
        getWindow().setDimAmount(blursEnabled && mBlurBehindRadius > 0
                ? mDimAmountWithBlur : mDimAmountNoBlur);

        if (buildIsAtLeastS()) {
            getWindow().setBackgroundBlurRadius(mBackgroundBlurRadius);
            getWindow().getAttributes().setBlurBehindRadius(mBlurBehindRadius);
            // The blur-behind radius was changed on the attributes object, so it must be handed
            // back to the window to take effect.
            getWindow().setAttributes(getWindow().getAttributes());
        }
    }

    /**
     * Click handler for the edit popup's buttons. The icon button offers two sources for a new
     * icon, and the menu button opens editFolder's menu anchored on the title view that sits
     * beside the button in its parent.
     */
    public void appEditActionClicked(View v){
    	Log.d("LL","appEditActionClicked from inside folder");
    	switch(v.getId()){
    	     case R.id.app_edit_icon: {
    	    	AlertDialog.Builder popup=new AlertDialog.Builder(this);

   	   		    popup.setTitle(getResources().getString(R.string.wallpaper_instructions));

   	   		    ListView lv=new ListView(this);

   	   		    String [] strs=new String [2];

   	   		    strs[0]= getResources().getString(R.string.gallery);
   	   		    strs[1]= getResources().getString(R.string.icon_theme);

   	   		    ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1,android.R.id.text1, strs);

   	   		    lv.setAdapter(adapter);

   	   		    lv.setOnItemClickListener(new OnItemClickListener(){
   		 	     	  public void onItemClick(AdapterView<?> parent, View v, final int position, long id) {
   		 	     		    // editIconPopup is assigned below, before the list can be shown, so it
   		 	     		    // is set by the time a row is clicked.
   		 	     		    editIconPopup.dismiss();

   		 	     		    switch (position){
   		 	     		    case 0:
   		 	     		    	Intent intent = null;

   		 	     		    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
   		 	     		    		intent = new Intent(MediaStore.ACTION_PICK_IMAGES);
   		 	     		    	} else {
   		 	     		    		intent = new Intent(Intent.ACTION_GET_CONTENT);
   		 	     		    		intent.setType("image/*");
   		 	     		    	}

   		                        // Any exception from starting the picker, such as no app handling
   		                        // the intent, becomes a failure toast.
   		                        try{
   		                	         startActivityForResult(intent,ActivityIds.REQUEST_PICK_PHOTO);
   		                        }catch(Exception e){
   			     		        	   Toast.makeText(getApplicationContext(), getResources().getString(R.string.failed), Toast.LENGTH_SHORT).show();
   			     		        }
   		 	     		    	break;
   		 	     		    case 1:
   		 	     		    	// The chosen theme's label and name go to
   		 	     		    	// SelectFromIconPackActivity, whose picked icon returns as
   		 	     		    	// REQUEST_PICK_THEME_ICON.
   		 	     		    	final List<Pac> themes=Tools.getAllThemes();
   		 	     		    	AlertDialog.Builder popup=new AlertDialog.Builder(FolderActivity.this);

   		   	   			        popup.setTitle(getResources().getString(R.string.icon_theme));
   		   	   			        popup.setAdapter(new ThemeSelectAdapter(themes, FolderActivity.this,false), new DialogInterface.OnClickListener() {
   		     	   			         public void onClick(DialogInterface dialog, int which) {
   	    	    	        	           Intent i=new Intent(FolderActivity.this, SelectFromIconPackActivity.class);
   	    	    	        	           i.putExtra("title", themes.get(which).label);
   	    	    	        	           i.putExtra("name", themes.get(which).name);

   	    	    	        	           startActivityForResult(i, ActivityIds.REQUEST_PICK_THEME_ICON);

   		  	   			         }
   					   			         });
   		   	   			        AlertDialog ad=popup.create();
   		   	   			        ad.show();
   		 	     		    		break;
   		 	     		    }
   			     		    }
   			     		    });

   		   		 popup.setView(lv);

   		   		 editIconPopup=popup.create();
   		   		 editIconPopup.show();

    	    	 break;
    	     }
    	     case R.id.app_edit_menu: {
    	    	 if(activity.editFolder!=null){
   	    	    	 activity.editFolder.showEditMenu(((View) v.getParent()).findViewById(R.id.home_popup_title));
    	    	 }
    	    	 break;
    	     }
    	}
    }

    /**
     * Catches only an IndexOutOfBoundsException whose message contains "starts before 0" and
     * reports the event as unhandled; every other exception is rethrown.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        try {
            return super.dispatchTouchEvent(ev);
        } catch (IndexOutOfBoundsException e) {
            String msg = e.getMessage();
            if (msg != null && msg.contains("starts before 0")) {
                return false;
            } else {
                throw e;
            }
        }
    }

    /**
     * The label is saved before the listeners are cleared and before super.finish(), because it is
     * read from the label field, which is still populated at that point.
     */
    public void finish(){
        Log.d("LL","finish");

        if(!doNotSave){

        	String folderLabel=((EditText) findViewById(R.id.folder_holder_label)).getText().toString();

        	// The label is written into a freshly loaded copy of the page's folder data, and the
        	// rest of that data is written back as read.
        	FolderSerializable fs = SerializerTools.loadFolderSerializable(currentPage, orientation, activity);

        	if (fs != null) {

	            fs.folders.get(folderNum).label=folderLabel;

	            SerializerTools.serializeFolder(currentPage, fs, orientation, activity);

        	}

	        // In drawer mode the folder icons are reloaded and the adapter is notified; otherwise
	        // the tile tagged "folder" plus the index (for example "folder3") gets the new label,
	        // with each lookup checked for null.
	        if(drawerMode){
                if(activity!=null&&activity.drawerAdapter!=null){
                    activity.loadDrawerFolderIcons();

                    activity.drawerAdapter.notifyDataSetChanged();
                }

	    	}
	    	else{

				if(activity!=null){

					CustomHomeView page=activity.getHomePageAt(currentPage);
					
					if(page!=null){
						
						if(page.findViewWithTag("folder"+folderNum)!=null){
							
							if (page.findViewWithTag("folder"+folderNum).findViewById(R.id.home_item_label) != null) {
								
								((TextView) page.findViewWithTag("folder"+folderNum).findViewById(R.id.home_item_label)).setText(folderLabel);
								
							}
						}
					}
				}

	    	}
		}

		// The grid and label listeners hold references to this activity and MainActivity; they are
		// detached so the views no longer call into them.
		if(findViewById(R.id.folder_holder_label) != null){
        
        	findViewById(R.id.folder_holder_label).setOnKeyListener(null);
        	findViewById(R.id.folder_holder_label).setOnClickListener(null);
        
        }
        
        if(findViewById(R.id.folder_holder_grid)  != null){
        	((DynamicGridView) findViewById(R.id.folder_holder_grid)).setOnItemClickListener(null);
        	((DynamicGridView) findViewById(R.id.folder_holder_grid)).setOnItemLongClickListener(null);
        
        }
        
        if (activity != null) {
        	activity.dismissEditPopup();
        }
        

        super.finish();
    }

    ActivityResultLauncher<CropImageContractOptions> cropImage;
    AlertDialog editIconPopup;

    /**
     * resultCode is not read; a missing intent, URI or icon extra is what shows the failure toast.
     */
    protected void onActivityResult(int requestCode, int resultCode, android.content.Intent data) {
    	super.onActivityResult(requestCode, resultCode, data);
    	switch(requestCode){
	    	case ActivityIds.REQUEST_PICK_PHOTO: {
				if (data == null || data.getData() == null) {

                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.failed), Toast.LENGTH_SHORT).show();

                } else {

                    Log.d("LL", "FROM CAM DATA");

                    Uri imageUri = data.getData();

					// The picked image is not used directly: it goes through the crop screen, and
					// the cropped file reaches editFolder in the cropImage callback.
					openImageCrop(imageUri);
				}

		    	break;
	    	}
	    	// Each of the three failure cases (no intent, no icon bytes, bytes that do not decode)
	    	// shows a toast and returns before editFolder is touched.
	    	case ActivityIds.REQUEST_PICK_THEME_ICON: {
	    		if (data == null) {
	    			Toast.makeText(getApplicationContext(), getResources().getString(R.string.failed), Toast.LENGTH_SHORT).show();
	    			return;
	    		}
				byte[] icon = data.getByteArrayExtra("icon");
				if(icon==null){
	    			Toast.makeText(getApplicationContext(), getResources().getString(R.string.failed), Toast.LENGTH_SHORT).show();
	    			return;
				}
				Bitmap bitmap = BitmapFactory.decodeByteArray(icon, 0, icon.length);
				if(bitmap == null){
					Toast.makeText(getApplicationContext(), getResources().getString(R.string.failed), Toast.LENGTH_SHORT).show();
					return;
				}
				
				if(activity.editFolder!=null){
	       	    	 activity.editFolder.setNewEditAppImage(bitmap);
				}
				
				break;
	    	}
    	}
    }

	@Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        
        Log.d("LL", "onconfigChanged ");

        // Any configuration change closes a home-screen folder without saving unless globalSetup
        // is on; drawer folders stay open.
        if(!Properties.homePageProp.globalSetup&&!drawerMode){
	        doNotSave = true;
	        this.finish();
        }
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // The theme is set before setContentView so that the layouts inflate with the light style.
        if(!Properties.appProp.darkTheme){
        	setTheme(R.style.TransparentLight);
        }

        activity = RecieverService.getActivity();

        if (activity == null) {
        	// super.finish() is called directly so the overridden finish(), which relies on
        	// activity and the views, is skipped.
        	super.finish();
        	return;
        }

		mWindowBackgroundDrawable = getDrawable(R.drawable.blur_window_bg);
		getWindow().setBackgroundDrawable(mWindowBackgroundDrawable);

		mBackgroundBlurRadius = (int)Tools.dpToPx(this, 90);
		mBlurBehindRadius = (int)Tools.dpToPx(this, 40);

		// On API 31+ the blur-behind flag is set and styling waits for the listener; older
		// versions get the no-blur styling once.
		if (buildIsAtLeastS()) {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_BLUR_BEHIND);
			setupWindowBlurListener();
		} else {
			updateWindowForBlurs(false);
		}

        if(activity != null && activity.rootView != null){
            // After 200 ms the home screen's root view is faded to alpha 0.1 when no system blur
            // is active, so it barely shows through the translucent window.
            activity.rootView.postDelayed(new Runnable() {
                
                @Override
                public void run() {
                	if(!isSystemBlur()){
                        activity.rootView.setAlpha(0.1f);
                	}
                }
            }, 200);
        }
        // foldermode 2 uses the centered card layout; any other value uses the plain holder
        // layout.
        if(Properties.folderProp.foldermode==2){
        	setContentView(R.layout.app_folder_holder_centered);
        }
        else{
        	setContentView(R.layout.app_folder_holder);
        }

        // The dim flag is needed for the dim amount set in updateWindowForBlurs to have any
        // effect.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);


        currentPage = getIntent().getIntExtra("page", -1);
        orientation = getIntent().getStringExtra("orientation");
        folderNum = getIntent().getIntExtra("foldernum", -1);
        drawerMode = getIntent().getBooleanExtra("drawermode", false);

        // Missing extras leave the -1 or null defaults. doNotSave is set so this finish() call
        // neither loads nor saves folder data for them.
        if (activity == null || currentPage == -1 || orientation == null || folderNum == -1) {
        	doNotSave = true;
        	finish();
        	return;
        }

        FolderSerializable fs = SerializerTools.loadFolderSerializable(currentPage, orientation, activity);

        // folderNum is checked against the list size here because both finish() and the label
        // setup below index fs.folders by folderNum directly; finish() then saves nothing.
        if (fs == null || fs.folders == null || folderNum >= fs.folders.size()) {
        	doNotSave = true;
        	finish();
        	return;
        }

        FolderSerializableItem folderToOpen = fs.folders.get(folderNum);

        // One long-click listener is shared by the adapter and the grid (set below).
        FolderGridAdapter adapter = new FolderGridAdapter(activity, folderToOpen.apps, Properties.folderProp.numColumns);
        DynamicGridView gv=(DynamicGridView) findViewById(R.id.folder_holder_grid);
        LinearLayoutCompat titleHolder = ((LinearLayoutCompat) findViewById(R.id.title_holder));
        FolderGridItemLongClickListener lc = new FolderGridItemLongClickListener(gv, folderNum, adapter, titleHolder, activity,this);
        adapter.addFolderGridItemLongClickListener(lc);
        
        //window properties
        if(Properties.folderProp.autoColor){
        	// With autoColor, the theme decides the colors: dark gives popup_bg or dark_gray with
        	// white text, and light gives google_white with black text. Mode 2 colors the
        	// CardView; other modes color the holder layout.
        	if(Properties.appProp.darkTheme){
        		if(Properties.folderProp.foldermode==2){
        			((CardView) findViewById(R.id.folder_holder_cv)).setCardBackgroundColor(getResources().getColor(R.color.popup_bg));
                } else {
                	findViewById(R.id.folder_holder_layout).setBackgroundColor(getResources().getColor(R.color.dark_gray));
                }
    	        findViewById(R.id.folder_holder_divider).setBackgroundColor(Color.WHITE);
    	        ((EditText) findViewById(R.id.folder_holder_label)).setTextColor(Color.WHITE);
        	}
        	else{
        		if(Properties.folderProp.foldermode==2){
        			((CardView) findViewById(R.id.folder_holder_cv)).setCardBackgroundColor(getResources().getColor(R.color.google_white));
                } else {
                	findViewById(R.id.folder_holder_layout).setBackgroundColor(getResources().getColor(R.color.google_white));
                }
    	        findViewById(R.id.folder_holder_divider).setBackgroundColor(Color.BLACK);
    	        ((EditText) findViewById(R.id.folder_holder_label)).setTextColor(Color.BLACK);
        	}
        }
        else{
        	// Without autoColor, the user's folder color fills the card or layout, and the label
        	// color is used for both the divider and the text.
        	if(Properties.folderProp.foldermode==2){
        		((CardView) findViewById(R.id.folder_holder_cv)).setCardBackgroundColor(Properties.folderProp.foldercolor);
            } else {
            	findViewById(R.id.folder_holder_layout).setBackgroundColor(Properties.folderProp.foldercolor);
            }
	        findViewById(R.id.folder_holder_divider).setBackgroundColor(Properties.folderProp.folderlabelcolor);
	        ((EditText) findViewById(R.id.folder_holder_label)).setTextColor(Properties.folderProp.folderlabelcolor);
        }
        
        // The drop listener receives the same fs loaded above, and the click listener receives
        // this activity.
        gv.setOnDropListener(new FolderGridItemDropListener(adapter, folderNum,gv,fs,activity));
        gv.setOnItemClickListener(new FolderGridItemClickListener(folderNum, activity,this));

        // An empty BitmapDrawable as the selector hides the grid's default press highlight.
        gv.setSelector(new BitmapDrawable());
        gv.setNumColumns(Properties.folderProp.numColumns);
        gv.setAdapter(adapter);

        gv.setOnItemLongClickListener(lc);

        // Mode 0 fills the screen. Mode 1 sets bottom gravity and full width with wrap-content
        // height on the window attributes, and slides in from the bottom.
        if(Properties.folderProp.foldermode==0){
	        WindowManager.LayoutParams params = getWindow().getAttributes();
			params.width = LayoutParams.MATCH_PARENT;
	        params.height = LayoutParams.MATCH_PARENT;
	        findViewById(R.id.folder_holder_layout).setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT));
	        getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        }
        else if(Properties.folderProp.foldermode==1){
        	WindowManager.LayoutParams params = getWindow().getAttributes();
		    params.width = LayoutParams.MATCH_PARENT;
	        params.height = LayoutParams.WRAP_CONTENT;
	        params.gravity = Gravity.BOTTOM;

	        overridePendingTransition(R.anim.slide_in_bottom, R.anim.slide_out_bottom);
        }

        final EditText le=((EditText) findViewById(R.id.folder_holder_label));

        le.setText(fs.folders.get(folderNum).label);

		findViewById(R.id.folder_holder_label).setOnKeyListener(new View.OnKeyListener() {
		     public boolean onKey(View v, int keyCode, KeyEvent event) {
		    	 
		    	 // Enter and Back only close the keyboard and drop focus, and are consumed; every
		    	 // other key goes on to the field.
		    	 if(event.getAction()==KeyEvent.ACTION_DOWN){
			       switch(keyCode) {
			           case KeyEvent.KEYCODE_ENTER:
			           case KeyEvent.KEYCODE_BACK:
			        	   MainActivity.imm.hideSoftInputFromWindow(v.getWindowToken(), 0);

			        	   le.clearFocus();
			       }
		     	}
		        return keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_BACK;
		    }
		});

		// The crop launcher is registered on every onCreate, before the activity starts, as
		// registerForActivityResult requires; openImageCrop launches it.
		cropImage = registerForActivityResult(new CropImageContract(), result -> {
			if (result.isSuccessful()) {
				// The crop result is written to a file and decoded from its path. A failed crop
				// leaves the current icon unchanged, and so does a crop that ends after the edit
				// popup closed (editFolder null).
				Bitmap croppedIcon = BitmapFactory.decodeFile(result.getUriFilePath(getApplicationContext(), true));

				if (activity.editFolder != null) {
					activity.editFolder.setNewEditAppImage(croppedIcon);
				}
			}
		});
    }

	@Override
	protected void onPostResume() {
		super.onPostResume();

		// Re-read on every resume so later callbacks and finish() use whatever MainActivity
		// RecieverService currently returns.
		activity = RecieverService.getActivity();
	}

	/**
	 * Crop options keep the picked image as the source, allow gallery and camera, add guidelines
	 * and save PNG output. The result arrives in the callback registered in onCreate.
	 */
	public void openImageCrop(Uri imageUri){
		CropImageOptions co = new CropImageOptions();
		co.imageSourceIncludeGallery = true;
		co.imageSourceIncludeCamera = true;
		co.outputCompressFormat = Bitmap.CompressFormat.PNG;
		co.guidelines = CropImageView.Guidelines.ON;
		co.activityBackgroundColor = getResources().getColor(R.color.material_darker_blue);

		CropImageContractOptions options = new CropImageContractOptions(imageUri, co);

		cropImage.launch(options);
	}
}
