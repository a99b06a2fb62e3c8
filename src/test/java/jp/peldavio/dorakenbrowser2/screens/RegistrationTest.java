/*
 * Takes a new device through registration under Robolectric with the Japanese qualifier: title
 * screen, character creation steps one and two, the reg_app_exec.php call, and the first main
 * screen. device writes the shared preferences of an already-launched device, keyed by an
 * advertising id that the server requests are later filtered by (sid). title starts the title
 * screen and waits until it can be tapped. yes confirms whatever AlertDialog is showing. Intents
 * between screens are taken from each activity's shadow and fed into the next Robolectric build,
 * so each screen's lifecycle is driven by hand.
 */
package jp.peldavio.dorakenbrowser2.screens;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import jp.peldavio.dorakenbrowser2.CharCreate1Activity;
import jp.peldavio.dorakenbrowser2.CharCreate2Activity;
import jp.peldavio.dorakenbrowser2.R;
import jp.peldavio.dorakenbrowser2.StartActivity;
import jp.peldavio.dorakenbrowser2.UI2MainActivity;
import jp.peldavio.testhost.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowDialog;

/** registration: title screen -> character and navigator -> name and birthday -> reg_app_exec.php -> main screen */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "ja-rJP")
@ConscryptMode(ConscryptMode.Mode.OFF)
public class RegistrationTest {
	static Context app() {
		return RuntimeEnvironment.getApplication();
	}

	/** a device after its first launch: ids saved, new UI chosen, the browser redirect already opened */
	static void device(String adId) {
		// The adId is what reaches the server as sid and is also how the tests find the
		// registration request.
		app().getSharedPreferences("device", 0).edit().putString("adId", adId).putString("androidId", "a1")
				.putString("version", "1.0.0").putString("emu", "0").commit();
		// The stored frame size is the test display's own size.
		app().getSharedPreferences("frame", 0).edit().putInt("displayWidth", app().getResources().getDisplayMetrics().widthPixels).putInt("displayHeight", app().getResources().getDisplayMetrics().heightPixels).commit();
		// Marks the first launch as done and classic UI as unchecked, so the title screen opens
		// directly.
		app().getSharedPreferences("config", 0).edit().putBoolean("launched", true).putBoolean("classicCheck", false)
				.putInt("configLang", 0).putBoolean("confExists", true).commit();
	}

	static ActivityController<StartActivity> title() {
		ActivityController<StartActivity> c = Robolectric.buildActivity(StartActivity.class).setup().windowFocusChanged(true);
		// Waits up to 10 s for the start area to show; only then are taps on it handled.
		assertTrue(Host.runUntil(10000, () -> c.get().findViewById(R.id.linearLayoutTouchStart).getVisibility() == android.view.View.VISIBLE));
		return c;
	}

	static void yes() {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Lets 50 ms pass so the click's effects have run before the test goes on.
		Host.run(50);
	}

	@Test
	public void newPlayerRegistersAndLogsIn() {
		// The server that records the requests, read later through Screens.requests.
		standin.StandInServer server = Host.setUp();
		device("ad-reg-1");
		ActivityController<StartActivity> title = title();
		// closing character creation gives the title screen back its start tap
		title.get().findViewById(R.id.linearLayoutTouchStart).performClick();
		Intent create1 = shadowOf(title.get()).getNextStartedActivity();
		assertEquals(CharCreate1Activity.class.getName(), create1.getComponent().getClassName());
		// Paused and resumed around step one, as when another screen covers the title.
		title.pause();
		Robolectric.buildActivity(CharCreate1Activity.class, create1).setup().get().closeChar(null);
		title.resume();
		title.get().findViewById(R.id.linearLayoutTouchStart).performClick();
		create1 = shadowOf(title.get()).getNextStartedActivity();
		assertNotNull(create1);

		// job 1 female, then the first navigator
		CharCreate1Activity c1 = Robolectric.buildActivity(CharCreate1Activity.class, create1).setup().windowFocusChanged(true).get();
		// Step one opens with a dialog that has to be confirmed before a character can be picked.
		yes();
		Host.run(600);
		Host.screenshot(c1, "core-charcreate1");
		// The first tap on F asks for confirmation. After yes, a second tap on F goes on to step
		// two.
		c1.findViewById(R.id.textViewCharSelectF).performClick();
		yes();
		c1.findViewById(R.id.textViewCharSelectF).performClick();
		Intent create2 = shadowOf(c1).getNextStartedActivity();
		assertEquals(CharCreate2Activity.class.getName(), create2.getComponent().getClassName());

		CharCreate2Activity c2 = Robolectric.buildActivity(CharCreate2Activity.class, create2).setup().get();
		((EditText) c2.findViewById(R.id.editViewChar2Name)).setText("Hanako");
		c2.findViewById(R.id.editViewChar2Bearth).performClick();
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// DatePicker months start at 0, so (1990, 2, 5) is 5 March 1990, shown as "1990/03/05".
		picker.updateDate(1990, 2, 5);
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.run(50);
		assertEquals("1990/03/05", ((EditText) c2.findViewById(R.id.editViewChar2Bearth)).getText().toString());
		Host.screenshot(c2, "core-charcreate2");
		c2.gameStartCheck(null);
		yes();
		Intent first = null;
		// Polls up to 100 × 50 ms, that is 5 s, for the screen that step two starts after the
		// server answers.
		for (int i = 0; i < 100 && first == null; i++) {
			Host.run(50);
			first = shadowOf(c2).getNextStartedActivity();
		}
		assertNotNull(first);
		assertEquals("firstBoot", first.getAction());
		standin.Request reg = Screens.requests(server, "/mobile/reg_app_exec.php", "sid", "ad-reg-1").get(0);
		// The birthday is sent without slashes, 1990/03/05 becoming 19900305.
		assertEquals("19900305", reg.param("bearth"));
		assertEquals("1-2-1", reg.param("char"));

		// the title screen hands the first page on to the new main screen after the greeting voice
		title.newIntent(first);
		Intent main = null;
		for (int i = 0; i < 100 && main == null; i++) {
			Host.run(50);
			main = shadowOf(title.get()).getNextStartedActivity();
		}
		assertEquals(UI2MainActivity.class.getName(), main.getComponent().getClassName());
		assertEquals("firstBoot", main.getAction());
		assertTrue(main.getStringExtra("loadUrl").startsWith("/member/index.php?first_reg=1&customer_id="));

		// the next launch logs the member in
		StartActivity member = title().get();
		String id = ((TextView) member.findViewById(R.id.textViewStartCustomerId)).getText().toString();
		// The id shown on the title minus its first three characters is what the main screen's
		// loadUrl ends with.
		assertTrue(main.getStringExtra("loadUrl").endsWith(id.substring(3)));
		assertEquals("1-2", app().getSharedPreferences("userData", 0).getString("charId", ""));
		Host.screenshot(member, "core-title-member");
	}

