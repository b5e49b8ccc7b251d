/*
 * Runs a full-screen payment screen for a product described by the launching intent. onCreate
 * checks the manifest keys, the intent extras and the network, then a worker thread fetches an
 * order and two QR images from the pay server. After that the user picks WeChat QR, Alipay QR or
 * an SMS-code flow. Background threads (order loader, status pollers, SMS requests, countdown
 * timer) never touch views; they post codes 1, 2, 3 and 1001–1006 to the shared handler, which
 * updates the UI on the main thread. Fields such as tradeNo, payInfoList, isVpLayout, phoneNumber
 * and smsCode are shared between those threads and the listeners, so requestPayInfo must finish
 * before showPayChoice runs. Every exit goes through finishWithResult, which returns resultCode
 * under "back" together with the trade number.
 */
package com.dalsaria.dangbeipaysdknew;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.text.InputType;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dalsaria.dangbeipaysdknew.base.HttpClient;
import com.dalsaria.dangbeipaysdknew.base.Logger;
import com.dalsaria.dangbeipaysdknew.common.util.Codec;
import com.dalsaria.dangbeipaysdknew.common.util.DisplayUtil;
import com.dalsaria.dangbeipaysdknew.common.util.ImageLoader;
import com.dalsaria.dangbeipaysdknew.common.util.LayoutUtil;
import com.dalsaria.dangbeipaysdknew.common.util.QrImageView;
import com.dalsaria.dangbeipaysdknew.common.util.Signer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * NewApi lint is suppressed because the view code calls methods such as setAlpha and setScaleX
 * directly.
 */
@SuppressLint("NewApi")
public class DalsaRiaPayActivity extends Activity {
	/**
	 * Top-level content view; it holds contentLayout, plus titleText and the SMS hint text, which
	 * are added here rather than to contentLayout so that clearing the panel leaves them in place.
	 */
	RelativeLayout rootLayout;
	/**
	 * Panel for the current step; each step switch empties it and rebuilds its children.
	 */
	RelativeLayout contentLayout;
	TextView titleText;
	/**
	 * Captured in onCreate and used only by createNoticeView to size the notice box and its text.
	 */
	private int screenWidth, screenHeight, screenDensityDpi;
	/**
	 * Holds the most recently decoded asset; every decode reuses this field, so onDestroy can
	 * recycle only the last one.
	 */
	Bitmap bitmap;
	/**
	 * Passed to every decodeStream call; it is not assigned in this class, so the decoder receives
	 * null options.
	 */
	BitmapFactory.Options bitmapOptions;
	DisplayMetrics displayMetrics;
	AssetManager assets;
	RelativeLayout.LayoutParams contentLayoutParams;
	/**
	 * Result of requestPayInfo; element 0 carries alimg, wximg, ZhiFuJinE, ZhiFuNeiRong,
	 * DingDanHao, vpimg and error. The list is empty when the response could not be parsed.
	 */
	ArrayList<HashMap<String, Object>> payInfoList;
	private ImageView loadingImage;
	/**
	 * Indexed by the main button id in showPayChoice: 0 WeChat, 1 Alipay, 2 SMS; the third image
	 * is used only in the wide layout.
	 */
	private String[] buttonImages = {
			"dangbeipay_button_weicat.png", "dangbeipay_button_alipay.png",
			"dangbeipay_button_msg.png"
	};
	/**
	 * Downloaded by loadPayInfo and shown when button 1 is chosen; stays null if both download
	 * attempts fail.
	 */
	Drawable alipayQrDrawable = null;
	/**
	 * WeChat counterpart of alipayQrDrawable, shown when button 0 is chosen.
	 */
	Drawable wechatQrDrawable = null;
	private String wechatImageUrl = "";
	/**
	 * Read from manifest meta-data; both must be non-empty or onCreate stops with code 1005.
	 * dalsariaAppKey is also sent as dbkey and as the SMS user_no.
	 */
	private String dalsariaAppKey, appKey;
	/**
	 * Base for every endpoint; manifest meta-data PAY_SERVER overrides this default.
	 */
	private String payServer = "https://payments.example";
	/**
	 * Both pollers loop while this is true; onDestroy clears it.
	 */
	private boolean running = true;
	String pid = "";
	private String productName = "", price = "", productDesc = "", payChannel = "";
	String order = "";
	private String extra = "";
	/**
	 * Order number from the pay info response, later replaced by the SMS order number; pollers,
	 * SMS submit and the result intent all read it.
	 */
	String tradeNo = "";
	/**
	 * Set when any payment option is clicked; onKeyDown uses it to choose between returning to the
	 * choice screen and finishing.
	 */
	boolean paymentStarted = false;
	/**
	 * Set by a poller on a successful payment; onKeyDown reads it to decide whether dismissing a
	 * notice restores widgets.
	 */
	private boolean stateFlag = false;
	/**
	 * On-screen keypad; its child with id 1 (the "1" key) receives focus whenever an input field
	 * is clicked, so D-pad navigation lands on the keys.
	 */
	LinearLayout keypadLayout;
	/**
	 * Built one digit at a time by the keypad; the fields are refilled from these strings, so the
	 * digits survive a rebuild of the SMS view.
	 */
	private String phoneNumber = "", smsCode = "";
	/**
	 * Becomes true once a code request passes the length check; it decides which submit-button
	 * image is used when the SMS view is built.
	 */
	boolean submitEnabled = false;
	/**
	 * Counts down the code-request lockout; handler case 2 decrements it on the UI thread while
	 * the timer task reads it.
	 */
	int countdownSeconds;
	Button getCodeButton;
	TimerTask countdownTask;
	/**
	 * Keypad target: 0 types into the phone field and 1 into the code field. The inactive field is
	 * drawn at 0.5 alpha.
	 */
	int focusedInput = 0;
	/**
	 * Notice overlay currently shown, or null. While it is set, a second length warning is not
	 * added, and the back key removes the notice first.
	 */
	View noticeView = null;
	ArrayList<HashMap<String, Object>> payInfoCache;
	private String deviceModel = Build.MODEL;
	/**
	 * Appended to the user number or the trade number before Signer.sign in the SMS submit and the
	 * status query.
	 */
	private String signSalt = "YOUR_SIGN_SALT";
	/**
	 * Chosen from the server's vpimg field: true gives a 1500-wide panel with three buttons
	 * including SMS, false gives a 1200-wide panel with two.
	 */
	boolean isVpLayout = false;
	/**
	 * Set to 1 after a code request; handler cases 1001 and 1002 use it to pick which widgets to
	 * dim and where the failure text comes from.
	 */
	int smsSubmitted = 0;
	long startTime;
	/**
	 * Returned as "back": 0 back pressed, 1 success, 2 failure, 3 bad parameters, 5 missing key, 6
	 * no network.
	 */
	int resultCode = 0;

