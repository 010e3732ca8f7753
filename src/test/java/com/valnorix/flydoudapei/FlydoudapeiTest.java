/*
 * Robolectric tests run the app's activities against a local HTTP server on port 80, started from
 * stubs/server.py when none answers. Helpers build FlydoudapeiActivity with the pd, title and href
 * extras. Rows come from background threads through the main looper, so waitFor polls a condition
 * while idling that looper. rows() leaves out the footer the list adapter counts, and loadMore
 * fakes a scroll that brings the footer into view, then waits for the page toast. Each test covers
 * one screen: the launcher, list paging, the share and read buttons, the menu, the missing-network
 * warning, firstclass and webclass.
 */
package com.valnorix.flydoudapei;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import java.io.IOException;
import java.net.Socket;
import java.util.function.BooleanSupplier;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** The app's jobs, run against the stand-in site stubs/server.py (started here unless it serves). */
@RunWith(RobolectricTestRunner.class)
public class FlydoudapeiTest {
	/**
	 * The listing URL that the launcher sends. Entry links are this followed by the entry number
	 * and ".html", as the share and read tests check.
	 */
	private static final String DAPEI = "http://www.love84.com/fushi/dapei/";

	@Before
	public void startStub() throws Exception {
		// Only a failed connection starts the server. One already running, including one started
		// by an earlier test, is reused.
		if (!serving()) {
			Process stub = new ProcessBuilder("python3", "stubs/server.py")
					.redirectOutput(ProcessBuilder.Redirect.DISCARD)
					.redirectError(ProcessBuilder.Redirect.DISCARD).start();
			// The hook kills the server when the JVM exits, not after each test, so later tests
			// share it.
			Runtime.getRuntime().addShutdownHook(new Thread(stub::destroy));
			// Up to 50 checks 100 ms apart, about five seconds. If the server is still down,
			// nothing fails here; the later waits fail instead.
			for (int i = 0; i < 50 && !serving(); i++) {
				Thread.sleep(100);
			}
		}
	}

