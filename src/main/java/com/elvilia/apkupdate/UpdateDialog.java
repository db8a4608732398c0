/*
 * Shows a non-cancelable dialog built from an inflated layout and reports the yes button to a
 * callback. The view is inflated in the constructor: the three-argument form picks the notice
 * layout and the two-argument form the update layout. onCreate applies the window settings first,
 * then binds the button and sets the view as content.
 */
package com.elvilia.apkupdate;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * 升级弹窗
 */
class UpdateDialog extends AlertDialog {
    private Context mContext;
    private TextView mTextView;
    private ProgressBar mProgressBar;
    private View view;

    private boolean showRemoteImg = false;
    private String remoteImgUrl = "";
    private ImageView iv;

    private ClickCallback clickCallback;

    protected UpdateDialog(Context context, ClickCallback callback) {
        super(context);
        this.clickCallback = callback;
        this.mContext = context;
        // Inflated with no parent, so initView can look up its children before setContentView
        // attaches it.
        view = View.inflate(context, R.layout.update_dialog, null);
    }

    protected UpdateDialog(Context context, ClickCallback callback, String remoteImgUrl) {
        super(context);
        this.clickCallback = callback;
        this.mContext = context;
        this.remoteImgUrl = remoteImgUrl;
        showRemoteImg = true;
        view = View.inflate(context, R.layout.notice_dialog, null);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle();
        initView();
    }

    private void initView() {
        ImageButton btn_yes = view.findViewById(R.id.btn_yes);
        View gonggao = view.findViewById(R.id.gonggao);
        if (showRemoteImg) {
            gonggao.setVisibility(View.VISIBLE);
        }
        // The notice area is made visible whichever constructor was used.
        gonggao.setVisibility(View.VISIBLE);

        btn_yes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog is dismissed before onYes runs, so the callback finds it already
                // closing.
                dismiss();
                if (clickCallback != null) {
                    clickCallback.onYes();
                }
            }
        });
        setContentView(view);
    }


    private void setStyle() {
        // Neither the back key nor an outside touch closes it; in the shown code only the yes
        // button calls dismiss.
        setCancelable(false);
        setCanceledOnTouchOutside(false);
        DisplayMetrics metrics = new DisplayMetrics();
        getWindow().getWindowManager().getDefaultDisplay().getMetrics(metrics);
        WindowManager.LayoutParams params = getWindow().getAttributes();
        params.flags = WindowManager.LayoutParams.FLAG_FULLSCREEN;
        params.gravity = Gravity.CENTER;
        // Copies the display's full pixel width and height into the window attributes object.
        params.width = metrics.widthPixels;
        params.height = metrics.heightPixels;
    }

    interface ClickCallback {
        void onYes();

        void onNo();
    }
}