	/**
	 * The checks run in a fixed order (manifest keys, intent extras, network). Each failure posts
	 * its code and returns before the spinner or the worker thread starts.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before any content is set, which happens later here or
		// in the handler.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		DisplayUtil.init(this);
		startTime = SystemClock.currentThreadTimeMillis();
		displayMetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
		screenWidth = displayMetrics.widthPixels;
		screenHeight = displayMetrics.heightPixels;
		screenDensityDpi = displayMetrics.densityDpi;
		assets = getResources().getAssets();
		Intent intent = getIntent();
		// Every extra is optional here; a missing one keeps its "" default, and the emptiness
		// check below turns that into code 1003 (order and extra are not checked).
		if (intent != null && intent.getStringExtra("PID") != null) {
			pid = intent.getStringExtra("PID");
		}
		if (intent != null && intent.getStringExtra("Pname") != null) {
			productName = intent.getStringExtra("Pname");
		}
		if (intent != null && intent.getStringExtra("Pdesc") != null) {
			productDesc= intent.getStringExtra("Pdesc");
		}
		if (intent != null && intent.getStringExtra("Pprice") != null) {
			price =  intent.getStringExtra("Pprice");
		}
		if (intent != null && intent.getStringExtra("Pchannel") != null) {
			payChannel =  intent.getStringExtra("Pchannel");
		}
		if (intent != null && intent.getStringExtra("order") != null) {
			order =  intent.getStringExtra("order");
		}
		if (intent != null && intent.getStringExtra("extra") != null) {
			extra =  intent.getStringExtra("extra");
		}


		Logger.log(pid + "--" +  price  + "--" +  productName + "---" + productDesc + "----" + payChannel);
		rootLayout = new RelativeLayout(this);
		rootLayout.setGravity(Gravity.CENTER);
		contentLayout = new RelativeLayout(this);
		// isVpLayout still holds its initial false at this point, so this picks the 1200x800
		// panel; requestPayInfo recomputes contentLayoutParams once vpimg is known, and handler
		// case 1 applies them.
		if (isVpLayout) {
			contentLayoutParams = LayoutUtil.createParams(0, 0, 1500, 800, false);
		} else {
			contentLayoutParams = LayoutUtil.createParams(0, 0, 1200, 800, false);
		}
		contentLayout.setLayoutParams(contentLayoutParams);
		try {
			ApplicationInfo appInfo = this.getPackageManager()
					.getApplicationInfo(this.getPackageName(),PackageManager.GET_META_DATA);
			// The early returns below skip setContentView at the end of onCreate, which is why the
			// handler error cases attach contentLayout and call setContentView themselves.
			dalsariaAppKey = appInfo.metaData.getString("DALSARIA_APPKEY");
			appKey = appInfo.metaData.getString("APPKEY");
			payServer = appInfo.metaData.getString("PAY_SERVER", payServer);

			if(TextUtils.isEmpty(dalsariaAppKey) || TextUtils.isEmpty(appKey)){
				Message msg = new Message();
				msg.what = 1005;
				handler.sendMessage(msg);
				return;
			}
		} catch (PackageManager.NameNotFoundException e) {
			Toast.makeText(this, "Vendorkey is null", Toast.LENGTH_SHORT).show();
		}

		// Product id, name, price, description and channel are all required; an empty value ends
		// the flow with resultCode 3 after the 3-second notice.
		if(TextUtils.isEmpty(pid) || TextUtils.isEmpty(productName)||TextUtils.isEmpty(price)
				||TextUtils.isEmpty(productDesc)||TextUtils.isEmpty(payChannel)){

			Message msg = new Message();
			msg.what = 1003;
			handler.sendMessage(msg);
			return;
		}

		if(!ImageLoader.isNetworkAvailable(this)){
			Message msg = new Message();
			msg.what = 1006;
			handler.sendMessage(msg);
			return;
		}
		// Adds the spinner into contentLayout and contentLayout into rootLayout, so the screen has
		// content before the worker finishes.
		showLoading();

		// Network calls run off the UI thread. Code 1 is posted even when loadPayInfo returns
		// early on an empty list.
		new Thread() {
			public void run() {
				// Gives this worker thread a message queue; the thread never calls Looper.loop.
				// The shared handler was created on the UI thread, so code 1 is still handled
				// there.
				Looper.prepare();
				//获取支付信息并下载二维码
				loadPayInfo();
				Message message = new Message();
				message.what = 1;
				handler.sendMessage(message);
			};
		}.start();
		// Runs right after the thread starts, without waiting for it, so the spinner shows while
		// the order loads.
		setContentView(rootLayout);
		Logger.log("耗时 " + (SystemClock.currentThreadTimeMillis() - startTime) + "ms");

		
	}

	/**
	 * Runs on the worker thread. It requests the order, stores the trade number and downloads both
	 * QR images, trying each download a second time when the first returns null.
	 */
	private void loadPayInfo() {

		String deviceID = Signer.getDeviceId(this);
		String versionName = Signer.getVersionName(this);

		payInfoList = requestPayInfo(pid, productName, price, productDesc, payChannel,order,extra,"1.5",deviceID,versionName);

		// An empty list means the response did not parse; returning leaves both QR drawables null.
		if (payInfoList.size() < 1) {
			Logger.log("getPayInfo return data is null " + payInfoList.size() + "");
			return;
		}

		Logger.log("reList.get(0) = " + payInfoList.get(0) + ",DingDanHao=" + tradeNo);
		String aliURL = payInfoList.get(0).get("alimg").toString();
		// The server's Out_trade_no becomes tradeNo for the pollers and the result intent; the log
		// line above runs first and so prints the earlier value.
		tradeNo = payInfoList.get(0).get("DingDanHao").toString();
		alipayQrDrawable = ImageLoader.loadDrawable(aliURL);
		if (alipayQrDrawable == null) {
			alipayQrDrawable = ImageLoader.loadDrawable(aliURL);
		}
		wechatImageUrl = payInfoList.get(0).get("wximg").toString();
		Logger.logWithTag("dbei", "wxURL = " + wechatImageUrl);
		wechatQrDrawable = ImageLoader.loadDrawable(wechatImageUrl);
		if (wechatQrDrawable == null) {
			wechatQrDrawable = ImageLoader.loadDrawable(wechatImageUrl);
		}
	}

	/**
	 * A field initializer runs on the UI thread while the activity is constructed, binding this
	 * handler to the main looper. Codes: 1 show choice, 2 countdown tick, 3 countdown end, 1001
	 * success, 1002 failure, 1003/1005/1006 fatal notices. Other values, such as 0 or 9999 from a
	 * poller, match no case and do nothing.
	 */
	Handler handler = new Handler() {

		public void handleMessage(Message msg) {
			Logger.log("msg.what = " + msg.what);
			switch (msg.what) {
			// Order loaded: the panel gets a rounded dark background, then the choice buttons are
			// built.
			case 1:
				int strokeWidth = 0; 
				int roundRadius = 30; 
				int strokeColor = 0; 
				int color = Color.parseColor("#2D3444");
				GradientDrawable gd = new GradientDrawable();
				gd.setColor(color);
				gd.setCornerRadius(roundRadius);
				gd.setStroke(strokeWidth, strokeColor);

				// Re-applied because requestPayInfo may have replaced contentLayoutParams with the
				// wide 1500x800 version on the worker thread.
				contentLayout.setLayoutParams(contentLayoutParams);
				contentLayout.setBackgroundDrawable(gd);

				showPayChoice();
				break;

			case 2:
				// Shows the value, then decrements it. Starting from 30 the button reads 30, 29 …
				// 1; the timer task then sees 0 on its next run and posts code 3 instead.
				getCodeButton.setText(String.valueOf(countdownSeconds));
				countdownSeconds--;
				break;

			// Success: the dimmed widget set depends on whether the SMS flow was used. The check
			// notice shows, and the activity finishes with code 1 three seconds later.
			case 1001:
				String noticeStr1 = "支付成功！正在为您跳转，请稍后...";
				resultCode = 1;
				if (smsSubmitted > 0) {
					dimPayWidgets();
				} else {
					dimQrWidgets();
				}
				contentLayout.addView(createNoticeView(1, noticeStr1));
				Handler handler = new Handler();
				Runnable r = new Runnable() {
					public void run() {
						finishWithResult(resultCode);
					}
				};
				handler.postDelayed(r, 3000);
				break;
			// Failure: in the SMS flow the notice text is replaced by the server's info string
			// from msg.obj, and the user can retry once the notice clears; in the QR flow the
			// activity finishes with code 2 after 3 s. The pollers here post only 1001 or 9999, so
			// this code comes from submitSmsCode.
			case 1002:
				String noticeStr2 = "支付失败！请稍后再试...";
				resultCode = 2;
				if (smsSubmitted > 0) {
					dimPayWidgets();
					noticeStr2 = msg.obj.toString();
				} else {
					dimQrWidgets();
					Handler handler1 = new Handler();
					Runnable r1 = new Runnable() {
						public void run() {
							finishWithResult(resultCode);
						}
					};
					handler1.postDelayed(r1, 3000);
				}
				// Stored in noticeView so that both the back key and the delayed runnable below
				// can remove it, whichever comes first; the null check inside keeps them from
				// restoring twice.
				noticeView = createNoticeView(2, noticeStr2);
				contentLayout.addView(noticeView);
				Handler handler2 = new Handler();
				Runnable r2 = new Runnable() {
					public void run() {
						if (noticeView != null) {
							contentLayout.removeView(noticeView);
							noticeView = null;
							restoreWidgets();
						}
					}
				};
				handler2.postDelayed(r2, 3000);
				break;
			// Parameter failure: onCreate returned before setContentView, so the error notice is
			// attached and shown here, and the activity finishes with code 3 after 3 s.
			case 1003:

				String noticeStr3 = "订单信息获取失败，参数不正确...";
				if (rootLayout != null) {
					rootLayout.removeAllViews();
				}
				resultCode = 3;
				contentLayout.addView(createNoticeView(3, noticeStr3));
				rootLayout.addView(contentLayout);
				setContentView(rootLayout);
				Handler handler3 = new Handler();
				Runnable r3 = new Runnable() {
					public void run() {
						finishWithResult(resultCode);
					}
				};
				handler3.postDelayed(r3, 3000);
				break;
			// Missing vendor key: same pattern as 1003, finishing with code 5.
			case 1005:

				String noticeStr5 = "VendorKey不正确";
				resultCode = 5;
				contentLayout.addView(createNoticeView(5, noticeStr5));
				rootLayout.addView(contentLayout);
				setContentView(rootLayout);
				Handler handler5 = new Handler();
				Runnable r5 = new Runnable() {
					public void run() {
						finishWithResult(resultCode);
					}
				};
				handler5.postDelayed(r5, 3000);

				break;
			case 1006:

				String noticeStr6 = "网络连接超时，请查看网络状态";
				resultCode = 6;
				// Type 5 gets the cross icon, because createNoticeView shows the check only for
				// type 1.
				contentLayout.addView(createNoticeView(5, noticeStr6));
				rootLayout.addView(contentLayout);
				setContentView(rootLayout);
				Handler handler6 = new Handler();
				Runnable r6 = new Runnable() {
					public void run() {
						finishWithResult(resultCode);
					}
				};
				handler6.postDelayed(r6, 3000);


				break;
			// Countdown over: the request-code button becomes focusable again and gets its
			// original text and image back.
			case 3:
				getCodeButton.setFocusable(true);
				getCodeButton.setText("请求验证码");
				try {
					bitmap = BitmapFactory.decodeStream(assets.open("dangbeipay_getyzm.png"), null, bitmapOptions);
					getCodeButton.setBackgroundDrawable(new BitmapDrawable(bitmap));
				} catch (IOException e) {
					e.printStackTrace();
				}
				break;
			}
		}
	};

