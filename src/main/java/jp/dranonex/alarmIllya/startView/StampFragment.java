/*
 * Runs the stamp card screen. It reads the first StampData record from Realm and shows the stamp
 * count, the next reward illustration under a staged black cover on a card that flips forever, and
 * sparkle views whose number grows with the count. When onResume finds VariableClass.alarmCallFlag
 * set, a chain of animation callbacks runs in order. saveStampUnlockIllust writes the press and
 * any unlock in one Realm transaction, and pressStamp and scaleStamp animate the stamp.
 * callWhiteout and callWhiteout2 flash the screen while revealIllust changes the cover, then
 * displayPopup speaks a message. After the press that completes a card, the popup's OK button
 * slides the old card out and the next one in. The progress field keeps the value read at
 * creation, so every step after the save works from the pre-press count.
 */
package jp.dranonex.alarmIllya.startView;

import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnticipateInterpolator;
import android.view.animation.AnticipateOvershootInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.view.animation.OvershootInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.firebase.crash.FirebaseCrash;

import java.util.Random;

import jp.dranonex.alarmIllya.CommonHeaderView;
import jp.dranonex.alarmIllya.CustomViewPager;
import jp.dranonex.alarmIllya.R;
import jp.dranonex.alarmIllya.StampProgressLayout;
import jp.dranonex.alarmIllya.dataModel.IllustData;
import jp.dranonex.alarmIllya.dataModel.StampData;
import jp.dranonex.alarmIllya.dataModel.VoiceData;
import jp.dranonex.alarmIllya.etc.VariableClass;
import jp.dranonex.alarmIllya.etc.VoicePlayer;

/**
 * Every view, animator and listener is held in a field because the flip loop, the stamp chain and
 * onDestroy reach them from callbacks long after onCreateView returns.
 */
public class StampFragment extends Fragment {

    /**
     * Negative so that the "> 0" and "< 0" tests on nextUnlockIllustNo tell a real reward number
     * apart from the finished state.
     */
    private final int COMPLETE_NO = -1;  //全絵柄解除済みは-1に
    private static StampFragment stampFragment = null;
    private View rootView = null;
    private RelativeLayout relativeLayoutFrontCard = null;
    private CustomViewPager customViewPager;
    /**
     * Screen width in pixels. callNextCardStart slides the card this far left, and callNextCardEnd
     * starts the new card twice this far to the right.
     */
    private int displayWidth = 0;
    private StampData stampData = null;
    private StampProgressLayout stampProgressLayout = null;
    /**
     * Stamps on the current card, 0 to 4 in normal data, read once in onCreateView.
     * saveStampUnlockIllust stores the new value in Realm but never here, so pressStamp,
     * revealIllust and displayPopup all see the count from before the press.
     */
    private int progress = 0;
    /**
     * Reward that the latest completed card unlocked; used only to find its IllustData and to name
     * the analytics event.
     */
    private int unlockIllustNo = 0;
    /**
     * Illustration under the cover of the card being filled: a reward number, or COMPLETE_NO when
     * archivementCount was outside 0 to 5 at creation. When a card completes, it moves on to the
     * following reward. The sixth card keeps reward6 until callNextCardEnd turns tempFlagComplete
     * into COMPLETE_NO.
     */
    private int nextUnlockIllustNo = 0;
    /**
     * The illustration, its cover and the card frame. The flip loop toggles the first two and,
     * once no reward is left, swaps the frame image on each half turn.
     */
    private ImageView card_front_image = null;
    private ImageView card_front_black = null;
    private ImageView magicCardHolder = null;
    /**
     * The two flip halves, loaded once and restarted alternately: CardAnimationFront and
     * CardAnimationBack each start the other when their half ends.
     */
    private Animator frontAnimation = null;
    private Animator backAnimation = null;
    /**
     * Current listener of each half. It is rebuilt on every restart and set to null when its half
     * ends or the fragment is destroyed.
     */
    private AnimatorListenerAdapter frontAnimatorListenerAdapter = null;
    private AnimatorListenerAdapter backAnimatorListenerAdapter = null;
    /**
     * Created lazily by displayPopup and released in onDestroy.
     */
    private VoicePlayer voicePlayer = null;
    /**
     * Set when a press completes the sixth card or finds the card count already past it;
     * callNextCardEnd reads it to show the finished frame instead of another reward.
     */
    private boolean tempFlagComplete = false;
    private boolean setFirstCardBlackFlagDone = false;
    private boolean isPauseAnimeCardFront = true;
    private Typeface fontHeavy = null;

    public StampFragment() {
        // Required empty public constructor
    }

