/*
 * Robolectric tests that start HcActivity through TownApp while the town's server does not answer,
 * so the app runs on its bundled configuration. Each test checks what a user sees: the menu rows,
 * which service a tap, a link or an action-bar item shows, that the shown web view survives
 * recreation, and how back is handled. The server is switched off before each test and on again
 * after it.
 */
package lu.aldeza;

import static lu.aldeza.TownApp.idle;
import static lu.aldeza.TownApp.preferences;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lu.aldeza.activities.HcActivity;
import lu.aldeza.configuration.CityAppConfiguration;
import lu.aldeza.layout.MenuAdapter;
import lu.aldeza.model.MenuItem;
import lu.aldeza.web.HcWebView;
import lu.aldeza.web.HcWebViewFragment;
import lu.syvicol.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The app starts to its main screen, with no server answering. */
@RunWith(RobolectricTestRunner.class)
public class AppTest {

	/**
	 * Base URL of the bundled services; service paths are appended directly, as in SITE +
	 * "agenda/".
	 */
	private static final String SITE = "https://www.syvicol.example/";

	@Before
	public void offline() throws Exception {
		TownApp.townAnswers(false);
	}

	@After
	public void online() throws Exception {
		TownApp.townAnswers(true);
	}

	@Test
	public void plainStartShowsTheBundledConfigurationAndItsFirstService() {
		// start(null) launches without a link, so the first service of the menu is shown.
		HcActivity activity = TownApp.start(null).get();

		ListView list = activity.findViewById(R.id.hotcity_listview);
		List<String> rows = new ArrayList<String>();
		// Categories are written in brackets and other rows by identifier, so the order of both
		// kinds is checked in one string; every position must also build a view.
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			MenuItem item = (MenuItem) list.getAdapter().getItem(i);
			rows.add(item.isCategory() ? "[" + item.getTitle() + "]" : item.getIdentifier());
			assertNotNull(list.getAdapter().getView(i, null, list));
		}
		assertEquals("[news, [Living in Syvicol], agenda, garbages, empty-separator, [Procedures], reports, portal]", rows.toString());
		// Row 4's view is passed as the convertView for row 2, so this checks that a recycled row
		// gets agenda's background colour rather than keeping its old background.
		View recycled = list.getAdapter().getView(2, list.getAdapter().getView(4, null, list), list);
		assertEquals(Color.parseColor("#1F6F3F"), ((ColorDrawable) recycled.getBackground()).getColor());

		assertEquals(SITE + "news", RecordingWebView.of(activity.getCurrentWebView()).page());
		assertEquals("News", ((TextView) activity.findViewById(R.id.custom_title)).getText().toString());

