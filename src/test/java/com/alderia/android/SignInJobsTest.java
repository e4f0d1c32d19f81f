/*
 * Drives LoginActivity's start, e-mail sign-in, registration and Facebook sign-in under
 * Robolectric. start() builds WelcomeActivity, checks that it started LoginActivity, builds that
 * activity from the recorded intent and keeps its controller in screen. Progress is read from the
 * application's queue of started intents, toasts, dialogs and the AppSettings statics, mostly
 * through waitFor polling. Registration sets the birth date through the picker the dob field
 * opens. Its country comes from the CountryGeocoder shadow or the locale qualifier. The Facebook
 * tests run on the stubbed SDK, whose single identity fills the form.
 */
package com.alderia.android;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.text.format.DateFormat;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.facebook.Session;

import java.util.Arrays;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Jobs 1-4: start, sign-in, registration and Facebook sign-in, through LoginActivity's screens. */
public class SignInJobsTest extends JobTestBase {

	/**
	 * Controller of the login screen start() built; one test uses it to take that screen through
	 * pause, stop and destroy before building a second one.
	 */
	private ActivityController<LoginActivity> screen;

	@Test
	public void startOpensMainForStoredUser() throws Exception {
		Account a = register("Ann", "Lee");
		LoginActivity login = start();
		for (int id : new int[] { R.id.vt_logo, R.id.facebook_login_btn, R.id.login_btn, R.id.register_btn })
			assertEquals(View.VISIBLE, login.findViewById(id).getVisibility());
		// Only the logo and the three buttons show at first; the e-mail form stays hidden until
		// login_btn is clicked.
		assertEquals(View.GONE, login.findViewById(R.id.login_view).getVisibility());
		login.findViewById(R.id.login_btn).performClick();
		type(login, R.id.username, "ann.lee@example.com");
		type(login, R.id.password, "secret1");
		((EditText) login.findViewById(R.id.password)).onEditorAction(EditorInfo.IME_ACTION_GO);
		// Main must be started after the keyboard's Go action on the password field, with no
		// second button click.
		waitFor(() -> next(MainActivity.class) != null);
		// Clears the in-memory sign-in before building Welcome again; Main still opens and the
		// fields come back filled, e.g. "42 Ann Lee sg" for an account with id 42.
		AppSettings.account_id = AppSettings.access_token = AppSettings.name = null;
		Robolectric.buildActivity(WelcomeActivity.class).setup();
		assertNotNull(next(MainActivity.class));
		assertEquals(a.id + " Ann Lee sg", AppSettings.account_id + " " + AppSettings.name + " " + AppSettings.country2);
	}

	@Test
	public void signInOpensMainWithName() throws Exception {
		register("Bea", "Tan");
		LoginActivity login = start();
		login.findViewById(R.id.login_btn).performClick();
		assertEquals(View.GONE, login.findViewById(R.id.register_view).getVisibility());
		type(login, R.id.username, "bea.tan@example.com");
		type(login, R.id.password, "secret1");
		login.findViewById(R.id.login_btn).performClick();
		// A dialog shows while sign-in runs and must be gone once Main is started.
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		waitFor(() -> next(MainActivity.class) != null);
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		MainActivity main = (MainActivity) startNext();
		// Drawer row 0 is the header carrying the signed-in user's full name.
		View header = main.drawerList.getAdapter().getView(0, null, main.drawerList);
		assertEquals("Bea Tan", ((TextView) header.findViewById(R.id.text1)).getText().toString());
	}

	@Test
	public void signInErrorsShowToastsAndStay() throws Exception {
		register("Cai", "Ng");
		LoginActivity login = start();
		login.findViewById(R.id.login_btn).performClick();
		String incorrect = login.getString(R.string.incorrect_login_text);
		String[][] tries = { { "cai.ng@example.com", "wrong1", incorrect }, { "nobody@example.com", "secret1", incorrect },
				{ "", "", login.getString(R.string.blank_login_text) } };
		for (String[] t : tries) {
			type(login, R.id.username, t[0]);
			type(login, R.id.password, t[1]);
			// Resetting before each click keeps the wait from matching the previous try's toast;
			// the first two tries expect the same text.
			ShadowToast.reset();
			login.findViewById(R.id.login_btn).performClick();
			waitFor(() -> ShadowToast.getTextOfLatestToast().endsWith(t[2]));
		}
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		// None of the three tries may start any activity.
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
		assertFalse(login.isFinishing());
	}

