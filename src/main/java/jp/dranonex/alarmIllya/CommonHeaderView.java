/*
 * A header bar that shows a title, a back button, and the current date and time, each of the date
 * and time drawn in two text views. The constructor inflates the layout and starts an AsyncTask
 * that sleeps 10 ms in the background. Its onPostExecute then runs on the UI thread: it applies
 * fonts, white strokes and vertical gradient shaders, fills in the date and time, and starts a
 * Timer that keeps posting refreshes to the main looper. Back clicks go to a listener registered
 * with setBackButtonListener. deleteAll runs on detach and on finalize; it cancels the task,
 * removes the last posted refresh, cancels the timer and nulls the view and font references, and
 * the update methods then skip the nulled views.
 */
package jp.dranonex.alarmIllya;

import android.content.Context;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import jp.dranonex.alarmIllya.etc.MagicTextView;
import jp.dranonex.alarmIllya.etc.VariableClass;

public class CommonHeaderView extends RelativeLayout {

    /// フォント用
    private Typeface fontRevenge;
    private Typeface fontHeavy;

    /// 上部共通ヘッダー表示
    private MagicTextView rightDateOutline;
    /**
     * rightDate and rightDateOutline always receive the same string; the outline view gets a white
     * stroke and rightDate a gradient shader. rightTime and rightTimeOutline are paired the same
     * way.
     */
    private TextView rightDate;
    private MagicTextView commonHeaderTitle;
    private MagicTextView rightTimeOutline;
    private TextView rightTime;

    /// 表示更新処理関連
    public Handler updateHandler;
    private Runnable runnable;
    private Timer updateTimer;

    /// リスナー＆非同期オブジェクト
    private CommonHeaderViewListener commonHeaderViewListener = null;
    /**
     * Set to null after the task completes or is cancelled, and deleteAll checks it to decide
     * whether a cancel is still needed.
     */
    private AsyncTask commonHeaderAsyncTask = null;

    /**
     * リスナークラス
     */
    public interface CommonHeaderViewListener{
        /**
         * Invoked from the back button's click handler, which does nothing while no listener has
         * been set.
         */
        void headerBack();
    }