    /**
     * The pager whose paging the stamp chain locks and unlocks. scaleStamp's end handler calls it
     * without checking for null, so it has to be set before a stamp runs.
     */
    public void setCustomViewPager(CustomViewPager customViewPager){
        this.customViewPager = customViewPager;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Returns stampFragment when it holds an instance, and otherwise a fresh fragment.
     */
    public static StampFragment newInstance() {
        StampFragment fragment = stampFragment;
        if (fragment == null) {
            fragment = new StampFragment();
        }
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        VariableClass.dbg(getContext());

        // attachToRoot is false because the Fragment machinery adds the returned view to the
        // container itself.
        rootView = inflater.inflate(R.layout.fragment_stamp, container, false);

        fontHeavy = VariableClass.getFontHeavyTypeface(getContext());

        CommonHeaderView commonHeaderView = (CommonHeaderView)rootView.findViewById(R.id.commonHeader);
        if(commonHeaderView != null) {
            commonHeaderView.setHeaderTitle(getString(R.string.header_title_stamp));
            commonHeaderView.setBackButtonDisable(true);
        }

        RelativeLayout stamp_background = (RelativeLayout)rootView.findViewById(R.id.stamp_background);
        if(stamp_background != null){
            stamp_background.setBackground(VariableClass.commonWallpaperDrawable);
        }

        card_front_image = (ImageView)rootView.findViewById(R.id.card_front_image);
        card_front_black = (ImageView)rootView.findViewById(R.id.card_front_black);
        magicCardHolder = (ImageView)rootView.findViewById(R.id.card_front_holder);

        // Both halves get the card layout as target only when CardAnimationFront and
        // CardAnimationBack run, and onResume starts that loop.
        frontAnimation = AnimatorInflater.loadAnimator(getContext(), R.animator.rotate_card);
        backAnimation = AnimatorInflater.loadAnimator(getContext(), R.animator.rotate_card2);

        // Width comes from Display.getSize in pixels; for example 1080 on a display 1080 pixels
        // wide, which then becomes the slide distance.
        Display display = VariableClass.getDisplaySize(getContext());
        Point point = new Point();
        display.getSize(point);
        displayWidth = point.x;

        // The stamp record has to exist, since getProgress is called straight on the result.
        stampData = VariableClass.realm.where(StampData.class).findFirst();
        progress = stampData.getProgress();

        //キラキラアニメ呼び出し（進捗を読んだ後）
        setKiraAnime();

        stampProgressLayout = (StampProgressLayout)rootView.findViewById(R.id.stamp_progress_layout);
        if(stampProgressLayout != null){
            // Draws the stamps stored before any press; setY places the row 70 pixels from the top
            // of its parent.
            stampProgressLayout.setStamp(stampData.getProgress());
            stampProgressLayout.setY(70f);
        }

        // Maps the completed-card count to the reward on the card now being filled: a count of 0
        // gives reward1, a count of 5 gives reward6, and any other count gives COMPLETE_NO.
        if(stampData.getArchivementCount() == 0){
            nextUnlockIllustNo = stampData.getReward1();
        }else {
            if (stampData.getArchivementCount() == 1) {
                nextUnlockIllustNo = stampData.getReward2();
            }else {
                if (stampData.getArchivementCount() == 2) {
                    nextUnlockIllustNo = stampData.getReward3();
                }else {
                    if (stampData.getArchivementCount() == 3) {
                        nextUnlockIllustNo = stampData.getReward4();
                    }else {
                        if (stampData.getArchivementCount() == 4) {
                            nextUnlockIllustNo = stampData.getReward5();
                        }else {
                            if (stampData.getArchivementCount() == 5) {
                                nextUnlockIllustNo = stampData.getReward6();
                            }else {
                                nextUnlockIllustNo = COMPLETE_NO;     //ここにもしくることはないはず
                            }
                        }
                    }
                }
            }
        }

        //カードの裏に出す絵（次のMagicCard解除絵柄）を選定
        if(nextUnlockIllustNo > 0) {
            // Finds the reward by illustNo and decodes its file. If no bytes come back, bmp stays
            // null and the image view is given null.
            IllustData illustData = VariableClass.realm.where(IllustData.class).equalTo("illustNo", nextUnlockIllustNo).findFirst();
            byte[] bytes = VariableClass.readBytesFromIllustFile(illustData, false, getContext());
            Bitmap bmp = null;
            if(bytes != null) {
                bmp = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
            }
            //裏の絵が通常絵柄の場合。
            if (card_front_image != null) {
                card_front_image.setImageBitmap(bmp);
            }
        }else{
            // With no reward left, the illustration is hidden and the frame switches to
            // img_card_c, the same state that the flip loop keeps.
            if (card_front_image != null) {
                card_front_image.setVisibility(View.GONE);
            }
            if (magicCardHolder != null) {
                magicCardHolder.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.img_card_c));
            }
        }

        relativeLayoutFrontCard = (RelativeLayout)rootView.findViewById(R.id.card_front_layout);

        // Draws the cover for the stored count; for example, progress 2 shows card_black_03b.
        setBlackCard(progress);

        // setCameraDistance takes pixels, so 8000 is scaled by density; on a density-3 screen the
        // distance becomes 24000.
        float scale = getContext().getResources().getDisplayMetrics().density;
        int iCameraDistance = 8000;
        if(relativeLayoutFrontCard != null){
            relativeLayoutFrontCard.setCameraDistance(iCameraDistance*scale);     //ここで手前向き面の座標を遠くすることで被写界深度を深くして写りを自然にする。
        }

        //タイポ
        TextView unlockIllustText = (TextView)rootView.findViewById(R.id.next_unlock_illust);
        if(unlockIllustText != null){
            unlockIllustText.setText(getString(R.string.stamp_next_illust));
            unlockIllustText.setTypeface(fontHeavy);
        }

