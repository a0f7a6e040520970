package com.zentetec.earn.view;

import android.app.Dialog;
import android.content.Context;
import android.text.Html;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.zentetec.earn.R;

/**
 * The app's dialog: a title (dialogTitle, HTML allowed) above a content_frame the callers fill.
 * The size is a fraction of the screen height, or a layout size such as -2 (wrap content).
 */
public class AlertDialogView extends Dialog {

    /** Dim behind every dialog created after it is set. */
    public static float dimAmount = 0.6F;

    private TextView titleView;

    public AlertDialogView(Context context, float size, int colorId, boolean cancelOnTouchOutside) {
        super(context);
        // This must come before setContentView(), otherwise Android throws an
        // AndroidRuntimeException.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.main_dialog_frame);
        titleView = (TextView) findViewById(R.id.dialogTitle);
        findViewById(R.id.content_frame).setBackgroundResource(colorId);
        setCanceledOnTouchOutside(cancelOnTouchOutside);

        Window window = getWindow();
        window.setBackgroundDrawableResource(colorId);
        window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        // The dim is read once per dialog, so changing dimAmount later leaves dialogs already made
        // unchanged.
        window.setDimAmount(dimAmount);
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // A positive size is a fraction of the screen height: 0.5 on a 1920 px screen gives 960.
        // Any other value is passed through as a layout size, such as -2 for wrap content or -1
        // for match parent. A size of 0 gives a height of 0.
        int height = size > 0 ? (int) (metrics.heightPixels * size) : (int) size;
        // The width is 90% of the screen: 1080 px gives 972.
        window.setLayout((int) (metrics.widthPixels * 0.9F), height);
    }

    @Override
    public void setTitle(CharSequence title) {
        // A null title is shown as the text "null", because String.valueOf() turns it into that.
        titleView.setText(Html.fromHtml(String.valueOf(title)));
    }

    /** Lets the dialog take the whole screen height. */
    public void expand() {
        getWindow().setLayout(getWindow().getAttributes().width, ViewGroup.LayoutParams.MATCH_PARENT);
    }

    /** Plain dialog: no title bar, the content carries its own heading. */
    public void applyDefaults() {
        titleView.setVisibility(View.GONE);
    }
}
