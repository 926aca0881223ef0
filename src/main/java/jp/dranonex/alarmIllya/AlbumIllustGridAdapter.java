/*
 * Feeds the illustration grid with one cell per IllustData row, in the order of an unsorted
 * findAll. An AsyncTask, using its own Realm instance because Realm instances are bound to their
 * thread, decodes one Bitmap per row into a synchronized list. When it finishes,
 * notifyDataSetChanged redraws the grid. getView pairs list index i with grid position i and adds
 * the card back. It also shows light and check overlays on the cell whose number equals
 * selectedIllustNo.
 */
package jp.dranonex.alarmIllya;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import io.realm.Realm;
import io.realm.RealmConfiguration;
import io.realm.RealmResults;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import jp.dranonex.alarmIllya.dataModel.IllustData;
import jp.dranonex.alarmIllya.etc.VariableClass;

public class AlbumIllustGridAdapter extends BaseAdapter {
    private Activity activity = null;
    private Context context = null;
    private int selectedIllustNo = 0;

    private RealmResults<IllustData> illustDatas = null;
    private Drawable cardBackDrawable = null;
    private List<Bitmap> bitmapList = null;

    // コンストラクタ
    public AlbumIllustGridAdapter(Activity activity, Context context, int selectedIllustNo){
        VariableClass.dbg(context);
        this.activity = activity;
        this.context = context;
        this.selectedIllustNo = selectedIllustNo;

        // This live result on the main-thread Realm decides getCount, getItem and the ids, so grid
        // ids are illustration numbers.
        illustDatas = VariableClass.realm.where(IllustData.class).findAll();
        // The background task adds to this list while getView reads it, so access is synchronized.
        bitmapList = Collections.synchronizedList(new ArrayList<Bitmap>());
        // Every cell shares one card-back Drawable.
        cardBackDrawable = ContextCompat.getDrawable(context, R.drawable.img_card);

        AsyncTask asyncTask = new AsyncTask() {

            @Override
            protected Object doInBackground(Object[] params) {
                // バックグラウンドでイラスト画像を読み込む
                Bitmap bitmap;
                // realmインスタンス化
                String realmName = activity.getResources().getString(R.string.realmName);
                // The background thread opens its own Realm by the name in the string resources,
                // because the main-thread VariableClass.realm cannot be used there.
                RealmConfiguration realmConfiguration = new RealmConfiguration.Builder().
                        name(realmName).build();
                Realm realm = Realm.getInstance(realmConfiguration);
                RealmResults<IllustData> illustDatas = realm.where(IllustData.class).findAll();
                // It runs the same unsorted findAll as the main thread and adds exactly one entry
                // per row, in order, so the list index lines up with the grid position.
                for(int i = 0;i < illustDatas.size();i++) {
                    if(illustDatas.get(i).isUnlockFlag()) {
                        // Unlocked rows are decoded from file bytes. Null bytes add a null entry,
                        // which still keeps the later indices aligned.
                        byte[] illustByte = VariableClass.readBytesFromIllustFile(illustDatas.get(i), true, activity);
                        if(illustByte != null) {
                            bitmap = BitmapFactory.decodeByteArray(illustByte, 0, illustByte.length);
                        }else{
                            bitmap = null;
                        }
                    }else{
                        // Locked rows take whatever decodeResource gives for the transparent color
                        // resource, so their artwork is not loaded.
                        bitmap = BitmapFactory.decodeResource(activity.getResources(), android.R.color.transparent);
                    }
                    bitmapList.add(bitmap);
                }
                // realmクローズ
                realm.close();
                return null;
            }

            @Override
            protected void onPostExecute(Object o) {
                // onPostExecute runs on the main thread, so notifyDataSetChanged can safely redraw
                // cells that showed transparent placeholders.
                super.onPostExecute(o);
                // 読み込み完了後に表示を更新
                notifyDataSetChanged();
            }
        };
        asyncTask.execute();
    }

    @Override
    public int getCount() {
        return illustDatas.size();
    }

    @Override
    public Object getItem(int position) {
        return illustDatas.get(position);
    }

    @Override
    public long getItemId(int position) {
        return illustDatas.get(position).getIllustNo();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if(convertView == null){
            // xml読み込み
            convertView = activity.getLayoutInflater().inflate(R.layout.illust_grid_item, null);
        }

        // カード裏面
        ImageView cardHolder = convertView.findViewById(R.id.cardHolder);
        if(cardHolder != null){
            cardHolder.setImageDrawable(cardBackDrawable);
        }

        // イラスト
        ImageView imageView = convertView.findViewById(R.id.illust_grid_imageView);
        if(imageView != null){
            // The test comes down to position < size. With 5 bitmaps loaded, position 4 shows its
            // image and position 5 stays transparent until loading finishes. A null entry clears
            // the image.
            if(bitmapList.size() > 0 && (position + 1) <= bitmapList.size()){
                imageView.setImageBitmap(bitmapList.get(position));
            }else{
                imageView.setImageDrawable(ContextCompat.getDrawable(context, android.R.color.transparent));
            }
        }

        // カード光
        ImageView cardLight = convertView.findViewById(R.id.illust_grid_light);
        // カードチェック
        ImageView cardCheck = convertView.findViewById(R.id.illust_grid_check);
        // Only the cell whose illustration number equals the one given to the constructor gets the
        // light and check overlays. Every other cell hides them, which also resets views that are
        // recycled.
        if(illustDatas.get(position).getIllustNo() == this.selectedIllustNo){
            if(cardLight != null) {
                cardLight.setVisibility(View.VISIBLE);
            }
            if(cardCheck != null) {
                cardCheck.setVisibility(View.VISIBLE);
            }
        }else{
            if(cardLight != null) {
                cardLight.setVisibility(View.INVISIBLE);
            }
            if(cardCheck != null) {
                cardCheck.setVisibility(View.INVISIBLE);
            }
        }
        if(convertView != null) {
            // The tag stores the cell's illustration number, the same value getItemId returns.
            convertView.setTag(illustDatas.get(position).getIllustNo());
        }
        return convertView;
    }

    // 開放処理
    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        this.activity = null;
        this.context = null;
        this.illustDatas = null;
        this.cardBackDrawable = null;
        this.bitmapList = null;
    }
}