	private static boolean serving() {
		// Any connection accepted on the port counts as serving, whatever program accepts it.
		try (Socket socket = new Socket("127.0.0.1", 80)) {
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	private static ActivityController<FlydoudapeiActivity> createList(int pd) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), FlydoudapeiActivity.class);
		intent.putExtra("pd", pd).putExtra("title", "服装搭配").putExtra("href", DAPEI);
		// Runs only create, so the activity is not started or resumed.
		// listShowsTitleAndFirstFourEntries relies on this to see the list before any row arrives.
		return Robolectric.buildActivity(FlydoudapeiActivity.class, intent).create();
	}

	/** Starts the list and waits for its first four rows, which a thread fetches. */
	private static FlydoudapeiActivity startList(int pd) throws InterruptedException {
		FlydoudapeiActivity activity = createList(pd).start().postCreate(null).resume().visible().get();
		// The first batch the list loads is four rows, so waiting for exactly four means that
		// batch is in.
		waitFor(() -> rows(list(activity)) == 4);
		return activity;
	}

	private static ListView list(Activity activity) {
		return (ListView) activity.findViewById(R.id.listview_main);
	}

	/** Row i as the list's adapter binds it; the footer is not counted in rows(). */
	private static View row(ListView listView, int i) {
		// A null convertView makes the adapter inflate and bind a new row on each call, so no
		// check ever sees a recycled view.
		return listView.getAdapter().getView(i, null, listView);
	}

	private static int rows(ListView listView) {
		// Takes one off the count for the footer, so a list holding only the footer gives 0.
		return listView.getAdapter().getCount() - 1;
	}

	private static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	private static Object picture(View view, int id) {
		// setImageBitmap(null) still installs a BitmapDrawable whose bitmap is null. A row without
		// a picture therefore gives null here rather than failing the cast.
		return ((BitmapDrawable) ((ImageView) view.findViewById(id)).getDrawable()).getBitmap();
	}

	static void waitFor(BooleanSupplier done) throws InterruptedException {
		// Runs up to 300 rounds of 50 ms, about 15 seconds. Sleeping lets the background thread
		// work, and idle() runs what it posted, since the main looper runs posted work only when
		// idled here.
		for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		// Checks once more, so that a timeout fails the test rather than returning quietly.
		assertTrue(done.getAsBoolean());
	}

	/** Reports the footer in view, as the list does when scrolled to its end, and waits for the toast. */
	private static void loadMore(FlydoudapeiActivity activity, int page) throws InterruptedException {
		ListView listView = list(activity);
		// A first visible item of 0, with visibleItemCount equal to totalItemCount, means the last
		// item is on screen. That last item is the footer.
		activity.onScroll(listView, 0, listView.getCount(), listView.getCount());
		// The toast "第" + page + "页" marks that page's rows as handed to the list. For page 2 it
		// reads "第2页".
		waitFor(() -> ("第" + page + "页").equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void launcherOpensDapeiList() {
		// setup runs onCreate, so the intent is already recorded and finish already called by the
		// time the assertions run.
		Activity launcher = Robolectric.buildActivity(indexclass.class).setup().get();
		Intent next = shadowOf(launcher).getNextStartedActivity();
		assertEquals(FlydoudapeiActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(3, next.getIntExtra("pd", 0));
		assertEquals("服装搭配", next.getStringExtra("title"));
		assertEquals(DAPEI, next.getStringExtra("href"));
		assertTrue(launcher.isFinishing());
	}

	@Test
	public void listShowsTitleAndFirstFourEntries() throws Exception {
		// onCreate leaves the fetch to a thread, whose rows reach the list through the handler.
		assertEquals(0, rows(list(createList(3).get())));
		FlydoudapeiActivity activity = startList(3);
		assertEquals("服装搭配", text(activity.getWindow().getDecorView(), R.id.textview_index_title));
		ListView listView = list(activity);
		assertEquals(4, rows(listView));
		View first = row(listView, 0);
		assertEquals("2013", text(first, R.id.textview_year_fill));
		assertEquals("03", text(first, R.id.textview_month_fill));
		assertEquals("02", text(first, R.id.textview_day_fill));
		assertEquals("风衣配长靴", text(first, R.id.textview_title_fill));
		assertEquals("春装搭配", text(first, R.id.textview_view_fill));
		assertEquals("卡其风衣搭黑色长靴，利落又显高。", text(first, R.id.textview_content_fill));
		// The third entry has no img and gets the fixed fallback picture.
		for (int i = 0; i < 4; i++) {
			assertNotNull(picture(row(listView, i), R.id.imageview_view_fill));
		}
	}

	@Test
	public void loadMoreWalksThePageThenSwitchesToTheNextListPage() throws Exception {
		FlydoudapeiActivity activity = startList(3);
		ListView listView = list(activity);
		// Calls onScroll directly instead of loadMore, so the count can be checked between the
		// load starting and its toast.
		activity.onScroll(listView, 0, listView.getCount(), listView.getCount());
		// The adapter's list doesn't change until the loaded rows are handed over on the UI thread.
		for (int i = 0; i < 300 && shadowOf(Looper.getMainLooper()).isIdle(); i++) {
			Thread.sleep(50);
		}
		assertEquals(4, rows(listView));
		waitFor(() -> "第2页".equals(ShadowToast.getTextOfLatestToast()));
		// Four rows from the first batch plus the four that page 2 adds.
		assertEquals(8, rows(listView));
		assertEquals("条纹衫配阔腿裤", text(row(listView, 4), R.id.textview_title_fill));
		// Entry 5's picture host can't be reached: the row shows no picture.
		assertNull(picture(row(listView, 5), R.id.imageview_view_fill));
		loadMore(activity, 3);
		assertEquals(12, rows(listView));
		// The fourth step goes past the 12 rows taken from the first listing page. It replaces the
		// list with the next listing page's first four entries.
		loadMore(activity, 4);
		assertEquals(4, rows(listView));
		assertEquals("蕾丝上衣配牛仔裤", text(row(listView, 0), R.id.textview_title_fill));
	}

	@Test
	public void pageSwitchLoadsTheCategoryThatPdSelects() throws Exception {
		// pd 12 picks another category's listing pages. After pages 2 to 4, row 0 is the first
		// entry of that category's next listing page.
		FlydoudapeiActivity activity = startList(12);
		for (int page = 2; page <= 4; page++) {
			loadMore(activity, page);
		}
		assertEquals("韩式高腰裙", text(row(list(activity), 0), R.id.textview_title_fill));
		// That listing page holds six entries: the next step shows the two that are left.
		loadMore(activity, 5);
		// That page's first four entries plus the two that remain give six rows.
		assertEquals(6, rows(list(activity)));
	}

	@Test
	public void listingPageThatCannotBeFetchedOpensWebclass() throws Exception {
		// The stand-in site has no oumei pages.
		FlydoudapeiActivity activity = startList(13);
		loadMore(activity, 2);
		loadMore(activity, 3);
		ListView listView = list(activity);
		// This step would need the category's next listing page, which can't be fetched. The
		// activity starts webclass instead of showing a toast.
		activity.onScroll(listView, 0, listView.getCount(), listView.getCount());
		// peek leaves the intent queued, so getNextStartedActivity below still returns it.
		waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
		assertEquals(webclass.class.getName(),
				shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void shareSendsTitleAndLinkThroughAChooser() throws Exception {
		FlydoudapeiActivity activity = startList(3);
		// The row is built by row() outside the list, but the click still runs the share listener
		// the adapter bound to the button.
		row(list(activity), 0).findViewById(R.id.button_share_fill).performClick();
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// The chooser carries the actual SEND intent in EXTRA_INTENT.
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("text/plain", send.getType());
		assertEquals("服裝搭配—一款一藝—QQ：100000002", send.getStringExtra(Intent.EXTRA_SUBJECT));
		String text = send.getStringExtra(Intent.EXTRA_TEXT);
		// Row 0 is entry 0, so the text carries its title and the link ending in "0.html".
		assertTrue(text.contains("风衣配长靴") && text.contains(DAPEI + "0.html"));
	}

	@Test
	public void readOpensFirstclassAndASeasonLabelSetsPd() throws Exception {
		FlydoudapeiActivity activity = startList(3);
		ListView listView = list(activity);
		// 搭配技巧 is no season label: pd stays 3.
		row(listView, 2).findViewById(R.id.button_read_fill).performClick();
		// Read starts firstclass for a result, so the intent is taken from the for-result queue
		// rather than getNextStartedActivity.
		Intent read = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(firstclass.class.getName(), read.getComponent().getClassName());
		assertEquals("针织开衫叠穿", read.getStringExtra("title"));
		assertEquals(DAPEI + "2.html", read.getStringExtra("href"));
		assertEquals(3, read.getIntExtra("pd", 0));
		// Row 1's label counts as a season label, and it sends pd 4 instead of the list's 3.
		row(listView, 1).findViewById(R.id.button_read_fill).performClick();
		assertEquals(4, shadowOf(activity).getNextStartedActivityForResult().intent.getIntExtra("pd", 0));
	}

	@Test
	public void menuToastsAndBackClose() throws Exception {
		FlydoudapeiActivity activity = startList(3);
		// Menu items 0 and 1 only show toasts; item 2 finishes the activity.
		shadowOf(activity).clickMenuItem(0);
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("点击图片"));
		shadowOf(activity).clickMenuItem(1);
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("该应用在完善中"));
		shadowOf(activity).clickMenuItem(2);
		assertTrue(activity.isFinishing());
		// A second list is built because the first one is already finishing.
		FlydoudapeiActivity other = startList(3);
		other.findViewById(R.id.button_index_back).performClick();
		assertTrue(other.isFinishing());
	}

	@Test
	public void noNetworkWarnsAndStillLoads() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		// With no active network the activity shows its warning toast, but the fetch still reaches
		// the local server, so four rows load.
		shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE))
				.setActiveNetworkInfo(null);
		FlydoudapeiActivity activity = startList(3);
		assertEquals("网络未打开，如果进行下面操作程序将会自动终止！", ShadowToast.getTextOfLatestToast());
		assertEquals(4, rows(list(activity)));
	}

	@Test
	public void firstclassShowsTheEntryPageAndBackCloses() throws Exception {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), firstclass.class);
		intent.putExtra("title", "风衣配长靴").putExtra("href", DAPEI + "0.html").putExtra("pd", 3);
		ActivityController<firstclass> controller = Robolectric.buildActivity(firstclass.class, intent).create();
		ListView listView = (ListView) controller.get().findViewById(R.id.listview);
		// The page is fetched by a thread; the list gets its adapter when it is in.
		assertNull(listView.getAdapter());
		firstclass activity = controller.start().postCreate(null).resume().visible().get();
		waitFor(() -> listView.getAdapter() != null);
		assertEquals("风衣配长靴", text(activity.getWindow().getDecorView(), R.id.txttoptitle));
		// The entry page has two p elements. This adapter adds no footer, so its count equals the
		// number of paragraphs.
		assertEquals(2, listView.getAdapter().getCount());
		assertNotNull(picture(row(listView, 0), R.id.imgview));
		View paragraph = row(listView, 1);
		assertEquals("卡其风衣搭黑色长靴，利落又显高。", text(paragraph, R.id.txtview));
		// The second paragraph has no img, so its map has no "icon" and the ImageView gets null.
		assertNull(picture(paragraph, R.id.imgview));
		activity.findViewById(R.id.btnfanhui).performClick();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void webclassOpensSettingsAndRestartsTheApp() {
		Activity activity = Robolectric.buildActivity(webclass.class).setup().get();
		activity.findViewById(R.id.button_dialog_set).performClick();
		assertEquals(Settings.ACTION_WIRELESS_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
		activity.findViewById(R.id.button_dialog_restart).performClick();
		Intent restart = shadowOf(activity).getNextStartedActivity();
		assertEquals(indexclass.class.getName(), restart.getComponent().getClassName());
		// CLEAR_TASK is checked because that flag is what makes the restart drop the old
		// activities.
		assertTrue((restart.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
	}
}
