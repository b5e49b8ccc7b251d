/*
 * Walks once through the pay screen and prints what it sees instead of asserting anything. It
 * installs the same meta-data and order the tests use, then waits for the choice screen. It lists
 * which of the three buttons exist, clicks the first and prints the screen again. The static
 * helpers come from DalsaRiaPayActivityTest, so changing installGame, order or screen changes this
 * output too.
 */
package com.dalsaria.dangbeipaysdknew;

import static com.dalsaria.dangbeipaysdknew.DalsaRiaPayActivityTest.await;
import static com.dalsaria.dangbeipaysdknew.DalsaRiaPayActivityTest.installGame;
import static com.dalsaria.dangbeipaysdknew.DalsaRiaPayActivityTest.order;
import static com.dalsaria.dangbeipaysdknew.DalsaRiaPayActivityTest.screen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import payserver.PayServer;

/** Plays the game: starts the pay server's stand-in and launches the pay screen with an order. */
@RunWith(RobolectricTestRunner.class)
public class PayDemo {

	@Test
	public void play() throws Exception {
		PayServer server = new PayServer();
		installGame(server.url());
		ActivityController<DalsaRiaPayActivity> controller = Robolectric.buildActivity(DalsaRiaPayActivity.class, order()).setup();
		DalsaRiaPayActivity activity = controller.get();
		// Unlike launch in the tests, no idle follows setup here, so this await's looper turns run
		// whatever the activity posted.
		await(() -> screen(activity).contains("请选择支付方式"));
		System.out.println("== choice screen ==\n" + screen(activity));
		String[] ways = {"WeChat", "Alipay", "SMS"};
		for (int i = 0; i < ways.length; i++) {
			if (activity.contentLayout.findViewWithTag("mainButton" + i) != null) {
				System.out.println("button " + i + ": " + ways[i]);
			}
		}
		// mainButton0 exists with the server's defaults, and no wait follows the click, so the
		// second print shows only what the click changed at once.
		activity.contentLayout.findViewWithTag("mainButton0").performClick();
		System.out.println("== after button 0 ==\n" + screen(activity));
		// The activity is destroyed while the server still answers, and the server stops last.
		controller.destroy();
		server.stop();
	}
}
