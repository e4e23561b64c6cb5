package lu.aldeza;

import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWebView;

/** Robolectric's WebView, keeping every URL it was asked to load (pages and javascript: calls). */
@Implements(WebView.class)
public class RecordingWebView extends ShadowWebView {

	/**
	 * Every loadUrl call in order, null URLs included; page() and scripts() skip the nulls.
	 */
	public final List<String> loaded = new ArrayList<String>();

	@Implementation
	protected void loadUrl(String url) {
		// Kept before the shadow's own loadUrl runs.
		loaded.add(url);
		super.loadUrl(url);
	}

	/**
	 * Throws ClassCastException unless this class is the shadow set for WebView in the running
	 * test.
	 */
	public static RecordingWebView of(WebView webView) {
		return (RecordingWebView) Shadow.extract(webView);
	}

	/** The last page (not javascript:) that the web view was asked to load. */
	public String page() {
		for (int i = loaded.size() - 1; i >= 0; i--) {
			if (loaded.get(i) != null && !loaded.get(i).startsWith("javascript:")) {
				return loaded.get(i);
			}
		}
		return null;
	}

	/** The JavaScript run in the page, in order, as one text. */
	public String scripts() {
		StringBuilder scripts = new StringBuilder();
		for (String url : loaded) {
			if (url != null && url.startsWith("javascript:")) {
				scripts.append(url).append('\n');
			}
		}
		return scripts.toString();
	}
}
