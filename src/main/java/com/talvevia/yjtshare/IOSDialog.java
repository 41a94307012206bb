/*
 * Builds a modal alert with a title, a message and up to two text buttons from the
 * dialog_ios_alert layout, through a fluent chain of calls. builder() must run first, because it
 * inflates the view, finds the text views and creates the Dialog. Every setter and show() uses
 * fields that builder() fills, so calling them earlier throws NullPointerException. The dialog
 * starts non-cancelable, so back does not close it unless setCancelable(true) is chained.
 */
package com.talvevia.yjtshare;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.talvevia.yjtshare.xijian.R;

//仿iOS风格的提示框
public class IOSDialog {
    private final Context context;
    private Dialog dialog;
    private TextView txtTitle;
    private TextView txtMsg;
    private TextView btnNeg;
    private TextView btnPos;

    public IOSDialog(Context context) {
        this.context = context;
    }

    public IOSDialog builder() {
        View view = LayoutInflater.from(context).inflate(R.layout.dialog_ios_alert, null);
        txtTitle = view.findViewById(R.id.txt_title);
        txtMsg = view.findViewById(R.id.txt_msg);
        btnNeg = view.findViewById(R.id.btn_neg);
        btnPos = view.findViewById(R.id.btn_pos);
        dialog = new Dialog(context, R.style.loadingDialogStyle);
        dialog.setContentView(view);
        dialog.setCancelable(false);
        return this;
    }

    public IOSDialog setTitle(String title) {
        txtTitle.setText(title);
        txtTitle.setVisibility(View.VISIBLE);
        return this;
    }

    public IOSDialog setMsg(String msg) {
        return setMsg(msg, Gravity.CENTER);
    }

    /**
     * Takes a CharSequence so that styled text, such as spans, can be shown; gravity is a Gravity
     * constant, and the one-argument overload centres the text.
     */
    public IOSDialog setMsg(CharSequence msg, int gravity) {
        txtMsg.setText(msg);
        txtMsg.setGravity(gravity);
        return this;
    }

    /**
     * Gives callers the message view itself, for changes that text and gravity alone can't make.
     */
    public TextView getMsgView() {
        return txtMsg;
    }

    public IOSDialog setCancelable(boolean cancelable) {
        dialog.setCancelable(cancelable);
        return this;
    }

    public IOSDialog setNegativeButton(String text, final View.OnClickListener listener) {
        return setButton(btnNeg, text, listener);
    }

    public IOSDialog setPositiveButton(String text, final View.OnClickListener listener) {
        return setButton(btnPos, text, listener);
    }

    //按钮先执行回调，再关闭提示框
    private IOSDialog setButton(TextView button, String text, final View.OnClickListener listener) {
        button.setText(text);
        button.setVisibility(View.VISIBLE);
        // The listener is called without a null check, and if it throws, dismiss is skipped.
        button.setOnClickListener(v -> {
            listener.onClick(v);
            dialog.dismiss();
        });
        return this;
    }

    public void show() {
        dialog.show();
    }
}
