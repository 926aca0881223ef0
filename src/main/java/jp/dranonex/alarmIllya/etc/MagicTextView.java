package jp.dranonex.alarmIllya.etc;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A TextView that draws its text with an outline. After setStroke, onDraw draws the text twice:
 * first as a stroke of the given width and colour, then filled in the view's own text colour on
 * top of it.
 */
public class MagicTextView extends TextView {
    private float strokeWidth = 0;      //縁取りの太さ（0なら縁取りなし）
    private int strokeColor = 0;        //縁取りの色
    private boolean frozen = false;     //描画中の色変更で再描画を起こさないためのフラグ

    public MagicTextView(Context context) {
        super(context);
    }

    public MagicTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MagicTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    //縁取りの太さと色を設定
    public void setStroke(float width, int color) {
        strokeWidth = width;
        strokeColor = color;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (strokeWidth > 0) {
            // TextView.onDraw paints with the current text colour, so the stroke pass swaps the
            // colour in and out. frozen keeps those swaps from asking for another draw.
            frozen = true;
            ColorStateList fillColors = getTextColors();
            TextPaint paint = getPaint();
            Paint.Style fillStyle = paint.getStyle();
            float fillStrokeWidth = paint.getStrokeWidth();
            Paint.Join fillJoin = paint.getStrokeJoin();

            //縁取り描画
            setTextColor(strokeColor);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(strokeWidth);
            paint.setStrokeJoin(Paint.Join.ROUND);
            super.onDraw(canvas);

            //元に戻す
            paint.setStyle(fillStyle);
            paint.setStrokeWidth(fillStrokeWidth);
            paint.setStrokeJoin(fillJoin);
            setTextColor(fillColors);
            frozen = false;
        }

        //文字本体描画
        super.onDraw(canvas);
    }

    @Override
    public void invalidate() {
        if (!frozen) {
            super.invalidate();
        }
    }
}
