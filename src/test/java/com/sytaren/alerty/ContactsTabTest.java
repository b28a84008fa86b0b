/*
 * Drives the Contacts tab against the test backend through ContactsHarness. Each test signs in ME,
 * seeds contacts through invitations that other accounts accept, starts the app, waits until its
 * first sync has filled the database, and then opens tab 1. Picks from the phone book go through
 * the PhoneBook provider, registered under the contacts authority. Rows are read straight from the
 * tab's view groups, dialogs come from Robolectric shadows, and started intents are drained from
 * the application's queue. Checks that wait on a background sync poll with waitFor, and syncUntil
 * repeats syncs because an older answer can land after a newer one.
 */
package com.sytaren.alerty;

import static com.sytaren.alerty.ContactsHarness.backend;
import static com.sytaren.alerty.ContactsHarness.db;
import static com.sytaren.alerty.ContactsHarness.get;
import static com.sytaren.alerty.ContactsHarness.otherAccount;
import static com.sytaren.alerty.ContactsHarness.signIn;
import static com.sytaren.alerty.ContactsHarness.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.test.core.app.ApplicationProvider;

import com.mapbox.mapboxsdk.maps.MapboxMap;

import com.sytaren.alerty.comm.SynchronThread;
import com.sytaren.alerty.home.HomeApp;
import com.sytaren.alerty.settings.Contact;
import com.sytaren.alerty.widgets.CustomMapView;

import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import eu.alerty.enterprise.R;



@RunWith(AppHost.class)
public class ContactsTabTest {
	/**
	 * The signed-in user's number in international form: tests sign in with it, invitees accept
	 * invitations from it, and the self-add test enters it in another notation.
	 */
	static final String ME = "+46700000000";

	/** The phone book: one person, the number the test gives it (as the picker's phone row). */
	public static class PhoneBook extends ContentProvider {
		/**
		 * Static because Robolectric creates the provider instance itself; pick sets both fields,
		 * and every phone query returns that single row.
		 */
		static String name, number;

