package com.selvalin.usastudio.mosshotassistant;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.selvalin.usastudio.mosshotassistant.Service.AssistantService;
import com.selvalin.usastudio.mosshotassistant.Service.ToolMenuService;

/**
 * 設定画面のActivity
 * Activity for the settings screen
 */
public class SettingsActivity extends Activity {

    /**
     * アプリ全体で共有するデータ
     * Data shared across the entire app
     */
    private static MonchaApp app;

    /**
     * Application context, set in onCreate and used for every service Intent so the Intents hold
     * no reference to this Activity. The static app field is also assigned only in onCreate, so
     * each handler below relies on onCreate having run first.
     */
    private Context context;
    /**
     * 色の変更
     * Changing Colors
     * @param gp
     * @param id
     */
    private void onLineColorChanged(RadioGroup gp,
                                     int id) {

        // Maps the checked radio button to a guide line color. An id outside the four leaves the
        // color unchanged but still saves and sends the start request.
        switch (id) {
            case R.id.rbLineColor1:
                app.guideLineColor = Color.CYAN;
                break;
            case R.id.rbLineColor2:
                app.guideLineColor = Color.BLUE;
                break;
            case R.id.rbLineColor3:
                app.guideLineColor = Color.RED;
                break;
            case R.id.rbLineColor4:
                app.guideLineColor = Color.rgb(0x88,0xff,0x88);
                break;
            default:
                break;
        }

        // Saved before the start request, so the stored value is already updated when the service
        // is asked to start.
        app.savePreferences();

        //　上記処理の反映は、サービスを再開することで実現する
        // The application of the above processing is implemented by restarting the service
        startService(new Intent(context, AssistantService.class));

    }
    /**
     * 画像を大きく表示するか
     * Whether to display the image large
     * @param cb
     * @param v
     */
    private void onLargeImageChecked(final CheckBox cb,
                                 View v) {


        //　チェックの状態から、処理を決定する
        // Decide the processing from the status of the check
        app.toolMenuSettings.showLargeImage = cb.isChecked();

        app.savePreferences();

        //　上記処理の反映は、サービスを再開することで実現する
        // The application of the above processing is implemented by restarting the service
        stopService(new Intent(context, ToolMenuService.class));
        // stopService followed by startService destroys the running instance and creates a new
        // one. The other handlers send only startService, which for an instance already running
        // delivers another start request to it instead of creating a new one.
        startService(new Intent(context, ToolMenuService.class));
    }
    /**
     * 数字を表示するか
     * Whether to display numbers
     * @param cb
     * @param v
     */
    private void onShowNumbersChecked(final CheckBox cb,
                                View v) {


        //　チェックの状態から、処理を決定する
        // Decide the processing from the status of the check
        app.toolMenuSettings.showNumbers = cb.isChecked();

        app.savePreferences();

        //　上記処理の反映は、サービスを再開することで実現する
        // The application of the above processing is implemented by restarting the service
        startService(new Intent(context, ToolMenuService.class));
    }
    /**
     * ブロックサイズを小さくする
     * Decrease the block size
     * @param txt
     * @param v
     */
    private void onBlockSizeMinus(final TextView txt,
                                View v) {


        //　マイナスボタンが押されたので、表示値を変更しテキストへ反映する
        // Since the minus button is pressed, change the  display value and reflect it in the text
        app.blockSize -= 2;
        if (30 > app.blockSize) {
            app.blockSize = 30;
        }
        txt.setText(String.format("%d", app.blockSize));

        app.savePreferences();

        //　上記処理の反映は、サービスを再開することで実現する
        // The application of the above processing is implemented by restarting the service
        startService(new Intent(context, AssistantService.class));
    }
    /**
     * ブロックサイズを大きくする
     * Increase the block size
     * @param txt
     * @param v
     */
    private void onBlockSizePlus(final TextView txt,
                                  View v) {


        //　プラスボタンが押されたので、表示値を変更しテキストへ反映する
        // Since the plus button is pressed, change the  display value and reflect it in the text
        app.blockSize += 2;
        // The step is 2 with a cap of 300, e.g. 298 becomes 300 and then stays 300.
        if (300 < app.blockSize) {
            app.blockSize = 300;
        }
        txt.setText(String.format("%d", app.blockSize));

        app.savePreferences();


        //　上記処理の反映は、サービスを再開することで実現する
        // The application of the above processing is implemented by restarting the service
        startService(new Intent(context, AssistantService.class));
    }
    /**
     * ブロックサイズを初期値に戻す
     * Reset the block size to its default
     * @param txt
     * @param v
     */
    private void onBlockSizeReset(final TextView txt,
                                  View v) {


        //　リセットボタンが押されたので、表示値を初期値に戻しテキストへ反映する
        // Since the reset button is pressed, restore the default value and reflect it in the text
        txt.setText(String.format("%d", (app.blockSize = app.defaultBlockSize)));

        // The assignment inside the format call has already stored defaultBlockSize in blockSize
        // before this save.
        app.savePreferences();

        //　上記処理の反映は、サービスを再開することで実現する
        // The application of the above processing is implemented by restarting the service
        startService(new Intent(context, AssistantService.class));
    }

