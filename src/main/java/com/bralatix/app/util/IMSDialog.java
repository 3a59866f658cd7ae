/*
 * Shows a modal custom dialog with a message, an optional icon, an optional checkbox and one or
 * two buttons, and reports the pressed button through IMSCallBack.OnOkPressListener. The four
 * short overloads fill in defaults and delegate to the seven-argument showDialog, which builds the
 * views and wires the clicks.
 */
package com.bralatix.app.util;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.bralatix.app.R;

public class IMSDialog {
    public void showDialog(Context context, Activity a, int icon, String msg, final IMSCallBack.OnOkPressListener callback) {
        showDialog(context, a, icon, msg, callback, false, "Cancel");
    }

    public void showDialog(Context context, Activity a, int icon, String msg, final IMSCallBack.OnOkPressListener callback, String okBtnname) {
        showDialog(context, a, icon, msg, callback, false, okBtnname);
    }

    public void showDialog(Context context, Activity a, int icon, String msg, final IMSCallBack.OnOkPressListener callback, boolean showCheckBox) {
        showDialog(context, a, icon, msg, callback, showCheckBox, "Cancel");
    }

    /**
     * With no listener and an empty label, only one button is shown; it reads "Ok" and just closes
     * the dialog.
     */
    public void showDialog(Context context, Activity a, int icon, String msg) {
        showDialog(context, a, icon, msg, null, false, "");
    }

    /**
     * The dialog cannot be cancelled with back or an outside touch, so only a button closes it. An
     * iconRes of -1 keeps the layout's own icon. The label passed in goes on the cancel button,
     * which reads "Ok" when the label is empty, and an empty label also hides the ok button.
     */
    public void showDialog(final Context context, Activity a, int iconRes, String msg, final IMSCallBack.OnOkPressListener callback, final boolean showCheckBox, String okBtnname) {
        final Dialog dialog = new Dialog(a);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(false);
        dialog.setContentView(R.layout.dialog);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        ((TextView) dialog.findViewById(R.id.text_dialog)).setText(msg);
        if (iconRes != -1) {
            ((ImageView) dialog.findViewById(R.id.icon_dialog)).setImageDrawable(context.getResources().getDrawable(iconRes));
        }
        final CheckBox checkbox = (CheckBox) dialog.findViewById(R.id.dlgCheckBox);
        if (showCheckBox) {
            checkbox.setVisibility(View.VISIBLE);
        }
        Button btnCancel = (Button) dialog.findViewById(R.id.btn_cancel_dialog);
        if (okBtnname.equals("")) {
            btnCancel.setText("Ok");
        } else {
            btnCancel.setText(okBtnname);
        }
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override // android.view.View.OnClickListener
            public void onClick(View v) {
                // The dialog is dismissed before the listener is called.
                dialog.dismiss();
                if (callback != null) {
                    callback.onCancelPress();
                }
            }
        });
        Button ok = (Button) dialog.findViewById(R.id.btn_ok_dialog);
        if (okBtnname.equals("")) {
            ok.setVisibility(View.GONE);
        }
        ok.setOnClickListener(new View.OnClickListener() {
            @Override // android.view.View.OnClickListener
            public void onClick(View v) {
                dialog.dismiss();
                // The checkbox state is passed through the boolean onOkPress only when the
                // checkbox was shown; otherwise the no-argument form is called.
                if (showCheckBox) {
                    callback.onOkPress(checkbox.isChecked());
                } else {
                    callback.onOkPress();
                }
            }
        });
        dialog.show();
    }
}
