/*
 * Shows an update's message with a progress bar and a percent label. The constructor fixes the
 * bar's maximum and draws the first state. Callers then move it by percent alone with
 * UpdatePercent, or by message, percent and raw count together with UpdateDialog, and close it
 * with CloseDialog.
 */
package com.talvatec.castledefense;

import android.app.Dialog;
import android.content.Context;
import android.view.Window;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * Dialog that shows a message, a progress bar and its percent while the game is updated.
 */
public class GameProgressDialog extends Dialog {

    private final int max;
    private final TextView messageView;
    private final TextView percentView;
    private final ProgressBar progressBar;

    public GameProgressDialog(Context context, int progress, int max, String message) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_game_progress);
        this.max = max;
        messageView = findViewById(R.id.progress_message);
        percentView = findViewById(R.id.progress_percent);
        progressBar = findViewById(R.id.progress_bar);
        progressBar.setMax(max);
        // The percent is computed in integers, so max must not be zero: progress 3 of max 27 shows
        // 300 / 27 = 11%.
        UpdateDialog(message, progress * 100 / max, progress);
    }

    public void UpdatePercent(int percent) {
        percentView.setText(percent + "%");
        // Converts the percent back to bar units: 50% of max 27 sets 1350 / 100 = 13.
        progressBar.setProgress(percent * max / 100);
    }

    public void UpdateDialog(String message, int percent, int count) {
        messageView.setText(message);
        percentView.setText(percent + "%");
        progressBar.setProgress(count);
    }

    public void CloseDialog() {
        dismiss();
    }
}