	@Test
	@Config(shadows = SignInJobsTest.CountryGeocoder.class)
	public void registerThroughFormOpensOnboarding() throws Exception {
		// Grants location, plants a fresh GPS fix and makes the shadow Geocoder answer MY, so the
		// country spinner should move to Malaysia.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(3.14);
		here.setLongitude(101.69);
		here.setTime(System.currentTimeMillis());
		shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
		CountryGeocoder.code = "MY";
		LoginActivity login = start();
		login.findViewById(R.id.register_btn).performClick();
		assertEquals(View.VISIBLE, login.findViewById(R.id.register_view).getVisibility());
		Spinner country = login.findViewById(R.id.country);
		// This is waited for, not asserted, so the country may be set after the screen appears.
		waitFor(() -> country.getSelectedItem().equals("Malaysia"));
		// Month 2 counts from 0, so this is 7 March 1990.
		pickBirthDate(login, 1990, 2, 7);
		assertEquals(shownDate(login, 1990, 2, 7), text(login, R.id.dob));
		fill(login, "dee.ong@example.com", "secret1", "secret1", "Dee", "Ong");
		((Spinner) login.findViewById(R.id.gender)).setSelection(1);
		// Gender position 1, set just above, must be stored as M, as the api/me check below shows.
		login.findViewById(R.id.register_btn).performClick();
		waitFor(() -> next(PostRegisterActivity.class) != null);
		JSONObject me = api("GET", "api/me?access_token=" + AppSettings.access_token, null).getJSONObject("results");
		// Country code MY ends up as my in AppSettings.country2.
		assertEquals("Dee Ong M my", me.getString("full_name") + " " + me.getString("gender") + " " + AppSettings.country2);
	}

	@Test
	public void birthDatePickerOpensAgainAfterCancel() throws Exception {
		LoginActivity login = start();
		login.findViewById(R.id.register_btn).performClick();
		// Cancels, then runs the main looper so the dismissal completes before the field is
		// touched again.
		openPicker(login).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		pickBirthDate(login, 1992, 4, 1);
		assertEquals(shownDate(login, 1992, 4, 1), text(login, R.id.dob));
	}

	@Test
	@Config(qualifiers = "en-rGB")
	public void registerLocaleCountryAndFieldErrors() throws Exception {
		register("Eve", "Lim");
		LoginActivity login = start();
		login.findViewById(R.id.register_btn).performClick();
		// No location is granted in this test, so the preset country follows the en-rGB qualifier.
		assertEquals("United Kingdom", ((Spinner) login.findViewById(R.id.country)).getSelectedItem());
		pickBirthDate(login, 1991, 10, 30);
		fill(login, "eve.lim@example.com", "secret1", "secret1", "Eve", "Lim");
		login.findViewById(R.id.register_btn).performClick();
		// Eve Lim was registered above with this address, so the server refuses it with this
		// message.
		waitFor(() -> ShadowToast.getTextOfLatestToast().endsWith("\nEmail is already registered"));
		// A fresh address with mismatched passwords gives the second error.
		fill(login, "eve2@example.com", "secret1", "secret2", "Eve", "Lim");
		login.findViewById(R.id.register_btn).performClick();
		waitFor(() -> ShadowToast.getTextOfLatestToast().endsWith("\nPasswords do not match"));
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
		assertEquals(View.VISIBLE, login.findViewById(R.id.register_view).getVisibility());
	}

