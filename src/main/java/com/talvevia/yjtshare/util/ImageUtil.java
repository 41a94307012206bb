/*
 * Stamps text onto a mutable ARGB_8888 copy of a bitmap and leaves the input bitmap unchanged.
 */
package com.talvevia.yjtshare.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

public class ImageUtil {
    //在图片右下角绘制文字，字号和边距单位为dp
    public static Bitmap drawTextToRightBottom(Context context, Bitmap bitmap, String text, int size, int color, int paddingRight, int paddingBottom) {
        float density = context.getResources().getDisplayMetrics().density;
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(color);
        paint.setTextSize(size * density);
        Bitmap result = bitmap.copy(Bitmap.Config.ARGB_8888, true);
        Canvas canvas = new Canvas(result);
        // Right-aligns the text by measuring its width. y is the baseline, so descenders fall
        // below it; at density 2, a height of 200 and a padding of 10dp give a baseline of 180.
        float x = result.getWidth() - paint.measureText(text) - paddingRight * density;
        float y = result.getHeight() - paddingBottom * density;
        canvas.drawText(text, x, y, paint);
        return result;
    }
}