		// A second start must reuse the stored device UUID instead of making a new one, and the
		// configuration must report the same value.
		String uuid = preferences().getString("deviceUUID", null);
		assertEquals(uuid, CityAppConfiguration.getSharedInstance().getUuid());
		TownApp.start(null);
		assertEquals(uuid, preferences().getString("deviceUUID", null));
	}

	@Test
	public void tappingARowOpensItsService() {
		HcActivity activity = TownApp.start(null).get();
		ListView list = activity.findViewById(R.id.hotcity_listview);
		MenuAdapter menu = (MenuAdapter) list.getAdapter();

		// Positions follow the row list checked above: 1 and 5 are categories, 4 is the empty
		// separator and 7 is the portal. Tapping agenda twice keeps the same HcWebView instance.
		tap(list, 2);
		HcWebView agenda = activity.getCurrentWebView();
		assertEquals("agenda", agenda.getService().getIdentifier());
		assertEquals(SITE + "agenda/", RecordingWebView.of(agenda).page());
		tap(list, 2);
		assertSame(agenda, activity.getCurrentWebView());

		// Category rows are disabled; service rows are enabled.
		assertFalse(menu.isEnabled(1));
		assertTrue(menu.isEnabled(2));

		tap(list, 4);
		assertSame("an empty row does nothing", agenda, activity.getCurrentWebView());

		// The portal row opens its address in another app through ACTION_VIEW and leaves the
		// current web view unchanged.
		tap(list, 7);
		Intent outside = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, outside.getAction());
		assertEquals("https://portal.syvicol.example/", outside.getDataString());
		assertSame(agenda, activity.getCurrentWebView());
	}

	@Test
	public void aLinkOpensItsServiceAtItsPathAfterTheFirstPageLoad() {
		// The link's first segment names the service. The web view first loads the service's own
		// URL and keeps the path and query until the first page load, then loads SITE + "agenda/"
		// + "events/12?lang=fr"; after that, nothing is pending.
		HcActivity activity = TownApp.start("syvicol://agenda/events/12?lang=fr").get();
		HcWebView agenda = activity.getCurrentWebView();
		assertEquals(SITE + "agenda/", RecordingWebView.of(agenda).page());
		TownApp.pageLoaded(agenda);
		assertEquals(SITE + "agenda/events/12?lang=fr", RecordingWebView.of(agenda).page());
		assertNull(agenda.getUrlToRedirectAfterLoad());

		// With no path, the page stays at the service URL after loading.
		HcWebView reports = TownApp.start("syvicol://reports").get().getCurrentWebView();
		assertEquals(SITE + "reports", RecordingWebView.of(reports).page());
		TownApp.pageLoaded(reports);
		assertEquals(SITE + "reports", RecordingWebView.of(reports).page());

		// An unknown identifier shows no web view.
		assertNull(TownApp.start("syvicol://nowhere/a?b=c").get().getCurrentWebView());

		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		// The portal opens outside the app, so no web view is current.
		assertNull(TownApp.start("syvicol://portal").get().getCurrentWebView());
		assertEquals("https://portal.syvicol.example/", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getDataString());

		// An urlScheme extra with a serviceUrl but no identifier shows no service either.
		HashMap<String, String> noIdentifier = new HashMap<String, String>(Map.of("serviceUrl", SITE + "agenda/"));
		Intent launch = new Intent(RuntimeEnvironment.getApplication(), HcActivity.class).putExtra("urlScheme", noIdentifier);
		assertNull(Robolectric.buildActivity(HcActivity.class, launch).setup().get().getCurrentWebView());
	}

	@Test
	public void theShownServiceStaysWhenTheScreenTurns() {
		ActivityController<HcActivity> app = TownApp.start(null);
		HcWebView news = app.get().getCurrentWebView();
		// After recreate, the fragment tagged with the service identifier holds the same HcWebView
		// instance, re-parented into the new fragment's view.
		app.recreate();
		HcWebViewFragment fragment = (HcWebViewFragment) app.get().getFragmentManager().findFragmentByTag("news");
		assertSame(news, fragment.getWebView());
		assertSame(fragment.getView(), news.getParent());
	}

	@Test
	public void theActionBarGoesHomeTogglesTheDrawerAndReloads() {
		HcActivity activity = TownApp.start(null).get();
		ListView list = activity.findViewById(R.id.hotcity_listview);
		tap(list, 6);
		assertEquals("reports", activity.getCurrentWebView().getService().getIdentifier());

		// The home item returns to the first service.
		shadowOf(activity).clickMenuItem(R.id.action_home);
		assertEquals("news", activity.getCurrentWebView().getService().getIdentifier());

		android.support.v4.widget.DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
		// Each click on the drawer button toggles the left drawer.
		activity.findViewById(R.id.drawer_list).performClick();
		assertTrue(drawer.isDrawerOpen(Gravity.LEFT));
		activity.findViewById(R.id.drawer_list).performClick();
		assertFalse(drawer.isDrawerOpen(Gravity.LEFT));

		RecordingWebView news = RecordingWebView.of(activity.getCurrentWebView());
		// Loads are cleared first so only the reload's loads are seen: a title click loads
		// about:blank and then the service page again.
		news.loaded.clear();
		activity.findViewById(R.id.custom_title).performClick();
		idle();
		assertTrue(news.loaded.contains("about:blank"));
		assertEquals(SITE + "news", news.page());
	}

	@Test
	public void backGoesBackInTheWebViewThenLeaves() {
		HcActivity activity = TownApp.start(null).get();
		HcWebView news = activity.getCurrentWebView();
		// While the shadow reports history, back calls goBack once and the activity stays; without
		// history, the activity finishes.
		shadowOf(news).setCanGoBack(true);
		activity.onBackPressed();
		assertEquals(1, shadowOf(news).getGoBackInvocations());
		assertFalse(activity.isFinishing());

		shadowOf(news).setCanGoBack(false);
		activity.onBackPressed();
		assertTrue(activity.isFinishing());
	}

	private static void tap(ListView list, int position) {
		// idle() runs the work the click posts to the main looper before the caller checks the
		// result.
		list.performItemClick(list.getChildAt(position), position, list.getItemIdAtPosition(position));
		idle();
	}
}
