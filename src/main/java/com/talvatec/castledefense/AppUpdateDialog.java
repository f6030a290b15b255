package com.talvatec.castledefense;

import android.app.Activity;
import android.app.Dialog;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

/**
 * Dialog that asks for an app update: title, message and the OK and CANCEL buttons,
 * whose clicks MainActivity sets.
 */
public class AppUpdateDialog extends Dialog {

    public Button btn_ok;
    public Button btn_cancel;

    public AppUpdateDialog(Activity activity, String title, String message, String okText, String cancelText, int dialogType) {
        super(activity);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_app_update);
        ((TextView) findViewById(R.id.update_title)).setText(title);
        ((TextView) findViewById(R.id.update_message)).setText(message);
        btn_ok = findViewById(R.id.btn_ok);
        btn_cancel = findViewById(R.id.btn_cancel);
        btn_ok.setText(okText);
        btn_cancel.setText(cancelText);
    }

    public void CloseDialog() {
        dismiss();
    }
}
