/*
 * Drives the pay activity under Robolectric against a local PayServer. Each test installs
 * meta-data pointing at the server and launches the activity with an order intent. It then checks
 * the text found by walking the view tree and the result the activity finishes with. Server
 * answers are waited for by polling while idling the main looper, and timed steps are advanced
 * with idleFor instead of real delays. The @After hook destroys the activity before stopping the
 * server.
 */
package com.dalsaria.dangbeipaysdknew;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalsaria.dangbeipaysdknew.common.util.Signer;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import payserver.PayServer;

@RunWith(RobolectricTestRunner.class)
public class DalsaRiaPayActivityTest {
	/**
	 * A new server and activity per test, so orders and paid state never carry over between tests.
	 */
	PayServer server;
	Bundle metaData;
	ActivityController<DalsaRiaPayActivity> controller;

	@Before
	public void startServer() throws Exception {
		server = new PayServer();
		metaData = installGame(server.url());
	}

	@After
	public void stopServer() {
		// controller stays null when a test fails before launch, and in the signature test, which
		// never launches.
		if (controller != null) {
			controller.destroy();
		}
		server.stop();
	}

	/** Puts the vendor keys and the pay server into the application's meta-data, as a game's manifest does. */
	static Bundle installGame(String payServer) {
		Application app = RuntimeEnvironment.getApplication();
		Bundle metaData = new Bundle();
		metaData.putString("DALSARIA_APPKEY", "dalsaria-key");
		metaData.putString("APPKEY", "game-key");
		metaData.putString("PAY_SERVER", payServer);
		// getInternalMutablePackageInfo changes the package info that PackageManager calls return,
		// so the activity reads these keys as manifest meta-data.
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
				.applicationInfo.metaData = metaData;
		// Returning the same Bundle lets a test change a key before launch reads it, as
		// refusesAGameWithoutVendorKeys does.
		return metaData;
	}

	/**
	 * An order with every extra present; a test removes one to check refusal, and Pprice 6 is the
	 * amount the QR screens show.
	 */
	static Intent order() {
		return new Intent(RuntimeEnvironment.getApplication(), DalsaRiaPayActivity.class)
				.putExtra("PID", "p1").putExtra("Pname", "金币").putExtra("Pdesc", "100 金币")
				.putExtra("Pprice", "6").putExtra("Pchannel", "tv").putExtra("order", "game-order-1");
	}

