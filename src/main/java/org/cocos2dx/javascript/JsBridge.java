/*
 * Receives calls from the game's JavaScript and answers by evaluating JavaScript on the Cocos GL
 * thread. Ad requests hop to the UI thread and go through the ad helper singleton, which reports
 * back through AdCallback. Reward video outcomes end in videoSuccess or videoFailed, which notify
 * window.androidAdapter, and purchase results go to GameD.androidSend. Banner and interstitial
 * calls alternate between two slot ids using success counters, and canShowBanner blocks banners
 * for a while after a reward video on some devices. Static helpers build and send a form-encoded
 * POST and read its body.
 */
package org.cocos2dx.javascript;

import android.os.Build;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

import com.elvilia.vivoad.AdCallback;
import com.elvilia.vivoad.VivoAdUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.cocos2dx.javascript.util.NetUtil;
import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;

public class JsBridge {
	private String TAG = "qygad_" + JsBridge.class.getSimpleName();
	private boolean isX5 = false;

	private AppActivity mActivity;
	/**
	 * Cleared for five seconds after a reward video on X7 models; while it is false, showBanner
	 * does nothing.
	 */
	private boolean canShowBanner = true;
	private boolean videoIsShowing = false;
	/**
	 * Counts interstitials that showed successfully; its parity picks which of the two
	 * interstitial slot ids is requested next.
	 */
	int showInterCount = 0;
	private int showBannerCount = 0;

	/**
	 * pid, pName and pPrice are parallel arrays indexed by the game's pay index; index 0 is an
	 * empty placeholder, so valid indices run from 1 to 12.
	 */
	private String[] pid = { "", "1001", "1002", "1003", "1004", "1005", "1006", "1007", "1008", "1009", "1010", "1011",
			"1012", };
	private String[] pName = { "", "超值周卡", "超值周卡", "超值月卡", "至尊卡", "特惠礼包", "特惠礼包", "特惠礼包", "500钻石", "1800钻石", "4500钻石", "12800钻石",
			"80000钻石", };
	private int[] pPrice = { 0, 1, 5, 2, 88, 1, 3, 6, 10, 30, 68, 128, 648 };

	public JsBridge(AppActivity activity) {
		isX5 = false;
		mActivity = activity;
	}

	void closeCurBanner() {
		VivoAdUtil.getInstance().closeBanner();
	}

	private void videoSuccess() {
		Log.e(TAG, "videosuccess");
		// Delay before telling the game a reward was earned: 500 ms normally, 1000 ms when the
		// lowercased Build.MODEL contains "x7", e.g. a model "X7Plus" becomes "x7plus" and gets
		// 1000.
		long time = 500;
		if (Build.MODEL.toLowerCase().contains("x7")) {
			time = 1000;
			// Keep banners off for a while after a reward video on X7 devices
			canShowBanner = false;
			new Handler().postDelayed(new Runnable() {
				public void run() {
					canShowBanner = true;
				}
			}, 5000);
		}

		new Handler().postDelayed(new Runnable() {
			public void run() {
				// 需在cocos的GL线程中分发执行
				mActivity.runOnGLThread(new Runnable() {
					public void run() {
						Cocos2dxJavascriptJavaBridge.evalString("window.androidAdapter.videoSuccess();");
					}
				});
			}
		}, time);
	}

