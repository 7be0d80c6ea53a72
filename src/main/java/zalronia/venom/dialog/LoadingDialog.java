/*
 * Shows a titleless modal progress dialog with the default loading string or a given text; the
 * one-argument constructor delegates to the other.
 */
package zalronia.venom.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.Window;
import android.widget.TextView;

import zalronia.venom.R;

/**
 * A spinner with a line of text; only dismiss() closes it.
 */
public class LoadingDialog extends Dialog {

    public LoadingDialog(Context context) {
        this(context, context.getString(R.string.dialog_loading_text));
    }

    public LoadingDialog(Context context, String content) {
        super(context);
        // Window features must be requested before setContentView, otherwise Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_loading);
        ((TextView) findViewById(R.id.dialog_loading_text)).setText(content);
        setCancelable(false);
        setCanceledOnTouchOutside(false);
    }
}