	/**
	 * Builds the loading spinner: a 300x300 image inside the panel (x 450, or 600 in the wide
	 * layout) that turns once every 2 s around its own centre, forever, at constant speed.
	 */
	private void showLoading() {
		loadingImage = new ImageView(this);
		if (isVpLayout) {
			loadingImage.setLayoutParams(LayoutUtil.createParams(600, 250, 300, 300, true));
		} else {
			loadingImage.setLayoutParams(LayoutUtil.createParams(450, 250, 300, 300, true));
		}
		try {
			bitmap = BitmapFactory.decodeStream(assets.open("dangbeipay_loading.png"), null, bitmapOptions);
			loadingImage.setBackgroundDrawable(new BitmapDrawable(bitmap));
		} catch (IOException e) {
			e.printStackTrace();
		}

		RotateAnimation rotate = new RotateAnimation(0f, +360f,
				Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF,
				0.5f);
		rotate.setDuration(2000);
		rotate.setRepeatCount(Animation.INFINITE);
		rotate.setInterpolator(new LinearInterpolator());
		loadingImage.startAnimation(rotate);
		contentLayout.addView(loadingImage);
		// Attaches the panel to rootLayout; onCreate then sets rootLayout as the content view.
		rootLayout.addView(contentLayout);
	}

	/**
	 * Rebuilds the choice screen from scratch. It empties both layouts, adds two or three image
	 * buttons whose id equals their index, then re-adds the panel and a new titleText. It is
	 * called from handler case 1 and when back is pressed inside a payment step.
	 */
	final void showPayChoice() {
		if (rootLayout != null) {
			rootLayout.removeAllViews();
		}
		if (contentLayout != null) {
			contentLayout.removeAllViews();
		}
		if (loadingImage != null) {
			loadingImage.setVisibility(View.GONE);
		}

		int maxButtons;
		if (isVpLayout) {
			maxButtons = 3;
		} else {
			maxButtons = 2;
		}

		// Each button id doubles as the index into buttonImages and as the choice tested in
		// onClick.
		for (int i = 0; i < maxButtons; i++) {
			RelativeLayout.LayoutParams lbtns = null;
			ImageButton ib = new ImageButton(this);
			// Tags mainButton0..2 let onKeyDown find the buttons again to restore their
			// focusability.
			ib.setTag("mainButton" + i);
			ib.setId(i);
			ib.setBackgroundColor(Color.parseColor("#00000000"));
			ib.setScaleType(ImageView.ScaleType.FIT_CENTER);
			// Wide layout puts three 430-wide buttons at x 80, 540 and 1000; the narrow layout
			// puts two at x 150 and 640.
			if (isVpLayout) {
				switch (i) {
				case 0:
					lbtns = LayoutUtil.createParams(80, 150, 430, 550, true);
					break;
				case 1:
					lbtns = LayoutUtil.createParams(540, 150, 430, 550, true);
					break;
				case 2:
					lbtns = LayoutUtil.createParams(1000, 150, 430, 550, true);
					break;
				}
			} else {
				switch (i) {
				case 0:
					lbtns = LayoutUtil.createParams(150, 150, 430, 550, true);
					break;
				case 1:
					lbtns = LayoutUtil.createParams(640, 150, 430, 550, true);
					break;
				case 2:
					lbtns = LayoutUtil.createParams(1000, 150, 430, 550, true);
					break;
				}
			}
			ib.setLayoutParams(lbtns);
			try {
				bitmap = BitmapFactory.decodeStream(assets.open(buttonImages[i]), null, bitmapOptions);
				ib.setImageDrawable(new BitmapDrawable(bitmap));
			} catch (IOException e) {
				e.printStackTrace();
			}
			contentLayout.addView(ib);
			// The focused button gets the highlight frame and a 1.1 scale; losing focus restores a
			// transparent background and normal size.
			ib.setOnFocusChangeListener(new OnFocusChangeListener() {

				@Override
				public void onFocusChange(View v, boolean hasFocus) {
					if (hasFocus) {
						try {
							bitmap = BitmapFactory.decodeStream(assets.open("dangbeipay_focuse.png"), null, bitmapOptions);
						} catch (IOException e) {
							e.printStackTrace();
						}
						v.setBackgroundDrawable(new BitmapDrawable(bitmap));
						v.clearAnimation();
						v.setScaleX(1.1f);
						v.setScaleY(1.1f);
					} else {
						v.setBackgroundColor(Color.parseColor("#00000000"));
						v.clearAnimation();
						v.setScaleX(1.0f);
						v.setScaleY(1.0f);
					}
				}
			});
			// The first button takes initial focus so D-pad navigation starts there.
			if (i == 0) {
				ib.requestFocus();
			}
			// Replaces the panel with the chosen payment step; titleText stays because it lives in
			// rootLayout.
			ib.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(final View v) {
					if (contentLayout != null) {
						contentLayout.removeAllViews();
					}
					TextView zhifuTextView = new TextView(DalsaRiaPayActivity.this);
					zhifuTextView.setTextColor(Color.parseColor("#ffffff"));
					zhifuTextView.setTextSize(DisplayUtil.scale(40)
							/ displayMetrics.scaledDensity);
					zhifuTextView.setTag("ZhiFuJinE");
					// The label starts with a 5-character prefix, so the orange span runs from
					// index 5 to 5 plus the amount's length; for an amount "6.00" it covers
					// indexes 5 to 9 and leaves " 元" white.
					SpannableStringBuilder ssb = new SpannableStringBuilder(
							"支付金额：" + payInfoList.get(0).get("ZhiFuJinE").toString() + " 元");
					ForegroundColorSpan fcs = new ForegroundColorSpan(
							Color.parseColor("#ff8a00"));
					ssb.setSpan(
							fcs,
							5,
							5 + payInfoList.get(0).get("ZhiFuJinE").toString()
									.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					zhifuTextView.setText(ssb);

					int strokeWidth1 = 0; 
					int roundRadius1 = 80; 
					int strokeColor1 = 0; 
					int color1 = Color.parseColor("#1e2430");
					GradientDrawable gd1 = new GradientDrawable();
					gd1.setColor(color1);
					gd1.setCornerRadius(roundRadius1);
					gd1.setStroke(strokeWidth1, strokeColor1);

					zhifuTextView.setGravity(Gravity.CENTER);
					zhifuTextView.setBackgroundDrawable(gd1);

					// Id 0 shows the WeChat QR image with the amount below it, centred for the
					// panel width (x 520 wide, 380 narrow).
					if (v.getId() == 0) {
						QrImageView qrimv = new QrImageView(
								DalsaRiaPayActivity.this);
						qrimv.setTag("erweima");
						qrimv.setBackgroundColor(Color.parseColor("#ffffff"));
						if (isVpLayout) {
							qrimv.setLayoutParams(LayoutUtil.createParams(520, 160, 450,
									450, true));
							zhifuTextView.setLayoutParams(LayoutUtil.createParams(500,
									670, 500, 75, true));
						} else {
							qrimv.setLayoutParams(LayoutUtil.createParams(380, 160, 450,
									450, true));
							zhifuTextView.setLayoutParams(LayoutUtil.createParams(360,
									670, 500, 75, true));
						}
						qrimv.setImageDrawable(wechatQrDrawable);
						// The QR image fades in over 700 ms.
						AlphaAnimation alphaAnimation = new AlphaAnimation(0,
								1);
						alphaAnimation.setDuration(700);
						qrimv.startAnimation(alphaAnimation);
						titleText.setText("微信扫码支付");
						contentLayout.addView(qrimv);
						contentLayout.addView(zhifuTextView);
					}
					// Id 1 shows the Alipay QR image with the same geometry.
					if (v.getId() == 1) {
						QrImageView qrimv = new QrImageView(
								DalsaRiaPayActivity.this);
						qrimv.setBackgroundColor(Color.parseColor("#ffffff"));
						qrimv.setTag("erweima");
						if (isVpLayout) {
							qrimv.setLayoutParams(LayoutUtil.createParams(520, 160, 450,
									450, true));
							zhifuTextView.setLayoutParams(LayoutUtil.createParams(500,
									670, 500, 75, true));
						} else {
							qrimv.setLayoutParams(LayoutUtil.createParams(380, 160, 450,
									450, true));
							zhifuTextView.setLayoutParams(LayoutUtil.createParams(360,
									670, 500, 75, true));
						}
						qrimv.setImageDrawable(alipayQrDrawable);
						AlphaAnimation alphaAnimation = new AlphaAnimation(0,
								1);
						alphaAnimation.setDuration(700);
						qrimv.startAnimation(alphaAnimation);
						titleText.setText("支付宝扫码支付");
						contentLayout.addView(qrimv);
						contentLayout.addView(zhifuTextView);
					}
					if (v.getId() == 2) {
						showSmsPayView();
					}

					// Starts status polling for the chosen QR method; the pollThread field keeps
					// only the newest poller.
					if (v.getId() == 0) {
						pollThread = new WeChatPayPoller(this);
						pollThread.start();
					}
					if (v.getId() == 1) {
						pollThread = new AliPayPoller(this);
						pollThread.start();
					}
					// Set for all three options, so the back key now returns to the choice screen
					// instead of finishing.
					paymentStarted = true;
				}
			});
		}
		rootLayout.addView(contentLayout);
		RelativeLayout.LayoutParams lb = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		// Created after the buttons but read by their click listeners at click time, so the
		// listeners always see this instance.
		titleText = new TextView(this);
		titleText.setGravity(Gravity.CENTER);
		titleText.setText("请选择支付方式");
		titleText.setTextSize(DisplayUtil.scale(48)
				/ displayMetrics.scaledDensity);
		titleText.setLayoutParams(lb);
		titleText.setTextColor(Color.parseColor("#ffffff"));
		if (isVpLayout) {
			titleText.setLayoutParams(LayoutUtil.createParams(520, 20, 500, 75, true));
		} else {
			titleText.setLayoutParams(LayoutUtil.createParams(350, 20, 500, 75, true));
		}