    private void onCloseClicked(View v) {
        finish();
    }
    /**
     * グリッドサイズを小さくする
     * Decrease the grid size
     * @param txt
     * @param v
     */
    private void onGridSizeMinus(final TextView txt,
                                 View v) {


        //　マイナスボタンが押されたので、表示値を変更しテキストへ反映する
        // Since the minus button is pressed, change the  display value and reflect it in the text
        app.gridLineSize -= 1;
        // Grid size is kept within 3..9 in steps of 1. Minus stops at 3 here, and plus stops at 9
        // in onGridSizePlus.
        if (3 > app.gridLineSize) {
            app.gridLineSize = 3;
        }
        // The int cast is needed because "%d" throws for a floating-point argument.
        txt.setText(String.format("%d", (int)app.gridLineSize));

        app.savePreferences();

        //　上記処理の反映は、サービスを再開することで実現する
        // The application of the above processing is implemented by restarting the service
        startService(new Intent(context, AssistantService.class));
    }
    /**
     * グリッドサイズを大きくする
     * Increase the grid size
     * @param txt
     * @param v
     */
    private void onGridSizePlus(final TextView txt,
                                 View v) {


        //　プラスボタンが押されたので、表示値を変更しテキストへ反映する
        // Since the plus button is pressed, change the  display value and reflect it in the text
        app.gridLineSize += 1;
        if (9 < app.gridLineSize) {
            app.gridLineSize = 9;
        }
        txt.setText(String.format("%d", (int)app.gridLineSize));

        app.savePreferences();

        //　上記処理の反映は、サービスを再開することで実現する
        // The application of the above processing is implemented by restarting the service
        startService(new Intent(context, AssistantService.class));
    }

    private void onDoneClicked(View v) {
        finish();
    }
    /**
     * 隠しコマンドの有効・無効化
     * Enabling and disabling hidden commands
     * @param cb
     * @param v
     */
    private void onCompositeChecked(final CheckBox cb,
                                 View v) {

        app.toolMenuSettings.compositeEnabled = cb.isChecked();

        app.savePreferences();

        startService(new Intent(context, ToolMenuService.class));

        //　上記処理の反映は、サービスを再開することで実現する
        // The application of the above processing is implemented by restarting the service
        startService(new Intent(context, AssistantService.class));
    }
    /**
     * 隠しコマンドの有効・無効化
     * Enabling and disabling hidden commands
     * @param cb
     * @param v
     */
    private void onBlockSoundChecked(final CheckBox cb,
                                  View v) {

        app.toolMenuSettings.blockCompleteSound = cb.isChecked();

        app.savePreferences();

        startService(new Intent(context, ToolMenuService.class));
        startService(new Intent(context, AssistantService.class));
    }
    /**
     * グリッドを表示するか
     * Whether to display the grid
     * @param cb
     * @param v
     */
    private void onGridDisplayChecked(final CheckBox cb,
                                  View v) {

        app.gridDisplayEnabled = cb.isChecked();

        app.savePreferences();

        //　上記処理の反映は、サービスを再開することで実現する
        // The application of the above processing is implemented by restarting the service
        startService(new Intent(context, ToolMenuService.class));
        startService(new Intent(context, AssistantService.class));
    }