    /**
     * コンストラクタ
     */
    public CommonHeaderView(Context context, AttributeSet attrs){
        super(context, attrs);

        // inflate attaches the layout's children to this view, so the findViewById calls below
        // search this header's own children.
        inflate(context, R.layout.fragment_common_header, this);

        /// フォント配置
        this.fontRevenge = VariableClass.getFontRevengeTypeface(context);
        this.fontHeavy = VariableClass.getFontHeavyTypeface(context);

        /// 共通ヘッダーの背景
        ImageView commonHeaderLayoutBack = this.findViewById(R.id.commonHeaderLayoutBack);
        commonHeaderLayoutBack.setImageDrawable(VariableClass.commonHeaderWallpaperDrawable);

        /// 上部、共通ヘッダーの中の日付時刻表示
        this.rightDateOutline = this.findViewById(R.id.rightDateOutline);
        this.rightDate = this.findViewById(R.id.rightDate);
        this.commonHeaderTitle = this.findViewById(R.id.common_header_title);
        ImageButton backButton = this.findViewById(R.id.backButton);
        backButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if(commonHeaderViewListener != null){
                    commonHeaderViewListener.headerBack();
                }
            }
        });
        this.rightTimeOutline = this.findViewById(R.id.rightTimeOutlie);
        this.rightTime = this.findViewById(R.id.rightTime);

        /// 非同期処理
        this.commonHeaderAsyncTask = new AsyncTask(){
            @Override
            protected Object doInBackground(Object[] objects) {
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                return null;
            }

            @Override
            protected void onPostExecute(Object o) {
                super.onPostExecute(o);

                /// カラー
                final int topColor = ContextCompat.getColor(getContext(), R.color.homeDateTimeTop);
                final int bottomColor = ContextCompat.getColor(getContext(), R.color.homeDateTimeBottom);

                /// 上のグラデーションカラー表示
                if(rightDateOutline != null){
                    rightDateOutline.setTypeface(fontRevenge);
                    // Stroke width 10 in white on the outline view.
                    rightDateOutline.setStroke(10, Color.WHITE);
                }
                if(rightDate != null){
                    rightDate.setTypeface(fontRevenge);
                    // The gradient runs vertically from y = 0 to y = text size, and CLAMP keeps
                    // bottomColor beyond that. At a text size of 48 px, for example, topColor is
                    // at the top edge and blends into bottomColor at 48 px.
                    Shader rightDateTextShader= new LinearGradient(0, 0, 0, rightDate.getTextSize(), topColor, bottomColor, Shader.TileMode.CLAMP);
                    rightDate.getPaint().setShader(rightDateTextShader);
                }

                /// 共通ヘッダーのタイトル
                if(commonHeaderTitle != null){
                    commonHeaderTitle.setTypeface(fontHeavy);
                }

                updateDateUI();

                /// 下のグラデーションカラー表示
                if(rightDateOutline != null){
                    rightTimeOutline.setTypeface(fontRevenge);
                    rightTimeOutline.setStroke(10, Color.WHITE);
                }
                if(rightTime != null){
                    rightTime.setTypeface(fontRevenge);
                    Shader rightTimeTextShader= new LinearGradient(0, 0, 0, rightTime.getTextSize(), topColor, bottomColor, Shader.TileMode.CLAMP);
                    rightTime.getPaint().setShader(rightTimeTextShader);
                }

                updateTimeUI();

                if(updateTimer != null){
                    updateTimer = null;
                }

                // 時刻を定期的に更新および表示
                updateTimer = new Timer();
                // The first refresh comes 1000 ms after scheduling and later ones every 5000 ms,
                // so a change in the shown time can appear up to about 5 seconds late.
                updateTimer.scheduleAtFixedRate(new TimerTask(){
                    @Override
                    public void run() {
                        // TimerTask.run executes on the Timer's own thread, so the view updates
                        // are posted to the main looper rather than done here. Each tick replaces
                        // updateHandler and runnable.
                        updateHandler = new Handler(Looper.getMainLooper());
                        updateHandler.post(runnable = new Runnable() {
                            @Override
                            public void run() {
                                updateDateUI();
                                updateTimeUI();
                            }
                        });
                    }
                }, 1000, 5000);

                // This drops the finished task's reference so that deleteAll has nothing left to
                // cancel.
                if (commonHeaderAsyncTask != null) {
                    commonHeaderAsyncTask.cancel(true);
                    commonHeaderAsyncTask = null;
                }
            }

            @Override
            protected void onCancelled(Object o) {
                super.onCancelled(o);
                if (commonHeaderAsyncTask != null) {
                    commonHeaderAsyncTask.cancel(true);
                    commonHeaderAsyncTask = null;
                }
            }

            @Override
            protected void onCancelled() {
                super.onCancelled();
                if (commonHeaderAsyncTask != null) {
                    commonHeaderAsyncTask.cancel(true);
                    commonHeaderAsyncTask = null;
                }
            }
        };
        // The task starts as soon as the view is constructed. The timer is started only from
        // onPostExecute, so detaching and reattaching this view does not start the updates again.
        commonHeaderAsyncTask.execute();
    }

    /**
     * 日付を更新
     */
    private void updateDateUI(){
        // Both branches use the same R.string.dateFormat pattern. Only the locale differs, and it
        // affects locale-dependent parts such as month or weekday names.
        Locale defaultLocale = Locale.getDefault();
        if(defaultLocale.getLanguage().equals("ja")){
            SimpleDateFormat sdfJapanese = new SimpleDateFormat(this.getResources().getString(R.string.dateFormat), Locale.JAPANESE);
            String sDateJapanese = sdfJapanese.format(Calendar.getInstance().getTime());
            if(this.rightDateOutline != null){
                this.rightDateOutline.setText(sDateJapanese);
            }
            if(this.rightDate != null){
                this.rightDate.setText(sDateJapanese);
            }
        }else{
            SimpleDateFormat sdfDefault = new SimpleDateFormat(this.getResources().getString(R.string.dateFormat), Locale.getDefault());
            String sDateDefault = sdfDefault.format(Calendar.getInstance().getTime());
            if(this.rightDateOutline != null){
                this.rightDateOutline.setText(sDateDefault);
            }
            if(this.rightDate != null){
                this.rightDate.setText(sDateDefault);
            }
        }
    }

    /**
     * 時刻UIを更新
     */
    private void updateTimeUI(){
        // With no locale argument, SimpleDateFormat formats in the default locale, using the
        // pattern from R.string.timeFormat.
        SimpleDateFormat sdfTime = new SimpleDateFormat(this.getResources().getString(R.string.timeFormat));
        String sTime = sdfTime.format(Calendar.getInstance().getTime());
        if(this.rightTimeOutline != null){
            this.rightTimeOutline.setText(sTime);
        }
        if(this.rightTime != null){
            this.rightTime.setText(sTime);
        }
    }

    /**
     * ヘッダーテキストの設定
     */
    public void setHeaderTitle(String headerTitle){
        // After deleteAll the title view is null, so this call does nothing.
        if(commonHeaderTitle != null){
            commonHeaderTitle.setText(headerTitle);
        }
    }

    /**
     * 戻るボタンのイベント追加
     * @param commonHeaderViewListener リスナーセット
     */
    public void setBackButtonListener(CommonHeaderViewListener commonHeaderViewListener){
        // A null argument is ignored, so this method cannot clear a listener that is already set.
        if(commonHeaderViewListener != null){
            this.commonHeaderViewListener = commonHeaderViewListener;
        }
    }

    /**
     * 戻るボタンを消す（falseなら表示する）
     */
    public void setBackButtonDisable(boolean isDisable){
        // The button is looked up on each call rather than kept in a field; GONE also frees its
        // layout space.
        ImageButton backButton = this.findViewById(R.id.backButton);
        if(backButton != null){
            backButton.setVisibility(isDisable ? GONE : VISIBLE);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        // Detaching stops all updates for good, because only the constructor ever starts the task
        // that creates the timer.
        this.deleteAll();
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();

        // Every step in deleteAll is null-checked, so calling it again here after
        // onDetachedFromWindow does no harm.
        this.deleteAll();
    }

    public void deleteAll(){
        // ヘッダー用
        if (commonHeaderAsyncTask != null) {
            commonHeaderAsyncTask.cancel(true);
            commonHeaderAsyncTask = null;
        }

        if(updateHandler != null){
            if(runnable != null){
                // This removes only a refresh that is still waiting in the main looper's queue;
                // refreshes posted by earlier handlers are no longer referenced.
                updateHandler.removeCallbacks(runnable);
                runnable = null;
            }
            updateHandler = null;
        }

        if(updateTimer != null){
            updateTimer.cancel();
            updateTimer = null;
        }

        // Once the views are null, the null checks in updateDateUI and updateTimeUI make any
        // refresh that still runs skip them.
        if(rightDateOutline != null){
            rightDateOutline = null;
        }
        if(rightDate != null){
            rightDate = null;
        }

        if(rightTimeOutline != null){
            rightTimeOutline = null;
        }
        if(rightTime != null){
            rightTime = null;
        }

        if(commonHeaderTitle != null){
            commonHeaderTitle = null;
        }

        /// フォント
        this.fontRevenge = null;
        this.fontHeavy = null;
    }
}
