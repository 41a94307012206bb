// Stand-in for SwipeBackLayout's activity, which no registry here serves: while enabled, a drag
// from the left edge across most of the screen finishes the activity.
package me.imid.swipebacklayout.lib.app;

import android.support.v7.app.AppCompatActivity;
import android.view.MotionEvent;

public class SwipeBackActivity extends AppCompatActivity {
    private boolean swipeBackEnable = true;
    private float downX = -1;

    public void setSwipeBackEnable(boolean enable) {
        swipeBackEnable = enable;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        float density = getResources().getDisplayMetrics().density;
        int width = getResources().getDisplayMetrics().widthPixels;
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downX = swipeBackEnable && ev.getX() < 20 * density ? ev.getX() : -1;
        } else if (ev.getActionMasked() == MotionEvent.ACTION_UP) {
            boolean swiped = downX >= 0 && ev.getX() - downX > width / 2f;
            downX = -1;
            if (swiped) {
                finish();
                return true;
            }
        }
        return super.dispatchTouchEvent(ev);
    }
}