    /**
     * 考課画面で頂点を表示するか
     * Whether to display vertices on the evaluation screen
     * @param cb
     * @param v
     */
    private void onShowVerticesChecked(final CheckBox cb,
                                  View v) {

        app.toolMenuSettings.showVertices = cb.isChecked();

        app.savePreferences();

        //　上記処理の反映は、サービスを再開することで実現する
        // The application of the above processing is implemented by restarting the service
        startService(new Intent(context, ToolMenuService.class));
        startService(new Intent(context, AssistantService.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);


        context = getApplicationContext();

        //　アプリケーションの共有データ
        // Application shared data
        app = (MonchaApp)getApplication();



        //--- 倍化メニュー : Doubled menu ---//
        {

            // 画像を大きく表示：ON,OFF
            // Display the image large: ON, OFF
            final CheckBox cbLargeImage = findViewById(R.id.checkBox2);

            // 初期値
            // Initial value
            cbLargeImage.setChecked(app.toolMenuSettings.showLargeImage);

            // A click listener rather than a checked-change listener, so the setChecked calls made
            // while loading never save or start services; only a user tap does.
            cbLargeImage.setOnClickListener(v -> onLargeImageChecked(cbLargeImage, v));
        }

        {

            // 数字を表示：ON,OFF
            // Display number: ON, OFF
            final CheckBox cbNumbers = findViewById(R.id.checkBox1);

            // 初期値
            // Initial value
            cbNumbers.setChecked(app.toolMenuSettings.showNumbers);

            cbNumbers.setOnClickListener(v -> onShowNumbersChecked(cbNumbers, v));
        }


        //--- 隠しコマンド : Hidden commands ---//
        {

            // 合成：ON,OFF
            // Composition: ON, OFF
            final CheckBox cbComposite = findViewById(R.id.checkBox6);

            // 初期値
            // Initial value
            cbComposite.setChecked(app.toolMenuSettings.compositeEnabled);

            cbComposite.setOnClickListener(v -> onCompositeChecked(cbComposite, v));
        }

        {

            // ブロック完成時に、効果音を鳴らす：ON,OFF
            // Sound effects when block is completed: ON, OFF
            final CheckBox cbBlockSound = findViewById(R.id.checkBox7);

            // 初期値
            // Initial value
            cbBlockSound.setChecked(app.toolMenuSettings.blockCompleteSound);

            cbBlockSound.setOnClickListener(v -> onBlockSoundChecked(cbBlockSound, v));
        }


        {

            // グリッドを表示：ON,OFF
            // Display grid: ON, OFF
            final CheckBox cbGrid = findViewById(R.id.checkBox5);

            // 初期値
            // Initial value
            cbGrid.setChecked(app.gridDisplayEnabled);

            cbGrid.setOnClickListener(v -> onGridDisplayChecked(cbGrid, v));
        }

        {

            // Display vertices on the evaluation screen: ON, OFF
            // 考課画面で表示する頂点を表示：ON,OFF
            final CheckBox cbVertices = findViewById(R.id.checkBox99);

            // Initial value
            // 初期値
            cbVertices.setChecked(app.toolMenuSettings.showVertices);

            cbVertices.setOnClickListener(v -> onShowVerticesChecked(cbVertices, v));

        }

        {

            // Quit when the screen is off: ON, OFF
            // 画面がOFFの時終了する：ON,OFF
            final CheckBox cbScreenOffExit = findViewById(R.id.checkBox100);

            // Initial value
            // 初期値
            cbScreenOffExit.setChecked(app.exitOnScreenOff);

            // Check status
            // チェック状態
            cbScreenOffExit.setOnClickListener(v -> {
                // Only saved; unlike the other checkboxes, no service is sent a start request.
                app.exitOnScreenOff = cbScreenOffExit.isChecked();
                app.savePreferences();
            });

        }

        {

            // Can edit large image height: ON, OFF
            // 大画像の高さを編集できる: ON,OFF
            final CheckBox cb = findViewById(R.id.checkRebision);

            // Initial value
            // 初期値
            cb.setChecked(app.toolMenuSettings.revisionEnabled);

            // Check status
            // チェック状態
            cb.setOnClickListener(v -> {
                // Only saved; no service is sent a start request.
                app.toolMenuSettings.revisionEnabled = cb.isChecked();
                app.savePreferences();
            });

        }

        //--- ラインの太さ : Line thickness ---//
        {

            // The chain below always overwrites this default. Any stored width other than 2, 4 or
            // 6 selects LL, which the handler maps to 8.
            int id = R.id.rbLineWidthM;

            if (2 == app.guideLineWidth) {
                id = R.id.rbLineWidthS;
            } else if (4 == app.guideLineWidth) {
                id = R.id.rbLineWidthM;
            } else if (6 == app.guideLineWidth) {
                id = R.id.rbLineWidthL;
            } else {
                id = R.id.rbLineWidthLL;
            }

            RadioGroup rg = findViewById(R.id.radiogroup);

            // check() runs before the listener is attached, so showing the stored value does not
            // trigger a save or a service start.
            rg.check(id);

            rg.setOnCheckedChangeListener((radioGroup, i) -> {
                //　ラインの幅を決定し割り当てる

                // Determine the width of the line and assign it
                onLineWidthChanged(radioGroup, i);
            });

        }//--- ラインの幅 : The width of the line ---//



        //--- ラインの色 : Line color ---//
        {

            // Any stored color other than cyan, blue or red selects button 4.
            int id = R.id.rbLineColor4;

            if (Color.CYAN == app.guideLineColor) {
                id = R.id.rbLineColor1;
            } else if (Color.BLUE == app.guideLineColor) {
                id = R.id.rbLineColor2;
            } else if (Color.RED == app.guideLineColor) {
                id = R.id.rbLineColor3;
            } else {
                id = R.id.rbLineColor4;
            }

            RadioGroup rg = findViewById(R.id.radiogroupColor);

            // Checked before the listener is attached, for the same reason as the width group.
            rg.check(id);

            rg.setOnCheckedChangeListener((radioGroup, i) -> {
                //　ラインの色を決定し割り当てる

                // Determine the color of the line and assign it
                onLineColorChanged(radioGroup, i);
            });

        }//--- ラインの色 : Line color ---//


        //---　サイズ設定 : Size setting ---//
        {

            final TextView tv = findViewById(R.id.txtBlockSize);

            tv.setText(String.format("%d", app.blockSize));

            {
                View viewMinus = findViewById(R.id.btnBm);
                viewMinus.setOnClickListener(view -> {
                    //　サイズ変更：マイナス

                    // Resize: Minus
                    onBlockSizeMinus(tv, view);
                });
            }
            {
                View viewPlus = findViewById(R.id.btnBa);
                viewPlus.setOnClickListener(view -> {
                    //　サイズ変更：プラス

                    // Resize: Plus
                    onBlockSizePlus(tv, view);
                });
            }
            {
                View viewReset = findViewById(R.id.btnBReset);
                viewReset.setOnClickListener(view -> {
                    //　サイズ変更：リセット

                    // Resize: Reset
                    onBlockSizeReset(tv, view);
                });
            }

            View vOk = findViewById(R.id.btnOk);
            // A view keeps one click listener, so the one set on btnOk at the end of onCreate
            // replaces this one; both only call finish().
            vOk.setOnClickListener(this::onCloseClicked);

        }//---　サイズ設定 : Size setting ---//


        //---　グリッドサイズ設定 : Grid size setting ---//
        {

            final TextView tv = findViewById(R.id.txtGridSize);

            tv.setText(String.format("%d", (int)app.gridLineSize));

            {
                View viewMinus = findViewById(R.id.btnGm);
                viewMinus.setOnClickListener(view -> {
                    //　グリッドサイズ変更：マイナス

                    // Grid size change: minus
                    onGridSizeMinus(tv, view);
                });
            }
            {
                View viewPlus = findViewById(R.id.btnGa);
                viewPlus.setOnClickListener(view -> {
                    //　グリッドサイズ変更：プラス

                    // Grid size change: Plus
                    onGridSizePlus(tv, view);
                });
            }


            // True unless lastAdClickTime + adIntervalMillis is still later than now. For example,
            // with a click at time T and an interval of 3,600,000 ms, the checkbox is shown until
            // T plus one hour.
            boolean adfree_not_purchased = !(
                    app.lastAdClickTime + app.adIntervalMillis > System.currentTimeMillis()
            );

            final CheckBox cb = (CheckBox) findViewById(R.id.chkAutoBtnOff);

            // When hidden, no listener is attached, so adjustButtonAutoShow keeps its stored
            // value.
            if (adfree_not_purchased) {
                cb.setVisibility(View.GONE);
                {
                    TextView h_text = (TextView) findViewById(R.id.txtOtame);
                    h_text.setVisibility(View.GONE);
                }
            } else {

                cb.setVisibility(View.VISIBLE);
                {
                    TextView h_text = (TextView) findViewById(R.id.txtOtame);
                    h_text.setVisibility(View.VISIBLE);
                }

                // 初期値
                // Initial value
                cb.setChecked(app.adjustButtonAutoShow);

                // チェック状態
                // Check status
                cb.setOnClickListener(v -> {
                    app.adjustButtonAutoShow = cb.isChecked();
                    app.savePreferences();
                });

            }

        }//---　グリッドサイズ設定 : Grid size setting ---//
        findViewById(R.id.btnOk).setOnClickListener(this::onDoneClicked);

    }


    /**
     * ラインの太さの変更
     * Changing the line width
     * @param gp
     * @param id
     */
    private void onLineWidthChanged(RadioGroup gp,
                                    int id) {

        // Widths are 2, 4, 6 and 8 for S, M, L and LL. An unknown id keeps the width but still
        // saves.
        switch (id) {
            case R.id.rbLineWidthS:
                app.guideLineWidth = 2;
                break;
            case R.id.rbLineWidthM:
                app.guideLineWidth = 4;
                break;
            case R.id.rbLineWidthL:
                app.guideLineWidth = 6;
                break;
            case R.id.rbLineWidthLL:
                app.guideLineWidth = 8;
                break;
            default:
                break;
        }

        app.savePreferences();

        //　上記処理の反映は、サービスを再開することで実現する
        // The application of the above processing is implemented by restarting the service
        startService(new Intent(context, AssistantService.class));

    }
}
