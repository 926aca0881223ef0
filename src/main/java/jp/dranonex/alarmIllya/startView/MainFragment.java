/*
 * Runs the home screen: it shows the current date and time in outlined, gradient-filled text, a
 * background illustration, and the nearest enabled alarm, and it offers buttons to other screens.
 * The lifecycle drives the work. onCreateView inflates the layout, styles the text and wires the
 * buttons. onResume starts a one-second timer, picks a fixed or random wallpaper, rebuilds the
 * alarm text and re-reads the purchase flag. onPause stops the timer and voices, and onDestroy
 * releases everything through allClear. Main-thread reads use the shared Realm in VariableClass,
 * while the wallpaper loads open their own Realm on a worker thread.
 */
package jp.dranonex.alarmIllya.startView;

import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.animation.AnimatorSet;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Shader;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.firebase.crash.FirebaseCrash;

import io.realm.Realm;
import io.realm.RealmConfiguration;
import io.realm.RealmResults;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import jp.dranonex.alarmIllya.AlbumActivity;
import jp.dranonex.alarmIllya.R;
import jp.dranonex.alarmIllya.SettingActivity;
import jp.dranonex.alarmIllya.ShopActivity;
import jp.dranonex.alarmIllya.SoineActivity;
import jp.dranonex.alarmIllya.dataModel.AlarmSetting;
import jp.dranonex.alarmIllya.dataModel.IllustData;
import jp.dranonex.alarmIllya.dataModel.MainSetting;
import jp.dranonex.alarmIllya.dataModel.PurchaseHistory;
import jp.dranonex.alarmIllya.dataModel.VoiceData;
import jp.dranonex.alarmIllya.etc.CommonDialogFragment;
import jp.dranonex.alarmIllya.etc.MagicTextView;
import jp.dranonex.alarmIllya.etc.VariableClass;
import jp.dranonex.alarmIllya.etc.VoicePlayer;

/**
 * Acts as the CommonDialogListener for the locked-sleep dialog so that choosing OK in that dialog
 * opens the shop. A single instance is handed out by newInstance and cleared in onDestroy.
 */
public class MainFragment extends Fragment implements CommonDialogFragment.CommonDialogListener {

    /**
     * Created in onCreateView, re-created in onResume if it is null, stopped in onPause, and
     * released in onDestroy.
     */
    private VoicePlayer voicePlayer = null;
    /**
     * The first MainSetting row from the shared Realm, read in onCreateView. The tutorial button
     * writes to it, and playHomeTapVoice reads the home illustration number from it.
     */
    private MainSetting mainSetting = null;
    /**
     * Scheduled by startTimer and cancelled in onPause and allClear. In debug mode it stays null
     * because onResume returns before starting it.
     */
    private Timer updateTimer = null;
    /**
     * Each timer tick replaces this handler and the runnable below, so these fields hold only the
     * latest pair, which allClear removes from the main queue.
     */
    public Handler updateHandler = null;
    public Runnable runnable = null;
    private MagicTextView dateTextViewOutline = null;
    private TextView dateTextView = null;
    private MagicTextView timeTextViewOutline = null;
    private TextView timeTextView = null;
    private View rootView = null;
    /**
     * Set to null once the tutorial overlay is dismissed or skipped, so later code can test it for
     * null.
     */
    private RelativeLayout tutorialRelativeLayout = null;
    /**
     * Refreshed from PurchaseHistory on every resume. It decides whether the sleep button opens
     * SoineActivity or shows the locked dialog.
     */
    private boolean isSoine = false;
    /**
     * A reference to this fragment for use inside anonymous listeners, where "this" means the
     * listener object.
     */
    private MainFragment mainFragment = null;
    /**
     * An overlay that fades in before SoineActivity starts. onResume sets its alpha back to 0 so
     * the screen is visible again when the user returns.
     */
    private ImageView blackView = null;

    /**
     * Handles to background loads so that a new load or allClear can cancel them. Each handle is
     * set back to null when its task finishes or is cancelled.
     */
    private AsyncTask fixedWallpaperAsyncTask = null;
    private AsyncTask changeRandomWallpaperAsyncTask = null;
    private AsyncTask checkNextAlarmAsyncTask = null;

    /**
     * Returns the single shared instance and creates it on the first call. Because onDestroy sets
     * instance to null, the next call after a destroy builds a new fragment.
     */
    public static  MainFragment newInstance() {
        if ( instance == null )
        {
            instance = new MainFragment();
        }

        return instance;
    }

