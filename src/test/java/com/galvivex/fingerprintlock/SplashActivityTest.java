/*
 * Robolectric tests drive SplashActivity through its four screens, its dialogs, the scan button
 * and its ad and analytics calls, and check the results through views, shadows and log lines. Each
 * test starts from the activity that setUp launches, and the main looper is drained after launch
 * so posted ad callbacks have already run. The analytics and ad classes on the test classpath
 * write each call to the Android log, so counting those log lines shows how often the activity
 * made each call. Fields hold the current controller and activity, and launch() replaces both.
 */
package com.galvivex.fingerprintlock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.google.android.gms.ads.InterstitialAd;

import java.time.Duration;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.ShadowTelephonyManager;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {
	/**
	 * The four screens that assertShown checks, in the order the start and next buttons walk them.
	 */
	private static final int[] LAYOUTS = {R.id.layout_splash, R.id.layout_ins1, R.id.layout_ins2, R.id.layout_main};

	private ActivityController<SplashActivity> controller;
	private SplashActivity activity;

	@Before
	public void setUp() {
		// The host's media info for the app's sounds: each plays for 300 ms.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(300, 0));
		// Later tests read this activity's views and fields, and some replace it with a fresh
		// launch.
		activity = launch();
	}

	private SplashActivity launch() {
		// setup() runs create, start and resume, so the activity is already in the foreground and
		// resumed.
		controller = Robolectric.buildActivity(SplashActivity.class).setup();
		// Idling with no delay runs callbacks posted to the main looper, such as the banner's
		// no-fill failure, before any test checks the screen.
		idle(0);
		return controller.get();
	}

	private void idle(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	private static List<String> log(String tag) {
		// ShadowLog keeps every entry since the test began, so these lists and counts cover all
		// earlier launches in the same test.
		return ShadowLog.getLogsForTag(tag).stream().map(item -> item.msg).collect(Collectors.toList());
	}

	private static int events(String name) {
		// The count must match the whole message, so an event name that is a prefix of another is
		// counted only for itself.
		return Collections.frequency(log("AppEventsLogger"), "logEvent " + name);
	}

	private void click(int id) {
		activity.findViewById(id).performClick();
	}

	private void assertShown(int id) {
		// Exactly one screen must be VISIBLE, and every other one must be INVISIBLE rather than
		// GONE.
		for (int layout : LAYOUTS)
			assertEquals(layout == id ? View.VISIBLE : View.INVISIBLE, activity.findViewById(layout).getVisibility());
	}

	/**
	 * The start, next and next2 buttons lead from the splash through both instruction screens to
	 * the main screen.
	 */
	private void toMain() {
		click(R.id.button_start);
		click(R.id.button_next);
		click(R.id.button_next2);
	}

	/** Touches the scan button at (x, y), relative to the button. */
	private void touch(int action, float x, float y) {
		View scan = activity.findViewById(R.id.button_scan);
		// The event goes straight to the button, so (x, y) are in the button's own coordinates and
		// (-10, y) lies just left of it; the down time 0 is not checked by the activity.
		scan.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, x, y, 0));
	}

	private State state(android.media.MediaPlayer player) {
		return shadowOf(player).getState();
	}

	@Test
	public void launchStartsAnalyticsAndShowsTheSplashFullScreenInPortrait() {
		assertTrue(activity.getApplication() instanceof FlurryApp);
		assertTrue(log("FlurryAgent").contains("init " + activity.getString(R.string.flurry_app_key)));
		// The flag test masks FLAG_FULLSCREEN out of the window's flags, because other flags may
		// also be set.
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
		assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
		assertShown(R.id.layout_splash);
		// The spinner went once the first interstitial load had failed.
		Dialog spinner = ShadowDialog.getShownDialogs().stream().filter(d -> d instanceof ProgressDialog).findFirst().get();
		assertTrue(shadowOf(spinner).hasBeenDismissed());
		assertNotNull(activity.m_soundScan);
		assertNotNull(activity.m_soundError);
		assertNotNull(activity.m_soundUnlock);
	}

	@Test
	public void startAndNextWalkToTheMainScreenTryingInterstitials() {
		click(R.id.button_start);
		assertShown(R.id.layout_ins1);
		// Start has made one interstitial attempt while the app is in the foreground, and reaching
		// the main screen brings the count to two.
		assertEquals(1, events("isAppOnForeground_yes"));
		click(R.id.button_next);
		assertShown(R.id.layout_ins2);
		click(R.id.button_next2);
		assertShown(R.id.layout_main);
		assertEquals(2, events("isAppOnForeground_yes"));
	}

	@Test
	public void backWalksOneScreenBackAndAsksBeforeExitingTheSplash() {
		activity.onBackPressed();
		AlertDialog exit = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Exit", shadowOf(exit).getTitle());
		// The negative button closes the dialog and leaves the activity running.
		exit.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle(0);
		assertFalse(activity.isFinishing());

		click(R.id.button_start);
		click(R.id.button_next);
		activity.onBackPressed();
		assertShown(R.id.layout_ins1);
		activity.onBackPressed();
		assertShown(R.id.layout_splash);
		// Start had already logged one attempt, and after next and two backs the total is still
		// two.
		assertEquals(2, events("isAppOnForeground_yes"));

		toMain();
		activity.onBackPressed();
		// Back does nothing on the main screen.
		assertShown(R.id.layout_main);

		activity = launch();
		activity.onBackPressed();
		// The positive button of the Exit dialog finishes the activity, which is checked on a
		// fresh launch.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle(0);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void ratingYesOpensTheMarketAndThePromptShowsOnlyOnce() {
		click(R.id.button_start);
		click(R.id.button_next);
		DialogRating rating = activity.m_ratingDiag;
		assertTrue(rating.isShowing());
		rating.findViewById(R.id.button_rating_yes).performClick();
		assertFalse(rating.isShowing());
		Intent market = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, market.getAction());
		assertEquals("market://details?id=com.galvivex.fingerprintlock", market.getDataString());

		// Going back and pressing next again reuses the same dialog object but leaves it hidden,
		// so the prompt shows only once per activity.
		activity.onBackPressed();
		click(R.id.button_next);
		assertSame(rating, activity.m_ratingDiag);
		assertFalse(rating.isShowing());
	}

	@Test
	public void ratingNoDismissesAndTriesAnInterstitial() {
		click(R.id.button_start);
		click(R.id.button_next);
		activity.m_ratingDiag.findViewById(R.id.button_rating_no).performClick();
		assertFalse(activity.m_ratingDiag.isShowing());
		// The first attempt came from start, and the No button adds a second.
		assertEquals(2, events("isAppOnForeground_yes"));
	}

	@Test
	public void mainScreenShowsWeekdayDayAndMonthInEnglish() {
		toMain();
		Calendar now = Calendar.getInstance();
		// The expected text is the English weekday abbreviation, the day without a leading zero
		// and the month abbreviation, joined by single spaces.
		String date = String.format(Locale.ENGLISH, "%ta %te %tb", now, now, now);
		assertEquals(date, ((TextView) activity.findViewById(R.id.dayofweek)).getText().toString());
	}

	@Test
	public void holdingScanAtItsCentreFor2Point5SecondsUnlocks() {
		toMain();
		View scan = activity.findViewById(R.id.button_scan);
		float x = scan.getWidth() / 2f, y = scan.getHeight() / 2f;
		touch(MotionEvent.ACTION_DOWN, x, y);
		// Here 1000 ms plus the 1500 ms below gives 2500 ms in all, which this test expects to
		// unlock; the 1500 ms and 3200 ms holds in the next test both fail.
		idle(1000);
		// A move to the button's far corner stays on the button.
		touch(MotionEvent.ACTION_MOVE, scan.getWidth() - 1, scan.getHeight() - 1);
		idle(1500);
		touch(MotionEvent.ACTION_UP, x, y);
		assertEquals(State.STOPPED, state(activity.m_soundScan));
		assertEquals(State.STARTED, state(activity.m_soundUnlock));
		assertFalse(activity.isFinishing());
		idle(500);
		// The activity finishes within 500 ms after the release, not at the release itself.
		assertTrue(activity.isFinishing());
	}

	@Test
	public void earlyLateOrSlidingPressesPlayTheErrorSoundOnce() {
		toMain();
		View scan = activity.findViewById(R.id.button_scan);
		View label = activity.findViewById(R.id.label_textmain);
		float x = scan.getWidth() / 2f, y = scan.getHeight() / 2f;
		// A 1500 ms hold counts as too early and a 3200 ms hold as too late, and each one starts
		// the error sound and shows the label again.
		for (long held : new long[] {1500, 3200}) {
			touch(MotionEvent.ACTION_DOWN, x, y);
			idle(held);
			touch(MotionEvent.ACTION_UP, x, y);
			assertEquals(State.STARTED, state(activity.m_soundError));
			assertEquals(View.VISIBLE, label.getVisibility());
			// The 400 ms wait is longer than the sound's 300 ms, so each round starts from a
			// finished sound.
			idle(400);
		}

		touch(MotionEvent.ACTION_DOWN, x, y);
		assertEquals(View.INVISIBLE, label.getVisibility());
		// Sliding off the button fails the press at once, before the finger is lifted.
		touch(MotionEvent.ACTION_MOVE, -10, y);
		assertEquals(State.STARTED, state(activity.m_soundError));
		assertEquals(View.VISIBLE, label.getVisibility());
		idle(2500);
		touch(MotionEvent.ACTION_UP, x, y);
		// The release after 2500 ms does not restart the error sound, so the sound started by the
		// slide has completed and the press counts as a failure only once.
		assertEquals(State.PLAYBACK_COMPLETED, state(activity.m_soundError));
		assertFalse(activity.isFinishing());
	}

	@Test
	public void failedAdMobBannerGivesWayToAppBrain() {
		// With no fill from the AdMob banner, the activity starts AppBrain and shows its banner in
		// place of the AdMob one.
		assertEquals(1, events("banner_admob_failed"));
		assertTrue(log("AppBrain").contains("init"));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.appbrain_banner).getVisibility());
	}

	@Test
	public void interstitialFallsFromAdMobThroughMobileCoreToAppBrain() {
		// The interstitial reports not loaded, MobileCore answers not ready, and the chain ends at
		// AppBrain, which has nothing to show.
		activity.interstitial();
		assertEquals(1, events("interstitial_admob_failed"));
		assertEquals(1, events("interstitial_mobilecore_failed"));
		assertTrue(log("AppBrain").contains("showInterstitial: nothing to show"));
	}

	@Test
	public void interstitialShowsALoadedAdMobAdAndNothingInTheBackground() {
		final int[] shown = {0};
		// This subclass reports a loaded ad and counts show() calls, so the AdMob branch is taken
		// before any fallback.
		activity.interstitial = new InterstitialAd(activity) {
			@Override
			public boolean isLoaded() {
				return true;
			}

			@Override
			public void show() {
				shown[0]++;
			}
		};
		activity.interstitial();
		assertEquals(1, shown[0]);
		assertEquals(1, events("interstitial_admob_showed"));
		assertEquals(0, events("interstitial_mobilecore_failed"));

		RunningAppProcessInfo background = new RunningAppProcessInfo(activity.getPackageName(), 0, null);
		background.importance = RunningAppProcessInfo.IMPORTANCE_CACHED;
		// A process list whose only entry is this package at cached importance makes the activity
		// judge itself in the background, so it logs the "no" event and shows nothing.
		shadowOf((ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(List.of(background));
		activity.interstitial();
		assertEquals(1, shown[0]);
		assertEquals(1, events("isAppOnForeground_no"));
	}

	@Test
	public void euFirstRunShowsTheCookiesDialogUntilOk() {
		AlertDialog cookies = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Cookies", shadowOf(cookies).getTitle());
		TextView message = (TextView) shadowOf(cookies).getView();
		assertTrue(message.getMovementMethod() instanceof LinkMovementMethod);
		// The message must keep exactly one link span, and its LinkMovementMethod makes that link
		// clickable.
		assertEquals(1, ((Spanned) message.getText()).getSpans(0, message.length(), URLSpan.class).length);
		assertEquals(1, events("Cookies_showed"));

		cookies.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		idle(0);
		// The neutral button records the first run as over, so the relaunch logs
		// Cookies_not_showed and does not show the dialog again.
		assertFalse(activity.getSharedPreferences("localPreferences", Context.MODE_PRIVATE).getBoolean("isFirstRun", true));
		launch();
		assertEquals(1, events("Cookies_showed"));
		assertEquals(1, events("Cookies_not_showed"));
	}

	@Test
	public void isEUChecksSimThenNetworkCountryThenTimeZone() {
		ShadowTelephonyManager phone = shadowOf((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE));
		TimeZone zone = TimeZone.getDefault();
		try {
			TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
			// With no SIM or network country set and a non-EU zone, every check fails.
			assertFalse(activity.isEU(activity));
			phone.setSimCountryIso("de");
			assertTrue(activity.isEU(activity));
			phone.setSimCountryIso("us");
			phone.setNetworkCountryIso("fr");
			assertTrue(activity.isEU(activity));
			// For CDMA or no phone, the network country "fr" is ignored, so with a SIM country of
			// "us" and the New York zone the result is false.
			for (int type : new int[] {TelephonyManager.PHONE_TYPE_CDMA, TelephonyManager.PHONE_TYPE_NONE}) {
				phone.setPhoneType(type);
				assertFalse(activity.isEU(activity));
			}
			TimeZone.setDefault(TimeZone.getTimeZone("Europe/Paris"));
			assertTrue(activity.isEU(activity));
			// An id under 10 characters counts as a failed check.
			TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
			assertTrue(activity.isEU(activity));
		} finally {
			// The default zone is shared by the whole JVM, so it is restored even when an
			// assertion fails.
			TimeZone.setDefault(zone);
		}
	}

	@Test
	public void analyticsActivateOnResumeAndDeactivateOnPause() {
		// Resume during setup logs activateApp exactly once, and only pausing logs deactivateApp.
		assertEquals(1, Collections.frequency(log("AppEventsLogger"), "activateApp"));
		assertFalse(log("AppEventsLogger").contains("deactivateApp"));
		controller.pause();
		assertTrue(log("AppEventsLogger").contains("deactivateApp"));
	}
}
