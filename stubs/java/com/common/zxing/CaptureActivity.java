// Stand-in for the zxing scanner module's screen: the camera scanner is a device that can't be had
// here, so this screen shows a line of text and ends without a result when left.
package com.common.zxing;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

public class CaptureActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView text = new TextView(this);
        text.setText("扫码 (stand-in: no camera scanner here)");
        setContentView(text);
    }
}
