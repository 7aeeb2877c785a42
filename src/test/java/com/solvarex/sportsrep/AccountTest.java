package com.solvarex.sportsrep;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Context;
import android.content.SharedPreferences;
import android.ext.preference.Preferences;
import android.widget.ListView;
import android.widget.TextView;

import com.solvarex.sportsrep.accounts.Account;
import com.solvarex.sportsrep.accounts.AccountManager;
import com.solvarex.sportsrep.cms.Provider;
import com.solvarex.sportsrep.cms.Tag;
import com.solvarex.sportsrep.db.Database;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TreeSet;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import appstart.AppStart;
import stubserver.CmsServer;

/** Accounts, from the wizard's or the settings' account screen against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {

	private CmsServer server;
	private Application app;

	@Before
	public void setUp() throws Exception {
		server = AppStart.server();
		app = RuntimeEnvironment.getApplication();
		AccountManager.setAccount(app, null);
	}

	/** The account lives in a static field that outlasts the test. */
	@After
	public void tearDown() {
		AccountManager.setAccount(app, null);
	}

	/** Create an account with e-mail and password from the wizard. */
	@Test
	public void createAccountWithEmail() throws Exception {
		Activity account = wizardAccount(R.id.create);
		click(awaitDialog("Log in with e-mail"), R.id.account_connect);
		AlertDialog form = awaitDialog("Create an account");
		fill(form, "Cleo", "Park", "cleo@example.org", "abcdef", "abcdef");
		click(form, R.id.cgu_check);
		button(form, DialogInterface.BUTTON_POSITIVE);
		AlertDialog done = awaitDialog("account has been created");
		assertTrue(requested("/Account/Connect?", "ConnectionType=0", "Email=cleo%40example.org", "FirstName=Cleo"));
		assertFalse("the password goes in the body, not the address", requested("/Account/Connect?", "Password="));
		assertEquals("cleo@example.org", AccountManager.getAccount(app).email);
		button(done, DialogInterface.BUTTON_POSITIVE);
		assertTrue(account.isFinishing());
	}

	/** Creation rules: each check of the form in AccountActivity's order keeps the form open; a server refusal shows its message. */
	@Test
	public void createAccountChecks() throws Exception {
		wizardAccount(R.id.create);
		click(awaitDialog("Log in with e-mail"), R.id.account_connect);
		AlertDialog form = awaitDialog("Create an account");
		String x51 = new String(new char[51]).replace('\0', 'x');
		Object[][] cases = {
			{"", "Park", "c@example.org", "abcdef", "abcdef", R.string.account_firstname_empty},
			{x51, "Park", "c@example.org", "abcdef", "abcdef", R.string.account_firstname_invalid},
			{"Cleo", "", "c@example.org", "abcdef", "abcdef", R.string.account_lastname_empty},
			{"Cleo", x51, "c@example.org", "abcdef", "abcdef", R.string.account_lastname_invalid},
			{"Cleo", "Park", "", "abcdef", "abcdef", R.string.account_email_empty},
			{"Cleo", "Park", "c@example", "abcdef", "abcdef", R.string.account_email_invalid},
			{"Cleo", "Park", "c@example.org", "", "", R.string.account_password_empty},
			{"Cleo", "Park", "c@example.org", "abcde", "abcde", R.string.account_password_invalid},
			{"Cleo", "Park", "c@example.org", "abcdef", "", R.string.account_password_empty},
			{"Cleo", "Park", "c@example.org", "abcdef", "abcdeg", R.string.account_password_mismatch},
			{"Cleo", "Park", "c@example.org", "abcdef", "abcdef", R.string.account_cgu_not_accepted},
		};
		int before = server.getRequests().size();
		for (Object[] c : cases) {
			fill(form, (String)c[0], (String)c[1], (String)c[2], (String)c[3], (String)c[4]);
			button(form, DialogInterface.BUTTON_POSITIVE);
			button(awaitDialog(app.getString((Integer)c[5])), DialogInterface.BUTTON_POSITIVE);
			assertTrue(form.isShowing());
		}
		// nothing but statistics (Phoenix) reaches the server
		assertTrue(server.getRequests().stream().skip(before).allMatch(r -> r.contains("/phoenix/")));
		// a registered e-mail with another password: the server refuses with its message
		fill(form, "Ann", "Lee", "ann@example.org", "abcdef", "abcdef");
		click(form, R.id.cgu_check);
		button(form, DialogInterface.BUTTON_POSITIVE);
		button(awaitDialog("This e-mail address is already registered"), DialogInterface.BUTTON_POSITIVE);
		assertFalse(AccountManager.isConnected(app));
		// a registered e-mail with its password: logged in instead
		fill(form, "Bob", "Stone", "bob@example.org", "secret", "secret");
		button(form, DialogInterface.BUTTON_POSITIVE);
		awaitDialog(app.getString(R.string.account_login_ok, app.getString(R.string.app_name)));
		assertEquals("1002", AccountManager.getAccountId(app));
	}

	/** Log in; a wrong password asks again and offers the forgotten password, the right one connects. */
	@Test
	public void logIn() throws Exception {
		Activity account = wizardAccount(R.id.connect);
		click(awaitDialog("Log in with e-mail"), R.id.account_connect);
		AlertDialog form = awaitDialog(app.getString(R.string.account_forgot_title));
		type(form, R.id.email, "ann@example.org");
		type(form, R.id.password, "wrong1");
		button(form, DialogInterface.BUTTON_POSITIVE);
		button(awaitDialog(app.getString(R.string.account_wrong_password_title)), DialogInterface.BUTTON_POSITIVE);
		button(awaitDialog("A new password will be sent to ann@example.org."), DialogInterface.BUTTON_POSITIVE);
		assertTrue(AppStart.await(() -> requested("/Account/ForgotPassword?", "Email=ann%40example.org"), 5000));
		assertTrue(form.isShowing());
		type(form, R.id.password, "secret");
		button(form, DialogInterface.BUTTON_POSITIVE);
		assertTrue(AppStart.await(account::isFinishing, 8000));
		assertEquals("1001", AccountManager.getAccountId(app));
		assertTrue(requested("/Account/Connect?", "ConnectionType=1", "Email=ann%40example.org"));
		assertFalse("the password goes in the body, not the address", requested("/Account/Connect?", "Password="));
	}

	/** Login rules: an unknown e-mail offers the create form, an unconfirmed account offers to refresh, the login form's and forgot link's own checks. */
	@Test
	public void logInBranches() throws Exception {
		wizardAccount(R.id.connect);
		click(awaitDialog("Log in with e-mail"), R.id.account_connect);
		AlertDialog form = awaitDialog(app.getString(R.string.account_forgot_title));
		type(form, R.id.email, "");
		click(form, R.id.forgot);
		button(awaitDialog(app.getString(R.string.account_email_empty)), DialogInterface.BUTTON_POSITIVE);
		type(form, R.id.email, "bob@example");
		click(form, R.id.forgot);
		button(awaitDialog(app.getString(R.string.account_email_invalid)), DialogInterface.BUTTON_POSITIVE);
		type(form, R.id.email, "bob@example.org");
		type(form, R.id.password, "abcde");
		button(form, DialogInterface.BUTTON_POSITIVE);
		button(awaitDialog(app.getString(R.string.account_password_invalid)), DialogInterface.BUTTON_POSITIVE);
		assertFalse(requested("/Account/ForgotPassword?", "bob"));
		// unconfirmed account: Refresh tries again
		int connects = count("/Account/Connect?", "Email=bob%40example.org");
		type(form, R.id.password, "secret");
		button(form, DialogInterface.BUTTON_POSITIVE);
		button(awaitDialog("A confirmation e-mail has been sent to bob@example.org"), DialogInterface.BUTTON_POSITIVE);
		awaitDialog("A confirmation e-mail has been sent to bob@example.org");
		assertEquals(connects + 2, count("/Account/Connect?", "Email=bob%40example.org"));
		// unknown e-mail: the create form, prefilled
		type(form, R.id.email, "new@example.org");
		button(form, DialogInterface.BUTTON_POSITIVE);
		button(awaitDialog(app.getString(R.string.account_no_account_title)), DialogInterface.BUTTON_POSITIVE);
		AlertDialog create = awaitDialog("Create an account");
		assertEquals("new@example.org", ((TextView)create.findViewById(R.id.email)).getText().toString());
		assertFalse(AccountManager.isConnected(app));
	}

	/** Signing up with Facebook tries the login first, then confirms the profile in the create form. */
	@Test
	public void signInWithFacebook() throws Exception {
		System.setProperty("stubs.facebook.id", "fb-77");
		System.setProperty("stubs.facebook.first_name", "Dana");
		System.setProperty("stubs.facebook.last_name", "Fox");
		System.setProperty("stubs.facebook.email", "dana@example.org");
		try {
			Activity account = wizardAccount(R.id.create);
			click(awaitDialog("Log in with Facebook"), R.id.fbconnect);
			AlertDialog form = awaitDialog(app.getString(R.string.account_confirm_title));
			assertEquals("Dana", ((TextView)form.findViewById(R.id.firstname)).getText().toString());
			assertNull(form.findViewById(R.id.password));
			click(form, R.id.cgu_check);
			button(form, DialogInterface.BUTTON_POSITIVE);
			button(awaitDialog("account has been created"), DialogInterface.BUTTON_POSITIVE);
			assertTrue(account.isFinishing());
			assertTrue(requested("/Account/Connect?", "ConnectionType=1", "OAuthProvider=Facebook", "OAuthUID=fb-77"));
			assertTrue(requested("/Account/Connect?", "ConnectionType=0", "OAuthProvider=Facebook", "Email=dana%40example.org"));
			assertEquals("fb-77", AccountManager.getAccount(app).uid);
		} finally {
			System.clearProperty("stubs.facebook.id");
		}
	}

	/** Signing up with Google (Play services reported available) and Weibo (zh_CN only): their stand-ins lead into the same forms. */
	@Test
	@Config(shadows = AccountTest.ShadowPlayServices.class)
	public void signInWithGoogleAndWeibo() throws Exception {
		System.setProperty("stubs.google.id", "g-42");
		System.setProperty("stubs.google.given_name", "Gail");
		System.setProperty("stubs.google.family_name", "Hu");
		System.setProperty("stubs.google.email", "gail@example.org");
		System.setProperty("stubs.weibo.uid", "wb-9");
		Locale locale = Locale.getDefault();
		try {
			// log in with Google: no such account yet, so the create form comes prefilled
			Activity account = wizardAccount(R.id.connect);
			click(awaitDialog("Log in with Google"), R.id.google_signin);
			AlertDialog form = awaitDialog(app.getString(R.string.account_confirm_title));
			assertEquals("Gail", ((TextView)form.findViewById(R.id.firstname)).getText().toString());
			assertEquals("gail@example.org", ((TextView)form.findViewById(R.id.email)).getText().toString());
			click(form, R.id.cgu_check);
			button(form, DialogInterface.BUTTON_POSITIVE);
			button(awaitDialog("account has been created"), DialogInterface.BUTTON_POSITIVE);
			assertTrue(account.isFinishing());
			assertTrue(requested("/Account/Connect?", "ConnectionType=0", "OAuthProvider=Google", "OAuthUID=g-42"));
			AccountManager.setAccount(app, null);

			// zh_CN offers Weibo and e-mail only; Weibo gives a uid alone, so name and e-mail are typed
			Locale.setDefault(Locale.SIMPLIFIED_CHINESE);
			account = wizardAccount(R.id.create);
			AlertDialog chooser = awaitDialog(app.getString(R.string.account_connect_with_email));
			assertNull(chooser.findViewById(R.id.fbconnect));
			assertNull(chooser.findViewById(R.id.google_signin));
			click(chooser, R.id.weibo_login);
			form = awaitDialog(app.getString(R.string.account_confirm_title));
			assertNull(form.findViewById(R.id.lastname));
			type(form, R.id.firstname, "Li Wei");
			type(form, R.id.email, "li@example.org");
			click(form, R.id.cgu_check);
			button(form, DialogInterface.BUTTON_POSITIVE);
			button(awaitDialog("account has been created"), DialogInterface.BUTTON_POSITIVE);
			assertTrue(requested("/Account/Connect?", "ConnectionType=0", "OAuthProvider=Weibo", "OAuthUID=wb-9"));
			assertEquals("wb-9", AccountManager.getAccount(app).uid);
		} finally {
			Locale.setDefault(locale);
			System.clearProperty("stubs.google.id");
			System.clearProperty("stubs.weibo.uid");
		}
	}

	/** A stored account syncs at start; in the settings' account screen an edit is saved on leaving, then log out. */
	@Test
	public void editDetailsAndLogOut() throws Exception {
		Account bob = stored("1002", "Bob", "Stone", "bob@example.org");
		AccountManager.setAccount(app, bob);
		Activity home = startHome();
		assertTrue(AppStart.await(() -> AccountManager.getAccount(app) != bob, 8000));
		assertTrue(requested("/Account/GetStatus?", "AccountId=1002"));
		shadowOf(home).clickMenuItem(R.id.settings);
		android.preference.PreferenceActivity settings = (android.preference.PreferenceActivity)AppStart.follow(5000);
		Activity account = openAccount(settings);
		assertEquals("Bob", ((TextView)account.findViewById(R.id.firstname)).getText().toString());
		((TextView)account.findViewById(R.id.lastname)).setText("Stone-Park");
		account.onBackPressed();
		assertTrue(AppStart.await(account::isFinishing, 8000));
		assertTrue(requested("/Account/UpdateAccount?", "AccountId=1002", "LastName=Stone-Park"));
		assertFalse(requested("/Account/UpdateAccount?", "Password="));
		assertEquals("Stone-Park", AccountManager.getAccount(app).lastName);

		Activity again = openAccount(settings);
		again.findViewById(R.id.disconnect).performClick();
		assertTrue(AppStart.await(() -> again.findViewById(R.id.create) != null, 8000));
		assertTrue(requested("/Account/Disconnect?", "AccountId=1002"));
		assertFalse(AccountManager.isConnected(app));
	}

	/** Sync rules: the sync at start brings the account's favorites and provider filter; the placeholder id is logged out; an unknown account stays. */
	@Test
	public void syncAtStart() throws Exception {
		// the account keeps the filter it has: a provider filtered out on the device alone comes back
		AccountManager.setAccount(app, stored("1001", "Ann", "Lee", "ann@example.org"));
		startHome();
		assertTrue(AppStart.await(() -> favoriteIds().equals(new TreeSet<Integer>(Arrays.asList(12, 21))), 8000));
		int provider = setFiltered(0, true);
		ReflectionHelpers.setStaticField(BaseActivity.class, "m_filter", null);
		AppStart.start(AppStart.launcherIntent());
		assertTrue(AppStart.await(() -> !filtered(provider), 8000));

		AccountManager.setAccount(app, stored("2147483647", "Ann", "Lee", "ann@example.org"));
		AppStart.start(AppStart.launcherIntent());
		assertTrue(AppStart.await(() -> requested("/Account/Disconnect?", "AccountId=2147483647"), 8000));
		assertTrue(AppStart.await(() -> !AccountManager.isConnected(app), 5000));

		AccountManager.setAccount(app, stored("999", "Ann", "Lee", "ann@example.org"));
		AppStart.start(AppStart.launcherIntent());
		assertTrue(AppStart.await(() -> requested("/Account/GetStatus?", "AccountId=999"), 8000));
		AppStart.settle(300);
		assertEquals("999", AccountManager.getAccountId(app));
	}

	/** Sync rules: the account kept in the preferences is read back by a new process; one kept without provider is Facebook with a uid, else e-mail. */
	@Test
	public void storedAccountPreferences() {
		Account ann = stored("1001", "Ann", "Lee", "ann@example.org");
		ann.newsletter = true;
		AccountManager.setAccount(app, ann);
		newProcess();
		assertEquals(ann, AccountManager.getAccount(app));
		SharedPreferences prefs = Preferences.getSharedPreferences(app, "account");
		prefs.edit().remove("provider").putString("uid", "fb-1").commit();
		newProcess();
		assertEquals(Account.FACEBOOK, AccountManager.getAccount(app).provider);
		prefs.edit().remove("provider").remove("uid").commit();
		newProcess();
		assertEquals(Account.EMAIL, AccountManager.getAccount(app).provider);
		AccountManager.setAccount(app, null);
		newProcess();
		assertFalse(AccountManager.isConnected(app));
	}

	// Helpers

	/** Forgets the account held in memory, as a new process would. */
	private static void newProcess() {
		ReflectionHelpers.setStaticField(AccountManager.class, "m_account", null);
	}

	/** An e-mail account as a login stores it. */
	private static Account stored(String id, String first, String last, String email) {
		Account a = new Account();
		a.id = id;
		a.provider = Account.EMAIL;
		a.firstName = first;
		a.lastName = last;
		a.email = email;
		a.password = "secret";
		a.digest = true;
		return a;
	}

	/** From the launcher past the wizard (done before) to the home screen. */
	private Activity startHome() throws Exception {
		Preferences.getSharedPreferences(app, SplashActivity.class).edit().putLong("time", 1).commit();
		AppStart.start(AppStart.launcherIntent());
		Activity home = AppStart.follow(10000);
		assertTrue(home instanceof HomeActivity);
		return home;
	}

	/** Taps the settings' account entry. */
	private static Activity openAccount(android.preference.PreferenceActivity settings) throws Exception {
		ListView list = settings.getListView();
		Object entry = settings.findPreference("account");
		for (int i = 0; i < list.getCount(); i++) {
			if (list.getItemAtPosition(i) == entry) list.performItemClick(null, i, i);
		}
		return AppStart.follow(5000);
	}

	/** Filters a provider of the device's list out or back in (id 0: the first); returns its id. */
	private int setFiltered(int id, boolean filtered) {
		ArrayList<Provider> list = Database.loadFilter(app);
		for (Provider p : list) {
			if (p.id == id || id == 0) {
				p.filter = filtered;
				Database.saveFilter(app, list);
				return p.id;
			}
		}
		return 0;
	}

	private boolean filtered(int id) {
		for (Provider p : Database.loadFilter(app)) {
			if (p.id == id) return p.filter;
		}
		return false;
	}

	private Set<Integer> favoriteIds() {
		Set<Integer> ids = new TreeSet<Integer>();
		for (Tag t : Database.loadFavorites(app)) ids.add(t.id);
		return ids;
	}

	/** From the launcher through the wizard's "create" or "log in" button to the account screen. */
	private Activity wizardAccount(int button) throws Exception {
		AppStart.start(AppStart.launcherIntent());
		Activity wizard = AppStart.follow(8000);
		wizard.findViewById(button).performClick();
		return AppStart.follow(8000);
	}

	/** Google Play services as the device reports them when installed and up to date. */
	@Implements(className = "com.google.android.gms.common.zze", isInAndroidSdk = false)
	public static class ShadowPlayServices {
		@Implementation
		public static int isGooglePlayServicesAvailable(Context context) {
			return 0;
		}
	}

	private static AlertDialog shown() {
		Dialog d = ShadowDialog.getLatestDialog();
		return d instanceof AlertDialog && d.isShowing() ? (AlertDialog)d : null;
	}

	/** Waits for the latest dialog to show a text containing part. */
	private static AlertDialog awaitDialog(String part) {
		AlertDialog[] d = new AlertDialog[1];
		boolean ok = AppStart.await(() -> (d[0] = shown()) != null && contains(AppStart.texts(d[0].getWindow().getDecorView()), part), 8000);
		assertTrue("no dialog with \"" + part + "\", latest: " + (d[0] != null ? AppStart.texts(d[0].getWindow().getDecorView()) : null), ok);
		return d[0];
	}

	private static boolean contains(List<String> texts, String part) {
		for (String s : texts) {
			if (s.contains(part)) return true;
		}
		return false;
	}

	private static void click(Dialog d, int id) {
		d.findViewById(id).performClick();
		AppStart.settle(50);
	}

	private static void button(AlertDialog d, int which) {
		d.getButton(which).performClick();
		AppStart.settle(50);
	}

	private static void type(Dialog d, int id, String text) {
		((TextView)d.findViewById(id)).setText(text);
	}

	private static void fill(Dialog d, String first, String last, String email, String password, String confirm) {
		type(d, R.id.firstname, first);
		type(d, R.id.lastname, last);
		type(d, R.id.email, email);
		type(d, R.id.password, password);
		type(d, R.id.password_confirm, confirm);
	}

	private int count(String... parts) {
		int n = 0;
		for (String r : server.getRequests()) {
			boolean all = true;
			for (String p : parts) all &= r.contains(p);
			if (all) n++;
		}
		return n;
	}

	/** Whether the server received a request containing all the parts. */
	private boolean requested(String... parts) {
		for (String r : server.getRequests()) {
			boolean all = true;
			for (String p : parts) all &= r.contains(p);
			if (all) return true;
		}
		return false;
	}
}