	/** The texts on screen, one a line. */
	static String screen(View view) {
		// A TextView ends the walk at that node, and Buttons count as text since they are
		// TextViews; other leaf views add nothing.
		if (view instanceof TextView) {
			return ((TextView) view).getText() + "\n";
		}
		StringBuilder text = new StringBuilder();
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				text.append(screen(((ViewGroup) view).getChildAt(i)));
			}
		}
		return text.toString();
	}

	static String screen(Activity activity) {
		return screen(activity.getWindow().getDecorView());
	}

	static void await(BooleanSupplier done) throws InterruptedException {
		// At most 200 rounds of 50 ms, about 10 s of wall time, give the server's thread time to
		// answer, and each round runs the callbacks that were posted. The final assert fails the
		// test on timeout.
		for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(done.getAsBoolean());
	}

	DalsaRiaPayActivity launch(Intent intent) {
		// setup() runs create, start, postCreate, resume and visible, and the idle that follows
		// runs what those steps posted.
		controller = Robolectric.buildActivity(DalsaRiaPayActivity.class, intent).setup();
		shadowOf(Looper.getMainLooper()).idle();
		return controller.get();
	}

	DalsaRiaPayActivity choice() throws InterruptedException {
		DalsaRiaPayActivity activity = launch(order());
		await(() -> screen(activity).contains("请选择支付方式"));
		return activity;
	}

	/** Stays open until 3 s have passed, then finishes with RESULT_OK and back. */
	static Intent assertBackAfter3s(Activity activity, int back) {
		assertFalse(activity.isFinishing());
		// idleFor moves the main looper's clock 3 s ahead and runs the delayed messages due by
		// then, without waiting in real time.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertTrue(activity.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		assertEquals(back, shadowOf(activity).getResultIntent().getIntExtra("back", -1));
		return shadowOf(activity).getResultIntent();
	}

	void assertNoticeThenBack(Intent intent, String notice, int back) {
		DalsaRiaPayActivity activity = launch(intent);
		assertTrue(screen(activity).contains(notice));
		assertBackAfter3s(activity, back);
	}

	static View find(DalsaRiaPayActivity activity, String tag) {
		return activity.contentLayout.findViewWithTag(tag);
	}

	static void type(DalsaRiaPayActivity activity, String digits) {
		for (char digit : digits.toCharArray()) {
			// Keypad keys are found by view id: 1 to 9 by their own value and 0 by id 10. Id 11 is
			// the delete key pressed in paysBySms.
			activity.keypadLayout.findViewById(digit == '0' ? 10 : digit - '0').performClick();
		}
	}

	static void back(Activity activity) {
		// Calls onKeyDown directly instead of dispatching the event, so only the activity's own
		// key handling runs.
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void refusesAnOrderWithAMissingParameter() {
		// The back codes checked across these tests are 3 for bad order parameters, 5 for a bad
		// vendor key, 6 for no network, 1 for success and 0 for leaving from the choice screen.
		Intent intent = order();
		intent.removeExtra("Pprice");
		assertNoticeThenBack(intent, "订单信息获取失败，参数不正确...", 3);
	}

	@Test
	public void refusesAGameWithoutVendorKeys() {
		metaData.putString("DALSARIA_APPKEY", "");
		assertNoticeThenBack(order(), "VendorKey不正确", 5);
	}

	@Test
	public void refusesWhenThereIsNoNetwork() {
		ConnectivityManager manager = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
		// A null active network is what getActiveNetworkInfo reports when nothing is connected.
		shadowOf(manager).setActiveNetworkInfo(null);
		assertNoticeThenBack(order(), "网络连接超时，请查看网络状态", 6);
	}

	@Test
	public void takesTheOrderAndOffersTheWaysToPay() throws Exception {
		DalsaRiaPayActivity activity = choice();
		assertNotNull(activity.wechatQrDrawable);
		assertNotNull(activity.alipayQrDrawable);
		// The server's default is not to offer SMS, so only the WeChat and Alipay buttons exist,
		// and both QR drawables are already loaded when the choice shows.
		assertNotNull(find(activity, "mainButton0"));
		assertNotNull(find(activity, "mainButton1"));
		assertNull(find(activity, "mainButton2"));
	}

	void assertPaysByQr(int button, String title) throws Exception {
		DalsaRiaPayActivity activity = choice();
		// Read before the click, because the QR path must settle the same order number that
		// ordering created.
		String orderNo = activity.tradeNo;
		find(activity, "mainButton" + button).performClick();
		assertTrue(screen(activity).contains(title));
		assertTrue(screen(activity).contains("支付金额：6 元"));
		assertNotNull(((ImageView) find(activity, "erweima")).getDrawable());
		// Two real seconds while the server still reports unpaid prove the activity waits instead
		// of finishing; only after that is the order paid.
		Thread.sleep(2000);
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(activity.isFinishing());
		// pay is true only for an order the server created and has not yet marked paid.
		assertTrue(server.pay(orderNo));
		await(() -> screen(activity).contains("支付成功！正在为您跳转，请稍后..."));
		assertEquals(orderNo, assertBackAfter3s(activity, 1).getStringExtra("Out_trade_no"));
	}

	@Test
	public void paysByWeChatQr() throws Exception {
		assertPaysByQr(0, "微信扫码支付");
	}

	@Test
	public void paysByAlipayQr() throws Exception {
		assertPaysByQr(1, "支付宝扫码支付");
	}

	@Test
	public void paysBySms() throws Exception {
		// Makes the order answer offer SMS, which adds the third button, mainButton2.
		server.offerSms(true);
		DalsaRiaPayActivity activity = choice();
		String orderNo = activity.tradeNo;
		find(activity, "mainButton2").performClick();
		assertTrue(screen(activity).contains("短信支付"));
		TextView phone = (TextView) find(activity, "phoneNumber");
		// Twelve digits are typed but the field keeps 11, so digits past 11 are dropped. Key 11
		// then removes one, leaving 10.
		type(activity, "138001380009");
		assertEquals("13800138000", phone.getText().toString());
		activity.keypadLayout.findViewById(11).performClick();
		assertEquals("1380013800", phone.getText().toString());
		// A 10-digit number is refused with the same warning twice. Each warning is gone within 2
		// s, so the second refusal shows it anew.
		for (int i = 0; i < 2; i++) {
			activity.getCodeButton.performClick();
			assertTrue(screen(activity).contains("请输入11位以上的手机号"));
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
			assertFalse(screen(activity).contains("请输入11位以上的手机号"));
		}
		type(activity, "0");
		activity.getCodeButton.performClick();
		// An 11-digit number sends the SMS request, whose answer brings a new order number that
		// replaces tradeNo. The button then shows a numeric countdown.
		await(() -> !orderNo.equals(activity.tradeNo));
		await(() -> activity.getCodeButton.getText().toString().matches("[0-9]+"));
		type(activity, "1234");
		assertEquals("1234", ((TextView) find(activity, "yzm")).getText().toString());
		find(activity, "go").performClick();
		// Submitting the code before payment gets the server's not-paid answer, and the activity
		// is still open 3 s later. After pay, the same button succeeds.
		await(() -> screen(activity).contains("订单未支付"));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertFalse(activity.isFinishing());
		assertTrue(server.pay(activity.tradeNo));
		find(activity, "go").performClick();
		await(() -> screen(activity).contains("支付成功！正在为您跳转，请稍后..."));
		assertEquals(activity.tradeNo, assertBackAfter3s(activity, 1).getStringExtra("Out_trade_no"));
	}

	@Test
	public void backGoesToTheChoiceThenFinishes() throws Exception {
		server.offerSms(true);
		DalsaRiaPayActivity activity = choice();
		find(activity, "mainButton2").performClick();
		// With no number typed this only shows the warning, and the 2 s idle lets it clear before
		// back is pressed.
		activity.getCodeButton.performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		// Back from the SMS screen and from a QR screen both return to the choice with its buttons
		// rebuilt. Back at the choice finishes with back 0.
		back(activity);
		assertTrue(screen(activity).contains("请选择支付方式"));
		find(activity, "mainButton0").performClick();
		back(activity);
		assertTrue(screen(activity).contains("请选择支付方式"));
		assertNotNull(find(activity, "mainButton0"));
		back(activity);
		assertTrue(activity.isFinishing());
		assertEquals(0, shadowOf(activity).getResultIntent().getIntExtra("back", -1));
	}

	@Test
	public void signsWithTheZeroPaddedMd5Hex() {
		// MD5 of "abc". Its second byte is 01, so dropping zero padding would shorten the string
		// and fail this check.
		assertEquals("900150983cd24fb0d6963f7d28e17f72", Signer.sign("abc"));
	}
}