		// Added to rootLayout after the panel, so it draws above it.
		rootLayout.addView(titleText);
	}

	/**
	 * Builds the SMS payment screen: a separator, the amount, phone and code fields, a hint, the
	 * request-code and submit buttons, and a 3x3+2 keypad. The fields, their alphas and the
	 * submit-button image are set from phoneNumber, smsCode, focusedInput and submitEnabled, so a
	 * rebuild keeps the user's progress.
	 */
	final void showSmsPayView() {
		if (contentLayout != null) {
			contentLayout.removeAllViews();
		}
		if (titleText != null) {
			titleText.setText("短信支付");
			titleText.setLayoutParams(LayoutUtil.createParams(480, 20, 500, 75, true));
		}

		final ImageView ttlLine = new ImageView(this);
		RelativeLayout.LayoutParams lvt = LayoutUtil.createParams(100, 130, 1300, 2, true);
		try {
			bitmap = BitmapFactory.decodeStream(assets.open("dangbeipay_xian.png"), null, bitmapOptions);
			ttlLine.setBackgroundDrawable(new BitmapDrawable(bitmap));
		} catch (IOException e) {
			e.printStackTrace();
		}
		ttlLine.setLayoutParams(lvt);

		contentLayout.addView(ttlLine);

		final TextView ttlTextView = new TextView(this);
		ttlTextView.setTag("ZhiFuJinE");
		ttlTextView.setTextColor(Color.parseColor("#ffffff"));
		ttlTextView.setTextSize(DisplayUtil.scale(48)
				/ displayMetrics.scaledDensity);
		SpannableStringBuilder ssb = new SpannableStringBuilder("支付金额："
				+ payInfoList.get(0).get("ZhiFuJinE").toString() + " 元");
		ForegroundColorSpan fcs = new ForegroundColorSpan(
				Color.parseColor("#ff8a00"));
		ssb.setSpan(fcs, 5, 5 + payInfoList.get(0).get("ZhiFuJinE").toString()
				.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		ttlTextView.setText(ssb);
		ttlTextView.setLayoutParams(LayoutUtil.createParams(180, 180, 500, 75,
				true));
		contentLayout.addView(ttlTextView);

		final EditText inputPhoneNumber = new EditText(this);
		inputPhoneNumber.setTag("phoneNumber");
		// TYPE_NULL keeps the soft keyboard away; digits arrive only through the keypad listeners,
		// which append to phoneNumber and rewrite the field.
		inputPhoneNumber.setInputType(InputType.TYPE_NULL);
		inputPhoneNumber.setHint(" 请输入手机号");
		inputPhoneNumber.setText(phoneNumber);
		inputPhoneNumber.setLayoutParams(LayoutUtil.createParams(160, 300, 550,
				115, true));
		inputPhoneNumber.setTextSize(DisplayUtil.scale(30)
				/ displayMetrics.scaledDensity);
		try {
			bitmap = BitmapFactory.decodeStream(assets.open("dangbeipay_edit_on.png"), null, bitmapOptions);
			inputPhoneNumber.setBackgroundDrawable(new BitmapDrawable(bitmap));
		} catch (IOException e) {
			e.printStackTrace();
		}
		inputPhoneNumber.setPadding(20, 0, 0, 0);
		contentLayout.addView(inputPhoneNumber);
		inputPhoneNumber.setOnFocusChangeListener(new OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					try {
						bitmap = BitmapFactory.decodeStream(assets.open("dangbeipay_edit_on.png"), null, bitmapOptions);
						inputPhoneNumber.setBackgroundDrawable(new BitmapDrawable(bitmap));
					} catch (IOException e) {
						e.printStackTrace();
					}
				} else {
					try {
						bitmap = BitmapFactory.decodeStream(assets.open("dangbeipay_edit.png"), null, bitmapOptions);
						inputPhoneNumber.setBackgroundDrawable(new BitmapDrawable(bitmap));
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		});
		// Clicking the phone field moves focus to the "1" key and makes the phone field the keypad
		// target, drawn at full alpha with the code field at 0.5.
		inputPhoneNumber.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				keypadLayout.findViewById(1).requestFocus();
				focusedInput = 0;
				if (focusedInput == 0) {
					contentLayout.findViewWithTag("yzm").setAlpha(0.5f);
					contentLayout.findViewWithTag("phoneNumber")
							.setAlpha(1.0f);
				} else {
					contentLayout.findViewWithTag("yzm").setAlpha(1.0f);
					contentLayout.findViewWithTag("phoneNumber")
							.setAlpha(0.5f);
				}
			}
		});

		final EditText inputYZM = new EditText(this);
		inputYZM.setTag("yzm");
		inputYZM.setHint(" 请输入验证码");
		inputYZM.setInputType(InputType.TYPE_NULL);
		inputYZM.setPadding(20, 0, 0, 0);
		inputYZM.setText(smsCode);
		inputYZM.setLayoutParams(LayoutUtil.createParams(160, 420, 550, 120,
				true));
		inputYZM.setTextSize(DisplayUtil.scale(30)
				/ displayMetrics.scaledDensity);
		try {
			bitmap = BitmapFactory.decodeStream(assets.open("dangbeipay_edit.png"), null, bitmapOptions);
			inputYZM.setBackgroundDrawable(new BitmapDrawable(bitmap));
		} catch (IOException e) {
			e.printStackTrace();
		}


		contentLayout.addView(inputYZM);
		// The starting alphas mirror focusedInput, so a rebuilt view highlights the field that was
		// active before.
		if (focusedInput == 0) {
			inputYZM.setAlpha(0.5f);
			inputPhoneNumber.setAlpha(1.0f);
		} else {
			inputYZM.setAlpha(1.0f);
			inputPhoneNumber.setAlpha(0.5f);
		}
		inputYZM.setOnFocusChangeListener(new OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					try {
						bitmap = BitmapFactory.decodeStream(assets.open("dangbeipay_edit_on.png"), null, bitmapOptions);
						v.setBackgroundDrawable(new BitmapDrawable(bitmap));
					} catch (IOException e) {
						e.printStackTrace();
					}
				} else {
					try {
						bitmap = BitmapFactory.decodeStream(assets.open("dangbeipay_edit.png"), null, bitmapOptions);
						v.setBackgroundDrawable(new BitmapDrawable(bitmap));
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		});
		// Clicking the code field does the same as the phone field but selects target 1.
		inputYZM.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				keypadLayout.findViewById(1).requestFocus();
				focusedInput = 1;
				if (focusedInput == 0) {
					contentLayout.findViewWithTag("yzm").setAlpha(0.5f);
					contentLayout.findViewWithTag("phoneNumber")
							.setAlpha(1.0f);
				} else {
					contentLayout.findViewWithTag("yzm").setAlpha(1.0f);
					contentLayout.findViewWithTag("phoneNumber")
							.setAlpha(0.5f);
				}
			}
		});


		TextView title = new TextView(this);
		title.setTag("title");
		title.setTextSize(DisplayUtil.scale(34)
				/ displayMetrics.scaledDensity);
		title.setText("短信验证码可能与实际游戏名称不同，请放心充值");
		title.setTextColor(Color.parseColor("#c1c3c8"));
		title.setLayoutParams(LayoutUtil.createParams(170, 560, 800, 120,
				true));
		// Added to rootLayout, so clearing the panel leaves it; only showPayChoice removes it,
		// when it clears rootLayout.
		rootLayout.addView(title);

		// Kept in a field so that handler cases 2 and 3 can change its text and image during the
		// countdown.
		getCodeButton = new Button(this);
		getCodeButton.setTag("getYzm");
		getCodeButton.setText("请求验证码");
		getCodeButton.setPadding(0, 1, 0, 0);
		try {
			bitmap= BitmapFactory.decodeStream(assets.open("dangbeipay_getyzm.png"), null, bitmapOptions);
			getCodeButton.setBackgroundDrawable(new BitmapDrawable(bitmap));
		} catch (IOException e) {
			e.printStackTrace();
		}

		getCodeButton.setTextSize(DisplayUtil.scale(30)
				/ displayMetrics.scaledDensity);
		getCodeButton.setLayoutParams(LayoutUtil.createParams(710, 300, 250, 120,
				true));
		getCodeButton.setTextColor(Color.parseColor("#ffffff"));
		contentLayout.addView(getCodeButton);
		getCodeButton.setOnFocusChangeListener(new OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					try {
						bitmap= BitmapFactory.decodeStream(assets.open("dangbeipay_getyzm_on.png"), null, bitmapOptions);
						v.setBackgroundDrawable(new BitmapDrawable(bitmap));
					} catch (IOException e) {
						e.printStackTrace();
					}
				} else {
					try {
						bitmap= BitmapFactory.decodeStream(assets.open("dangbeipay_getyzm.png"), null, bitmapOptions);
						v.setBackgroundDrawable(new BitmapDrawable(bitmap));
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		});
		final Button go = new Button(this);
		go.setTag("go");
		go.setText("提交"); 
		go.setPadding(0, 1, 0, 0);
		// The submit button looks gray until a code request has passed validation;
		// setFocusable(false) below also keeps D-pad focus off it until then.
		if (!submitEnabled) {
			try {
				bitmap = BitmapFactory.decodeStream(assets.open("dangbeipay_gray.png"), null, bitmapOptions);
				go.setBackgroundDrawable(new BitmapDrawable(bitmap));
			} catch (IOException e) {
				e.printStackTrace();
			}
		} else {
			try {
				bitmap = BitmapFactory.decodeStream(assets.open("dangbeipay_go.png"), null, bitmapOptions);
				go.setBackgroundDrawable(new BitmapDrawable(bitmap));
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		go.setFocusable(false);
		go.setGravity(Gravity.CENTER);
		go.setTextSize(DisplayUtil.scale(30)
				/ displayMetrics.scaledDensity);
		go.setLayoutParams(LayoutUtil.createParams(710, 420, 250, 115, true));
		go.setTextColor(Color.parseColor("#ffffff"));
		contentLayout.addView(go);
		go.setOnFocusChangeListener(new OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					try {
						bitmap= BitmapFactory.decodeStream(assets.open("dangbeipay_go_on.png"), null, bitmapOptions);
						v.setBackgroundDrawable(new BitmapDrawable(bitmap));
					} catch (IOException e) {
						e.printStackTrace();
					}
				} else {
					try {
						bitmap= BitmapFactory.decodeStream(assets.open("dangbeipay_go.png"), null, bitmapOptions);
						v.setBackgroundDrawable(new BitmapDrawable(bitmap));
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		});
		// Submits the typed code on a worker thread, reading the shared fields when the thread
		// runs.
		go.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				new SmsSendThread(this).start();
			}
		});
		// Request-code click. A phone number shorter than 11 characters shows a warning notice for
		// 2 s and stops; the keypad caps the field at 11, so only exactly 11 digits passes. For
		// example, 10 digits shows the warning and starts no countdown.
		getCodeButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(final View v) {
				if (inputPhoneNumber.getText().toString().length() < 11) {
					if (noticeView == null) {
						noticeView = createNoticeView(2, "请输入11位以上的手机号");
						contentLayout.addView(noticeView);
						dimPayWidgets();
					}
					Handler handler = new Handler();
					Runnable r = new Runnable() {
						public void run() {
							if (noticeView != null) {
								contentLayout.removeView(noticeView);
								noticeView = null;
								restoreWidgets();
							}
						}
					};
					handler.postDelayed(r, 2000);
					return;
				}
				// Validation passed: submit becomes focusable and this button stops being
				// focusable. The keypad target switches to the code field, and smsSubmitted marks
				// the SMS flow for the result handling.
				submitEnabled = true;
				go.setFocusable(true);
				getCodeButton.setFocusable(false);
				try {
					bitmap= BitmapFactory.decodeStream(assets.open("dangbeipay_go.png"), null, bitmapOptions);
					go.setBackgroundDrawable(new BitmapDrawable(bitmap));
				} catch (IOException e) {
					e.printStackTrace();
				}
				keypadLayout.findViewById(1).requestFocus();
				focusedInput = 1;
				smsSubmitted = 1;
				if (focusedInput == 0) {
					inputYZM.setAlpha(0.5f);
				} else {
					inputPhoneNumber.setAlpha(0.5f);
					inputYZM.setAlpha(1.0f);
				}
				try {
					bitmap = BitmapFactory.decodeStream(assets.open("dangbeipay_gray.png"), null, bitmapOptions);
					v.setBackgroundDrawable(new BitmapDrawable(bitmap));
				} catch (IOException e) {
					e.printStackTrace();
				}
				// Any earlier countdown task is cancelled so that two tasks never drive the shared
				// counter; a new Timer is made on every click. The task fires immediately and then
				// every second.
				countdownSeconds = 30;
				Timer countdownTimer = new Timer();
				if (countdownTask != null) {
					countdownTask.cancel();
				}
				countdownTask = new TimerTask() {

					@Override
					public void run() {
						Message msg = new Message();
						if (countdownSeconds > 0) {
							msg.what = 2;
							handler.sendMessage(msg);
						} else {
							msg.what = 3;
							handler.sendMessage(msg);
							cancel();
						}
					}
				};
				countdownTimer.schedule(countdownTask, 0, 1000);

				// Requests the SMS order in the background; that thread replaces tradeNo with the
				// SMS order number.
				new SmsCodeThread(this).start();
			}
		});
		int keypadStrokeWidth = 0; 
		int keypadRoundRadius = 10; 
		int keypadStrokeColor = 0; 
		int keypadColor = Color.parseColor("#3B4252");
		GradientDrawable gdNP = new GradientDrawable();
		gdNP.setColor(keypadColor);
		gdNP.setCornerRadius(keypadRoundRadius);
		gdNP.setStroke(keypadStrokeWidth, keypadStrokeColor);

		int buttonStrokeWidth = 0; 
		int buttonRoundRadius = 10; 
		int buttonStrokeColor = 0; 
		int buttonColor = Color.parseColor("#ffffff"); 
		int buttonFocusColor = Color.parseColor("#FA870A");
		GradientDrawable gdB = new GradientDrawable();
		gdB.setColor(buttonColor);
		gdB.setCornerRadius(buttonRoundRadius);
		gdB.setStroke(buttonStrokeWidth, buttonStrokeColor);
		GradientDrawable gdBF = new GradientDrawable();
		gdBF.setColor(buttonFocusColor);
		gdBF.setCornerRadius(buttonRoundRadius);
		gdBF.setStroke(buttonStrokeWidth, buttonStrokeColor);

		// The keypad box is 300x400 in design units at x 980. Each key is a third of its resulting
		// pixel width minus 12, with 3 px margins: if the width came out as 300 px, each key would
		// be 88 px square.
		keypadLayout = new LinearLayout(this);
		keypadLayout.setTag("r_key");
		RelativeLayout.LayoutParams layoutKeypad = LayoutUtil.createParams(980,
				300, 300, 400, true);
		keypadLayout.setLayoutParams(layoutKeypad);
		// Read back after setLayoutParams, so the width is the value produced by createParams.
		ViewGroup.LayoutParams lvp = keypadLayout.getLayoutParams();
		LinearLayout.LayoutParams numberButtonsParams = new LinearLayout.LayoutParams(
				lvp.width / 3 - 12, lvp.width / 3 - 12);
		numberButtonsParams.setMargins(3, 3, 3, 3);
		keypadLayout.setGravity(Gravity.CENTER);
		keypadLayout.setBackgroundDrawable(gdNP);
		keypadLayout.setOrientation(LinearLayout.VERTICAL);
		// Builds keys 1 to 9 row by row; each key's id equals its label, so the click handler
		// appends v.getId() as the digit.
		int rKeyCount = 0;
		for (int i = 0; i < 3; i++) {
			LinearLayout layoutRow = new LinearLayout(this);
			layoutRow.setLayoutParams(new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT));
			layoutRow.setGravity(Gravity.CENTER);
			for (int j = 0; j < 3; j++) {
				Button rkeyButton = new Button(this);
				rkeyButton.setTag("button");
				rkeyButton.setId(rKeyCount + 1);
				rkeyButton.setText(String.valueOf(rKeyCount + 1));
				rkeyButton.setTextSize(DisplayUtil.scale(30)
						/ displayMetrics.scaledDensity);
				rkeyButton.setLayoutParams(numberButtonsParams);
				rkeyButton.setBackgroundDrawable(gdB);
				layoutRow.addView(rkeyButton);
				rKeyCount++;
				rkeyButton.setOnFocusChangeListener(new OnFocusChangeListener() {

					@Override
					public void onFocusChange(View v, boolean hasFocus) {
						if (hasFocus) {
							rkeyButton.setBackgroundDrawable(gdBF);
						} else {
							rkeyButton.setBackgroundDrawable(gdB);
						}
					}
				});
				rkeyButton.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						// The phone field takes at most 11 characters: the 11th digit is accepted
						// and a 12th is ignored. The code field has no limit.
						if (focusedInput == 0) {
							if (inputPhoneNumber.getText().toString().length() < 11) {
								phoneNumber += String.valueOf(v.getId());
								inputPhoneNumber.setText(phoneNumber);
							}
						} else {
							smsCode += String.valueOf(v.getId());
							inputYZM.setText(smsCode);
						}
					}
				});
			}
			keypadLayout.addView(layoutRow);
		}
		// Bottom row: a zero key two keys wide (2w+3 px) followed by the delete key.
		LinearLayout layoutRowZero = new LinearLayout(this);
		layoutRowZero.setLayoutParams(new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		Button numberButtonZero = new Button(this);
		numberButtonZero.setTag("button");
		// Id 10 is only an identifier; the zero key's listener appends the digit 0 explicitly.
		numberButtonZero.setId(10);
		numberButtonZero.setText(String.valueOf(0));
		numberButtonZero.setTextSize(DisplayUtil.scale(30)
				/ displayMetrics.scaledDensity);
		LinearLayout.LayoutParams numberButtonZeroParams = new LinearLayout.LayoutParams(
				numberButtonsParams.width * 2 + 3, numberButtonsParams.width);
		numberButtonZeroParams.setMargins(3, 3, 3, 3);
		keypadLayout.setGravity(Gravity.CENTER);
		numberButtonZero.setLayoutParams(numberButtonZeroParams);
		numberButtonZero.setBackgroundDrawable(gdB);
		layoutRowZero.addView(numberButtonZero);
		numberButtonZero.setOnFocusChangeListener(new OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					numberButtonZero.setBackgroundDrawable(gdBF);
				} else {
					numberButtonZero.setBackgroundDrawable(gdB);
				}
			}
		});
		numberButtonZero.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (focusedInput == 0) {
					if (inputPhoneNumber.getText().toString().length() < 11) {
						phoneNumber += String.valueOf(0);
						inputPhoneNumber.setText(phoneNumber);
					}
				} else {
					smsCode += String.valueOf(0);
					inputYZM.setText(smsCode);
				}
			}
		});
		// The delete key removes the last character of the active field; the length check avoids
		// taking a substring of an empty string.
		ImageButton clearBtn = new ImageButton(this);

		clearBtn.setId(11);
		try {
			bitmap = BitmapFactory.decodeStream(assets.open("dangbeipay_huishan.png"), null, bitmapOptions);
			clearBtn.setImageDrawable(new BitmapDrawable(bitmap));
		} catch (IOException e) {
			e.printStackTrace();
		}

		clearBtn.setTag("button1");
		clearBtn.setScaleType(ImageView.ScaleType.FIT_XY);
		clearBtn.setLayoutParams(numberButtonsParams);
		clearBtn.setBackgroundDrawable(gdB);
		clearBtn.setOnFocusChangeListener(new OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					v.setBackgroundDrawable(gdBF);
				} else {
					v.setBackgroundDrawable(gdB);
				}
			}
		});
		clearBtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (focusedInput == 0) {
					if (inputPhoneNumber.getText().toString().length() > 0) {
						phoneNumber = phoneNumber.substring(0,
								phoneNumber.length() - 1);
						inputPhoneNumber.setText(phoneNumber);
					}
				} else {
					if (inputYZM.getText().toString().length() > 0) {
						smsCode = smsCode
								.substring(0, smsCode.length() - 1);
						inputYZM.setText(smsCode);
					}
				}
			}
		});
		layoutRowZero.addView(clearBtn);
		keypadLayout.addView(layoutRowZero);
		contentLayout.addView(keypadLayout);
		// The phone field takes initial focus, matching focusedInput 0.
		inputPhoneNumber.requestFocus();
	}

	/**
	 * Posts the SMS code for the order with sign = Signer.sign(userNo + signSalt). A JSON status
	 * of "0000" posts 1001; any other status posts 1002 carrying the server's info text; a
	 * response with an "error" key posts nothing. It returns the info string, or "" when the
	 * response does not parse.
	 */
	final String submitSmsCode(String pid, String outTradeNo,
							   String mobileNumber, String yzm, String userNo) {
		HashMap<String, String> postMap = new HashMap<String, String>();
		postMap.put("pid", pid);
		postMap.put("order", outTradeNo);
		postMap.put("mobile", mobileNumber);
		postMap.put("code", yzm);
		postMap.put("user_no", userNo);
		postMap.put("sign", Signer.sign(userNo + signSalt));
		ArrayList<HashMap<String, Object>> reList = new ArrayList<HashMap<String, Object>>();
		String url = payServer + "/v4/vpay/codepayapi.php";
		String queryResults = HttpClient.request(url, "", postMap);
		try {
			HashMap<String, Object> renMap = new HashMap<String, Object>();
			JSONObject queryJSONobject = new JSONObject(queryResults);
			if (queryJSONobject.has("error")) {
				renMap.put("error",
						queryJSONobject.opt("error"));
			} else {
				if ("0000".equals(queryJSONobject.optString("status"))) {
					Message msg = new Message();
					msg.what = 1001;
					handler.sendMessage(msg);
				} else {

					Message msg = new Message();
					msg.what = 1002;
					msg.obj = queryJSONobject.optString("info");
					handler.sendMessage(msg);
				}
				renMap.put("error", "");
			}
			reList.add(renMap);
			return queryJSONobject.optString("info");
		} catch (JSONException e) {
			e.printStackTrace();
			return "";
		}

	}

	/**
	 * Worker for the submit button. It passes tradeNo as the order and dalsariaAppKey as user_no,
	 * so the submit uses the SMS order number set by SmsCodeThread.
	 */
	class SmsSendThread extends Thread {
		public SmsSendThread(View.OnClickListener cls) {
		}

		public void run() {
			submitSmsCode(pid, tradeNo, phoneNumber, smsCode, dalsariaAppKey);
		}
	}

	/**
	 * Registers an SMS order for the phone number, sending the current tradeNo as user_no. It
	 * returns one map (DingDanHao, zt, info) only when the response parses and has no "error" key;
	 * otherwise it returns an empty list.
	 */
	final ArrayList<HashMap<String, Object>> requestSmsOrder(String pid,
															 String order, String phoneNumber) {
		HashMap<String, String> postMap = new HashMap<String, String>();
		postMap.put("pid", pid);
		postMap.put("order", order);
		postMap.put("mobile", phoneNumber);
		postMap.put("user_no", tradeNo);
		postMap.put("dbkey", dalsariaAppKey + "");

		postMap.put("sdkversion", "1.5");

		ArrayList<HashMap<String, Object>> reList = new ArrayList<HashMap<String, Object>>();
		String url = payServer + "/v4/vpay/smspayapi.php";
		String result = HttpClient.request(url, "", postMap);
		try {
			HashMap<String, Object> renMap = new HashMap<String, Object>();
			JSONObject jsob = new JSONObject(result);
			if (jsob.has("error")) {
				renMap.put("error", jsob.opt("error"));
			} else {
				renMap.put("DingDanHao", jsob.opt("order_no"));
				renMap.put("zt", jsob.opt("status"));
				renMap.put("info", jsob.opt("info"));
				renMap.put("error", "");
				reList.add(renMap);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return reList;
	}

	/**
	 * Worker for the request-code button; it overwrites tradeNo with the SMS order's number.
	 */
	class SmsCodeThread extends Thread {
		public SmsCodeThread(View.OnClickListener listener) {
		}

		public void run() {
			tradeNo = requestSmsOrder(pid, order,
					phoneNumber).get(0).get("DingDanHao").toString();
		}
	}

	/**
	 * Every posted value passes through Codec.encode, but the signature covers the raw values in a
	 * fixed order: pid, pname, pdesc, dbkey, vername, deviceid, appidkey, total_fee, sdkversion.
	 * They are joined as key=value& and end with a fixed suffix, e.g. "pid=p1&pname=Gem&...".
	 * order, extra and pchannel are added after signing, so the sign does not cover them.
	 */
	final private ArrayList<HashMap<String, Object>> requestPayInfo(String pid,
																	String pname, String totalFee, String body,
																	String pchannel, String order, String extra, String sdkversion, String deviceId,
																	String version) {

		HashMap<String, String> postMap = new HashMap<String, String>();

		StringBuilder allParams = new StringBuilder();

		Logger.log("encodePid = " + Codec.encode(pname)
				+ ",decodePid = " + Codec.decode(Codec.encode(pname)));

		postMap.put("pid", Codec.encode(pid));
		allParams.append("pid=" + pid + "&");
		postMap.put("pname", Codec.encode(pname));
		allParams.append("pname=" + pname + "&");
		postMap.put("pdesc", Codec.encode(body));
		allParams.append("pdesc=" + body + "&");
		postMap.put("dbkey", Codec.encode(dalsariaAppKey));
		allParams.append("dbkey=" + dalsariaAppKey + "&");
		postMap.put("vername", Codec.encode(version));
		allParams.append("vername=" + version + "&");
		postMap.put("deviceid", Codec.encode(deviceId));
		allParams.append("deviceid=" + deviceId + "&");
		postMap.put("appidkey", Codec.encode(appKey));
		allParams.append("appidkey=" + appKey + "&");
		postMap.put("total_fee", Codec.encode(totalFee));
		allParams.append("total_fee=" + totalFee + "&");
		postMap.put("sdkversion", Codec.encode(sdkversion));
		// the signed string ends with a fixed suffix
		allParams.append("sdkversion=" + sdkversion + "&"
				+ "YOUR_SIGN_SUFFIX");

		// The sign itself is also encoded before posting, like every other field.
		postMap.put("sign",
				Codec.encode(Signer.sign(allParams.toString())));
		postMap.put("order", Codec.encode(order));
		postMap.put("extra", Codec.encode(extra));
		postMap.put("pchannel", Codec.encode(pchannel));
		ArrayList<HashMap<String, Object>> reList = new ArrayList<HashMap<String, Object>>();
		String url = payServer + "/v4/index.php";
		String queryResults = HttpClient.request(url, "", postMap);
		Logger.log("getPayInfo result = " + queryResults);
		try {
			HashMap<String, Object> renMap = new HashMap<String, Object>();
			JSONObject queryJSONobject = new JSONObject(queryResults);
			// A response with an "error" key yields a map holding only the decoded error, without
			// QR URLs or order number.
			if (queryJSONobject.has("error")) {
				renMap.put("error", Codec.decode((String) queryJSONobject
						.opt("error")));
			} else {
				renMap.put("wximg", Codec.decode((String) queryJSONobject
						.opt("wximg")));
				renMap.put("alimg", Codec.decode((String) queryJSONobject
						.opt("alimg")));
				// Server fields are decoded and stored under the names the UI reads: Total_fee as
				// ZhiFuJinE, Body as ZhiFuNeiRong, Out_trade_no as DingDanHao.
				renMap.put("ZhiFuJinE",
						Codec.decode((String) queryJSONobject.opt("Total_fee")));
				renMap.put("ZhiFuNeiRong", Codec.decode((String) queryJSONobject
						.opt("Body")));
				renMap.put("DingDanHao", Codec.decode((String) queryJSONobject
						.opt("Out_trade_no")));
				renMap.put("vpimg",
						Codec.decode(String.valueOf(queryJSONobject.opt("vpimg"))));
				// A decoded vpimg of exactly "0" selects the narrow two-button layout; any other
				// value selects the wide three-button layout. These fields are written on the
				// worker thread and read by the UI only after message 1.
				if (Codec.decode(
						queryJSONobject
								.optString("vpimg")).equals("0")) {
					isVpLayout = false;
				} else {
					isVpLayout = true;
				}
				if (isVpLayout) {
					contentLayoutParams = LayoutUtil.createParams(0, 0, 1500, 800, false);
				} else {
					contentLayoutParams = LayoutUtil.createParams(0, 0, 1200, 800, false);
				}
				renMap.put("error", "");
			}
			// The list holds one map unless the JSON parse failed.
			reList.add(renMap);
		} catch (JSONException e) {
			Logger.log("e....JSONException = " + e.toString());
			e.printStackTrace();
		}
		return reList;
	}

	/**
	 * Builds a centred notice box: width is half the screen minus 130 dp and height a tenth of the
	 * screen, e.g. on a 1920x1080 screen 960 px minus 130 dp by 108 px. Type 1 gets the check icon
	 * and every other type the cross icon, followed by the message in white.
	 */
	private View createNoticeView(int noticeType, String noticeMessage) {

		RelativeLayout rootView = new RelativeLayout(this);
		RelativeLayout.LayoutParams layoutRootView = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		layoutRootView.addRule(RelativeLayout.CENTER_IN_PARENT);
		rootView.setLayoutParams(layoutRootView);
		LinearLayout linearLayout = new LinearLayout(this);
		RelativeLayout.LayoutParams noticeParams = new RelativeLayout.LayoutParams(
				screenWidth / 2 - ImageLoader.dipToPx(this, 130.0F), screenHeight / 10);
		linearLayout.setLayoutParams(noticeParams);
		linearLayout.setGravity(Gravity.CENTER);

		try {
			linearLayout.setBackgroundDrawable(Drawable.createFromStream(
					assets.open("dangbeipay_kuang.png"), "dangbeipay_kuang"));
		} catch (IOException e) {
			e.printStackTrace();
		}

		ImageView iconView = new ImageView(this);
		iconView.setLayoutParams(new ViewGroup.LayoutParams(
				ImageLoader.dipToPx(this, 30.0F), ImageLoader.dipToPx(this, 30.0F)));
		try {
			if (noticeType == 1) {
				iconView.setBackgroundDrawable(Drawable.createFromStream(
						assets.open("dangbeipay_gou.png"), "dangbeipay_gou"));
			} else {
				iconView.setBackgroundDrawable(Drawable.createFromStream(
						assets.open("dangbeipay_cha.png"), "dangbeipay_cha"));
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		linearLayout.addView(iconView);
		TextView messageText = new TextView(this);
		messageText.setText(noticeMessage);
		// Text size comes from ImageLoader.computeTextSize for this screen, minus 2 dp converted
		// to pixels.
		messageText.setTextSize(ImageLoader.computeTextSize(screenWidth,
				screenHeight, screenDensityDpi)
				- ImageLoader.dipToPx(this, 2.0F));
		messageText.setTextColor(Color.parseColor("#ffffff"));
		messageText.setPadding(ImageLoader.dipToPx(this, 10.0F), 0, 0,
				0);
		linearLayout.addView(messageText);
		rootView.addView(linearLayout);
		return rootView;
	}

	Thread pollThread;

	/**
	 * Queries one order's state: payType 1 uses the Alipay endpoint and 0 the WeChat one. The map
	 * has ZhiFuZhuangTai (trade_state, or "CLOSED" when absent) and back (or the string "null");
	 * the list is empty when the response does not parse.
	 */
	private ArrayList<HashMap<String, Object>> queryPayState(String outTradeNo,
															 int payType) {
		HashMap<String, String> postMap = new HashMap<String, String>();
		postMap.put("out_trade_no", outTradeNo);
		// The query is signed over the trade number plus signSalt.
		postMap.put("sign", Signer.sign(outTradeNo + signSalt));
		postMap.put("dbkey", dalsariaAppKey + "");
		ArrayList<HashMap<String, Object>> reList = new ArrayList<HashMap<String, Object>>();
		String url = null;
		String queryResults = null;
		if (payType == 1) {
			url = payServer + "/v4/alipay/orderquery.php";
			queryResults = HttpClient.request(url, "", postMap);
		} else if (payType == 0) {
			url = payServer + "/v4/wx/orderquery.php";
			queryResults = HttpClient.request(url, "", postMap);
		}
		Logger.log("paystate info = " + queryResults);
		try {
			HashMap<String, Object> renMap = new HashMap<String, Object>();
			JSONObject queryJsob = new JSONObject(queryResults);
			Logger.log("trade_state info = "
					+ queryJsob.opt("trade_state"));

			if (queryJsob.has("trade_state")) {
				renMap.put("ZhiFuZhuangTai", queryJsob.opt("trade_state"));
			} else {
				renMap.put("ZhiFuZhuangTai", "CLOSED");
			}
			if (queryJsob.has("back")) {
				renMap.put("back", queryJsob.getString("back"));
			} else {
				renMap.put("back", "null");
			}
			reList.add(renMap);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return reList;
	}

	/**
	 * Polls the WeChat state every 1.5 s while running is true. "SUCCESS" sets stateFlag and posts
	 * 1001; REFUND and NOTPAY keep polling without counting. Any other state is counted, and the
	 * 241st such answer ends the loop and posts 9999, which the handler ignores.
	 */
	class WeChatPayPoller extends Thread {
		public WeChatPayPoller(View.OnClickListener cls) {
		}

		public void run() {
			String message = null;
			int stateMsg = 9999;
			int s = 0;
			while (running) {
				try {
					sleep(1500);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				// A non-null state causes a second query for the value itself, so each such round
				// makes two requests.
				if (queryPayState(tradeNo, 0).get(0).get("ZhiFuZhuangTai") == null) {
					message = "CLOSED";
				} else {
					message = queryPayState(tradeNo, 0).get(0).get("ZhiFuZhuangTai")
							.toString();
				}
				Logger.log("WxPayThread payMsg = " + message);
				if ("SUCCESS".equals(message)) {
					stateMsg = 1001;
					stateFlag = true;
					break;
				} else if ("REFUND".equals(message)
						|| "NOTPAY".equals(message)) {
					stateMsg = 0;
				}
				else
					{
					if (s >= 240) {
						break;
					}
					s++;
				}
			}
			Message msg = new Message();
			msg.what = stateMsg;
			msg.obj = message;
			handler.sendMessage(msg);
		}
	}

	/**
	 * Same loop for Alipay: "TRADE_SUCCESS" posts 1001, "WAIT_BUYER_PAY" keeps polling uncounted,
	 * and 241 other answers end it with 9999.
	 */
	class AliPayPoller extends Thread {
		public AliPayPoller(View.OnClickListener cls) {
		}

		public void run() {
			String message = null;
			int stateMsg = 9999;
			int i = 0;
			while (running) {
				try {
					sleep(1500);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				if (queryPayState(tradeNo, 1).get(0).get("ZhiFuZhuangTai") == null) {
					message = "CLOSED";
				} else {
					message = queryPayState(tradeNo, 1).get(0).get("ZhiFuZhuangTai")
							.toString();
				}
				Logger.log("AliPayThread payMsg = " + message);
				if ("TRADE_SUCCESS".equals(message)) {
					stateMsg = 1001;
					stateFlag = true;
					break;
				} else if ("TRADE_SUCCESS".equals(message)
						|| "WAIT_BUYER_PAY".equals(message)) {
					stateMsg = 0;
				} else {
					if (i >= 240) {
						break;
					}
					i++;
				}
			}
			Message msg = new Message();
			msg.what = stateMsg;
			msg.obj = message;
			handler.sendMessage(msg);
		}
	}

	/**
	 * Always returns RESULT_OK; the outcome is told apart by the "back" extra. The extras are
	 * copied from the launching intent, so when that intent has none, the result carries neither
	 * back nor Out_trade_no.
	 */
	final void finishWithResult(int code) {
		Intent intent = getIntent();
		Bundle extras = intent.getExtras();
		if (extras != null) {
			extras.putInt("back", code);
			extras.putString("Out_trade_no", tradeNo);
			intent.putExtras(extras);
		}
		setResult(RESULT_OK, intent);
		finish();
	}

	/**
	 * Fades the SMS widgets to 0.1 behind a notice; every lookup is null-checked because the same
	 * method runs whichever screen is present.
	 */
	final void dimPayWidgets() {
		if (contentLayout.findViewWithTag("ZhiFuJinE") != null) {
			contentLayout.findViewWithTag("ZhiFuJinE").setAlpha(0.1f);
		}
		if (contentLayout.findViewWithTag("phoneNumber") != null) {
			contentLayout.findViewWithTag("phoneNumber").setAlpha(0.1f);
		}
		if (contentLayout.findViewWithTag("yzm") != null) {
			contentLayout.findViewWithTag("yzm").setAlpha(0.1f);
		}
		if (contentLayout.findViewWithTag("title") != null) {
			rootLayout.findViewWithTag("title").setAlpha(0.1f);
		}
		if (contentLayout.findViewWithTag("getYzm") != null) {
			contentLayout.findViewWithTag("getYzm").setAlpha(0.1f);
		}
		if (contentLayout.findViewWithTag("go") != null) {
			contentLayout.findViewWithTag("go").setAlpha(0.1f);
		}
		if (contentLayout.findViewWithTag("r_key") != null) {
			contentLayout.findViewWithTag("r_key").setAlpha(0.1f);
		}
	}

	/**
	 * Fades the QR image and the amount label behind a notice.
	 */
	final void dimQrWidgets() {
		if (contentLayout.findViewWithTag("erweima") != null) {
			contentLayout.findViewWithTag("erweima").setAlpha(0.1f);
		}
		if (contentLayout.findViewWithTag("ZhiFuJinE") != null) {
			contentLayout.findViewWithTag("ZhiFuJinE").setAlpha(0.1f);
		}
	}

	/**
	 * Undoes the dimming after a notice: the active input goes to 1.0 and the other to 0.5
	 * according to focusedInput, and the remaining SMS widgets return to full opacity.
	 */
	final void restoreWidgets() {
		if (contentLayout.findViewWithTag("ZhiFuJinE") != null) {
			contentLayout.findViewWithTag("ZhiFuJinE").setAlpha(1.0f);
		}
		if (focusedInput == 0) {
			if (contentLayout.findViewWithTag("phoneNumber") != null) {
				contentLayout.findViewWithTag("phoneNumber").setAlpha(1.0f);
			}
			if (contentLayout.findViewWithTag("yzm") != null) {
				contentLayout.findViewWithTag("yzm").setAlpha(0.5f);
			}
		} else {
			if (contentLayout.findViewWithTag("phoneNumber") != null) {
				contentLayout.findViewWithTag("phoneNumber").setAlpha(0.5f);
			}
			if (contentLayout.findViewWithTag("yzm") != null) {
				contentLayout.findViewWithTag("yzm").setAlpha(1.0f);
			}
		}
		if (rootLayout.findViewWithTag("title") != null) {
			rootLayout.findViewWithTag("title").setAlpha(1.0f);
		}
		if (contentLayout.findViewWithTag("getYzm") != null) {
			contentLayout.findViewWithTag("getYzm").setAlpha(1.0f);
		}
		if (contentLayout.findViewWithTag("go") != null) {
			contentLayout.findViewWithTag("go").setAlpha(1.0f);
		}
		if (contentLayout.findViewWithTag("r_key") != null) {
			contentLayout.findViewWithTag("r_key").setAlpha(1.0f);
		}
	}

	/**
	 * Back key, three cases. Before a payment step, it finishes with code 0. With a notice
	 * showing, it only removes the notice. Otherwise it returns to the choice screen, stops the
	 * poller reference and countdown, and resets the step flags while keeping the typed digits.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (paymentStarted) {
				if (noticeView != null) {
					contentLayout.removeView(noticeView);
					noticeView = null;
					if (!stateFlag) {
						restoreWidgets();
					} else {
						paymentStarted = false;
						stateFlag = false;
						contentLayout.findViewWithTag("mainButton0")
								.setFocusable(true);
						contentLayout.findViewWithTag("mainButton1")
								.setFocusable(true);
						contentLayout.findViewWithTag("mainButton2")
								.setFocusable(true);
					}
				} else {
					showPayChoice();
					if (pollThread != null) {
						pollThread.interrupt();
						pollThread = null;
					}
					if (countdownTask != null) {
						countdownTask.cancel();
					}
					paymentStarted = false;
					submitEnabled = false;
					focusedInput = 0;
				}
			} else {
				resultCode = 0;
				Runnable r1 = new Runnable() {
					public void run() {
						finishWithResult(resultCode);
					}
				};
				// Finishing goes through the handler, posted with no delay.
				handler.postDelayed(r1, 0);
				if (pollThread != null) {
					pollThread.interrupt();
					pollThread = null;
				}
			}
		
		}
		return false;
	}

	@Override
	protected void onDestroy() {

		// Clearing running lets both pollers leave their loop at the next check.
		running = false;
		// Only the last decoded bitmap is referenced by a field, so it is the one recycled here.
		if (bitmap != null) {
			bitmap.recycle();
		}
		if (rootLayout != null) {
			rootLayout.removeAllViews();
		}
		wechatQrDrawable = null;
		alipayQrDrawable = null;
		if (pollThread != null) {
			pollThread.interrupt();
			pollThread = null;
		}
		super.onDestroy();
		System.gc();
	}
}
