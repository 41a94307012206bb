// Stand-in for the prompt library, which no registry here serves: a plain dialog with the
// prompt's text and its buttons, only the calls the app makes.
package me.leefeng.promptlibrary;

import android.app.Activity;
import android.app.Dialog;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

public class PromptDialog {
    private final Activity activity;
    private Dialog dialog;

    public PromptDialog(Activity activity) {
        this.activity = activity;
    }

    public void showWarnAlert(String text, PromptButton... buttons) {
        show(text, buttons);
    }

    public void showSuccess(String text) {
        show(text);
    }

    public void showWarn(String text) {
        show(text);
    }

    public void dismiss() {
        dismissImmediately();
    }

    public void dismissImmediately() {
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
    }

    /** Closes a showing prompt and answers false; answers true when none shows. */
    public boolean onBackPressed() {
        if (dialog != null && dialog.isShowing()) {
            dismissImmediately();
            return false;
        }
        return true;
    }

    private void show(String text, PromptButton... buttons) {
        dismissImmediately();
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(40, 40, 40, 40);
        TextView message = new TextView(activity);
        message.setText(text);
        layout.addView(message);
        for (final PromptButton button : buttons) {
            Button view = new Button(activity);
            view.setText(button.text);
            view.setOnClickListener(v -> {
                if (button.dismissAfterClick) {
                    dismissImmediately();
                }
                button.listener.onClick(button);
            });
            layout.addView(view);
        }
        dialog = new Dialog(activity);
        dialog.setContentView(layout);
        dialog.show();
    }
}
