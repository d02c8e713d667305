package com.alrera.launcher.view;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.inputmethod.InputMethodManager;

import androidx.appcompat.widget.AppCompatEditText;

import com.alrera.launcherpro.MainActivity;
import com.alrera.launcherpro.Properties;

/**
 * Search field shown as an action bar custom view. In the launcher it is the drawer search: when
 * it takes focus while another page is showing, the search counts as started from that page and
 * the pager moves to the drawer. In other activities it is a plain search field whose back key
 * goes to the activity set with setActivity.
 */
public class CustomEditText2 extends AppCompatEditText {

	private Activity activity;
	private boolean requestedFromOtherPage;
	private boolean forceFocus;

	public CustomEditText2(Context context) {
		super(context);
	}

	public CustomEditText2(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CustomEditText2(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	/**
	 * Back is then handed to this activity even while the keyboard is up, so a single press ends
	 * the search instead of only closing the keyboard.
	 */
	public void setActivity(Activity activity) {
		this.activity = activity;
	}

	/** Focuses the field and opens the soft keyboard for it. */
	public void attatchKeyboard(Activity activity) {
		requestFocus();
		InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.showSoftInput(this, InputMethodManager.SHOW_IMPLICIT);
	}

	/**
	 * With true, focus is given back to the field once the calls already running have finished,
	 * so a caller may make the field unfocusable for a moment (which drops its focus) and then
	 * focusable again, as DrawerClickListener does after it cleared a finished search.
	 */
	public void setForceFocus(boolean forceFocus) {
		this.forceFocus = forceFocus;
		if (forceFocus) {
			post(new Runnable() {
				@Override
				public void run() {
					if (CustomEditText2.this.forceFocus) {
						CustomEditText2.this.forceFocus = false;
						requestFocus();
					}
				}
			});
		}
	}

	/**
	 * True while the focus that started the current search was taken on a page other than the
	 * drawer. Focus listeners still see the value when the focus is lost; it is cleared after them.
	 */
	public boolean wasRequestedFromOtherPage() {
		return requestedFromOtherPage;
	}

	@Override
	protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
		MainActivity launcher = getLauncher();

		// Set before the listeners run, so they can already tell where the search came from.
		if (focused) {
			requestedFromOtherPage = launcher != null && launcher.pager != null && Properties.drawerLocation != -1
					&& launcher.pager.getCurrentItem() != Properties.drawerLocation;
		}

		super.onFocusChanged(focused, direction, previouslyFocusedRect);

		if (focused && requestedFromOtherPage) {
			// The results are listed in the drawer, so the search moves there.
			launcher.pager.setCurrentItem(Properties.drawerLocation);
		} else if (!focused) {
			requestedFromOtherPage = false;
		}
	}

	@Override
	public boolean onKeyPreIme(int keyCode, KeyEvent event) {
		// Both the down and the up are taken, so the keyboard does not also react to this back.
		if (activity != null && keyCode == KeyEvent.KEYCODE_BACK) {
			if (event.getAction() == KeyEvent.ACTION_UP) {
				InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(getWindowToken(), 0);
				activity.onBackPressed();
			}
			return true;
		}
		return super.onKeyPreIme(keyCode, event);
	}

	/**
	 * The launcher activity this field lives in, or null in other activities. The field may be
	 * inflated with a themed wrapper, so the context chain is followed.
	 */
	private MainActivity getLauncher() {
		Context context = getContext();
		while (context instanceof ContextWrapper) {
			if (context instanceof MainActivity)
				return (MainActivity) context;
			context = ((ContextWrapper) context).getBaseContext();
		}
		return null;
	}

}
