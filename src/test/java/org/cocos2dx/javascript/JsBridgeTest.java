/*
 * Launches the app with consent already stored so that the game screen builds its bridge, then
 * calls each bridge method as the game's JS would. Results are read from the ad log, the analytics
 * log, the latest toast and the scripts the bridge sends back to JS. Delayed replies are timed by
 * running the main looper for exact spans, so a check can land just before or just at a delay.
 */
package org.cocos2dx.javascript;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.elvilia.vivoad.VivoAdUtil;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/** Each bridge method called as the game's JS calls it, on the bridge that the game screen made. */
@RunWith(RobolectricTestRunner.class)
public class JsBridgeTest {
	/**
	 * The exact scripts the bridge must send back to JS; tests compare them in the order sent.
	 */
	private static final String SUCCESS = "window.androidAdapter.videoSuccess();";
	private static final String FAILED = "window.androidAdapter.videoFailed();";
	private static final String RESUME = "cc.audioEngine.resumeAll();";

	private AppActivity game;
	private JsBridge bridge;

	@Before
	public void startGame() throws Exception {
		// Stored consent makes the launcher lead to the game screen instead of the privacy screen;
		// commit writes it before the launch reads it.
		RuntimeEnvironment.getApplication().getSharedPreferences("agree", Context.MODE_PRIVATE).edit().putBoolean("isagree", true).commit();
		game = (AppActivity) Start.follow(Start.launcher());
		bridge = AppActivity.jsBridge;
		// The script list and noFill are static and outlive each test, so each test starts from an
		// empty list with noFill off.
		Cocos2dxJavascriptJavaBridge.scripts.clear();
		VivoAdUtil.noFill = false;
	}

	/**
	 * Runs main looper work that comes due within the given span, so delayed replies appear at
	 * exact points.
	 */
	private static void idle(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/**
	 * Returns the messages logged under a tag, in the order they were logged.
	 */
	private static List<String> logs(String tag) {
		List<String> messages = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
			messages.add(item.msg);
		}
		return messages;
	}

	@Test
	public void gameScreenMakesTheBridgeAndKeepsItsStatus() {
		assertTrue(bridge != null);
		assertEquals(1, AppActivity.gameStatus);
		// Pausing through instrumentation must drop the status from 1 to 0.
		ShadowInstrumentation.getInstrumentation().callActivityOnPause(game);
		assertEquals(0, AppActivity.gameStatus);
	}

	@Test
	public void rewardIsReportedAfterItsDelayLongerOnX7WhichHoldsBannersBack() {
		// The reward shows the video id at once but is reported after a delay: nothing at 499 ms,
		// success at 500 ms.
		bridge.videoAD();
		assertEquals(Arrays.asList("show " + Constant.juHeVideoId), logs("VivoAdUtil"));
		idle(499);
		assertTrue(Cocos2dxJavascriptJavaBridge.scripts.isEmpty());
		idle(1);
		assertEquals(Arrays.asList(SUCCESS), Cocos2dxJavascriptJavaBridge.scripts);

		// On the model vivo X7 the delay is 1000 ms: still one script at 999 ms, the second
		// success at 1000 ms.
		ShadowBuild.setModel("vivo X7");
		bridge.videoAD();
		idle(999);
		assertEquals(1, Cocos2dxJavascriptJavaBridge.scripts.size());
		idle(1);
		assertEquals(Arrays.asList(SUCCESS, SUCCESS), Cocos2dxJavascriptJavaBridge.scripts);
		// Straight after a reward on that model a banner call logs nothing, so the log still holds
		// two entries.
		bridge.showBanner();
		assertEquals(2, logs("VivoAdUtil").size());
		// Four seconds later a banner call goes through and logs the first banner id.
		idle(4000);
		bridge.showBanner();
		assertEquals("show " + Constant.juHeBannerId, logs("VivoAdUtil").get(2));
	}

	@Test
	public void noFillToastsAndFailsResumingAudioOnlyWhileTheGameRuns() {
		// With no fill the bridge toasts and sends the failure and then the audio resume; both are
		// posted, so they appear only after the looper runs.
		VivoAdUtil.noFill = true;
		bridge.videoAD();
		assertEquals("暂无广告", ShadowToast.getTextOfLatestToast());
		idle(0);
		assertEquals(Arrays.asList(FAILED, RESUME), Cocos2dxJavascriptJavaBridge.scripts);

		// While the game screen is paused, the failure is sent without the audio resume.
		ShadowInstrumentation.getInstrumentation().callActivityOnPause(game);
		bridge.videoAD();
		idle(0);
		assertEquals(Arrays.asList(FAILED, RESUME, FAILED), Cocos2dxJavascriptJavaBridge.scripts);
	}

