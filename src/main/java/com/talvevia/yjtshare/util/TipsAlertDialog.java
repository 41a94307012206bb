/*
 * Confirmation dialog with a title, a message and confirm and cancel buttons, laid out from
 * dialog_tips_alert and centered at full width. The views are looked up in onCreate, which runs
 * during show(), so callers must call show() first and then the setters, as haveNewApk does. Each
 * setter fills one view and makes it visible. The button setters either dismiss the dialog on
 * click or pass the click to the caller's listener. The back key and touches outside the dialog do
 * not close it.
 */
package com.talvevia.yjtshare.util;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.talvevia.yjtshare.xijian.R;

public class TipsAlertDialog extends AlertDialog {
    /**
     * These stay null until onCreate. setTitleText and setContentText have no null check and throw
     * if called before show(), while the button setters silently do nothing.
     */
    private TextView tvTitle, tvContent, tvConfirm, tvCancel;
    /**
     * Used only to resolve the default black text color.
     */
    private Context mContext;

    public TipsAlertDialog(Context context) {
        super(context, R.style.loadingDialogStyle);
        mContext = context;
        Window window = getWindow();
        if(null != window) {
            // Sets full width, wrapped height and centered gravity on the window's attribute
            // object before the dialog is created.
            WindowManager.LayoutParams lp = window.getAttributes();
            if(null != lp) {
                lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
                lp.width = WindowManager.LayoutParams.MATCH_PARENT;
                lp.gravity = Gravity.CENTER;
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_tips_alert);
        tvTitle = findViewById(R.id.tv_title);
        tvContent = findViewById(R.id.tv_content);
        tvConfirm = findViewById(R.id.tv_confirm);
        tvCancel = findViewById(R.id.tv_cancel);
        setCancelable(false);//屏蔽返回键
        // Together with the line above, this leaves the buttons as the only way to close the
        // dialog.
        setCanceledOnTouchOutside(false);
    }

    public void setTitleText(String titleText) {
        // Defaults the title color to black from resources.
        setTitleText(titleText, ContextCompat.getColor(mContext, R.color.black));
    }

    public void setTitleText(String titleText, int color) {
        tvTitle.setText(titleText);
        tvTitle.setTextColor(color);
        tvTitle.setVisibility(View.VISIBLE);
    }

    public void setTitleText(String titleText, float size, int color) {
        tvTitle.setText(titleText);
        tvTitle.setTextColor(color);
        // setTextSize(float) takes the size in sp.
        tvTitle.setTextSize(size);
        tvTitle.setVisibility(View.VISIBLE);
    }

    public void setContentText(String message, int gravity) {
        // gravity is a Gravity constant, such as Gravity.CENTER, that positions the text inside
        // the view.
        setContentText(message, gravity, ContextCompat.getColor(mContext, R.color.black));
    }

    public void setContentText(String message, int gravity, int color) {
        tvContent.setText(message);
        tvContent.setGravity(gravity);
        tvContent.setTextColor(color);
        tvContent.setVisibility(View.VISIBLE);
    }

    public void setContentText(String message, int gravity, float size, int color) {
        tvContent.setText(message);
        tvContent.setGravity(gravity);
        tvContent.setTextColor(color);
        tvContent.setTextSize(size);
        tvContent.setVisibility(View.VISIBLE);
    }

    /**
     * The default click handler only dismisses the dialog.
     */
    public void setConfirmButton(String text) {
        if(null != tvConfirm){
            tvConfirm.setText(text);
            tvConfirm.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dismiss();
                }
            });
            tvConfirm.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The listener replaces dismissal, so the dialog stays open unless the listener dismisses it.
     */
    public void setConfirmButton(String text, final View.OnClickListener onClick) {
        setConfirmButton(text, ContextCompat.getColor(mContext, R.color.black), onClick);
    }

    public void setConfirmButton(String text, int color, final View.OnClickListener onClick) {
        if(null != tvConfirm) {
            tvConfirm.setText(text);
            tvConfirm.setTextColor(color);
            tvConfirm.setOnClickListener(onClick);
            tvConfirm.setVisibility(View.VISIBLE);
        }
    }

    public void setCancelButton(String name){
        setCancelButton(name, ContextCompat.getColor(mContext, R.color.black));
    }

    /**
     * The click handler only dismisses the dialog.
     */
    public void setCancelButton(String name, int color){
        if(null != tvCancel) {
            tvCancel.setText(name);
            tvCancel.setTextColor(color);
            tvCancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dismiss();
                }
            });
            tvCancel.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Unlike the two-argument form, this keeps the text color from the layout, and the listener
     * decides whether to dismiss.
     */
    public void setCancelButton(String name, final View.OnClickListener onClick){
        if(null != tvCancel) {
            tvCancel.setText(name);
            tvCancel.setOnClickListener(onClick);
            tvCancel.setVisibility(View.VISIBLE);
        }
    }
}
