/*
 * Robolectric tests that start the app from its launcher, open the album or the shop from
 * MainActivity's buttons, click through grids, lists, tabs and dialogs, and then check the views,
 * the Realm store reached through VariableClass.realm, and the voice being played. Every test
 * begins with AppHost.prepare, which clears the app's static state and empties the store. tearDown
 * removes any billing implementation a test installed. The private helpers read card bitmaps, shop
 * rows and the last shown dialog. PackAOwned answers the billing calls with fixed prices and one
 * owned pack.
 */
package jp.dranonex.alarmIllya;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.WindowManager;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.vending.billing.IInAppBillingService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

import jp.dranonex.alarmIllya.dataModel.IllustData;
import jp.dranonex.alarmIllya.dataModel.MainSetting;
import jp.dranonex.alarmIllya.dataModel.PurchaseHistory;
import jp.dranonex.alarmIllya.dataModel.VoiceData;
import jp.dranonex.alarmIllya.etc.VariableClass;
import jp.dranonex.alarmIllya.startView.MainActivity;

import static jp.dranonex.alarmIllya.AppHost.frames;
import static jp.dranonex.alarmIllya.AppHost.playingVoice;
import static jp.dranonex.alarmIllya.AppHost.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The album (illustration grid, full-screen illustration, wallpaper choice, voices, locked packs),
 * the shop (products, detail dialog, purchase, restore) and the screens' common header.
 * Native graphics, as on a device: there BitmapFactory.decodeResource gives null for the colour that
 * the album grid decodes for a locked card (the legacy shadow throws instead).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h1000dp")
public class AlbumShopTest {

    /**
     * Runs before every test, so a pack bought or a wallpaper chosen in one test is never seen by
     * the next.
     */
    @Before
    public void setUp() {
        AppHost.prepare();
    }

    @After
    public void tearDown() {
        // A billing implementation installed by restoreUnlocksTheOwnedPack must not answer in
        // later tests, so it is cleared after every test.
        IInAppBillingService.Stub.replacement = null;
    }

    /** Opens the shop from the home page's button and lets the billing service answer. */
    private static ShopActivity openShop() {
        MainActivity main = AppHost.start().get();
        // MainActivity may still be loading on first run, so the shop button is waited for before
        // it is clicked.
        AppHost.idleUntil(() -> main.findViewById(R.id.shopButton) != null);
        main.findViewById(R.id.shopButton).performClick();
        ShopActivity shop = AppHost.follow(main, ShopActivity.class).get();
        // The loop in frames runs 16 ms steps from 0 to 992, which is 63 frames or 1008 ms. This
        // gives the billing answers (prices, purchases) time to reach the list before any row is
        // read.
        frames(1000);
        return shop;
    }

    /** Opens the album from the home page's button. */
    private static AlbumActivity openAlbum() {
        MainActivity main = AppHost.start().get();
        AppHost.idleUntil(() -> main.findViewById(R.id.albumButton) != null);
        main.findViewById(R.id.albumButton).performClick();
        // Unlike openShop, this waits for nothing after the album starts, so each caller waits for
        // its own views.
        return AppHost.follow(main, AlbumActivity.class).get();
    }

    private static Bitmap bitmap(ImageView view) {
        // Gives null when the view has no drawable or one that is not a BitmapDrawable. The tests
        // read null as a locked card with no thumbnail.
        return view.getDrawable() instanceof BitmapDrawable ? ((BitmapDrawable) view.getDrawable()).getBitmap() : null;
    }

    private static Bitmap card(GridView grid, int child) {
        // The child index counts only the views currently laid out, not adapter positions; the two
        // differ once the grid has scrolled.
        return bitmap((ImageView) grid.getChildAt(child).findViewById(R.id.illust_grid_imageView));
    }

    private static View row(ShopActivity shop, int position) {
        // Also a child index. The tests use rows 0 to 3 for the products and row 4 for the restore
        // button.
        return ((ListView) shop.findViewById(R.id.shop_listview)).getChildAt(position);
    }