	@Test
	public void offlineToastsAndFails() {
		ConnectivityManager manager = (ConnectivityManager) game.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network the bridge toasts, sends the failure and the audio resume, and
		// never asks the ad service, so nothing is logged under VivoAdUtil.
		shadowOf(manager).setActiveNetworkInfo(null);
		bridge.videoAD();
		idle(0);
		assertEquals("请连接网络", ShadowToast.getTextOfLatestToast());
		assertEquals(Arrays.asList(FAILED, RESUME), Cocos2dxJavascriptJavaBridge.scripts);
		assertTrue(logs("VivoAdUtil").isEmpty());
	}

	@Test
	public void interstitialsAndBannersAlternateAfterEachShownAd() {
		// Ids switch only after a shown ad: the first call shows the first id, the no-fill call
		// logs nothing and does not switch, the third shows the second id and the fourth returns
		// to the first.
		bridge.showAD();
		VivoAdUtil.noFill = true;
		bridge.showAD();
		VivoAdUtil.noFill = false;
		bridge.showAD();
		bridge.showAD();
		// Banners switch the same way, and closeBanner closes the one shown last.
		bridge.showBanner();
		bridge.showBanner();
		bridge.closeBanner();
		assertEquals(Arrays.asList("show " + Constant.juHeChapingId, "show " + Constant.juHeChapingId2, "show " + Constant.juHeChapingId,
				"show " + Constant.juHeBannerId, "show " + Constant.juHeBannerId2, "close " + Constant.juHeBannerId2), logs("VivoAdUtil"));
	}

	@Test
	public void payEndsUnpaidAndPaySuccessReportsToTheGame() {
		// showGGBtn(1) must return true.
		assertTrue(bridge.showGGBtn(1));
		// Each pay amount, here 0, 13 and 3, ends as buyFaild; only paySuccess sends buySuccess.
		bridge.pay(0);
		bridge.pay(13);
		bridge.pay(3);
		bridge.paySuccess();
		idle(0);
		String failed = "GameD.androidSend.buyFaild();";
		assertEquals(Arrays.asList(failed, failed, failed, "GameD.androidSend.buySuccess();"), Cocos2dxJavascriptJavaBridge.scripts);
	}

	@Test
	public void analyticsReachTheSdk() {
		// Each bridge call makes one analytics call; the failure with only a level passes an empty
		// cause, seen as the trailing space in the last log entry.
		bridge.tongji("open_shop");
		bridge.tongjiBeginLevel("level1");
		bridge.tongjiCompletedLevel("level1");
		bridge.tongjiFailedLevel("level2", "timeout");
		bridge.tongjiFailedLevel("level3");
		assertEquals(Arrays.asList("event open_shop", "begin level1", "completed level1", "failed level2 cause timeout", "failed level3 cause "),
				logs("TalkingData"));
	}

	@Test
	public void submitPostDataSendsTheFormAndReturnsTheBodyOnlyOn200() throws Exception {
		final List<String> bodies = Collections.synchronizedList(new ArrayList<String>());
		// A local server on a free port records each request body and answers 200 only for /order,
		// 404 for any other path.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			// dealResponseResult is reused here to read the request body as text.
			bodies.add(JsBridge.dealResponseResult(exchange.getRequestBody()));
			byte[] reply = "ok 订单".getBytes("UTF-8");
			// The declared length is the reply's UTF-8 byte count, which exceeds its character
			// count because of the non-ASCII text.
			exchange.sendResponseHeaders(exchange.getRequestURI().getPath().equals("/order") ? 200 : 404, reply.length);
			exchange.getResponseBody().write(reply);
			exchange.close();
		});
		server.start();
		String base = "http://127.0.0.1:" + server.getAddress().getPort();
		Map<String, String> params = new LinkedHashMap<String, String>();
		params.put("goodsId", "1001");
		// Non-ASCII text, a space and an ampersand check the form encoding.
		params.put("name", "超值周卡 & more");
		try {
			assertEquals("ok 订单", JsBridge.submitPostData(base + "/order", params, "UTF-8"));
			// Pairs are joined as key=value with & in insertion order; each value is URL-encoded
			// in UTF-8, so the space becomes + and & becomes %26.
			assertEquals("goodsId=1001&name=%E8%B6%85%E5%80%BC%E5%91%A8%E5%8D%A1+%26+more", bodies.get(0));
			// A non-200 answer gives an empty string instead of the body.
			assertEquals("", JsBridge.submitPostData(base + "/missing", params, "UTF-8"));
		} finally {
			server.stop(0);
		}
		// Once the server has stopped the request cannot connect, and the result is still an empty
		// string rather than an exception.
		assertEquals("", JsBridge.submitPostData(base + "/order", params, "UTF-8"));
	}
}
