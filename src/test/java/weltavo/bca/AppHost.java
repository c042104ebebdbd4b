/*
 * Base for the app's Robolectric tests: each test launches BCAActivity, fills its address fields,
 * creates BCAService and hands its binder to any bind request from the app. Other phones run as
 * peers in a Ring, and both are torn down after each test. Replies arrive on other threads and
 * post to the main looper, so tests check them through waitFor, which idles that looper and polls.
 * Config's fields are static, so they are reset before each test.
 */
package weltavo.bca;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;
import static weltavo.chord.Ring.firstReply;
import static weltavo.chord.Ring.into;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;

import weltavo.chord.ChordDHT;
import weltavo.chord.Ring;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;

/**
 * The host's part, done by Robolectric: BCAActivity launched, BCAService started and bound,
 * the main looper idled while replies come back. Other phones are the project's own classes
 * on other ports of 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppHost {
	protected BCAActivity main;
	protected ServiceController<BCAService> service;
	protected Ring otherPhones = new Ring();

	/**
	 * Also called inside a test to stand for a new process that has read nothing yet.
	 */
	@Before
	public void resetConfig() {
		Config.lastSearchText = null;
		Config.publishProfileOnStartup = false;
		Config.publishProfileNamesOnStartup = false;
	}

	@After
	public void stopPhones() {
		// Some tests destroy the service themselves, so it is destroyed here only while it still
		// runs.
		if (service != null && BCAService.isRunning())
			service.destroy();
		otherPhones.stop();
	}

	/**
	 * The launcher screen, its address fields on 127.0.0.1, the service created and bindable.
	 */
	protected BCAActivity launch(int myPort, int remotePort) {
		// setup() takes the activity through create, start and resume, so its views exist before
		// the fields are set.
		main = Robolectric.buildActivity(BCAActivity.class).setup().get();
		setText(main, R.id.editMyIP, "127.0.0.1");
		setText(main, R.id.editRemoteIP, "127.0.0.1");
		setText(main, R.id.editMyPort, "" + myPort);
		setText(main, R.id.editRemotePort, "" + remotePort);
		Application app = RuntimeEnvironment.getApplication();
		service = Robolectric.buildService(BCAService.class).create();
		// Robolectric binds nothing by itself; this makes the app's bindService for BCAService get
		// this service's binder.
		shadowOf(app).setComponentNameAndServiceForBindService(
				new ComponentName(app, BCAService.class), service.get().onBind(new Intent()));
		return main;
	}

	/**
	 * Launch, press Start, and wait for the ring.
	 */
	protected BCAActivity start(int myPort, int remotePort) {
		launch(myPort, remotePort);
		main.findViewById(R.id.btnStart).performClick();
		// startsWith, since the status can carry more after it, such as "[PUB]".
		waitFor(() -> text(main, R.id.textStatus).startsWith("3/3 Connected."));
		return main;
	}

	/**
	 * Another phone's chord makes a ring on port, and I join it from myPort.
	 */
	protected ChordDHT startWithPeer(int port, int myPort) {
		ChordDHT other = otherPhones.startPeer(port, port);
		start(myPort, port);
		// With two peers, joining is done when my successor is the other one.
		waitFor(() -> text(main, R.id.textSuccessor).equals("Successor: " + other.getIdHexString()));
		return other;
	}

	protected static <T extends Activity> T open(Activity from, int button, Class<T> screen) {
		click(from, button);
		// Built from the intent the click started, so the new screen sees what the button put in
		// it.
		return Robolectric.buildActivity(screen, shadowOf(from).getNextStartedActivity()).setup().get();
	}

	//	the first reply of the other peer's search for key: "OK value", FAIL or TIMEOUT
	protected static String find(ChordDHT peer, String key) throws InterruptedException {
		BlockingQueue<String> replies = new ArrayBlockingQueue<String>(10);
		peer.dhtGet(key, into(replies));
		return firstReply(replies);
	}

	protected static void postOnWall(Activity profile, String message) {
		click(profile, R.id.btnWallMessage);
		// The dialog the click opened; its view is the text field.
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		((EditText) shadowOf(dialog).getView()).setText(message);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Runs what the positive button posted.
		shadowOf(Looper.getMainLooper()).idle();
	}

	protected static void waitFor(Callable<Boolean> condition) {
		long deadline = System.currentTimeMillis() + 40000;
		try {
			while (System.currentTimeMillis() < deadline) {
				// Idles first, so posted callbacks have run before the condition is checked.
				shadowOf(Looper.getMainLooper()).idle();
				if (condition.call())
					return;
				Thread.sleep(100);
			}
		} catch (Exception e) {
			// Any exception from the condition or the sleep fails the test.
			throw new AssertionError(e);
		}
		fail("timed out");
	}

	protected static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	protected static void setText(Activity activity, int id, String text) {
		((TextView) activity.findViewById(id)).setText(text);
	}

	protected static void click(Activity activity, int id) {
		activity.findViewById(id).performClick();
		// Runs the work the click posted before the caller checks the screen.
		shadowOf(Looper.getMainLooper()).idle();
	}
}