        return rootView;
    }

    @Override
    public void onPause() {
        super.onPause();

        // Stops the endless flip loop while the screen is hidden; onResume starts it again from
        // the front. The listeners go first, since cancel also calls onAnimationEnd, which would
        // start the other half.
        if(frontAnimation != null && frontAnimation.isRunning()){
            frontAnimation.removeAllListeners();
            frontAnimation.cancel();
        }

        if(backAnimation != null && backAnimation.isRunning()){
            backAnimation.removeAllListeners();
            backAnimation.cancel();
        }
    }


    /**
     * Front half of the flip. It shows the illustration and cover (or, when finished, the
     * img_card_c frame), runs frontAnimation on the card and, on its end, calls CardAnimationBack,
     * which calls this method again. The pair loops until onPause removes the listeners.
     */
    private void CardAnimationFront(){
        if(relativeLayoutFrontCard != null) {
            // Removes any view Animation started with startAnimation, such as the filled slide
            // from callNextCardEnd, so it does not combine with the Animator.
            relativeLayoutFrontCard.clearAnimation();
        }

        //前回の残りアニメがあれば全部消す
        if (frontAnimation != null) {
            // The same Animator is restarted each cycle, so old listeners have to go; otherwise
            // each end would start the back half once for every past cycle.
            frontAnimation.removeAllListeners();
        }

        // Negative means no reward is left. The illustration and cover are hidden and the frame
        // shows img_card_c, the face that pairs with img_card_c_r in CardAnimationBack.
        if(nextUnlockIllustNo < 0) {
            if (card_front_image != null) {
                card_front_image.setVisibility(View.GONE);
            }
            if (card_front_black != null) {
                card_front_black.setVisibility(View.GONE);
            }
            if(magicCardHolder == null){
                // Fetched again from rootView if the field has been cleared.
                magicCardHolder = (ImageView)rootView.findViewById(R.id.card_front_holder);
            }
            if (magicCardHolder != null) {
                magicCardHolder.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.img_card_c));
            }
        }else{
            if (card_front_image != null) {
                card_front_image.setVisibility(View.VISIBLE);
            }
            if (card_front_black != null) {
                card_front_black.setVisibility(View.VISIBLE);
            }
        }

        //カードのアニメーション
        if (frontAnimation != null) {
            frontAnimation.setTarget(relativeLayoutFrontCard);
        }

        // The previous adapter is retired before a new one is built; its cancel hook only runs the
        // adapter's base method.
        if(frontAnimatorListenerAdapter != null) {
            frontAnimatorListenerAdapter.onAnimationCancel(frontAnimation);
            frontAnimatorListenerAdapter = null;
        }
            frontAnimatorListenerAdapter = new AnimatorListenerAdapter() {
                @Override
                public void onAnimationCancel(Animator animation) {
                    super.onAnimationCancel(animation);
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                        // The field is cleared before the back half starts, because that half
                        // builds and stores its own adapter.
                        frontAnimatorListenerAdapter = null;
                    CardAnimationBack();
                }

                @Override
                public void onAnimationRepeat(Animator animation) {
                    super.onAnimationRepeat(animation);
                }

                @Override
                public void onAnimationStart(Animator animation) {
                    super.onAnimationStart(animation);
                }

                @Override
                public void onAnimationPause(Animator animation) {
                    super.onAnimationPause(animation);
                }

                @Override
                public void onAnimationResume(Animator animation) {
                    super.onAnimationResume(animation);
                }
            };

        if (frontAnimation != null) {
            frontAnimation.addListener(frontAnimatorListenerAdapter);
            frontAnimation.start();
        }

    }

    /**
     * Mirror of CardAnimationFront for the back face. The illustration and cover turn INVISIBLE,
     * which keeps their layout space, or the finished frame shows img_card_c_r. On its end, this
     * half restarts the front half.
     */
    private void CardAnimationBack(){
        if(relativeLayoutFrontCard != null) {
            relativeLayoutFrontCard.clearAnimation();
        }

        //前回の残りアニメがあれば全部消す
        if (backAnimation != null) {
            backAnimation.removeAllListeners();
        }

        if(nextUnlockIllustNo < 0) {
            if (card_front_image != null) {
                card_front_image.setVisibility(View.GONE);
            }
            if (card_front_black != null) {
                card_front_black.setVisibility(View.GONE);
            }
            if(magicCardHolder == null){
                magicCardHolder = (ImageView)rootView.findViewById(R.id.card_front_holder);
            }
            if (magicCardHolder != null) {
                magicCardHolder.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.img_card_c_r));
            }
        }else{
            if (card_front_image != null) {
                card_front_image.setVisibility(View.INVISIBLE);
            }
            if (card_front_black != null) {
                card_front_black.setVisibility(View.INVISIBLE);
            }
        }

        //カードのアニメーション
        if (backAnimation != null) {
            backAnimation.setTarget(relativeLayoutFrontCard);
        }

        // Same retirement as in the front half, so at most one back listener is attached.
        if(backAnimatorListenerAdapter != null) {
            backAnimatorListenerAdapter.onAnimationCancel(backAnimation);
            backAnimatorListenerAdapter = null;
        }
            backAnimatorListenerAdapter = new AnimatorListenerAdapter() {
                @Override
                public void onAnimationCancel(Animator animation) {
                    super.onAnimationCancel(animation);
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);

                        backAnimatorListenerAdapter = null;
                    CardAnimationFront();
                }

                @Override
                public void onAnimationRepeat(Animator animation) {
                    super.onAnimationRepeat(animation);
                }

                @Override
                public void onAnimationStart(Animator animation) {
                    super.onAnimationStart(animation);
                }

                @Override
                public void onAnimationPause(Animator animation) {
                    super.onAnimationPause(animation);
                }

                @Override
                public void onAnimationResume(Animator animation) {
                    super.onAnimationResume(animation);
                }
            };

        if (backAnimation != null) {
            backAnimation.addListener(backAnimatorListenerAdapter);
            backAnimation.start();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Restarts the flip from the front each time the screen returns, matching onPause, which
        // cancels it.
        CardAnimationFront();

        // The flag is cleared at once, so one alarm presses exactly one stamp even if the screen
        // resumes again later. The screen stays on through the stamp sequence, until its popup
        // shows.
        if (VariableClass.alarmCallFlag) {
            // Keeps the display on for the whole chain; displayPopup or scaleStamp's
            // finished-state path clears the flag again.
            getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            VariableClass.alarmCallFlag = false;
            startStampAnime();
        }
    }

    /**
     * Entry point of the stamp chain; every later step runs from an animation end callback.
     */
    private void startStampAnime(){
            saveStampUnlockIllust();
    }

    /**
     * Records one press. The count goes up by one, but the press that would make it 5 resets it to
     * 0, adds a completed card and unlocks that card's reward, all inside one Realm transaction.
     * Then the press animation starts. The progress field keeps its old value.
     */
    private void saveStampUnlockIllust(){
        //スタンプ押す前に画面をスクロールできないようにする。
        if(customViewPager != null){
            // Paging stays locked until scaleStamp's finished-state path, revealIllust beyond the
            // maximum, or displayPopup turns it back on.
            customViewPager.setCanFlickFlag(false);
        }

        VariableClass.realm.beginTransaction();
        // Progress 3 gives 4, which is stored directly. Progress 4 gives 5, which is out of range
        // and completes the card. A negative stored count also reaches the else branch, with
        // nextProgress at 0 or below.
        int nextProgress = progress + 1;
        int nextArchivement = 0;
        if(1 <= nextProgress && nextProgress <= 4){
            stampData.setProgress(nextProgress);
        }else {
            stampData.setProgress(0);
            // A count of k becomes k+1, which unlocks reward k+1 and queues reward k+2 as the next
            // cover picture; for example, count 2 becomes 3, unlocks reward3 and queues reward4.
            nextArchivement = stampData.getArchivementCount() + 1;

            if (nextArchivement == 1) {
                unlockIllustNo = stampData.getReward1();
                nextUnlockIllustNo = stampData.getReward2();
                IllustData illustData = VariableClass.realm.where(IllustData.class).equalTo("illustNo", unlockIllustNo).findFirst();
                // The lookup has to find a record for the reward number. The unlock flag is
                // written inside the open transaction and saved by the commit below.
                illustData.setUnlockFlag(true);
                //Firebase inspector表示用
                Bundle bundle = new Bundle();
                bundle.putString("item_id",getString(R.string.firebase_stamp_unlock_illust));
                bundle.putString("item_name",getString(R.string.firebase_stamp_unlock_illust_prefix_name)+ String.valueOf(unlockIllustNo));
                bundle.putString("content_type",getString(R.string.firebase_stamp_unlock_illust_content_type));
                // One unlock_achievement event per completed card, named by the prefix string plus
                // the reward number.
                VariableClass.firebaseAnalytics.logEvent("unlock_achievement", bundle);
            }else {
                if (nextArchivement == 2) {
                    unlockIllustNo = stampData.getReward2();
                    nextUnlockIllustNo = stampData.getReward3();
                    IllustData illustData = VariableClass.realm.where(IllustData.class).equalTo("illustNo", unlockIllustNo).findFirst();
                    illustData.setUnlockFlag(true);
                    //Firebase inspector表示用
                    Bundle bundle = new Bundle();
                    bundle.putString("item_id",getString(R.string.firebase_stamp_unlock_illust));
                    bundle.putString("item_name",getString(R.string.firebase_stamp_unlock_illust_prefix_name)+ String.valueOf(unlockIllustNo));
                    bundle.putString("content_type",getString(R.string.firebase_stamp_unlock_illust_content_type));
                    VariableClass.firebaseAnalytics.logEvent("unlock_achievement", bundle);
                }else {
                    if (nextArchivement == 3) {
                        unlockIllustNo = stampData.getReward3();
                        nextUnlockIllustNo = stampData.getReward4();
                        IllustData illustData = VariableClass.realm.where(IllustData.class).equalTo("illustNo", unlockIllustNo).findFirst();
                        illustData.setUnlockFlag(true);
                        //Firebase inspector表示用
                        Bundle bundle = new Bundle();
                        bundle.putString("item_id",getString(R.string.firebase_stamp_unlock_illust));
                        bundle.putString("item_name",getString(R.string.firebase_stamp_unlock_illust_prefix_name)+ String.valueOf(unlockIllustNo));
                        bundle.putString("content_type",getString(R.string.firebase_stamp_unlock_illust_content_type));
                        VariableClass.firebaseAnalytics.logEvent("unlock_achievement", bundle);
                    }else {
                        if (nextArchivement == 4) {
                            unlockIllustNo = stampData.getReward4();
                            nextUnlockIllustNo = stampData.getReward5();
                            IllustData illustData = VariableClass.realm.where(IllustData.class).equalTo("illustNo", unlockIllustNo).findFirst();
                            illustData.setUnlockFlag(true);
                            //Firebase inspector表示用
                            Bundle bundle = new Bundle();
                            bundle.putString("item_id",getString(R.string.firebase_stamp_unlock_illust));
                            bundle.putString("item_name",getString(R.string.firebase_stamp_unlock_illust_prefix_name)+ String.valueOf(unlockIllustNo));
                            bundle.putString("content_type",getString(R.string.firebase_stamp_unlock_illust_content_type));
                            VariableClass.firebaseAnalytics.logEvent("unlock_achievement", bundle);
                        }else {
                            if (nextArchivement == 5) {
                                unlockIllustNo = stampData.getReward5();
                                nextUnlockIllustNo = stampData.getReward6();
                                IllustData illustData = VariableClass.realm.where(IllustData.class).equalTo("illustNo", unlockIllustNo).findFirst();
                                illustData.setUnlockFlag(true);
                                //Firebase inspector表示用
                                Bundle bundle = new Bundle();
                                bundle.putString("item_id",getString(R.string.firebase_stamp_unlock_illust));
                                bundle.putString("item_name",getString(R.string.firebase_stamp_unlock_illust_prefix_name)+ String.valueOf(unlockIllustNo));
                                bundle.putString("content_type",getString(R.string.firebase_stamp_unlock_illust_content_type));
                                VariableClass.firebaseAnalytics.logEvent("unlock_achievement", bundle);
                            }else {
                                if (nextArchivement == 6) {
                                    // Sixth card. No reward follows, so nextUnlockIllustNo stays
                                    // reward6 for the reveal and popup, and tempFlagComplete tells
                                    // callNextCardEnd to show the finished frame later.
                                    tempFlagComplete = true;
                                    unlockIllustNo = stampData.getReward6();
                                    nextUnlockIllustNo = stampData.getReward6();
                                    IllustData illustData = VariableClass.realm.where(IllustData.class).equalTo("illustNo", unlockIllustNo).findFirst();
                                    illustData.setUnlockFlag(true);
                                    //Firebase inspector表示用
                                    Bundle bundle = new Bundle();
                                    bundle.putString("item_id",getString(R.string.firebase_stamp_unlock_illust));
                                    bundle.putString("item_name",getString(R.string.firebase_stamp_unlock_illust_prefix_name)+ String.valueOf(unlockIllustNo));
                                    bundle.putString("content_type",getString(R.string.firebase_stamp_unlock_illust_content_type));
                                    VariableClass.firebaseAnalytics.logEvent("unlock_achievement", bundle);
                                }else{
                                    //全部解除済みにおいて、原因不明で進捗がオーバーしているときは本処理がくるはず。
                                    tempFlagComplete = true;
                                    //Firebase inspector表示用
                                    Bundle bundle = new Bundle();
                                    bundle.putString("item_id",getString(R.string.firebase_stamp_unlock_illust));
                                    bundle.putString("item_name",getString(R.string.firebase_stamp_unlock_illust_prefix_name_clear)+ String.valueOf(nextArchivement));
                                    bundle.putString("content_type",getString(R.string.firebase_stamp_unlock_illust_content_type));
                                    VariableClass.firebaseAnalytics.logEvent("unlock_achievement", bundle);
                                }
                            }
                        }
                    }
                }
            }
            // Stored on every completing press, including those past six, so the count keeps
            // rising; revealIllust compares it against stamp_archivement_max.
            stampData.setArchivementCount(nextArchivement);
        }

        // Both the progress and any unlock become visible together only at this commit.
        VariableClass.realm.commitTransaction();

        // Runs after the commit, so the animation never shows a press whose data was not written.
        pressStamp();
    }

    /**
     * Picks the stamp slot from the pre-press count: progress 0 animates stamp1_press and 3
     * animates stamp4_press. A count of 4 or more uses stamp5_press, for the press that completes
     * a card.
     */
    private void pressStamp(){
        if(progress < 4) {
            if (progress == 0) {
                ImageView press = (ImageView) stampProgressLayout.findViewById(R.id.stamp1_press);
                press.setTag(0);
                scaleStamp(press);
            } else {
                if (progress == 1) {
                    ImageView press = (ImageView) stampProgressLayout.findViewById(R.id.stamp2_press);
                    scaleStamp(press);
                } else {
                    if (progress == 2) {
                        ImageView press = (ImageView) stampProgressLayout.findViewById(R.id.stamp3_press);
                        scaleStamp(press);
                    }else{
                        if(progress == 3){
                            ImageView press = (ImageView) stampProgressLayout.findViewById(R.id.stamp4_press);
                            scaleStamp(press);
                        }else{
                            // A negative count has no slot: it is reset here and reported, and no
                            // stamp animation starts.
                            progress = 0;
                            FirebaseCrash.report(new Exception("スタンプ:進捗情報に不整合あり。 progress = " + String.valueOf(progress)));
                        }
                    }
                }
            }
        }else{
            ImageView press = (ImageView) stampProgressLayout.findViewById(R.id.stamp5_press);
            scaleStamp(press);
        }
    }

    /**
     * Shows the stamp image and plays press_stamp on it. When it ends, if every reward was already
     * unlocked before this press (nextUnlockIllustNo is COMPLETE_NO), only flicking is re-enabled;
     * otherwise the whiteout sequence follows.
     */
    private void scaleStamp(ImageView press) {
        if (press != null){
            press.setScaleType(ImageView.ScaleType.FIT_XY);
            press.setVisibility(View.VISIBLE);
        }

        // press_stamp is inflated fresh for every press and aimed at the chosen slot view; its end
        // continues the chain.
        AnimatorSet scale = (AnimatorSet) AnimatorInflater.loadAnimator(getContext(), R.animator.press_stamp);
        scale.setTarget(press);
        scale.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // With every reward unlocked before this press, it needs no reveal or popup, so the
                // chain ends here. The press that fills the sixth card still goes on.
                if (nextUnlockIllustNo < 0) {
                    customViewPager.setCanFlickFlag(true);
                    getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                }else {
                    callWhiteout();
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                // A cancelled press is only reported; the chain does not go on to the whiteout or
                // the popup.
                FirebaseCrash.report(new Exception("スタンプ:スタンプ押下時にアニメーションがキャンセルされた。"));
            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        scale.start();
    }

    /**
     * First half of the flash. It shows the full-screen white view and runs whiteout_anime on it.
     * When that ends, the cover is changed and the second half starts.
     */
    private void callWhiteout(){
        ImageView whiteView= (ImageView)rootView.findViewById(R.id.stamp_whiteout);
        if(whiteView != null) {
            whiteView.setVisibility(View.VISIBLE);
        }
        AnimatorSet whiteoutAnim = (AnimatorSet) AnimatorInflater.loadAnimator(getContext(), R.animator.whiteout_anime);
        whiteoutAnim.setTarget(whiteView);
        whiteoutAnim.addListener(new Animator.AnimatorListener(){
            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // The cover changes before whiteout_anime2 starts, so the change happens between
                // the two halves of the flash.
                revealIllust();
                callWhiteout2();
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }

        });
        whiteoutAnim.start();
    }

    /**
     * Second half of the flash, run as whiteout_anime2 on the same white view. The view is then
     * set to GONE, so it no longer covers the screen when the popup appears.
     */
    private void callWhiteout2(){
        ImageView whiteView= (ImageView)rootView.findViewById(R.id.stamp_whiteout);
        if(whiteView != null) {
            whiteView.setVisibility(View.VISIBLE);
        }
        AnimatorSet whiteoutAnim = (AnimatorSet) AnimatorInflater.loadAnimator(getContext(), R.animator.whiteout_anime2);
        whiteoutAnim.setTarget(whiteView);
        whiteoutAnim.addListener(new Animator.AnimatorListener(){
            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if(whiteView != null) {
                    whiteView.setVisibility(View.GONE);
                }
                // The popup appears only after the white view is gone.
                displayPopup();
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }

        });
        whiteoutAnim.start();
    }

    /**
     * Runs while the screen is white. Up to stamp_archivement_max the cover advances to match the
     * new stamp count. progress + 1 uses the pre-press value, so 2 becomes cover 04b, and 4
     * becomes 5, the transparent cover that shows the whole illustration.
     */
    private void revealIllust() {
        int max = getResources().getInteger(R.integer.stamp_archivement_max);
        // archivementCount is read after the commit, so it already includes a card that this press
        // completed.
        if (max < stampData.getArchivementCount()) {
            //スタンプの解放が終わればつつく動作のみになる
            //画面スクロールを可能にする
            if (customViewPager != null) {
                customViewPager.setCanFlickFlag(true);
            }
        } else {
            //黒板のめくり作業
            setBlackCard(progress + 1);
        }
    }

    /**
     * Maps a count to the cover image: 0 to 4 give card_black_01b to 05b, 5 gives a transparent
     * image so the whole illustration shows, and any other value falls back to 01b and is
     * reported. The parameter shadows the field, so callers pass either the stored count or the
     * post-press one.
     */
    private void setBlackCard(int progress){
        // relativeLayoutFrontCard has to be found already, because findViewById is called on it
        // directly.
        ImageView magicCardBlack = (ImageView) relativeLayoutFrontCard.findViewById(R.id.card_front_black);
        if(magicCardBlack != null){
            if(progress == 0) {
                magicCardBlack.setImageResource(R.drawable.card_black_01b);
            }
            else {
                if (progress == 1) {
                    magicCardBlack.setImageResource(R.drawable.card_black_02b);
                }
                else {
                    if (progress == 2) {
                        magicCardBlack.setImageResource(R.drawable.card_black_03b);
                    }
                    else {
                        if (progress == 3) {
                            magicCardBlack.setImageResource(R.drawable.card_black_04b);
                        }else{
                            if (progress == 4) {
                                magicCardBlack.setImageResource(R.drawable.card_black_05b);
                            }else{
                                //次の絵柄を解放したときにmagicCardBlackが表示されないようにするため、透明な色で隠すようにする。
                                if (progress == 5) {
                                    magicCardBlack.setImageResource(android.R.color.transparent);
                                }else {
                                    magicCardBlack.setImageResource(R.drawable.card_black_01b);
                                    FirebaseCrash.report(new Exception("スタンプ:進捗情報に不整合あり。アニメーションID progress = " + String.valueOf(progress)));
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Shows the shared popup after the flash. With a pre-press count under 4 it announces a stamp,
     * and OK only hides it. At 4 or more a card was completed, so it announces the illustration
     * and OK also starts the card swap. Each branch plays its own voice record through trialPlay.
     * Paging and the screen timeout are released whichever branch runs.
     */
    private void displayPopup(){
        if(progress < 4) {
            RelativeLayout popup_relative = (RelativeLayout) rootView.findViewById(R.id.popup_relative);
            if (popup_relative != null) {
                popup_relative.setVisibility(View.VISIBLE);
            }

            TextView popup_message = (TextView) popup_relative.findViewById(R.id.popup_message);
            if (popup_message != null) {
                popup_message.setText(getString(R.string.stamp_get_stamp_message));
            }

            TextView dialog_ok_buttonOK_title = (TextView) popup_relative.findViewById(R.id.dialog_ok_buttonOK_title);
            if (dialog_ok_buttonOK_title != null) {
                dialog_ok_buttonOK_title.setText(getString(R.string.dialog_ok_button_text));
            }

            ImageButton dialog_ok_buttonOK = (ImageButton) popup_relative.findViewById(R.id.dialog_ok_buttonOK);
            if (dialog_ok_buttonOK != null) {
                // Each call replaces the click listener, so repeated popups do not stack handlers.
                dialog_ok_buttonOK.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        popup_relative.setVisibility(View.INVISIBLE);
                    }
                });
            }

            //ポップアップ表示（音声付き
            if (voicePlayer == null) {
                voicePlayer = VoicePlayer.newInstance(getContext());
            }

            // The voice record is found by the id held in the stamp_get_stamp_voice_no resource.
            VoiceData voiceData = VariableClass.realm.where(VoiceData.class).equalTo("id", getResources().getInteger(R.integer.stamp_get_stamp_voice_no)).findFirst();
            if (voicePlayer != null) {
                voicePlayer.trialPlay(voiceData);
            }
        }else {
            RelativeLayout popup_relative = (RelativeLayout) rootView.findViewById(R.id.popup_relative);
            if (popup_relative != null) {
                popup_relative.setVisibility(View.VISIBLE);
            }

            TextView popup_message = (TextView) popup_relative.findViewById(R.id.popup_message);
            if (popup_message != null) {
                popup_message.setText(getString(R.string.stamp_get_illust_message));
            }

            TextView dialog_ok_buttonOK_title = (TextView) popup_relative.findViewById(R.id.dialog_ok_buttonOK_title);
            if (dialog_ok_buttonOK_title != null) {
                dialog_ok_buttonOK_title.setText(getString(R.string.dialog_ok_button_text));
            }

            ImageButton dialog_ok_buttonOK = (ImageButton) popup_relative.findViewById(R.id.dialog_ok_buttonOK);
            if (dialog_ok_buttonOK != null) {
                dialog_ok_buttonOK.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        popup_relative.setVisibility(View.INVISIBLE);
                        // Hides the popup first, then starts the card swap.
                        callNextCardStart();
                    }
                });
            }

            //ポップアップ表示（音声付き
            if (voicePlayer == null) {
                voicePlayer = VoicePlayer.newInstance(getContext());
            }

            // The illustration message uses its own voice id, from stamp_get_illustp_voice_no.
            VoiceData voiceData = VariableClass.realm.where(VoiceData.class).equalTo("id", getResources().getInteger(R.integer.stamp_get_illustp_voice_no)).findFirst();
            if (voicePlayer != null) {
                voicePlayer.trialPlay(voiceData);
            }
        }

        //画面スクロールを可能にする
        if(customViewPager != null) {
            customViewPager.setCanFlickFlag(true);
        }
        // The stamp sequence has ended, so the screen may turn off again.
        getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

    }

    /**
     * Slides the current card one display width to the left over 1 s. The types are
     * Animation.ABSOLUTE, so the values are pixel offsets from the layout's position. setFillAfter
     * keeps the card off-screen until callNextCardEnd starts its own animation.
     */
    private void callNextCardStart(){
        final RelativeLayout cardFrontLayout = (RelativeLayout) rootView.findViewById(R.id.card_front_layout);
        TranslateAnimation translateAnimationFront = new TranslateAnimation(Animation.ABSOLUTE, 0, Animation.ABSOLUTE, displayWidth * -1, Animation.ABSOLUTE, 0, Animation.ABSOLUTE, 0);
        translateAnimationFront.setDuration(1000);
        translateAnimationFront.setFillAfter(true);
        translateAnimationFront.setAnimationListener(new Animation.AnimationListener(){
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                callNextCardEnd();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        // When this slide ends, callNextCardEnd changes the card's content while it is off-screen.
        if(cardFrontLayout != null){cardFrontLayout.startAnimation(translateAnimationFront);}

        TranslateAnimation translateAnimationBack = new TranslateAnimation(Animation.ABSOLUTE, cardFrontLayout.getX(), Animation.ABSOLUTE, displayWidth, Animation.ABSOLUTE, cardFrontLayout.getY(), Animation.ABSOLUTE, 0);
        translateAnimationBack.setDuration(1000);
        translateAnimationBack.setFillAfter(true);

    }

    /**
     * Prepares the next card while it is off-screen. It gets the following reward's picture with a
     * fresh card_black_01b cover, or the finished frame when tempFlagComplete was set. Then it
     * slides in over 1.5 s from two display widths to the right back to its place, and
     * VariableClass.unlockLastIllust runs last.
     */
    private void callNextCardEnd(){
        if(tempFlagComplete){
            // The sixth card kept reward6 through the reveal; only now, after its popup, does the
            // card switch to the finished state.
            nextUnlockIllustNo = COMPLETE_NO;
        }
        final RelativeLayout cardFrontLayout=(RelativeLayout)rootView.findViewById(R.id.card_front_layout);

        if(nextUnlockIllustNo > 0) {
            IllustData illustData = VariableClass.realm.where(IllustData.class).equalTo("illustNo", nextUnlockIllustNo).findFirst();
            byte[] bytes = VariableClass.readBytesFromIllustFile(illustData, false, getContext());
            Bitmap bmp = null;
            if(bytes != null) {
                bmp = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
            }
            //裏の絵が通常絵柄の場合。
            if (card_front_image != null) {
                card_front_image.setImageBitmap(bmp);
            }
            ImageView cardBlack = (ImageView)cardFrontLayout.findViewById(R.id.card_front_black);
            if(cardBlack != null) {
                // The new card has no stamps yet, so its cover returns to the first stage;
                // setBlackCard(0) would pick the same image.
                cardBlack.setImageResource(R.drawable.card_black_01b);
            }
        }else{
            if (card_front_image != null) {
                card_front_image.setVisibility(View.GONE);
            }
            if (card_front_black != null) {
                card_front_black.setVisibility(View.GONE);
            }
            if (magicCardHolder != null) {
                magicCardHolder.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.img_card_c));
            }
        }

        // On a screen 1080 pixels wide, the card starts 2160 pixels to the right and moves back to
        // offset 0.
        TranslateAnimation translateAnimationFront = new TranslateAnimation(Animation.ABSOLUTE, displayWidth * 2, Animation.ABSOLUTE, 0, Animation.ABSOLUTE, 0, Animation.ABSOLUTE, 0);
        translateAnimationFront.setDuration(1500);
        translateAnimationFront.setFillAfter(true);
        translateAnimationFront.setAnimationListener(new Animation.AnimationListener(){
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        // Starting this replaces the filled slide-out from callNextCardStart, so the card jumps to
        // the right and then moves in.
        if(cardFrontLayout != null) {cardFrontLayout.startAnimation(translateAnimationFront);}
        TranslateAnimation translateAnimationBack = new TranslateAnimation(Animation.ABSOLUTE, displayWidth * 2, Animation.ABSOLUTE, 0, Animation.ABSOLUTE, cardFrontLayout.getY(), Animation.ABSOLUTE, 0);
        translateAnimationBack.setDuration(1500);
        translateAnimationBack.setFillAfter(true);

        VariableClass.unlockLastIllust();

    }

    /**
     * Drops references to views, animators and listeners, and releases voice playback. The
     * animators are not cancelled here; a running flip was already stopped in onPause.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        relativeLayoutFrontCard = null;
        customViewPager = null;
        card_front_image = null;
        card_front_black = null;
        magicCardHolder = null;
        frontAnimation = null;
        backAnimation = null;
        frontAnimatorListenerAdapter = null;
        backAnimatorListenerAdapter = null;
        fontHeavy = null;
        if(voicePlayer != null){
            voicePlayer.allClear(false);
            voicePlayer = null;
        }

        rootView = null;
        // Clears the static reference so that newInstance builds a new fragment next time.
        stampFragment = null;
    }

    //キラキラ演出
    private void setKiraAnime() {
        int minDuration = 1200;
        int addMaxDuration = 3000;
        Random random = new Random();
        kiakiraAnime(1f, 0f, random.nextInt(addMaxDuration) + minDuration, R.id.kira1, 1);
        kiakiraAnime(1f, 0f, random.nextInt(addMaxDuration) + minDuration, R.id.kira2, 2);
        kiakiraAnime(1f, 0f, random.nextInt(addMaxDuration) + minDuration, R.id.kira3, 3);
        kiakiraAnime(1f, 0f, random.nextInt(addMaxDuration) + minDuration, R.id.kira4, 4);
        kiakiraAnime(1f, 0f, random.nextInt(addMaxDuration) + minDuration, R.id.kira5, 5);
        kiakiraAnime(1f, 0f, random.nextInt(addMaxDuration) + minDuration, R.id.kira6, 6);
        kiakiraAnime(1f, 0f, random.nextInt(addMaxDuration) + minDuration, R.id.kira7, 7);
        kiakiraAnime(1f, 0f, random.nextInt(addMaxDuration) + minDuration, R.id.kira8, 8);
        kiakiraAnime(1f, 0f, random.nextInt(addMaxDuration) + minDuration, R.id.kira9, 9);
        kiakiraAnime(1f, 0f, random.nextInt(addMaxDuration) + minDuration, R.id.kira10, 10);
        kiakiraAnime(1f, 0f, random.nextInt(addMaxDuration) + minDuration, R.id.kira11, 11);
        kiakiraAnime(1f, 0f, random.nextInt(addMaxDuration) + minDuration, R.id.kira12, 12);
        kiakiraAnime(1f, 0f, random.nextInt(addMaxDuration) + minDuration, R.id.kira13, 13);
        kiakiraAnime(1f, 0f, random.nextInt(addMaxDuration) + minDuration, R.id.kira14, 14);
        kiakiraAnime(1f, 0f, random.nextInt(addMaxDuration) + minDuration, R.id.kira15, 15);
    }

    /**
     * Fades one sparkle from alpha start to end and back forever, at half scale, and then hides it
     * if the count is too low for its index. A count of 0 hides indices 3, 4, 5, 6, 12, 13 and 14,
     * leaving 8 of 15 visible; count 2 shows 11, and from 4 upward all 15 show.
     */
    private void kiakiraAnime(float start, float end, int duration, int Rid, int index){
        //AlphaAnimation指定
        AlphaAnimation alphaAnimation = new AlphaAnimation(start,end);
        //Duration指定
        alphaAnimation.setDuration(duration);

        Random random = new Random();
        // nextInt(8) yields 0 to 7. The value 4 has no case and falls to default, leaving the
        // animation without an interpolator set here.
        int interpolatorNo = random.nextInt(8);
        switch (interpolatorNo) {
            case 0:
                //AccelerateDecelerateInterpolator指定(始めと終わりはゆっくり、中間は加速)
                alphaAnimation.setInterpolator(new AccelerateDecelerateInterpolator());
                break;
            case 1:
                //AccelerateInterpolator指定(val =(time)^2)
                alphaAnimation.setInterpolator(new AccelerateInterpolator());
                break;
            case 2:
                //AnticipateInterpolator指定(逆方向へ引っ張るような挙動をして実行)
                alphaAnimation.setInterpolator(new AnticipateInterpolator());
                break;
            case 3:
                //AnticipateOvershootInterpolator指定(逆方向へ引っ張るような挙動後、行き過ぎて戻る)
                alphaAnimation.setInterpolator(new AnticipateOvershootInterpolator());
                break;
            case 5:
                //DecelerateInterpolator指定(val =(1-(1-time)^2))
                alphaAnimation.setInterpolator(new DecelerateInterpolator());
                break;
            case 6:
                //LinearInterpolator指定(val = time)
                alphaAnimation.setInterpolator(new LinearInterpolator());
                break;
            case 7:
                //OvershootInterpolator指定(行き過ぎて戻る)
                alphaAnimation.setInterpolator(new OvershootInterpolator());
                break;
            default:
                break;
        }

        //繰り返し回数指定(int)
        alphaAnimation.setRepeatCount(Animation.INFINITE);
        //繰り返しモード指定(RESTART or REVERSE)
        alphaAnimation.setRepeatMode(Animation.REVERSE);

        // Rid is an R.id from setKiraAnime; index only selects the visibility rules below.
        ImageView imageView = (ImageView)rootView.findViewById(Rid);
        if(imageView != null) {
            //アニメーション開始
            imageView.startAnimation(alphaAnimation);

            // Scale is set on the view rather than in the animation, so the sparkle stays at half
            // size through every repeat.
            imageView.setScaleX(0.5f);
            imageView.setScaleY(0.5f);
        }

        imageView.setVisibility(View.VISIBLE);

        // A hidden sparkle keeps its running animation; only its visibility changes, and it stays
        // hidden until the view is created again.
        if( (progress <= 0) && (index == 5) ){
            if(imageView != null) {imageView.setVisibility(View.GONE);}
        }
        if( (progress <= 1) && ( (index == 6) || (index == 14) ) ){
            if(imageView != null) {imageView.setVisibility(View.GONE);}
        }
        if( (progress <= 2) && ( (index == 3) || (index == 13) ) ){
            if(imageView != null) {imageView.setVisibility(View.GONE);}
        }
        if( (progress <= 3) && ( (index == 4) || (index == 12) ) ){
            if(imageView != null) {imageView.setVisibility(View.GONE);}
        }

    }
}
