/*
 * Tests the launcher screen: Start makes a new ring or joins one, its status lines follow the
 * ring, a second Start is refused, a port that is not a number is reported, and other screens ask
 * for the service first.
 */
package weltavo.bca;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import weltavo.chord.ChordDHT;

public class BCAActivityTest extends AppHost {

	//	the main screen, as the user sees it
	private void show() {
		for (int line : new int[] { R.id.textMyID, R.id.textStatus, R.id.textIntValue, R.id.textSuccessor, R.id.textPredecessor })
			System.out.println("[main screen] " + text(main, line));
	}

	@Test
	public void startMakesNewRingThatAnotherPeerJoins() {
		// Remote port 1; Boot then puts my own port, 21000, in the remote field, as asserted next,
		// so Start makes a new ring.
		launch(21000, 1);
		click(main, R.id.btnBoot);
		assertEquals("21000", text(main, R.id.editRemotePort));
		click(main, R.id.btnStart);
		waitFor(() -> text(main, R.id.textStatus).equals("3/3 Connected."));
		assertTrue(text(main, R.id.textMyID).startsWith("My ID: " + BCAService.chord.getIdHexString()));
		// Waits until the elapsed time shows one to nine seconds.
		waitFor(() -> text(main, R.id.textIntValue).matches("Service runing for: 0:00:0[1-9]"));
		show();

		// A second peer joins from 21010; in a ring of two each is the other's successor and
		// predecessor.
		ChordDHT other = otherPhones.startPeer(21010, 21000);
		waitFor(() -> text(main, R.id.textSuccessor).equals("Successor: " + other.getIdHexString())
				&& text(main, R.id.textPredecessor).equals("Predecessor: " + other.getIdHexString()));
		show();

		click(main, R.id.btnStart);
		// Start while running only shows a toast.
		waitFor(() -> "DHT is already runing. New one not created.".equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void startJoinsTheRingOfTheBootstrapPeer() {
		ChordDHT other = startWithPeer(21020, 21030);
		waitFor(() -> text(main, R.id.textPredecessor).equals("Predecessor: " + other.getIdHexString()));
	}

	@Test
	public void startWithoutAPortAsksForOneAndStopsAfterIt() {
		launch(21040, 21040);
		// An empty port field is what gets "Port must be a number".
		setText(main, R.id.editMyPort, "");
		click(main, R.id.btnStart);
		waitFor(() -> "Port must be a number".equals(ShadowToast.getTextOfLatestToast()));
		click(main, R.id.btnStop);
		service.destroy();
		assertFalse(BCAService.isRunning());
	}

	@Test
	public void screensBeforeStartAskToStartTheService() {
		// The service is never started here.
		main = org.robolectric.Robolectric.buildActivity(BCAActivity.class).setup().get();
		for (int button : new int[] { R.id.btnSocial, R.id.btnProfile, R.id.btnFriends, R.id.btnDht }) {
			// Reset, so each button is checked by its own toast; no screen may open either.
			ShadowToast.reset();
			click(main, button);
			assertEquals("Start the service first", ShadowToast.getTextOfLatestToast());
			assertNull(shadowOf(main).getNextStartedActivity());
		}
	}
}
