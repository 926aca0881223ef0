package jp.dranonex.alarmIllya;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

/**
 * The row of five stamp slots on the stamp card. It holds the pressed-stamp images stamp1_press
 * to stamp5_press; setStamp shows the first n of them. The others are INVISIBLE rather than GONE,
 * so every slot keeps its place in the row and the next press only has to be made visible.
 */
public class StampProgressLayout extends LinearLayout {
    private static final int[] STAMP_PRESS_IDS = {
            R.id.stamp1_press,
            R.id.stamp2_press,
            R.id.stamp3_press,
            R.id.stamp4_press,
            R.id.stamp5_press
    };

    public StampProgressLayout(Context context) {
        super(context);
    }

    public StampProgressLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public StampProgressLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    //押されたスタンプの数だけ表示する（例：2なら1個目と2個目）
    public void setStamp(int stampCount) {
        for (int i = 0; i < STAMP_PRESS_IDS.length; i++) {
            View press = findViewById(STAMP_PRESS_IDS[i]);
            if (press != null) {
                press.setVisibility(i < stampCount ? View.VISIBLE : View.INVISIBLE);
            }
        }
    }
}
