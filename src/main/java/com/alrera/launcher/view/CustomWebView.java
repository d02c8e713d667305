package com.alrera.launcher.view;

import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AutoCompleteTextView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alrera.launcherpro.MainActivity;
import com.alrera.launcherpro.Properties;
import com.alrera.launcherpro.R;

/**
 * One browser tab. Pages open inside the tab, and the tab keeps the browser bar and the tab list
 * up to date while it is the shown tab.
 */
public class CustomWebView extends WebView {

	private final MainActivity activity;
	private View videoView;
	private WebChromeClient.CustomViewCallback videoCallback;

	/**
	 * A null url opens the bundled home page. "na" loads nothing, for a tab whose state is
	 * restored right after; any other value is loaded.
	 */
	public CustomWebView(MainActivity activity, String url) {
		super(activity);
		this.activity = activity;
		// The shown tab is looked up by this id, so only the tab in the holder should be found.
		setId(R.id.browser_page);
		setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

		WebSettings settings = getSettings();
		settings.setJavaScriptEnabled(true);
		settings.setDomStorageEnabled(true);
		settings.setBuiltInZoomControls(true);
		settings.setDisplayZoomControls(false);

		// With a client set, links load in this view instead of being handed to another browser.
		setWebViewClient(new WebViewClient() {
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				showUrlInBar();
				refreshTabList();
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				showUrlInBar();
				refreshTabList();
			}
		});

		setWebChromeClient(new WebChromeClient() {
			@Override
			public void onReceivedTitle(WebView view, String title) {
				refreshTabList();
			}

			/** Full screen video is laid over the whole window until the page ends it. */
			@Override
			public void onShowCustomView(View view, CustomViewCallback callback) {
				if (videoView != null) {
					callback.onCustomViewHidden();
					return;
				}
				videoView = view;
				videoCallback = callback;
				((ViewGroup) CustomWebView.this.activity.getWindow().getDecorView()).addView(view,
						new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
			}

			@Override
			public void onHideCustomView() {
				closeVideoView();
			}
		});

		if (url == null)
			loadUrl(Properties.webpageProp.assetHomePage);
		else if (!url.equals("na"))
			loadUrl(url);
	}

	/** True while a page shows a video full screen. */
	public boolean isVideoViewOpen() {
		return videoView != null;
	}

	/** Ends a full screen video and returns to the page. */
	public void closeVideoView() {
		if (videoView == null)
			return;
		((ViewGroup) activity.getWindow().getDecorView()).removeView(videoView);
		videoView = null;
		videoCallback.onCustomViewHidden();
	}

	/**
	 * Writes this tab's address into the browser bar without its scheme; the bundled home page
	 * leaves the bar empty. Nothing changes while this tab is not in the holder or while the bar
	 * is being typed in.
	 */
	public void showUrlInBar() {
		if (getParent() == null || activity.browserBar == null)
			return;
		TextView bar = (TextView) activity.browserBar.findViewById(R.id.browser_searchbar);
		if (bar == null || bar.hasFocus())
			return;

		String url = getUrl();
		String text = "";
		if (url != null && !url.startsWith("file:///android_asset/"))
			text = url.replace("http://", "").replace("https://", "");

		// Setting the text must not open the suggestion list.
		if (bar instanceof AutoCompleteTextView)
			((AutoCompleteTextView) bar).setText(text, false);
		else
			bar.setText(text);
	}

	/** The tab list shows titles and addresses, so it follows every page change. */
	private void refreshTabList() {
		if (activity.browserListViewAdapter != null)
			activity.browserListViewAdapter.notifyDataSetChanged();
	}

}