    /**
     * Resets every instance field to its default so that a reused instance begins its lifecycle
     * with no views, timers or tasks left over from an earlier run.
     */
    @Override
    public void onCreate( @Nullable Bundle savedInstanceState) {
        super.onCreate( savedInstanceState );

        voicePlayer = null;
        mainSetting = null;
        updateTimer = null;
        updateHandler = null;
        runnable = null;
        dateTextViewOutline = null;
        dateTextView = null;
        timeTextViewOutline = null;
        timeTextView = null;
        rootView = null;
        tutorialRelativeLayout = null;
        isSoine = false;
        mainFragment = null;
        blackView = null;
        fixedWallpaperAsyncTask = null;
        changeRandomWallpaperAsyncTask = null;
        checkNextAlarmAsyncTask = null;

    }

    @Override
    public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState ) {


        VariableClass.dbg( getContext() );

        // Must be set before any listener runs, because the sleep button passes it to the dialog
        // as the listener.
        mainFragment = this;

        rootView = inflater.inflate( R.layout.fragment_home, container, false );
        voicePlayer = VoicePlayer.newInstance( getContext() );

        blackView = ( ImageView ) rootView.findViewById( R.id.blackView );

        // Assumes a MainSetting row exists. Realm returns a managed object, so changes to it must
        // happen inside a write transaction, as the tutorial button below does.
        mainSetting = VariableClass.realm.where( MainSetting.class ).findFirst();

        //チュートリアル
        tutorialRelativeLayout = ( RelativeLayout ) rootView.findViewById( R.id.tutorialRelativeLayout );
        ImageButton tutorialStartButton = ( ImageButton ) rootView.findViewById( R.id.tutorialStartButton );
        if ( tutorialStartButton != null )
        {
            tutorialStartButton.setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick( View v ) {
                            // Hides and empties the overlay, then stores the completion flag in a
                            // transaction. The isDoneTutorial check below then removes the overlay
                            // immediately on later launches.
                            tutorialRelativeLayout.setVisibility( View.GONE );
                            tutorialRelativeLayout.removeAllViews();
                            tutorialRelativeLayout = null;
                            VariableClass.realm.beginTransaction();
                            mainSetting.setDoneTutorial( true );
                            VariableClass.realm.commitTransaction();
                        }
                    }
            );
        }

        // The null check keeps this step safe when the layout has no tutorial overlay.
        if ( mainSetting.isDoneTutorial() && tutorialRelativeLayout != null )
        {
            //チュートリアル終了済みなら、チュートリアルを消す。
            tutorialRelativeLayout.setVisibility( View.GONE );
            tutorialRelativeLayout.removeAllViews();
            tutorialRelativeLayout = null;
        }

        // ホーム画面の日付や時刻の数字のUIの設定
        int topColor = ContextCompat.getColor( rootView.getContext(), R.color.homeDateTimeTop );
        int bottomColor = ContextCompat.getColor( rootView.getContext(), R.color.homeDateTimeBottom );

        dateTextViewOutline = ( MagicTextView ) rootView.findViewById( R.id.home_date_outline );
        if ( dateTextViewOutline != null ) {
            dateTextViewOutline.setTypeface(  VariableClass.getFontRevengeTypeface( getContext() ) );
            // The outline view gets a 10.0f white stroke, and the plain TextView shows the same
            // text with the gradient fill. Both views therefore need the same typeface and text.
            dateTextViewOutline.setStroke( 10.0f, Color.WHITE );
        }

        dateTextView = ( TextView ) rootView.findViewById( R.id.home_date );
        if ( dateTextView != null ) {
            dateTextView.setTypeface(  VariableClass.getFontRevengeTypeface( getContext() ) );
            // The gradient runs vertically from y = 0 to the text size in pixels. For example,
            // with a 48 px text size the top colour starts at the top of the glyph and blends into
            // the bottom colour at 48 px. CLAMP repeats the end colours outside that range.
            Shader shader = new LinearGradient(0, 0, 0, dateTextView.getTextSize(), topColor, bottomColor, Shader.TileMode.CLAMP);
            dateTextView.getPaint().setShader( shader );
        }

        // Fills in the date now, because the timer's first tick only arrives one second after
        // onResume.
        updateDateUI();

        timeTextViewOutline = ( MagicTextView ) rootView.findViewById( R.id.home_time_outline );
        if ( timeTextViewOutline != null ) {
            timeTextViewOutline.setTypeface( VariableClass.getFontRevengeTypeface( getContext() )  );
            timeTextViewOutline.setStroke( 10.0f, Color.WHITE );
        }

        timeTextView = ( TextView ) rootView.findViewById( R.id.home_time );
        if ( timeTextView != null ) {
            timeTextView.setTypeface( VariableClass.getFontRevengeTypeface( getContext() ) );
            Shader shaderTime = new LinearGradient(0, 0, 0, timeTextView.getTextSize(), topColor, bottomColor, Shader.TileMode.CLAMP);
            timeTextView.getPaint().setShader( shaderTime );
        }

        // Fills in the time now for the same reason, so the clock is not blank before the first
        // tick.
        updateTimeUI();


        // HOMEから遷移できるボタンの設定(設定、添い寝、ショップ、アルバム)
        final ImageButton settingButton = ( ImageButton ) rootView.findViewById( R.id.settingButton );
        final ImageButton sleepButton = ( ImageButton ) rootView.findViewById( R.id.sleepButton );
        final ImageButton shopButton = ( ImageButton ) rootView.findViewById( R.id.shopButton );
        final ImageButton albumButton = ( ImageButton ) rootView.findViewById( R.id.albumButton );

        if ( sleepButton != null )
        {
            sleepButton.setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick( View v )
                        {
                            // The tap animation runs alongside the action that follows. Only the
                            // sleep path waits, and it waits for a separate fade rather than for
                            // this animation.
                            final Animator buttonAnimator = AnimatorInflater.loadAnimator( getContext(), R.animator.icon_tapped );
                            buttonAnimator.setTarget( sleepButton );
                            buttonAnimator.start();

                            // isSoine reflects the purchase state read in the most recent
                            // onResume.
                            if ( isSoine )
                            {
                                // The screen fades to black first, and the activity starts only
                                // when that fade ends. The black overlay stays opaque until
                                // onResume resets it.
                                AnimatorSet activityFadeout = ( AnimatorSet ) AnimatorInflater.loadAnimator( getContext(), R.animator.activity_fadeout );

                                activityFadeout.setTarget( blackView );

                                activityFadeout.addListener( new Animator.AnimatorListener() {
                                    @Override
                                    public void onAnimationStart( Animator animation ) {

                                    }

                                    @Override
                                    public void onAnimationEnd( Animator animation ) {
                                        Intent intent = new Intent( rootView.getContext(), SoineActivity.class );
                                        startActivity( intent );
                                    }

                                    @Override
                                    public void onAnimationCancel( Animator animation ) {

                                    }

                                    @Override
                                    public void onAnimationRepeat( Animator animation ) {

                                    }
                                } );
                                activityFadeout.start();
                            }
                            else
                            {
                                // The locked path shows an OK/Cancel dialog. OK goes to onOKClick
                                // and opens the shop, and Cancel does nothing. A voice whose id
                                // comes from the to_shop_voice resource is played along with the
                                // dialog.
                                CommonDialogFragment commonDialogFragment = CommonDialogFragment.newInstance( getString( R.string.dialog_locked_content ), CommonDialogFragment.DialogType.ok_cancel );
                                commonDialogFragment.setListenerFragment( mainFragment );
                                commonDialogFragment.show( getFragmentManager(), "" );


                                VoiceData voiceData = VariableClass.realm.where( VoiceData.class ).equalTo( "id", getResources().getInteger( R.integer.to_shop_voice ) ).findFirst();
                                voicePlayer.systemVoicePlay( voiceData );

                            }
                        }
                    }
            );
        }

        if ( shopButton != null )
        {
            shopButton.setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick( View v ) {

                            final Animator buttonAnimator = AnimatorInflater.loadAnimator( getContext(), R.animator.icon_tapped );
                            buttonAnimator.setTarget( shopButton );
                            buttonAnimator.start();

                            // The shop, album and settings buttons start their activities at once,
                            // without waiting for the tap animation to finish.
                            Intent intent = new Intent( rootView.getContext(), ShopActivity.class );
                            startActivity( intent );
                        }
                    }
            );
        }

        if ( albumButton != null )
        {
            albumButton.setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick( View v ) {

                            final Animator buttonAnimator = AnimatorInflater.loadAnimator( getContext(), R.animator.icon_tapped );
                            buttonAnimator.setTarget( albumButton );
                            buttonAnimator.start();

                            Intent intent = new Intent( rootView.getContext(), AlbumActivity.class );
                            startActivity( intent );

                        }
                    }
            );
        }

        if ( settingButton != null )
        {
            settingButton.setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick( View v ) {
                            final Animator buttonAnimator = AnimatorInflater.loadAnimator( getContext(), R.animator.icon_tapped );
                            buttonAnimator.setTarget( settingButton );
                            buttonAnimator.start();

                            Intent intent = new Intent( rootView.getContext(), SettingActivity.class );
                            startActivity( intent );
                        }
                    }
            );
        }


        // Makes the root clickable so that taps on empty background reach playHomeTapVoice. The
        // buttons handle their own taps.
        rootView.setClickable(true);
        rootView.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        playHomeTapVoice();
                    }
                }
        );

        return rootView;

    }


    @Override
    public void onResume() {

        super.onResume();

        // In debug mode, as VariableClass.isDebugMode reports it, a dialog with no buttons is
        // shown and the method returns early. The timer, wallpaper, alarm text and purchase state
        // are then never set up, so the screen stays static.
        if ( VariableClass.isDebugMode( rootView.getContext() ) )
        {
            CommonDialogFragment commonDialogFragment =
                    CommonDialogFragment.newInstance( getString( R.string.message_usb_debugging ),
                            CommonDialogFragment.DialogType.no_button );
            commonDialogFragment.show( getActivity().getSupportFragmentManager(), "" );

            return;
        }

        // The player is created again if it was cleared, so that tap voices work after the
        // fragment comes back.
        if ( voicePlayer == null )
        {
            voicePlayer = VoicePlayer.newInstance( getContext() );
        }

        // 時刻の更新を開始
        startTimer();
        // 背景画像の設定
        setBackground();

        // 次に起動するアラームを取得して、テキストに表示
        updateNextAlarm();

        // Runs on every resume, so a purchase made in the shop unlocks the sleep button as soon as
        // the user returns.
        updatePurchaseHistory();

        if ( blackView != null )
        {
            // Undoes the fade to black left over from launching the sleep screen.
            blackView.setAlpha( 0.0f );
        }
    }

    @Override
    public void onPause() {

        // Cancelling the timer stops further ticks while the screen is hidden. startTimer creates
        // a fresh Timer on the next resume, because a cancelled Timer cannot be reused.
        super.onPause();

        // デバッグモードではタイマーが開始されていない
        if ( updateTimer != null )
        {
            updateTimer.cancel();
        }

        if ( voicePlayer != null)
        {

            // Stops every voice so that nothing keeps playing after the screen leaves the
            // foreground.
            voicePlayer.stopAllVoices( VoicePlayer.PlayModeType.ALL );
        }
    }


    /**
     * Assumes a PurchaseHistory row exists. It sets isSoine and swaps the sleep icon between the
     * sleep image and the lock image to match.
     */
    public void updatePurchaseHistory()
    {
        PurchaseHistory purchaseHistory = VariableClass.realm.where( PurchaseHistory.class ).findFirst();
        isSoine = purchaseHistory.isSoine();

        ImageButton sleepButton = ( ImageButton ) rootView.findViewById( R.id.sleepButton );
        if ( sleepButton != null )
        {
            if ( isSoine )
            {
                sleepButton.setImageDrawable( ContextCompat.getDrawable( getContext(), R.drawable.btn_01_sleep ) );
            }
            else
            {
                sleepButton.setImageDrawable( ContextCompat.getDrawable( getContext() , R.drawable.btn_00_lock ) );
            }
        }

    }


    /**
     * 時刻を1秒ごとに更新
     */
    private void startTimer() {

        // タイマーが既に動いているなら消す
        if (updateTimer != null) {
            updateTimer = null;
        }

        // タイマーの作成
        updateTimer = new Timer();

        // タイマーの設定（実行する処理＆間隔）
        updateTimer.scheduleAtFixedRate(
                new TimerTask() {
                    // TimerTask runs on the timer's own thread, which is why each tick posts its
                    // UI work. scheduleAtFixedRate keeps to the original schedule, so if ticks are
                    // delayed the missed ones then run in quick succession. Each tick makes a new
                    // Handler and Runnable and stores them in the fields.
                    @Override
                    public void run() {

                        // タイマースレッドからメインスレッドへの処理の橋渡し
                        updateHandler = new Handler(Looper.getMainLooper());
                        // runnnableに実際にやりたい処理を記入
                        updateHandler.post(
                                runnable = new Runnable() {
                                    @Override
                                    public void run() {
                                        // The date is refreshed on every tick as well as the time,
                                        // so it changes within a second of midnight.
                                        updateDateUI(); // 日付の更新
                                        updateTimeUI(); // 時刻の更新

                                    }
                                });
                    }
                }, 1000, 1000 // タイマーの設定、(初回遅延, 実行間隔)
        );
    }

    /**
     * 日付をUIに設定
     */
    private void updateDateUI() {
        // Japanese formats the dateFormatHome pattern with Locale.JAPANESE, and other languages
        // use the device locale, which affects month and weekday names. Both branches write one
        // string to both views so they always show identical text.
        if ( Locale.getDefault().getLanguage().equals("ja" ))
        {
            SimpleDateFormat dateFormat = new SimpleDateFormat( getResources().getString( R.string.dateFormatHome ), Locale.JAPANESE);
            String dateString = dateFormat.format( Calendar.getInstance().getTime() );

            if ( dateTextViewOutline != null )
            {
                dateTextViewOutline.setText( dateString );
            }

            if ( dateTextView != null )
            {
                dateTextView.setText( dateString );
            }
        }
        else
        {
            SimpleDateFormat dateFormat = new SimpleDateFormat( getResources().getString( R.string.dateFormatHome ), Locale.getDefault() );
            String dateString = dateFormat.format( Calendar.getInstance().getTime() );

            if ( dateTextViewOutline != null )
            {
                dateTextViewOutline.setText( dateString );
            }

            if ( dateTextView != null )
            {
                dateTextView.setText( dateString );
            }
        }


    }

    /**
     * 時刻をUIに設定
     */
    private void updateTimeUI() {

        // Uses the single-argument SimpleDateFormat constructor, which applies the default locale
        // to the timeFormat pattern. A new formatter is built on each call, once per second.
        SimpleDateFormat timeFormat = new SimpleDateFormat( getResources().getString( R.string.timeFormat ) );
        String timeString = timeFormat.format( Calendar.getInstance().getTime() );

        if ( timeTextViewOutline != null )
        {
            timeTextViewOutline.setText( timeString );
        }

        if ( timeTextView != null )
        {
            timeTextView.setText( timeString );
        }

    }

    /**
     * 次のアラームをTextViewに表示
     */
    private void updateNextAlarm() {

        // Computes the alarm text synchronously on the main thread.
        checkNearestAlarm();
    }

    // 壁紙を変更する
    private void setBackground() {

        // Reads MainSetting again on each call so that a wallpaper mode changed in settings takes
        // effect on the next resume.
        MainSetting mainSetting = VariableClass.realm.where( MainSetting.class ).findFirst();
        if ( mainSetting.isRandomTopWallpaper() )
        {
            changeRandomWallpaper();
        }

        else
        {
            // Cancels any earlier fixed-wallpaper load before starting a new one. Once a task is
            // cancelled its onPostExecute does not run, so only the newest bitmap is shown.
            if ( fixedWallpaperAsyncTask != null )
            {
                fixedWallpaperAsyncTask.cancel( true );
                fixedWallpaperAsyncTask = null;
            }

            fixedWallpaperAsyncTask =
                    new AsyncTask<Object, Object, Bitmap>() {
                        @Override
                        protected Bitmap doInBackground(Object... params) {

                            // Realm instances are tied to the thread that opened them, so this
                            // worker opens its own instance from the named configuration. The
                            // finally block closes it on both success and failure.
                            Realm realm = null;
                            Bitmap bmp = null;
                            try {
                                String realmName = getContext().getResources().getString( R.string.realmName );
                                RealmConfiguration realmConfiguration = new RealmConfiguration.Builder().name( realmName ).build();

                                realm = Realm.getInstance( realmConfiguration );
                                MainSetting mainSetting = realm.where( MainSetting.class ).findFirst();
                                // The stored home illustration number selects which IllustData's
                                // image bytes are read.
                                int illustNo = mainSetting.getHomeIllustNo();

                                // illustNoと一致するIllustDataの構造体を取得
                                IllustData illustData = realm.where( IllustData.class ).equalTo( "illustNo",  illustNo ).findFirst();

                                final byte[] bgByte = VariableClass.readBytesFromIllustFile( illustData, false, getContext() );
                                // If no bytes come back, bmp stays null. onPostExecute still
                                // passes that null to the ImageView.
                                if ( bgByte != null )
                                {
                                    bmp = BitmapFactory.decodeByteArray( bgByte, 0, bgByte.length );
                                }
                            }
                            catch ( Exception e )
                            {
                                // Any failure here, such as a missing row, is printed and reported
                                // to Firebase Crash instead of crashing. The task then returns
                                // null.
                                e.printStackTrace();
                                FirebaseCrash.report( new Exception( "changeRandomWallpaper realm load failed." + e.toString() ) );
                            }
                            finally
                            {
                                if ( realm != null )
                                {
                                    realm.close();
                                }
                            }

                            return bmp;
                        }

                        @Override
                        protected void onPostExecute( Bitmap bmp ) {
                            super.onPostExecute( bmp );

                            // Runs on the main thread. The view is looked up from rootView because
                            // the fragment keeps no field for it.
                            ImageView backView = ( ImageView ) rootView.findViewById( R.id.fragment_home_background );
                            if ( backView != null )
                            {
                                backView.setImageBitmap( bmp );
                            }

                            // Clears the handle once the result is applied, so the next
                            // setBackground sees no load in progress. Cancelling a task that has
                            // already finished has no effect.
                            if ( fixedWallpaperAsyncTask != null )
                            {
                                fixedWallpaperAsyncTask.cancel( true );
                                fixedWallpaperAsyncTask = null;
                            }
                        }

                        // Both onCancelled overloads clear the handle. Which one AsyncTask calls
                        // depends on the platform version, so both are handled.
                        @Override
                        protected void onCancelled( Bitmap bitmap ) {
                            super.onCancelled( bitmap );

                            if ( fixedWallpaperAsyncTask != null )
                            {
                                fixedWallpaperAsyncTask.cancel( true );
                                fixedWallpaperAsyncTask = null;
                            }

                        }

                        @Override
                        protected void onCancelled() {
                            super.onCancelled();

                            if ( fixedWallpaperAsyncTask != null )
                            {
                                fixedWallpaperAsyncTask.cancel( true );
                                fixedWallpaperAsyncTask = null;
                            }
                        }
                    };

            fixedWallpaperAsyncTask.execute();

        }
    }

    /**
     * Starts a random load only when none is already running. A call made while a load is in
     * progress is ignored and does not restart it.
     */
    public void changeRandomWallpaper()
    {
        if ( changeRandomWallpaperAsyncTask == null )
        {
            changeRandomWallpaperAsyncTask =
                    new AsyncTask<Object, Object, Bitmap>() {
                        @Override
                        protected Bitmap doInBackground(Object... params) {

                            Realm realm = null;
                            Bitmap bmp = null;

                            try {
                                String realmName = getContext().getResources().getString( R.string.realmName );
                                RealmConfiguration realmConfiguration = new RealmConfiguration.Builder().name( realmName ).build();

                                realm = Realm.getInstance( realmConfiguration );
                                // Only unlocked illustrations can be chosen.
                                RealmResults<IllustData> illustDatas = realm.where( IllustData.class ).equalTo( "unlockFlag", true ).findAll();

                                // nextInt(n) picks 0 to n-1 with equal chance; for example, with
                                // three unlocked images the index is 0, 1 or 2. With none
                                // unlocked, nextInt(0) throws IllegalArgumentException, the catch
                                // below reports it, and bmp stays null.
                                Random random = new Random();

                                //ランダムな数値を発生
                                int randomNumber = random.nextInt( illustDatas.size() );

                                Log.d("ランダム = ", String.valueOf(randomNumber) );

                                // ランダムに選んだIllustDataの構造体を取得
                                IllustData illustData = illustDatas.get( randomNumber );

                                final byte[] bgByte = VariableClass.readBytesFromIllustFile( illustData, false, getContext() );
                                if ( bgByte != null )
                                {
                                    bmp = BitmapFactory.decodeByteArray( bgByte, 0, bgByte.length );
                                }

                            }
                            catch ( Exception e )
                            {
                                e.printStackTrace();
                                FirebaseCrash.report( new Exception( "changeRandomWallpaper realm load failed." + e.toString() ) );
                            }
                            finally
                            {
                                if ( realm != null )
                                {
                                    realm.close();
                                }
                            }

                            return bmp;
                        }

                        @Override
                        protected void onPostExecute( Bitmap bmp ) {
                            // Applies the bitmap on the main thread and then clears the handle so
                            // that the next call may start a new load.
                            super.onPostExecute(bmp);

                            ImageView backView = ( ImageView ) rootView.findViewById( R.id.fragment_home_background );
                            backView.setImageBitmap(bmp);

                            if ( changeRandomWallpaperAsyncTask != null  )
                            {
                                changeRandomWallpaperAsyncTask.cancel( true );
                                changeRandomWallpaperAsyncTask = null;
                            }
                        }

                        // As with the fixed load, both cancel callbacks clear the handle so that a
                        // later call can start over.
                        @Override
                        protected void onCancelled( Bitmap bitmap ) {
                            super.onCancelled( bitmap );

                            if ( changeRandomWallpaperAsyncTask != null  )
                            {
                                changeRandomWallpaperAsyncTask.cancel( true );
                                changeRandomWallpaperAsyncTask = null;
                            }

                        }

                        @Override
                        protected void onCancelled() {
                            super.onCancelled();

                            if ( changeRandomWallpaperAsyncTask != null  )
                            {
                                changeRandomWallpaperAsyncTask.cancel( true );
                                changeRandomWallpaperAsyncTask = null;
                            }

                        }
                    };

            changeRandomWallpaperAsyncTask.execute();

        }
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // allClear cancels the tasks and the timer, removes the pending tick and drops the view
        // references, all before the voice player is released.
        allClear();

        if ( voicePlayer != null )
        {
            voicePlayer.stopAllVoices( VoicePlayer.PlayModeType.ALL );
            voicePlayer = null;
        }
        mainSetting = null;
        tutorialRelativeLayout = null;
        blackView = null;
        // Clearing the static reference makes the next newInstance call build a fresh fragment
        // instead of returning this destroyed one.
        instance = null;
    }

    /**
     * Scans every enabled alarm and keeps the earliest time returned by getNearestUnixTime. That
     * value is in milliseconds, since it is passed to setTimeInMillis.
     */
    public void checkNearestAlarm() {

        String nextAlarmMessage = "";

        // すべてのアラームを取得する
        RealmResults<AlarmSetting> alarmSettings = VariableClass.realm.where( AlarmSetting.class ).equalTo( "isAlarmON", true ).findAll();

        // With no enabled alarms, the "no alarm set" text is shown.
        if ( alarmSettings.size() <= 0 )
        {
            nextAlarmMessage = getString( R.string.home_next_alarm_no_set_text );
        }
        else
        {
            // Zero marks "nothing chosen yet", so the first alarm is always taken. For example,
            // with times 9000 and 5000, the first sets 9000, then 5000 < 9000 replaces it, giving
            // 5000.
            long nearestEndUnixTime = 0;
            for ( int i=0; i < alarmSettings.size(); i++ )
            {
                AlarmSetting alarmSetting = alarmSettings.get( i );

                long endUnixTime = VariableClass.getNearestUnixTime( alarmSetting );

                // 最も早く鳴るアラームの時刻を保持
                if ( nearestEndUnixTime == 0 || endUnixTime < nearestEndUnixTime )
                {
                    nearestEndUnixTime = endUnixTime;
                }

            }

            // A minimum of zero or below cannot be turned into a real time, so the same "no alarm
            // set" text is used.
            if ( nearestEndUnixTime <= 0 )
            {
                // ループのバグで変な値になった場合
                Log.d( "最短アラームの計算がおかしい。", String.valueOf( nearestEndUnixTime ) );
                nextAlarmMessage = getString(R.string.home_next_alarm_no_set_text);
            }
            else
            {
                Calendar nearAlarmCalendar = Calendar.getInstance();
                nearAlarmCalendar.setTimeInMillis( nearestEndUnixTime );

                // VariableClass.calendarToString decides the displayed format of the chosen time.
                nextAlarmMessage = VariableClass.calendarToString( nearAlarmCalendar );
            }
        }

        TextView nextAlarmTextView = ( TextView ) rootView.findViewById( R.id.fragment_home_next_text );

        if ( nextAlarmTextView != null )
        {
            nextAlarmTextView.setText( nextAlarmMessage );
            // The typeface is set whenever the text is set, so the label matches the clock font
            // after each refresh.
            nextAlarmTextView.setTypeface(  VariableClass.getFontRevengeTypeface( getContext() ) );
        }
    }

    /**
     * Cancels the background tasks first and then the timer. After cancel, the timer schedules no
     * new ticks. Next it removes the most recent posted tick and finally drops the view references
     * so they are not kept after destroy.
     */
    private void allClear()
    {
        if ( fixedWallpaperAsyncTask != null )
        {
            fixedWallpaperAsyncTask.cancel( true );
            fixedWallpaperAsyncTask = null;
        }

        if ( changeRandomWallpaperAsyncTask != null )
        {
            changeRandomWallpaperAsyncTask.cancel( true );
            changeRandomWallpaperAsyncTask = null;
        }

        if ( checkNextAlarmAsyncTask != null )
        {
            checkNextAlarmAsyncTask.cancel( true );
            checkNextAlarmAsyncTask = null;
        }

        if ( updateTimer != null )
        {
            updateTimer.cancel();
            updateTimer = null;
        }

        // Only the most recent runnable is tracked, so this removes that one from the main queue.
        if ( updateHandler != null )
        {
            if ( runnable != null )
            {
                updateHandler.removeCallbacks( runnable );

                runnable = null;
            }
            updateHandler = null;
        }

        if ( dateTextViewOutline != null )
        {
            dateTextViewOutline = null;
        }

        if ( dateTextView != null )
        {
            dateTextView = null;
        }

        if ( timeTextViewOutline != null )
        {
            timeTextViewOutline = null;
        }

        if ( timeTextView != null )
        {
            timeTextView = null;
        }

        // Clearing rootView means any method that dereferences it must not run after onDestroy.
        if ( rootView != null )
        {
            rootView = null;
        }

    }

    @Override
    public void onOKClick() {
        Intent intent = new Intent( rootView.getContext(), ShopActivity.class );
        startActivity( intent );

    }

    @Override
    public void onCancelClick() {

    }

    /**
     * Holds the single instance handed out by newInstance. onDestroy resets it to null.
     */
    private static MainFragment instance = null;



    /**
     * Picks a tap voice. nextInt(100) gives 0 to 99, and each of the remainders 0 to 3 covers 25
     * of those values, so there is a 1-in-4 chance of the general pool. For example, 42 % 4 = 2
     * skips that pool and goes to the illustration check. Listed home illustration numbers use
     * their own five voices; any other number uses the general pool.
     */
    private void playHomeTapVoice()
    {
        Random random = new Random();
        int randomResult = random.nextInt( 100 );

        randomResult = randomResult%4;

        if ( randomResult == 0 )
        {
            // The general pool holds voices flagged both for home taps and as unlocked. One of
            // them is chosen uniformly.
            RealmResults<VoiceData> voices = VariableClass.realm.where(VoiceData.class).equalTo("homeTapFlag", true).equalTo("unlocked", true).findAll();

            int playingVoiceNo = random.nextInt( voices.size() );

            // The player is null after onDestroy, so the voice is skipped in that case.
            if ( voicePlayer != null )
            {
                voicePlayer.trialPlay( voices.get( playingVoiceNo ) );
            }

            return;
        }

        if ( mainSetting.getHomeIllustNo() == 1013 )
        {
            // きょーこ
            // ☆1☆桜の下きょーこ
            playHomeTapVoice_play( new int[]{1146,1147,1148,1149,1150} );

        }
        else if ( mainSetting.getHomeIllustNo() == 1014 )
        {
            // そーら
            // ☆2☆虹そらいり
            playHomeTapVoice_play( new int[]{1151,1152,1153,1154,1155} );
        }
        else if ( mainSetting.getHomeIllustNo() == 1014 )
        {
            // そーら
            // ☆2☆虹そらいり
            playHomeTapVoice_play( new int[]{1151,1152,1153,1154,1155} );

        }

        else if ( mainSetting.getHomeIllustNo() == 1015 )
        {
            // きおか
            // ☆2☆虹きおかいり
            playHomeTapVoice_play( new int[]{1156,1157,1158,1159,1160} );

        }

        else if ( mainSetting.getHomeIllustNo() == 1016 )
        {
            // とわこ
            // ☆2☆虹とわこん
            playHomeTapVoice_play( new int[]{1161,1162,1163,1164,1165} );

        }

        else if ( mainSetting.getHomeIllustNo() == 1017 )
        {
            // さっちゃん
            // ☆1☆プールバニーさっちゃん
            playHomeTapVoice_play( new int[]{1141,1142,1143,1144,1145} );

        }

        else if ( mainSetting.getHomeIllustNo() == 1018 )
        {
            // なのな
            // ☆1☆プールバニーなのな
            playHomeTapVoice_play( new int[]{1131,1132,1133,1134,1135} );

        }

        else if ( mainSetting.getHomeIllustNo() == 1019 )
        {
            // プールバニーイリヤ
            // ☆1☆プールバニーイリヤ
            playHomeTapVoice_play( new int[]{1126,1127,1128,1129,1130} );

        }

        else if ( mainSetting.getHomeIllustNo() == 1020 )
        {
            // ★★プールバニーじぐ
            // ★★☆プールバニーじぐ
            playHomeTapVoice_play( new int[]{1136,1137,1138,1139,1140} );

        }

        else if ( mainSetting.getHomeIllustNo() == 1021 )
        {
            // プールバニーイーツ
            // ★★☆プールバニーイーツ
            playHomeTapVoice_play( new int[]{1121,1122,1123,1124,1125} );

        }

        else if ( mainSetting.getHomeIllustNo() == 1022 )
        {
            // ★★★ユーリスカイ
            // ★★★ユーリスカイ
            playHomeTapVoice_play( new int[]{1216,1217,1218,1219,1220} );

        }

        else if ( mainSetting.getHomeIllustNo() == 1023 )
        {
            // プルート
            // ★★★プルート
            playHomeTapVoice_play( new int[]{1191,1192,1193,1194,1195} );

        }

        else if ( mainSetting.getHomeIllustNo() == 1024 )
        {
            // ちびあずにゃんべー
            // ★★★ちびあずにゃんべー
            playHomeTapVoice_play( new int[]{1206,1207,1208,1209,1210} );

        }

        else if ( mainSetting.getHomeIllustNo() == 1025 )
        {
            // ★夏きりえ
            // ★５☆夏きりえ
            playHomeTapVoice_play( new int[]{1221,1222,1223,1224,1225} );

        }

        else if ( mainSetting.getHomeIllustNo() == 1026 )
        {
            // フェリア
            // ★★★フェリア
            playHomeTapVoice_play( new int[]{1201,1202,1203,1204,1205} );

        }

        else if ( mainSetting.getHomeIllustNo() == 1027 )
        {
            // ★夏サイコ
            // ★５☆夏サイコ
            playHomeTapVoice_play( new int[]{1226,1227,1228,1229,1230} );

        }

        else if ( mainSetting.getHomeIllustNo() == 1028 )
        {
            // アピス
            // ★★★アピス

            playHomeTapVoice_play( new int[]{1196,1197,1198,1199,1200} );
        }


        else
        {
            // 一般のホームボイス
            RealmResults<VoiceData> voices = VariableClass.realm.where(VoiceData.class).equalTo("homeTapFlag", true).equalTo("unlocked", true).findAll();

            // This is the same general pool as the 1-in-4 branch, used when the home illustration
            // has no voice set of its own.
            int playingVoiceNo = random.nextInt( voices.size() );

            if ( voicePlayer != null )
            {
                voicePlayer.trialPlay( voices.get( playingVoiceNo ) );
            }

        }

    }

    /**
     * nextInt(5) gives an index from 0 to 4, so the array must hold at least five ids, and every
     * caller passes exactly five. For example, index 2 looks up the third id. The id is matched
     * against VoiceData and the first match is played when the player exists.
     */
    private void playHomeTapVoice_play( int[] arrayVoiceNo )
    {
        Random random = new Random();
        int randomNo = random.nextInt( 5 );

        VoiceData voiceData = VariableClass.realm.where( VoiceData.class ).equalTo( "id", arrayVoiceNo[ randomNo ] ).findFirst();

        if ( voicePlayer != null )
        {
            voicePlayer.trialPlay( voiceData );
        }
    }

}