	@Test
	public void facebookUnknownRegistersThenSignsIn() throws Exception {
		LoginActivity login = start();
		// With the stub SDK the tap opens a session for its one identity; since that address is
		// unknown to the server, the form opens prefilled from the identity.
		login.findViewById(R.id.facebook_login_btn).performClick();
		waitFor(() -> login.findViewById(R.id.register_view).getVisibility() == View.VISIBLE);
		assertEquals("claire.moreau@example.com", text(login, R.id.username));
		assertEquals("Claire", text(login, R.id.first_name));
		assertEquals("Moreau", text(login, R.id.last_name));
		assertEquals(0, ((Spinner) login.findViewById(R.id.gender)).getSelectedItemPosition());
		// The identity's birthday must show as 7 March 1990 in the locale's date format.
		assertEquals(shownDate(login, 1990, 2, 7), text(login, R.id.dob));
		type(login, R.id.password, "secret1");
		type(login, R.id.password_again, "secret1");
		login.findViewById(R.id.register_btn).performClick();
		waitFor(() -> next(PostRegisterActivity.class) != null);
		// The first screen is destroyed so that only the new one is resumed when the session
		// reports again.
		screen.pause().stop().destroy();
		// With no stored account or token, the second Facebook tap must reach Main on the account
		// just registered, whose name is Claire Moreau.
		AppSettings.account_id = AppSettings.access_token = null;
		LoginActivity again = Robolectric.buildActivity(LoginActivity.class).setup().get();
		again.findViewById(R.id.facebook_login_btn).performClick();
		waitFor(() -> next(MainActivity.class) != null);
		assertEquals("Claire Moreau", AppSettings.name);
	}

	@Test
	public void facebookSessionReportedTwiceLeavesNoDialogOpen() throws Exception {
		LoginActivity login = start();
		login.findViewById(R.id.facebook_login_btn).performClick();
		// In the stub this reports OPENED_TOKEN_UPDATED after the tap's OPENED, so the screen
		// hears the session twice.
		Session.getActiveSession().requestNewPublishPermissions(new Session.NewPermissionsRequest(login, Arrays.asList("email")));
		waitFor(() -> login.findViewById(R.id.register_view).getVisibility() == View.VISIBLE);
		// Every dialog shown at any point must now be closed, not only the latest one.
		for (Dialog d : ShadowDialog.getShownDialogs())
			assertFalse(d.isShowing());
	}

	/** Answers every reverse look-up with one address in the country code set by the test. */
	@Implements(Geocoder.class)
	public static class CountryGeocoder {
		static String code;

		@Implementation
		protected List<Address> getFromLocation(double latitude, double longitude, int max) {
			// Ignores the coordinates and max, and returns one address in the default locale with
			// only the country code set.
			Address a = new Address(Locale.getDefault());
			a.setCountryCode(code);
			return Arrays.asList(a);
		}
	}

	private LoginActivity start() throws Exception {
		Robolectric.buildActivity(WelcomeActivity.class).setup();
		// Fails unless the first activity Welcome started is LoginActivity.
		Intent i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(LoginActivity.class.getName(), i.getComponent().getClassName());
		screen = Robolectric.buildActivity(LoginActivity.class, i).setup();
		return screen.get();
	}

	private Intent next(Class<?> screenClass) {
		// Peeks without removing, so waitFor can poll it; it checks only the oldest unread intent,
		// so an earlier intent still in the queue hides the one asked for.
		Intent i = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
		return i != null && i.getComponent().getClassName().equals(screenClass.getName()) ? i : null;
	}

	private void type(LoginActivity login, int id, String text) {
		((EditText) login.findViewById(id)).setText(text);
	}

	private String text(LoginActivity login, int id) {
		return ((TextView) login.findViewById(id)).getText().toString();
	}

	private String shownDate(LoginActivity login, int year, int month, int day) {
		// Formats with the activity's own date format, so the expectation follows the locale
		// qualifier; the month counts from 0.
		return DateFormat.getDateFormat(login).format(new GregorianCalendar(year, month, day).getTime());
	}

	private void fill(LoginActivity login, String email, String password, String again, String first, String last) {
		type(login, R.id.username, email);
		type(login, R.id.password, password);
		type(login, R.id.password_again, again);
		type(login, R.id.first_name, first);
		type(login, R.id.last_name, last);
	}

	/** Touches the birth-date field and sets the date in the picker it opens (month from 0). */
	private void pickBirthDate(LoginActivity login, int year, int month, int day) throws Exception {
		DatePickerDialog picker = openPicker(login);
		// The positive button applies the date, and idling the main looper lets the queued work
		// run before the field is read.
		picker.updateDate(year, month, day);
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
	}

	private DatePickerDialog openPicker(LoginActivity login) throws Exception {
		// The field opens its picker on touch, so a single ACTION_DOWN at 0,0 is sent rather than
		// a click.
		login.findViewById(R.id.dob).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		waitFor(() -> ShadowDialog.getLatestDialog() instanceof DatePickerDialog && ShadowDialog.getLatestDialog().isShowing());
		return (DatePickerDialog) ShadowDialog.getLatestDialog();
	}
}
