package com.dalvifen.livephototest;

import android.app.Activity;
import android.content.Intent;
import android.widget.Toast;

public final class XhsShareStarter implements Runnable {

    private final Activity activity;
    private final Intent intent;

    public XhsShareStarter(Activity activity, Intent intent) {
        this.activity = activity;
        this.intent = intent;
    }

    @Override
    public void run() {
        try {
            activity.startActivity(intent);
        } catch (Exception targetFailure) {
            try {
                intent.setPackage(null);
                activity.startActivity(Intent.createChooser(intent, "发布到小红书"));
            } catch (Exception chooserFailure) {
                Toast.makeText(
                        activity,
                        "打开小红书失败，请先保存到相册",
                        Toast.LENGTH_LONG
                ).show();
            }
        }
    }
}
