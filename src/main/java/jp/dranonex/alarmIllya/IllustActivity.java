/*
 * A full-screen, portrait-only activity that shows one illustration in a zoomable PhotoView. It
 * reads an illustration number from the launching intent, finds the matching IllustData in the
 * Realm held by VariableClass, loads its bytes, decodes them into a bitmap and displays it;
 * tapping the image closes the activity.
 */
package jp.dranonex.alarmIllya;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.github.chrisbanes.photoview.PhotoView;

import jp.dranonex.alarmIllya.dataModel.IllustData;
import jp.dranonex.alarmIllya.etc.VariableClass;

/**
 * イラスト拡大表示用
 */
public class IllustActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        VariableClass.dbg(this.getApplicationContext());
        super.onCreate(savedInstanceState);
        // requestWindowFeature has to be called before setContentView, or the platform throws.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        this.setContentView(R.layout.activity_illust);

        // インスタンスを取得
        PhotoView gImageView = findViewById(R.id.illust_activity_gImageView);
        if(gImageView != null){

            // Zoom is limited to between 1x (fitted size) and 2x.
            gImageView.setMaximumScale(2.0f);
            gImageView.setMinimumScale(1.0f);

            gImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    IllustActivity.this.closeActivity();
                }
            });

            Intent intent = getIntent();
            // If the extra is missing, illustNo defaults to 0.
            int illustNo = intent.getIntExtra("ACT_ILLUST_ACTIVITY", 0);

            // Takes the first IllustData record whose illustNo equals the number from the intent.
            IllustData illustData = VariableClass.realm.where(IllustData.class).equalTo("illustNo", illustNo).findFirst();
            byte[] illustBytes = VariableClass.readBytesFromIllustFile(illustData, false, this.getApplicationContext());

            Bitmap illustBitmap = null;
            // decodeByteArray returns null for data it cannot decode, and a null bitmap leaves the
            // view without an image.
            if(illustBytes != null){
                illustBitmap = BitmapFactory.decodeByteArray(illustBytes, 0, illustBytes.length);
            }

            gImageView.setImageBitmap(illustBitmap);
        }
    }

    private void closeActivity(){
        finish();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }
}