	/** the step-2 screen of a device, as step 1 opens it */
	static CharCreate2Activity step2(String name) {
		// The extras that step one passes to step two, birthday included, so confirming the picker
		// keeps 1990/03/05.
		Intent i = new Intent(app(), CharCreate2Activity.class).putExtra("url", "https://kiteworks.example/index.php?uid=&fid=&afid=&first_reg=")
				.putExtra("charNo", 3).putExtra("charS", 1).putExtra("navChar", 4).putExtra("name", name).putExtra("bearth", "1990/03/05");
		CharCreate2Activity c2 = Robolectric.buildActivity(CharCreate2Activity.class, i).setup().get();
		c2.findViewById(R.id.editViewChar2Bearth).performClick();
		((DatePickerDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.run(50);
		c2.gameStartCheck(null);
		yes();
		// The result is not checked. If loading has not ended within 5 s, the helper returns
		// anyway and the caller's dialog check decides.
		Host.runUntil(5000, () -> c2.findViewById(R.id.linearLayoutLoading).getVisibility() == android.view.View.GONE);
		return c2;
	}

	/** back to step one and on again: the birthday picked before still goes to the server */
	@Test
	public void birthdayKeptAfterGoingBack() {
		standin.StandInServer server = Host.setUp();
		device("ad-reg-4");
		Intent i = new Intent(app(), CharCreate2Activity.class).putExtra("url", "https://kiteworks.example/index.php?uid=&fid=&afid=&first_reg=")
				.putExtra("charNo", 1).putExtra("charS", 2).putExtra("navChar", 1).putExtra("name", "Shiro");
		CharCreate2Activity c2 = Robolectric.buildActivity(CharCreate2Activity.class, i).setup().get();
		c2.findViewById(R.id.editViewChar2Bearth).performClick();
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		picker.updateDate(1990, 2, 5);
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.run(50);
		// Going back starts step one. That intent is built into a new step-one screen.
		c2.backCharSelect(null);

		CharCreate1Activity c1 = Robolectric.buildActivity(CharCreate1Activity.class, shadowOf(c2).getNextStartedActivity()).setup().windowFocusChanged(true).get();
		yes();
		Host.run(600);
		c1.findViewById(R.id.textViewCharSelectF).performClick();
		yes();
		c1.findViewById(R.id.textViewCharSelectF).performClick();
		CharCreate2Activity again = Robolectric.buildActivity(CharCreate2Activity.class, shadowOf(c1).getNextStartedActivity()).setup().get();
		// Step two, opened again from step one, shows the birthday picked the first time.
		assertEquals("1990/03/05", ((EditText) again.findViewById(R.id.editViewChar2Bearth)).getText().toString());
		again.gameStartCheck(null);
		yes();
		// Waits up to 5 s for the request, then checks the birthday it carried.
		assertTrue(Host.runUntil(5000, () -> !Screens.requests(server, "/mobile/reg_app_exec.php", "sid", "ad-reg-4").isEmpty()));
		assertEquals("19900305", Screens.requests(server, "/mobile/reg_app_exec.php", "sid", "ad-reg-4").get(0).param("bearth"));
	}

	/** the server's refusals: a nickname in use stays on the screen, a device already registered closes it */
	@Test
	public void refusals() {
		Host.setUp();
		// Jiro is registered from another device, so the nickname is taken.
		Screens.player("ad-reg-2", "Jiro");
		device("ad-reg-3");
		CharCreate2Activity taken = step2("Jiro");
		AlertDialog a = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(app().getString(R.string.char_create_error2), shadowOf(a).getMessage().toString());
		yes();
		// Refusing the nickname leaves step two open for another name.
		assertFalse(taken.isFinishing());

		// Switches the device to the one that registered Jiro, so the next attempt hits the
		// already-registered refusal.
		device("ad-reg-2");
		CharCreate2Activity again = step2("Saburo");
		assertEquals(app().getString(R.string.char_create_error3), shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
		yes();
		// This refusal closes the screen.
		assertTrue(again.isFinishing());
	}
}
