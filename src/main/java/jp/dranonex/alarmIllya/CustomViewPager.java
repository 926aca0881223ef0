package jp.dranonex.alarmIllya;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * A ViewPager whose swiping can be switched off. While off, touches are neither intercepted nor
 * handled, so the pages stay put under a swipe; setCurrentItem (tabs, code) still changes page.
 * Swiping is on by default.
 */
public class CustomViewPager extends ViewPager {
    private boolean canFlickFlag = true;    //スワイプでのページ切り替え可否

    public CustomViewPager(Context context) {
        super(context);
    }

    public CustomViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    //スワイプでのページ切り替え可否の変更
    public void setCanFlickFlag(boolean canFlickFlag) {
        this.canFlickFlag = canFlickFlag;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!canFlickFlag) {
            return false;
        }
        return super.onTouchEvent(ev);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (!canFlickFlag) {
            return false;
        }
        return super.onInterceptTouchEvent(ev);
    }
}
