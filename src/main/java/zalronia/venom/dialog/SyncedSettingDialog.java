/*
 * Shows two buttons; onClick routes them by view id to the listener and passes the dialog along,
 * so the listener can dismiss it.
 */
package zalronia.venom.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;

import zalronia.venom.R;

/**
 * Asks whether to load the chosen file and send its settings to the device; the buttons report to
 * the OnDialogListener, which decides whether to dismiss.
 */
public class SyncedSettingDialog extends Dialog implements View.OnClickListener {

    private OnDialogListener onDialogListener;

    public SyncedSettingDialog(Context context) {
        super(context);
        // Must come before setContentView, since window features cannot be requested once content
        // is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_synced_setting);
        findViewById(R.id.dialog_synced_setting_confirm).setOnClickListener(this);
        findViewById(R.id.dialog_synced_setting_cancel).setOnClickListener(this);
    }

    public void setOnClickListener(OnDialogListener onDialogListener) {
        this.onDialogListener = onDialogListener;
    }

    @Override
    public void onClick(View v) {
        // Without a listener either button only dismisses; the back key still cancels through
        // Dialog's default cancelable state and never reaches the listener.
        if (onDialogListener == null) {
            dismiss();
        } else if (v.getId() == R.id.dialog_synced_setting_confirm) {
            onDialogListener.onConfirm(this);
        } else {
            // Every view id other than confirm counts as cancel.
            onDialogListener.onCancel(this);
        }
    }

    public interface OnDialogListener {
        void onConfirm(Dialog dialog);

        void onCancel(Dialog dialog);
    }
}
