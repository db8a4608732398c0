/*
 * Shows the bundled privacy page in a WebView with exit and agree buttons. A non-empty "flag"
 * extra makes the screen view-only: agree is hidden and exit simply closes it. Otherwise exit
 * opens a confirmation dialog, and agreeing from either path stores isagree=true in the "agree"
 * preferences and moves on to SplashActivity.
 */
package org.cocos2dx.javascript;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.Button;

import com.shjy.tksmnq.vivo.R;

public class PrivacyPolicyActivity extends Activity {

	private Activity mActivity;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_privacy);
		WebView webview = findViewById(R.id.webview);
		Button btnExit = findViewById(R.id.btn_exit);
		Button btnAgree = findViewById(R.id.btn_agree);
		webview.loadUrl("file:///android_asset/web/yinsi.htm");
		mActivity = this;
		String flag = getIntent().getStringExtra("flag");
		// A non-empty flag skips the consent flow entirely, so nothing is recorded from this
		// screen.
		if (!TextUtils.isEmpty(flag)) {
			btnAgree.setVisibility(View.GONE);
			btnExit.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View view) {
					mActivity.finish();
				}
			});
		} else {
			btnExit.setOnClickListener(new View.OnClickListener() {
	
				@Override
				public void onClick(View arg0) {
					// The dialog offers agreement once more; choosing exit only finishes this
					// activity and saves nothing.
					AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
					builder.setMessage("不同意无法进入游戏");
					builder.setPositiveButton("同意", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialogInterface, int i) {
							agreeAndEnter();
						}
					});
					builder.setNeutralButton("退出", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							mActivity.finish();
						}
					});
					builder.create().show();
				}
			});
	
			btnAgree.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View view) {
					agreeAndEnter();
				}
			});
		}

		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		Utils.fullScreen(this);
	}

	private void agreeAndEnter() {
		SharedPreferences preferences = getSharedPreferences("agree", MODE_PRIVATE);
		// commit writes synchronously, so the flag is stored before SplashActivity is started and
		// this activity finishes.
		preferences.edit().putBoolean("isagree", true).commit();
		Intent intent = new Intent(PrivacyPolicyActivity.this, SplashActivity.class);
		startActivity(intent);
		finish();
	}

}
