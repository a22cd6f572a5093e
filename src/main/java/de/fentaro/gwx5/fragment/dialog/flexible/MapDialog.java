/*
 * Shows a map page from the app's assets in a web dialog and centers it on an address once the
 * page finishes loading. createWebView builds the centering call from the current address, and
 * onPageFinished runs it.
 */
package de.fentaro.gwx5.fragment.dialog.flexible;

import android.location.Address;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import de.fentaro.gwx5.R;

public class MapDialog extends WebDialog {

	private static final String MAP_URL = "file:///android_asset/gmaps.html";

	private Address address;

	public MapDialog() {
		setTitle(context.getString(R.string.map));
		setUrl(MAP_URL);
	}

	public void setAddress(Address address) {
		this.address = address;
	}

	@Override
	protected WebView createWebView(final String content) {
		WebView webView = super.createWebView(content);
		// Built when the view is created, so setAddress has to be called before then; later
		// changes to the address do not move the map.
		final String javascriptCommandToMoveInPosition = createJavascriptCommand();
		webView.setWebViewClient(new WebViewClient() {

			@Override
			public void onPageFinished(WebView view, String url) {
				executeJavascript(view, javascriptCommandToMoveInPosition);
			}

		});
		return webView;
	}

	protected String createJavascriptCommand() {
		double lat = 0;
		double lon = 0;
		if (address != null) {
			lat = address.getLatitude();
			lon = address.getLongitude();
		}
		// With latitude 1.5 and longitude 2.25 this yields javascript:centerAt(1.5,2.25). Without
		// an address, both values are 0.
		String javascriptCommandToMoveInPosition = "javascript:centerAt(" + lat + "," + lon + ")";
		return javascriptCommandToMoveInPosition;
	}

	protected void executeJavascript(WebView webView, final String javascriptCommandToMoveInPosition) {
		webView.loadUrl(javascriptCommandToMoveInPosition);
	}

}
