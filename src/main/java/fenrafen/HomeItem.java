/*
 * Fits one home-page item view to the current label and orientation settings. It scales the item's
 * first child by the portrait or landscape icon scale, using an animation that holds its end
 * state. It then styles and shows the label, or hides it, and sizes and pads the icon to leave
 * room for the label. HomeSerializableApp extends this class and calls applyPaddings right after
 * inflating its layout.
 */
package fenrafen;

import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.widget.TextViewCompat;

import com.alrera.launcher.view.AppIconView;
import com.alrera.launcherpro.MainActivity;
import com.alrera.launcherpro.Properties;
import com.alrera.launcherpro.R;

import tools.Tools;

/**
 * this is the base class that any object that appears on the home pages should extend
 *
 */
public class HomeItem
{
	/**
	 * this is the way that we effect padding changes for an item (usually due to hiding the label)
	 * @param root is the root relative layout that is the item
	 * @param activity is the MainActivity
	 * @param showLabels is a boolean that says whether or not the label is currently showing
	 */
	public void applyPaddings(RelativeLayout root, MainActivity activity, boolean showLabels){
		// root must come from a layout holding both ids, since the calls below use these views
		// without a null check.
		TextView label = (TextView)root.findViewById(R.id.home_item_label);
		AppIconView icon = (AppIconView)root.findViewById(R.id.home_item_icon);
		// The label is held to the icon's width, so the item column is no wider than iconSize.
		label.getLayoutParams().width = Properties.homePageProp.iconSize;
		ViewGroup view = (ViewGroup)root.getChildAt(0);
		// Clipping is turned off so that scaled content may draw outside the child's bounds, and
		// an earlier scale is cleared; in an orientation that is neither portrait nor landscape,
		// no new scale follows.
		view.setClipChildren(false);
		view.clearAnimation();
		if(activity.orientationValue==Configuration.ORIENTATION_PORTRAIT){
			// The animation runs from one scale to the same scale about the view's center, so
			// nothing visibly moves; for example, 0.8 draws a 100 px icon at 80 px around its
			// middle.
			ScaleAnimation a = new ScaleAnimation(Properties.homePageProp.iconScalePortrait, Properties.homePageProp.iconScalePortrait,
					Properties.homePageProp.iconScalePortrait, Properties.homePageProp.iconScalePortrait, 
					Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
			a.setDuration(10);
			// fillAfter keeps the scale once the short run ends; without it the view would return
			// to full size.
			a.setFillAfter(true);
			a.setFillBefore(true);
			a.setFillEnabled(true);
			view.startAnimation(a);
		}
		else if(activity.orientationValue==Configuration.ORIENTATION_LANDSCAPE){
			ScaleAnimation a = new ScaleAnimation(Properties.homePageProp.iconScaleLandscape, Properties.homePageProp.iconScaleLandscape,
					Properties.homePageProp.iconScaleLandscape, Properties.homePageProp.iconScaleLandscape, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
			a.setDuration(100);
			a.setFillAfter(true);
			a.setFillEnabled(true);
			a.setFillBefore(true);
			view.startAnimation(a);
		}

		// In landscape, the hide-label setting overrides showLabels; in portrait, only showLabels
		// decides.
		if(showLabels && !(Properties.homePageProp.hidelabellandscape && activity.orientationValue==Configuration.ORIENTATION_LANDSCAPE)){
			// fontSize is a one-letter code, and a value outside these cases keeps the label's
			// current appearance; 't' also sets the text size to Properties.numtodp(4, activity).
			switch (Properties.homePageProp.fontSize) {
			case 't':
				TextViewCompat.setTextAppearance(label, android.R.style.TextAppearance_Small);
				label.setTextSize(Properties.numtodp(4,activity));
				break;
			case 's':
				TextViewCompat.setTextAppearance(label, android.R.style.TextAppearance_Small);
				break;
			case 'm':
				TextViewCompat.setTextAppearance(label, android.R.style.TextAppearance_Medium);
				break;
			case 'l':
				TextViewCompat.setTextAppearance(label, android.R.style.TextAppearance_Large);
				break;
			case 'd':
				TextViewCompat.setTextAppearance(label, android.R.style.TextAppearance_DeviceDefault);
				break;
			}
			if(Properties.homePageProp.boldLabels){
				label.setTypeface(null,Typeface.BOLD);
			}
			else{
				label.setTypeface(null,Typeface.NORMAL);
			}

			label.setTextColor(Properties.homePageProp.labelColor);
			// The shadow contrasts with the label colour: dark text gets a white glow of radius 8,
			// and light text gets a black one.
			if(Tools.isColorDark(Properties.homePageProp.labelColor)){
				label.setShadowLayer(8, 0, 0, Color.WHITE);
			}
			else{
				label.setShadowLayer(8, 0, 0, Color.BLACK);
			}

			icon.getLayoutParams().width = Properties.homePageProp.iconSize;
			// The label's text size plus numtodp(8) is taken from iconSize; for example, iconSize
			// 120, text 30 px and numtodp 16 give an icon height of 74.
			icon.getLayoutParams().height = (int) (Properties.homePageProp.iconSize -label.getTextSize()- Properties.numtodp(8,activity));
			label.setVisibility(View.VISIBLE);
		}
		else{
			label.setTextColor(Properties.homePageProp.labelColor);
			icon.getLayoutParams().width = Properties.homePageProp.iconSize;
			icon.getLayoutParams().height = Properties.homePageProp.iconSize -  Properties.numtodp(8,activity);
			// GONE removes the label from layout, so the icon gets all of iconSize less
			// numtodp(8).
			label.setVisibility(View.GONE);
		}

		// Landscape uses a side and top padding of numtodp(10), otherwise numtodp(8); the bottom
		// padding is always 0.
		if(activity.orientationValue==Configuration.ORIENTATION_LANDSCAPE){
			int amt =  Properties.numtodp(10,activity);
			icon.setPadding(amt, amt, amt, 0);
		}
		else{
			int amt =  Properties.numtodp(8,activity);
			icon.setPadding(amt, amt, amt, 0);
		}
	}

}