	public void videoAD() {
		Log.d(TAG, "js调用java视频广告");
		// Without a network no ad is requested; the toast is posted to the UI thread while
		// videoFailed is sent at once, so the game is not left waiting.
		if (NetUtil.networkIsConnected(mActivity)) {
			mActivity.runOnUiThread(new Runnable() {
				public void run() {
					VivoAdUtil.getInstance().rewardAd(mActivity, Constant.juHeVideoId, new AdCallback() {
						@Override
						public void showFailed(String msg) {
							Log.e(TAG, "激励失败：" + msg);
							Toast.makeText(mActivity, "暂无广告", Toast.LENGTH_SHORT).show();
							videoFailed();
						}

						@Override
						public void showSuccess() {
						}

						@Override
						public void videoReward() {
							videoSuccess();
						}

						@Override
						public void close() {

						}
					});
				}
			});
		} else {
			mActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(mActivity, "请连接网络", Toast.LENGTH_SHORT).show();
				}
			});
			videoFailed();
		}
	}

	private void videoFailed() {
		Log.e(TAG, "videoFailed");
		mActivity.runOnGLThread(new Runnable() {
			public void run() {
				Cocos2dxJavascriptJavaBridge.evalString("window.androidAdapter.videoFailed();");
				// Game audio is resumed only when AppActivity.gameStatus equals 1; any other value
				// skips the resume.
				if (AppActivity.gameStatus == 1) {
					Cocos2dxJavascriptJavaBridge.evalString("cc.audioEngine.resumeAll();");
				}
			}
		});
	}

	public void showAD() {
		Log.d(TAG, "JS调Java插屏广告");

		mActivity.runOnUiThread(new Runnable() {
			public void run() {

				// Even counts (0, 2, ...) use juHeChapingId and odd counts use juHeChapingId2; the
				// count only advances in showSuccess, so a failed show requests the same slot next
				// time.
				VivoAdUtil.getInstance().showInterAd(mActivity, showInterCount % 2 == 0 ? Constant.juHeChapingId : Constant.juHeChapingId2, new AdCallback() {
					@Override
					public void showFailed(String msg) {
						Log.e(TAG, "chaping failed:" + msg);
					}

					@Override
					public void showSuccess() {
						showInterCount++;
						showInterstitialSuccess();
					}

					@Override
					public void videoReward() {
					}

					@Override
					public void close() {

					}
				});
			}
		});
	}

	private void showInterstitialSuccess() {
	}

	/**
	 * quitgame exits with status 0 and exitGame with status 1; both finish the activity first and
	 * then end the process.
	 */
	public void quitgame() {
		mActivity.finish();
		System.exit(0);
	}

	public void closeBanner() {
		Log.e(TAG, "JS调Java的hideBanner");
		mActivity.runOnUiThread(new Runnable() {
			public void run() {
				closeCurBanner();
			}
		});
	}
	
	public void showBanner() {
		Log.e(TAG, "JS调Java的Banner广告");
		// canShowBanner is read on the calling thread before posting; when it is false the request
		// is dropped, not deferred.
		if (canShowBanner) {
			mActivity.runOnUiThread(new Runnable() {
				public void run() {
					// Same alternation as interstitials: even showBannerCount uses juHeBannerId
					// and odd uses juHeBannerId2, advancing only on a successful show.
					VivoAdUtil.getInstance().showBanner(mActivity, showBannerCount % 2 == 0 ? Constant.juHeBannerId : Constant.juHeBannerId2,
							new AdCallback() {
						@Override
						public void showFailed(String msg) {
							Log.e(TAG, "banner failed:" + msg);
						}

						@Override
						public void showSuccess() {
							showBannerCount ++;
						}

						@Override
						public void videoReward() {
						}

						@Override
						public void close() {

						}
					});
				}
			});
		}

	}

	public boolean showGGBtn(int id) {
		Log.d(TAG, "JS调Java按钮判断了=====>" + id);
		// Returns true for every id.
		return true;
	}

	public void pay(int payIndex) {
		Log.d(TAG, "支付id" + payIndex);
		// Index 0 is the placeholder and indices from 13 up have no product, so both report
		// failure to the game right away.
		if (payIndex == 0 || payIndex >= pid.length) {
			payFaild();
			return;
		}

		String packageName = mActivity.getPackageName();
		Map<String, String> dataMap = new HashMap<String, String>();
		dataMap.put("goodsId", pid[payIndex]);
		dataMap.put("packageName", packageName);
		payFaild();
	}

	private void sendOrder(final String orderId) {
		// The order id replaces the ORDERID token inside a single-quoted JavaScript string
		// literal.
		final String evalJs = "GameD.androidSend.GetDingDan('ORDERID');".replace("ORDERID", orderId);
		mActivity.runOnGLThread(new Runnable() {
			public void run() {
				Cocos2dxJavascriptJavaBridge.evalString(evalJs);
			}
		});

	}

	public static String submitPostData(String strUrlPath, Map<String, String> params, String encode) {

		// The body is the URL-encoded parameter string converted with the platform default
		// charset, and Content-Length uses that byte count.
		byte[] data = getRequestData(params, encode).toString().getBytes();
		try {
			URL url = new URL(strUrlPath);
			HttpURLConnection httpURLConnection = (HttpURLConnection) url.openConnection();
			httpURLConnection.setConnectTimeout(10000);
			httpURLConnection.setDoInput(true);
			httpURLConnection.setDoOutput(true);
			httpURLConnection.setRequestMethod("POST");// 提交模式
			httpURLConnection.setUseCaches(false);
			// application/x-www-form-urlencoded->表单数据
			httpURLConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			httpURLConnection.setRequestProperty("Content-Length", String.valueOf(data.length));

			OutputStream outputStream = httpURLConnection.getOutputStream();
			outputStream.write(data);
			outputStream.close();
			int response = httpURLConnection.getResponseCode();
			// Only HTTP 200 returns the body; any other status or an IOException yields an empty
			// string, so callers cannot tell an empty body from a failure.
			if (response == HttpURLConnection.HTTP_OK) {
				try (InputStream inputStream = httpURLConnection.getInputStream()) {
					return dealResponseResult(inputStream);
				}
			}
			httpURLConnection.disconnect();
		} catch (IOException e) {
		}

		return "";
	}

	public static StringBuffer getRequestData(Map<String, String> params, String encode) {
		StringBuffer stringBuffer = new StringBuffer();
		try {
			Iterator<Map.Entry<String, String>> it = params.entrySet().iterator();
			while (it.hasNext()) {
				Map.Entry<String, String> element = it.next();
				// Each pair becomes key=encodedValue& and the trailing & is removed afterwards,
				// e.g. {a: "1 2"} with UTF-8 gives "a=1+2"; keys are appended without encoding.
				stringBuffer.append(element.getKey()).append("=").append(URLEncoder.encode(element.getValue(), encode)).append("&");
			}
			// On an empty map deleteCharAt(-1) throws, the catch absorbs it, and the result is an
			// empty buffer.
			stringBuffer.deleteCharAt(stringBuffer.length() - 1);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return stringBuffer;
	}

	public static String dealResponseResult(InputStream inputStream) {
		ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
		byte[] data = new byte[1024];
		int len = 0;
		try {
			// Copies the stream in 1 KB chunks until end of stream; a read error keeps whatever
			// was read so far, and the bytes are decoded with the platform default charset.
			while ((len = inputStream.read(data)) != -1) {
				byteArrayOutputStream.write(data, 0, len);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return new String(byteArrayOutputStream.toByteArray());
	}

	public void paySuccess() {
		mActivity.runOnGLThread(new Runnable() {
			public void run() {
				Cocos2dxJavascriptJavaBridge.evalString("GameD.androidSend.buySuccess();");
			}
		});
	}

	public void payFaild() {
		mActivity.runOnGLThread(new Runnable() {
			public void run() {
				Cocos2dxJavascriptJavaBridge.evalString("GameD.androidSend.buyFaild();");
			}
		});
	}

	public void exitGame() {
		mActivity.finish();
		System.exit(1);
	}

	public void tongji(String name) {
		Log.d(TAG, "JS调Java的统计=====>" + name);
		TDUtil.getInstance().event(name);
	}

	public void tongjiBeginLevel(String levelName) {
		Log.d(TAG, "onBegin" + levelName);
		TDUtil.getInstance().onLevelBegin(levelName);
	}

	public void tongjiCompletedLevel(String levelName) {
		Log.d(TAG, "onCompleted" + levelName);
		TDUtil.getInstance().onLevelComplete(levelName);
	}

	public void tongjiFailedLevel(String levelName, String cause) {
		Log.d(TAG, "onFailed" + levelName + "cause" + cause);
		TDUtil.getInstance().onLevelFailed(levelName, cause);
	}

	public void tongjiFailedLevel(String levelName) {
		TDUtil.getInstance().onLevelFailed(levelName, "");
	}
}
