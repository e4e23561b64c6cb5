/*
 * Starts the app under Robolectric, with a link from the "link" system property or none, reports
 * the current web view's page as loaded, then prints the drawer's menu, what the title bar shows
 * and which service the web view holds at which page.
 */
package lu.aldeza;

import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import lu.aldeza.activities.HcActivity;
import lu.aldeza.layout.MenuAdapter;
import lu.aldeza.model.MenuItem;
import lu.aldeza.web.HcWebView;
import lu.syvicol.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * README's start: `mvn test -Dtest=Start [-Dlink=syvicol://...]` starts the app under Robolectric and
 * prints what its main screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

	@Test
	public void start() {
		// An empty value, the default, means no link, so LauncherActivity is launched without a
		// view intent.
		String link = System.getProperty("link", "");
		HcActivity activity = TownApp.start(link.isEmpty() ? null : link).get();
		HcWebView webView = activity.getCurrentWebView();
		// There is no current web view when no service is open, so nothing is reported as loaded.
		if (webView != null) {
			TownApp.pageLoaded(webView);
		}

		System.out.println("Drawer:");
		MenuAdapter menu = (MenuAdapter) ((android.widget.ListView) activity.findViewById(R.id.hotcity_listview)).getAdapter();
		for (int i = 0; i < menu.getCount(); i++) {
			MenuItem item = menu.getItem(i);
			// Categories print in brackets indented two spaces; services print indented four,
			// followed by their identifier.
			System.out.println(item.isCategory() ? "  [" + item.getTitle() + "]" : "    " + item.getTitle() + "  (" + item.getIdentifier() + ")");
		}
		TextView title = activity.findViewById(R.id.custom_title);
		ImageView logo = activity.findViewById(R.id.custom_image_title);
		System.out.println("Title bar: " + (logo.getVisibility() == View.VISIBLE ? "logo image" : "\"" + title.getText() + "\""));
		// page() is the last URL that was not a javascript: call, or null if none was loaded.
		System.out.println("Web view: " + (webView == null ? "none" : webView.getService().getIdentifier() + " at " + RecordingWebView.of(webView).page()));
	}
}
