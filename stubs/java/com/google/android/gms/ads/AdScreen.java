/*
 * Part of the Google Mobile Ads stand-in (an ad service, not rebuilt): the screen a shown ad covers the app
 * with, a plain dialog; the user's closing it ends the ad.
 */
package com.google.android.gms.ads;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.TextView;

public class AdScreen {

    public static void show(Context context, Runnable onClosed) {
        TextView ad = new TextView(context);
        ad.setText("Ad");
        ad.setGravity(Gravity.CENTER);
        ad.setTextColor(Color.BLACK);
        ad.setBackgroundColor(Color.YELLOW);
        Dialog screen = new Dialog(context, android.R.style.Theme_NoTitleBar_Fullscreen);
        screen.setContentView(ad);
        screen.setOnDismissListener(dialog -> onClosed.run());
        screen.show();
    }
}
