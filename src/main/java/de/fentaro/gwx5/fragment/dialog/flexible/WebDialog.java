/*
 * Dialog whose content is a URL, shown in a square, padded, transparent web view with JavaScript
 * enabled. insertContentViews passes the content to createWebView, which subclasses override to
 * add page behaviour.
 */
package de.fentaro.gwx5.fragment.dialog.flexible;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.view.View;
import android.webkit.WebView;
import android.widget.LinearLayout;

import de.fentaro.gwx5.R;
import de.fentaro.gwx5.widget.BoundedWebView;

public class WebDialog extends FlexibleDialog<String> {

	public void setUrl(String url) {
		setContent(url);
	}

	@Override
	protected void insertContentViews(View parentView) {
		addToContent(parentView, createWebView(content));
	}

	@SuppressLint("SetJavaScriptEnabled")
	protected WebView createWebView(String content) {
		WebView webView = new BoundedWebView(context);
		styleWebView(webView);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.loadUrl(content);
		return webView;
	}

	private void styleWebView(WebView webView) {
		// The padding and the fixed square size come from dimension resources and are truncated to
		// whole pixels.
		int paddingInPixels = (int) context.getResources().getDimension(R.dimen.image_dialog_padding);
		webView.setPadding(paddingInPixels, paddingInPixels, paddingInPixels, paddingInPixels);
		int sizeInPixels = (int) context.getResources().getDimension(R.dimen.image_dialog_size);
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(sizeInPixels, sizeInPixels);
		webView.setLayoutParams(layoutParams);
		webView.setBackgroundColor(Color.TRANSPARENT);
	}

}