		@Override public boolean onCreate() { return true; }
		@Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
			MatrixCursor c = new MatrixCursor(new String[] { ContactsContract.CommonDataKinds.Phone.NUMBER, ContactsContract.Contacts.DISPLAY_NAME });
			// Only the phone data URI yields the row; any other URI gets an empty cursor with the
			// same two columns.
			if (uri.toString().startsWith(ContactsContract.CommonDataKinds.Phone.CONTENT_URI.toString()))
				c.addRow(new Object[] { number, name });
			return c;
		}
		@Override public String getType(Uri uri) { return null; }
		@Override public Uri insert(Uri uri, ContentValues values) { return null; }
		@Override public int delete(Uri uri, String s, String[] a) { return 0; }
		@Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
	}

	/** The user's contacts the backend holds already (invited from another device and accepted). */
	private static void invited(int me, String... phonesAndNames) throws Exception {
		// Arguments come in phone-then-name pairs; an odd count throws
		// ArrayIndexOutOfBoundsException when the last name is read.
		for (int i = 0; i < phonesAndNames.length; i += 2) {
			get("/ws/sendinvitation.php?c=0&p=" + Uri.encode(phonesAndNames[i]) + "&userid=" + me + "&u=me&n=" + phonesAndNames[i + 1] + "&lang=en");
			// Each phone gets its own other account, and that account accepts ME's invitation, so
			// the contact is already accepted when the app syncs.
			backend.acceptInvitations(otherAccount(phonesAndNames[i]), ME);
		}
	}

	/** Starts the app, lets its first sync fill the database and opens the Contacts tab. */
	private static ContactsTab contactsTabAfterSync(int contacts) throws Exception {
		Tab tab = ContactsHarness.startApp(null);
		// The first sync counts as done once the database holds two groups and exactly the
		// expected number of contacts.
		waitFor(() -> db().getGroupCount() == 2 && db().getContactCount() == contacts);
		// Index 1 of the tab host is the Contacts tab, and its current activity is the ContactsTab
		// returned.
		tab.getTabHost().setCurrentTab(1);
		return (ContactsTab) tab.getCurrentActivity();
	}

	/**
	 * Syncs, again each second, until the condition holds: a sync answered before the backend changed (one the app
	 * started itself) may write after a newer one, and on the phone a later sync brings the change.
	 */
	private static void syncUntil(Runnable sync, BooleanSupplier condition) throws InterruptedException {
		// The counter is kept in an array so the lambda can increment it.
		int[] polls = { 0 };
		waitFor(() -> {
			// A sync starts on polls 0, 50, 100 and so on, so the condition is checked many times
			// between syncs, and a stale answer is overwritten by a later sync.
			if (polls[0]++ % 50 == 0)
				sync.run();
			return condition.getAsBoolean();
		});
	}

	private static List<View> rows(ContactsTab tab, int list) {
		ViewGroup group = tab.findViewById(list);
		List<View> rows = new ArrayList<>();
		for (int i = 0; i < group.getChildCount(); i++)
			rows.add(group.getChildAt(i));
		return rows;
	}

	private static String name(View row) {
		return ((TextView) row.findViewById(R.id.TVContactName)).getText().toString();
	}

	private static View row(ContactsTab tab, String name) {
		for (View row : rows(tab, R.id.contacts_active_list))
			if (name(row).equals(name))
				return row;
		throw new AssertionError(name + " not shown");
	}

	/** The last activity started with this action or of this class. */
	private static Intent started(String actionOrClass) {
		Intent found = null;
		Application app = ApplicationProvider.getApplicationContext();
		// Drains the whole started-activity queue and keeps the last match, so each intent is
		// returned at most once and earlier intents are consumed as well.
		for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null; )
			if (actionOrClass.equals(i.getAction()) || (i.getComponent() != null && actionOrClass.equals(i.getComponent().getClassName())))
				found = i;
		if (found == null)
			throw new AssertionError(actionOrClass + " not started");
		return found;
	}

	/** Picks the phone book's person in the picker the add row opened. */
	private static void pick(ContactsTab tab, String name, String number) {
		Robolectric.setupContentProvider(PhoneBook.class, ContactsContract.AUTHORITY);
		PhoneBook.name = name;
		PhoneBook.number = number;
		Application app = ApplicationProvider.getApplicationContext();
		shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
		// With no contact yet, the first row of the active list is the add row, which opens the
		// picker.
		rows(tab, R.id.contacts_active_list).get(0).performClick();
		Intent picker = started(Intent.ACTION_PICK);
		// Answers the picker as the system would, with request code 1 and the picker's URI plus a
		// row id; PhoneBook ignores the id and returns the configured person.
		tab.onActivityResult(1, Activity.RESULT_OK, new Intent().setData(ContentUris.withAppendedId(picker.getData(), 7)));
	}

	@Test
	public void activeGroupGroupsAndAGroupsContactsShowFromTheSyncedDatabase() throws Exception {
		invited(signIn(ME), "+46701111111", "Anna", "+46702222222", "Bo");
		ContactsTab tab = contactsTabAfterSync(2);

		List<View> active = rows(tab, R.id.contacts_active_list);
		// The active list holds four rows: both contacts, then the empty-slot text in the third
		// row; the fourth row is not checked.
		assertEquals(4, active.size());
		assertEquals("Anna", name(active.get(0)));
		assertEquals("Bo", name(active.get(1)));
		assertEquals(tab.getString(R.string.friends_biz_empty), name(active.get(2)));

		// The edit button switches to the group view; idling the main looper lets the posted work
		// finish before the rows are read.
		tab.findViewById(R.id.contacts_edit).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		TextView company = rows(tab, R.id.LLCompanyGroup).get(0).findViewById(R.id.TVGroupName);
		View activeGroup = rows(tab, R.id.LLActiveGroup).get(0);
		assertEquals(tab.getString(R.string.contacts_company_group), company.getText().toString());
		assertEquals(tab.getString(R.string.contacts_default), ((TextView) activeGroup.findViewById(R.id.TVGroupName)).getText().toString());

		activeGroup.performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		List<View> groupContacts = rows(tab, R.id.LLContacts);
		assertEquals(2, groupContacts.size());
		assertEquals("Bo", name(groupContacts.get(1)));
	}

	// An acceptance that the app's sync brings shows in the open tab with its accepted icon, with no edit.
	@Test
	public void theOpenTabShowsAnAcceptanceThatTheSyncBrings() throws Exception {
		int me = signIn(ME);
		ContactsTab tab = contactsTabAfterSync(0);
		invited(me, "+46701111111", "Anna");
		// The sync is started for the home screen instance, not for the tab, and with no handler;
		// syncUntil repeats it until the tab's first row shows the new name.
		syncUntil(() -> new SynchronThread((AlertScreenPS) AlertScreenPS.getInstance(), null, null, false, null).start(),
				() -> name(rows(tab, R.id.contacts_active_list).get(0)).equals("Anna"));
		View icon = row(tab, "Anna").findViewById(R.id.IBtnContactActive);
		// The background must be created from the accepted drawable, which shows that the status
		// arrived without opening the edit view.
		assertEquals(R.drawable.contact_accepted, shadowOf(icon.getBackground()).getCreatedFromResId());
	}

	@Test
	public void aContactAddedFromThePhoneBookIsInvitedAndPendingUntilAccepted() throws Exception {
		int me = signIn(ME);
		int cecilia = otherAccount("+46703333333");
		ContactsTab tab = contactsTabAfterSync(0);

		// The number is entered with spaces and a dash; the backend check below expects it as
		// +46703333333.
		pick(tab, "Cecilia", "+46 70-333 33 33");
		waitFor(() -> db().getContactCount() == 1 && rows(tab, R.id.contacts_active_list).size() == 4);
		// The backend now holds one entry for the user, written as status 0 followed by the
		// normalized number.
		assertEquals("[0:+46703333333]", backend.contacts(me).toString());
		// Each row carries its Contact as its tag; status 0 means pending, and syncUntil below
		// waits for 1 after the acceptance.
		assertEquals(0, ((Contact) row(tab, "Cecilia").getTag()).getStatus());

		backend.acceptInvitations(cecilia, ME);
		syncUntil(tab::runSynchronThread, () -> ((Contact) row(tab, "Cecilia").getTag()).getStatus() == 1);
	}

	@Test
	public void addingYourselfIsRefused() throws Exception {
		int me = signIn(ME);
		ContactsTab tab = contactsTabAfterSync(0);

		// The user's own number, written with a 00 prefix and spaces, must still be recognized as
		// ME and refused.
		pick(tab, "Me", "0046 70 000 00 00");
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(tab.getString(R.string.contacts_cannot_add_yourself), shadowOf(dialog).getMessage().toString());
		// Nothing reached the backend or the local database.
		assertTrue(backend.contacts(me).isEmpty());
		assertEquals(0, db().getContactCount());
	}

	@Test
	public void removingAContactTellsTheBackend() throws Exception {
		int me = signIn(ME);
		invited(me, "+46701111111", "Anna", "+46702222222", "Bo");
		ContactsTab tab = contactsTabAfterSync(2);

		// A long click asks for confirmation, and the positive button removes the contact.
		row(tab, "Anna").performLongClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> backend.contacts(me).size() == 1);
		// Only the second contact remains at the backend, written as status 1 followed by its
		// number.
		assertEquals("[1:+46702222222]", backend.contacts(me).toString());
		waitFor(() -> db().getContactCount() == 1 && name(rows(tab, R.id.contacts_active_list).get(0)).equals("Bo"));
	}

	@Test
	public void thePersonalContactLimitHolds() throws Exception {
		invited(signIn(ME), "+46701111111", "Anna", "+46702222222", "Bo", "+46703333333", "Cecilia", "+46704444444", "Dan");
		ContactsTab tab = contactsTabAfterSync(4);

		List<View> active = rows(tab, R.id.contacts_active_list);
		// All four rows show contacts and none shows the empty-slot text, so no free slot is
		// offered beyond the limit.
		assertEquals(4, active.size());
		for (View row : active)
			assertFalse(name(row).equals(tab.getString(R.string.friends_biz_empty)));
	}

	/** Dan: an accepted contact whose phone is online and sent a position. */
	private static ContactsTab menuOfDan() throws Exception {
		return menuOfDan("1");
	}

	/** As menuOfDan, Dan's phone syncing its position with its last-position switch on ("1") or off ("0"). */
	private static ContactsTab menuOfDan(String lp) throws Exception {
		// Both accounts are set up, and Dan's account accepts the user's invitation before the
		// app's first sync.
		int me = signIn(ME);
		int dan = otherAccount("+46705555555");
		get("/ws/sendinvitation.php?c=0&p=%2B46705555555&userid=" + me + "&u=me&n=Dan&lang=en");
		backend.acceptInvitations(dan, ME);
		get("/wss/sync_new.php?imei=device%2B46705555555&active=1&lp=" + lp + "&data=59.3293,18.0686,0,0,0,5,0,0");
		ContactsTab tab = contactsTabAfterSync(1);
		// A click on the row opens the contact's menu as an AlertDialog list, which choose and the
		// lp test read.
		row(tab, "Dan").performClick();
		return tab;
	}

	private static void choose(ContactsTab tab, int item) {
		AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		String label = tab.getString(item);
		// Items are matched by their label, so a change in menu order doesn't break the tests.
		for (int i = 0; i < menu.getListView().getCount(); i++)
			if (label.equals(menu.getListView().getItemAtPosition(i))) {
				shadowOf(menu).clickOnItem(i);
				return;
			}
		throw new AssertionError(label + " not in the menu");
	}

	@Test
	public void theMenuCallsTheContactsPhone() throws Exception {
		ContactsTab tab = menuOfDan();
		choose(tab, R.string.contacts_call_phone);
		Intent dial = started(Intent.ACTION_DIAL);
		assertEquals("tel", dial.getData().getScheme());
		// The dial intent carries the contact's number as the scheme-specific part of a tel: URI.
		assertEquals("+46705555555", dial.getData().getSchemeSpecificPart());
	}

	@Test
	public void theMenuStartsAVideoCallThatHangingUpCallsOff() throws Exception {
		ContactsTab tab = menuOfDan();
		choose(tab, R.string.contacts_call_video);
		Intent call = started(ContactsVideoCall.class.getName());
		ContactsVideoCall video = Robolectric.buildActivity(ContactsVideoCall.class, call).setup().get();
		assertEquals("Dan", ((TextView) video.findViewById(R.id.video_call_name)).getText().toString());
		// Opening the video screen registers a pending call for the contact's number at the
		// backend; hanging up clears it and finishes the screen.
		waitFor(() -> backend.pendingCall("+46705555555") != null);

		video.findViewById(R.id.video_call_hang_up).performClick();
		waitFor(() -> backend.pendingCall("+46705555555") == null);
		assertTrue(video.isFinishing());
	}

	@Test
	public void theMenuShowsTheLastPosition() throws Exception {
		ContactsTab tab = menuOfDan();
		choose(tab, R.string.contacts_last_position);
		Intent intent = started(LastPositionActivity.class.getName());
		LastPositionActivity last = Robolectric.buildActivity(LastPositionActivity.class, intent).setup().get();
		AtomicReference<MapboxMap> map = new AtomicReference<>();
		((CustomMapView) last.findViewById(R.id.last_position_map)).getMapAsync(map::set);
		TextView date = last.findViewById(R.id.last_position_date);
		// Waits for the fetched time, formatted as yyyy-MM-dd HH:mm:ss.
		waitFor(() -> date.getText().toString().matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
		assertEquals("Dan", ((TextView) last.findViewById(R.id.last_position_name)).getText().toString());
		MainLooper.waitFor(() -> MapMarker.at(map.get()) != null, 500);   // the map's style and the view's 3 s set-up, then the marker
		// The marker lies at the first two values of Dan's synced data, latitude first.
		assertEquals("59.3293 18.0686", MapMarker.at(map.get()));
	}

	@Test
	public void aContactWithTheSwitchOffShowsNoLastPosition() throws Exception {
		ContactsTab tab = menuOfDan("0");
		ListView menu = ShadowAlertDialog.getLatestAlertDialog().getListView();
		for (int i = 0; i < menu.getCount(); i++)
			assertFalse(tab.getString(R.string.contacts_last_position).equals(menu.getItemAtPosition(i)));
		// The backend refuses the position as well: the request fails with FileNotFoundException.
		assertThrows(FileNotFoundException.class, () -> get("/wss/lastposition.php?phone=%2B46705555555"));
	}

	@Test
	public void theMenuStartsFollowMe() throws Exception {
		ContactsTab tab = menuOfDan();
		choose(tab, R.string.contacts_call_follow_me);
		// Follow-me must add the contact's number to the user's followers at the backend and
		// switch the app to the home tab, index 0.
		waitFor(() -> backend.followers(com.sytaren.alerty.comm.AlertySettingsMgr.getInstance(tab).getUserID()).contains("46705555555")
				&& ((Tab) tab.getParent()).getTabHost().getCurrentTab() == 0);
		assertEquals("Dan", AlertScreenPS.getInstance().followMeName);

		// stopped from its banner, then started from the Functions tab for no contact: the banner names none
		Tab app = (Tab) tab.getParent();
		RecyclerView banners = app.getCurrentActivity().findViewById(R.id.main_banner);
		waitFor(() -> banners.getChildCount() == 1);
		banners.getChildAt(0).performClick();
		// Stopping follow-me from the banner asks for the harness PIN.
		HomeApp.pressPin(app.getCurrentActivity(), ContactsHarness.PIN);
		waitFor(() -> banners.getAdapter().getItemCount() == 0);
		// Index 2 is the Functions tab, whose follow-me button starts follow-me for no contact.
		app.getTabHost().setCurrentTab(2);
		app.getCurrentActivity().findViewById(R.id.functions_follow_me).performClick();
		waitFor(() -> banners.getChildCount() == 1);
		assertEquals("Follow me is on. Tap to stop.", ((TextView) banners.getChildAt(0).findViewById(R.id.banner_text)).getText().toString());
	}
}