    /** The window of the dialog shown last on the activity, or null. */
    private static View dialog(FragmentActivity activity) {
        View shown = null;
        // Fragments are walked in the manager's order, and each showing dialog replaces the
        // previous one. An error dialog opened over the detail dialog is therefore the one
        // returned.
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            Dialog d = f instanceof DialogFragment ? ((DialogFragment) f).getDialog() : null;
            if (d != null && d.isShowing()) shown = d.getWindow().getDecorView();
        }
        return shown;
    }

    @Test
    public void illustrationsShowOpenFullScreenAndBecomeTheHomeWallpaper() {
        AlbumActivity album = openAlbum();
        // Thumbnails arrive from background work, so the wait needs at least three cards (cards 0
        // and 2 are used) and a decoded bitmap on card 0.
        AppHost.idleUntil(() -> album.findViewById(R.id.album_illust_gridview) != null
                && ((GridView) album.findViewById(R.id.album_illust_gridview)).getChildCount() > 2
                && card((GridView) album.findViewById(R.id.album_illust_gridview), 0) != null);
        GridView grid = album.findViewById(R.id.album_illust_gridview);
        // Unlocked: the thumbnail (half the illustration's size) over the card back.
        assertEquals(32, card(grid, 0).getWidth());

        grid.performItemClick(grid.getChildAt(0), 0, grid.getItemIdAtPosition(0));
        IllustActivity illust = AppHost.follow(album, IllustActivity.class).get();
        assertTrue((illust.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        ImageView photo = illust.findViewById(R.id.illust_activity_gImageView);
        // The full illustration is 64 px wide, twice the 32 px thumbnail checked above.
        assertEquals(64, bitmap(photo).getWidth());
        photo.performClick();
        // A tap on the full-screen picture closes the activity.
        assertTrue(illust.isFinishing());

        // The id is taken before the long click because the store's home illustration number must
        // equal this grid item id.
        long chosen = grid.getItemIdAtPosition(2);
        assertTrue(grid.getChildAt(2).performLongClick());
        // frames(50) runs 4 frames (0, 16, 32, 48), which is enough for the confirmation dialog
        // fragment to show.
        frames(50);
        dialog(album).findViewById(R.id.dialog_common_button_ok).performClick();
        assertEquals(chosen, VariableClass.realm.where(MainSetting.class).findFirst().getHomeIllustNo());

        // Locked (the last cards): the card back alone, and a tap opens nothing.
        int last = grid.getCount() - 1;
        // Scrolling lays out the last card, and the next assertion checks that the last child
        // really maps to that last position.
        grid.setSelection(last);
        frames(50);
        View lockedCard = grid.getChildAt(grid.getChildCount() - 1);
        assertEquals(last, grid.getPositionForView(lockedCard));
        assertNotNull(((ImageView) lockedCard.findViewById(R.id.cardHolder)).getDrawable());
        assertNull(card(grid, grid.getChildCount() - 1));
        grid.performItemClick(lockedCard, last, grid.getItemIdAtPosition(last));
        // Tapping a locked card must start no activity at all.
        assertNull(shadowOf(album).getNextStartedActivity());
    }

    @Test
    public void voicesPlayAPreviewAndALockedPackLeadsToTheShop() throws Exception {
        AlbumActivity album = openAlbum();
        ((ViewPager) album.findViewById(R.id.album_viewpager)).setCurrentItem(1);
        AppHost.idleUntil(() -> album.findViewById(R.id.setting_voice_viewpager) != null);
        frames(100);
        CustomViewPager voices = album.findViewById(R.id.setting_voice_viewpager);

        // The default page: default and system voices while no pack is bought; a tap plays one.
        View page = ((Fragment) voices.getAdapter().instantiateItem(voices, 0)).getView();
        ListView list = page.findViewById(R.id.setting_voice_set_listview);
        // The expected count comes from the store, not a fixed number, so it follows whatever
        // voices the first-run load seeded.
        assertEquals(VariableClass.realm.where(VoiceData.class)
                .equalTo("categoryID", VoiceData.VOICE_CATEGORY_DEFAULT).or()
                .equalTo("categoryID", VoiceData.VOICE_CATEGORY_SYSTEM).findAll().size(), list.getCount());
        View row = list.getChildAt(0);
        row.findViewById(R.id.custom_listview_album_voice_image_button).performClick();
        // playingVoice returns the id at the head of the player's queue only while the MediaPlayer
        // is STARTED. The row's item id must equal that voice id.
        assertEquals(list.getItemIdAtPosition(0), playingVoice());
        assertEquals(View.VISIBLE, row.findViewById(R.id.custom_listview_album_voice_selectedColor).getVisibility());

        // A pack not bought: its tab bears the lock, its page hides the list.
        TabLayout tabs = album.findViewById(R.id.setting_voice_tab);
        TextView packTab = (TextView) tabs.getTabAt(1).getCustomView();
        // getCompoundDrawables returns left, top, right and bottom in that order, so index 0 is
        // the lock drawn at the tab text's left.
        assertNotNull(packTab.getCompoundDrawables()[0]);
        View packPage = ((Fragment) voices.getAdapter().instantiateItem(voices, 1)).getView();
        assertEquals(View.GONE, packPage.findViewById(R.id.voice_album_layout).getVisibility());

        ((View) packTab.getParent()).performClick();
        frames(50);
        View locked = dialog(album);
        assertEquals(album.getString(R.string.dialog_locked_content), text(locked, R.id.dialog_common_message));
        locked.findViewById(R.id.dialog_common_button_ok).performClick();
        // After the lock dialog is confirmed, the pager stays on the default page instead of
        // moving to the locked pack.
        assertEquals(0, voices.getCurrentItem());
        // follow fails unless the next started activity is ShopActivity; its controller is not
        // needed.
        AppHost.follow(album, ShopActivity.class);
    }

    @Test
    public void albumRecreatedByTheSystemStillSetsTheWallpaperAndListsTheDefaultVoices() {
        MainActivity main = AppHost.start().get();
        AppHost.idleUntil(() -> main.findViewById(R.id.albumButton) != null);
        main.findViewById(R.id.albumButton).performClick();
        // recreate pauses, stops, saves the state, destroys the album, rebuilds it from the same
        // intent and state, then runs 7 frames (100 ms).
        AlbumActivity album = AppHost.recreate(AppHost.follow(main, AlbumActivity.class)).get();
        AppHost.idleUntil(() -> album.findViewById(R.id.album_illust_gridview) != null
                && ((GridView) album.findViewById(R.id.album_illust_gridview)).getChildCount() > 2);
        GridView grid = album.findViewById(R.id.album_illust_gridview);
        assertTrue(grid.getChildAt(2).performLongClick());
        frames(50);
        dialog(album).findViewById(R.id.dialog_common_button_ok).performClick();
        // The wallpaper choice must still reach the store from the rebuilt activity's grid.
        assertEquals(grid.getItemIdAtPosition(2), VariableClass.realm.where(MainSetting.class).findFirst().getHomeIllustNo());

        CustomViewPager voices = album.findViewById(R.id.setting_voice_viewpager);
        ListView list = ((Fragment) voices.getAdapter().instantiateItem(voices, 0)).getView().findViewById(R.id.setting_voice_set_listview);
        assertEquals(VariableClass.realm.where(VoiceData.class)
                .equalTo("categoryID", VoiceData.VOICE_CATEGORY_DEFAULT).or()
                .equalTo("categoryID", VoiceData.VOICE_CATEGORY_SYSTEM).findAll().size(), list.getCount());
    }

    @Test
    public void unpaidShopShowsProductsSampleAndErrorAndRestoresNothing() throws Exception {
        ShopActivity shop = openShop();
        // The titles are in row order 0 to 3.
        String[] titles = {shop.getString(R.string.shop_item_all_menu), shop.getString(R.string.shop_item_kaleidA_menu),
                shop.getString(R.string.shop_item_kaleidB_menu), shop.getString(R.string.shop_item_soine_menu)};
        for (int i = 0; i < 4; i++) {
            assertEquals(titles[i], text(row(shop, i), R.id.shop_item_title));
            assertEquals("", text(row(shop, i), R.id.shop_item_buyText)); // no price without product details
        }

        // The buy button opens the detail dialog, not the purchase itself.
        row(shop, 1).findViewById(R.id.shop_item_buyButton).performClick();
        frames(50);
        View detail = dialog(shop);
        assertEquals(titles[1], text(detail, R.id.dialog_shop_detail_title_text));
        assertEquals(shop.getString(R.string.shop_item_kaleidA_comment), text(detail, R.id.dialog_shop_detail_message_text));
        detail.findViewById(R.id.dialog_shop_detail_sample_play).performClick();
        // The sample picks one of three voices, so any of them is accepted.
        assertTrue(Arrays.asList(1021, 1022, 1023).contains(playingVoice()));

        detail.findViewById(R.id.dialog_shop_detail_button_buy).performClick();
        frames(50);
        View error = dialog(shop);
        // The expected text is the error string with the integer 3 concatenated after it.
        assertEquals(shop.getString(R.string.shop_error_message) + 3, text(error, R.id.dialog_common_message));
        error.findViewById(R.id.dialog_common_button_ok).performClick();
        // The error dialog is closed first, then the detail dialog underneath it.
        detail.findViewById(R.id.dialog_shop_detail_close).performClick();
        frames(50);
        // A failed purchase must leave pack 1 unbought in the purchase history.
        assertFalse(VariableClass.realm.where(PurchaseHistory.class).findFirst().isIfPack01());

        row(shop, 4).findViewById(R.id.shop_restore_button).performClick();
        frames(50);
        assertEquals(shop.getString(R.string.shop_restored_none), text(dialog(shop), R.id.dialog_common_message));
    }

    /** How many voices of the category are unlocked (or locked). */
    private static int voices(int category, boolean unlocked) {
        // Counts the voices of one category with the given unlocked flag. A count of 0 locked
        // voices therefore means the whole category is unlocked.
        return VariableClass.realm.where(VoiceData.class).equalTo("categoryID", category)
                .equalTo("unlocked", unlocked).findAll().size();
    }

    /** Billing that lists every product at a price and reports pack A bought. */
    private static final class PackAOwned implements IInAppBillingService {
        /**
         * The product id reported as owned by getPurchases.
         */
        private final String packA;

        PackAOwned(String packA) {
            this.packA = packA;
        }

        @Override
        public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
            ArrayList<String> details = new ArrayList<>();
            // Builds one JSON detail per requested id, all at the same price, so every product row
            // shows ¥240.
            for (String id : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
                details.add("{\"productId\":\"" + id + "\",\"type\":\"inapp\",\"price\":\"¥240\",\"title\":\"t\",\"description\":\"d\"}");
            }
            Bundle bundle = new Bundle();
            // Response code 0 is the billing API's success code.
            bundle.putInt("RESPONSE_CODE", 0);
            bundle.putStringArrayList("DETAILS_LIST", details);
            return bundle;
        }

        @Override
        public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
            // Throws, so any test that reaches a purchase here fails at once.
            throw new AssertionError("no purchase here");
        }

        @Override
        public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
            Bundle bundle = new Bundle();
            bundle.putInt("RESPONSE_CODE", 0);
            // The item, data and signature lists run in parallel, with one entry each at index 0.
            bundle.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<>(Arrays.asList(packA)));
            bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<>(Arrays.asList(
                    "{\"productId\":\"" + packA + "\",\"purchaseToken\":\"token\"}")));
            bundle.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<>(Arrays.asList("sig")));
            return bundle;
        }
    }

    @Test
    public void restoreUnlocksTheOwnedPack() {
        // The billing implementation is installed before the shop opens, so the shop talks to it
        // from the start.
        IInAppBillingService.Stub.replacement =
                new PackAOwned(RuntimeEnvironment.getApplication().getString(R.string.shop_item_code_kaleid_a_pack));
        ShopActivity shop = openShop();
        // Every product row shows the price from getSkuDetails.
        for (int i = 0; i < 4; i++) assertEquals("¥240", text(row(shop, i), R.id.shop_item_buyText));

        row(shop, 4).findViewById(R.id.shop_restore_button).performClick();
        frames(50);
        assertEquals(shop.getString(R.string.shop_restored), text(dialog(shop), R.id.dialog_common_message));
        PurchaseHistory history = VariableClass.realm.where(PurchaseHistory.class).findFirst();
        assertTrue(history.isIfPack01());
        assertFalse(history.isIfPack02());
        // Pack 1's own category and its added default voices must have no locked voices left.
        for (int category : new int[]{VoiceData.VOICE_CATEGORY_IFPACK1, VoiceData.VOICE_CATEGORY_DEFAULT_ADD1}) {
            assertEquals(category + " unlocked", 0, voices(category, false));
        }
        // Pack 2 and the soine category must have no unlocked voices.
        for (int category : new int[]{VoiceData.VOICE_CATEGORY_IFPACK2, VoiceData.VOICE_CATEGORY_SOINE}) {
            assertEquals(category + " still locked", 0, voices(category, true));
        }
        for (IllustData illust : VariableClass.realm.where(IllustData.class).equalTo("category", IllustData.ILLUST_CATEGORY_IFPACK1).findAll()) {
            assertTrue(illust.getIllustNo() + " unlocked", illust.isUnlockFlag());
        }
        // The owned pack's row shows the purchased title in place of the price, while pack 2's row
        // keeps its price.
        assertEquals(shop.getString(R.string.shop_item_buy_button_purchased_title), text(row(shop, 1), R.id.shop_item_buyText));
        assertEquals("¥240", text(row(shop, 2), R.id.shop_item_buyText));
    }

    @Test
    public void headerShowsTitleDateAndTimeAndGoesBack() {
        SimpleDateFormat time = new SimpleDateFormat(RuntimeEnvironment.getApplication().getString(R.string.timeFormat));
        // The time is read before and after opening the shop, and either value is accepted, in
        // case the minute turns over meanwhile.
        String before = time.format(new Date());
        ShopActivity shop = openShop();
        TextView timeText = shop.findViewById(R.id.rightTime);
        AppHost.idleUntil(() -> timeText.length() > 0);
        assertEquals(shop.getString(R.string.header_title_shop), text(shop.findViewById(R.id.commonHeader), R.id.common_header_title));
        assertEquals(new SimpleDateFormat(shop.getString(R.string.dateFormat)).format(new Date()), text(shop.findViewById(R.id.commonHeader), R.id.rightDate));
        assertTrue(Arrays.asList(before, time.format(new Date())).contains(timeText.getText().toString()));

        // The timer refreshes the time on its own.
        timeText.setText("");
        AppHost.idleUntil(() -> timeText.length() > 0);

        shop.findViewById(R.id.backButton).performClick();
        // The header's back button finishes the shop.
        assertTrue(shop.isFinishing());
    }
}
