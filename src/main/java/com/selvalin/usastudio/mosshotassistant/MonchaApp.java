/*
 * Stores application-wide settings as public fields that activities and services read and write
 * directly, grouped partly into inner classes for display size, border rectangle, tool menu
 * options and adjust-dialog position. loadPreferences fills them from the private
 * SharedPreferences file "moncha", and savePreferences writes them back under matching keys.
 * Changes made elsewhere persist only once savePreferences is called. onCreate loads once when the
 * process starts, and MainActivity reloads on each creation. margin and lineSpacing are not stored
 * but derived from the saved display width on every load.
 */
package com.selvalin.usastudio.mosshotassistant;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;

public class MonchaApp
extends Application
{
    // アプリ全体の設定 ------------------------------------------------------------
    public boolean isFirstStart;        // 初めて起動した場合はTRUE

    // テーマ
    public int theme;

    public boolean gridDisplayEnabled;

    public class DisplaySize
    {
        public int width = 0;
        public int height = 0;
    }

    /**
     * Border rectangle in screen pixels: the default fields hold the layout MainActivity computes
     * on first start, and the others hold the current position, which that setup initialises to
     * the defaults.
     */
    public class BorderSettings
    {
        public int defaultTop = 0;
        public int defaultLeft = 0;
        public int defaultRight = 0;
        public int defaultBottom = 0;

        public int top = 0;
        public int left = 0;
        public int right = 0;
        public int bottom = 0;
    }

    public class ToolMenuSettings
    {
        /**
         * Package-private, unlike its sibling fields; it round-trips under toolmenu_is_enable with
         * a default of true.
         */
        boolean enabled = true;
        public int posX = 0;
        public int posY = 0;

        public boolean clearButtonVisible = true;   // クリアボタン表示
        public boolean charAdjustButton = true;     // 文字調整ボタン表示

        public boolean miniButton = false;  // 最小化ボタン表示
        public boolean blackButton = false; // ブラックアウトボタン表示
        public boolean exitButton = true;   // 終了ボタン表示

        public boolean setBlockButton = true;  // ブロック設定ボタン表示

        public boolean setVisionButton = true;   // 視界設定ボタン表示

        public boolean singleMenu = true;

        public boolean showLargeImage = false;      // 画像を大きく表示
        public boolean showNumbers = false;         // 数字を表示
        public boolean compositeEnabled = false;    // 合成
        public boolean blockCompleteSound = false;  // ブロック完成時の効果音
        public boolean showVertices = false;        // 考課画面で頂点を表示
        public boolean revisionEnabled = false;     // 大画像の高さを編集できる
        public boolean darkMode = false;            // ダークモード
    }

    public class AdjustDialogPosition
    {
        public int posX = 0;
        public int posY = 0;
    }

    /**
     * load and save update these objects' fields in place rather than replacing the objects, so
     * references held elsewhere keep seeing current values.
     */
    public DisplaySize displaySize = new DisplaySize();               // 表示領域サイズ(SharedPreferencesに保存)
    public BorderSettings borderSettings = new BorderSettings();     // 枠線の位置とサイズ(SharedPreferencesに保存)
    public ToolMenuSettings toolMenuSettings = new ToolMenuSettings();   // ツールメニューの表示設定
    public AdjustDialogPosition adjustDialogPosition = new AdjustDialogPosition();  // 調整ダイアログの位置

    /**
     * These initial values of 49, 90 and 135 hold only until the first loadPreferences, which
     * recomputes margin, lineSpacing and blockSize from the stored width; a width of 1080
     * reproduces them.
     */
    public int margin = 49;               // マージン	≒ 1080 / 22
    public int lineSpacing = 90;          // 目盛線同士の間隔		≒ 1080 / 12

    public int blockSize = 135;           // ブロックの表示サイズ ≒ 1080 / 8
    public int defaultBlockSize = 135;    // ブロックのデフォルト表示サイズ ≒ 1080 / 8

    /**
     * 12 hours is 43,200,000 ms, computed in int arithmetic without overflow before widening to
     * long. It is not saved, so each process starts with this value.
     */
    public long adIntervalMillis = (1000 * 60 *60 * 12);    // 広告クリック後の制限解除期間（12時間、ミリ秒）
    /**
     * The unlock window is open while lastAdClickTime + adIntervalMillis is later than now; 0
     * leaves it closed.
     */
    public long lastAdClickTime = 0;        // 前回広告をクリックした日時(ミリ秒保持)

    public boolean cmNotifyDisabled = false;    // 広告通知OFF

    /**
     * guideLineColor, guideLineWidth, gridLineSize, charLineAlpha, charLineHAlpha and
     * adjustButtonAutoShow fall back to these initializers when their key is missing, because
     * loadPreferences passes the current field value as the default.
     */
    public int guideLineColor = Color.BLUE;
    public float guideLineWidth = 6;

    public int charLineAlpha= 34;    // 0 - 255
    public int charLineHAlpha = 85;

    public float gridLineSize = 3;          // グリッド線のサイズ

    public boolean is3SecLock = true;

    public boolean exitOnScreenOff = false;

    public boolean adjustButtonAutoShow = true;

    /**
     * プリファレンスの設定を読み込みます(ファイルが存在しない場合は初期値)
     */
    public void loadPreferences()
    {
        // The same file name is used in savePreferences, whose keys must stay in step with the
        // ones read here.
        SharedPreferences sp = getSharedPreferences("moncha", Context.MODE_PRIVATE);
        // Defaults to true so a fresh install with no file makes MainActivity run its first-start
        // layout.
        isFirstStart = sp.getBoolean("is_first_start", true);       // 初期Trueが妥当

        // Restores the unlock window across process restarts.
        lastAdClickTime = sp.getLong("last_ad_click_time", 0);
        cmNotifyDisabled = sp.getBoolean("isCmNotifyDisable", false);

        // ハードウェア
        displaySize.width = sp.getInt("hardware_displaysize_width", 0);
        // Width and height read 0 until MainActivity's first-start setup stores the measured size.
        displaySize.height = sp.getInt("hardware_displaysize_height", 0);

        // 枠線
        borderSettings.defaultTop = sp.getInt("border_top_default", 30);
        // The default edges fall back to 30/30/500/500, while the current edges below fall back to
        // 0 on every side.
        borderSettings.defaultLeft = sp.getInt("border_left_default", 30);
        borderSettings.defaultRight = sp.getInt("border_right_default", 500);
        borderSettings.defaultBottom = sp.getInt("border_bottom_default", 500);
        borderSettings.top = sp.getInt("border_top", 0);
        borderSettings.left = sp.getInt("border_left", 0);
        borderSettings.right = sp.getInt("border_right", 0);
        borderSettings.bottom = sp.getInt("border_bottom", 0);

        // ツールメニュー
        toolMenuSettings.enabled = sp.getBoolean("toolmenu_is_enable", true);
        toolMenuSettings.posX = sp.getInt("toolmenu_x", 0);
        toolMenuSettings.posY = sp.getInt("toolmenu_y", 0);
        toolMenuSettings.charAdjustButton = sp.getBoolean("toolmenu_is_charadjustbtn", true);
        toolMenuSettings.clearButtonVisible = sp.getBoolean("toolmenu_is_visible_clearbtn", true);

        toolMenuSettings.miniButton = sp.getBoolean("toolmenu_is_minibtn", false);

        toolMenuSettings.blackButton = sp.getBoolean("toolmenu_is_blackbtn", false);

        toolMenuSettings.exitButton = sp.getBoolean("toolmenu_is_exitbtn", true);
        toolMenuSettings.setBlockButton = sp.getBoolean("toolmenu_is_setblockbtn", true);
        toolMenuSettings.setVisionButton = sp.getBoolean("toolmenu_is_setvisionbtn", true);
        toolMenuSettings.singleMenu = sp.getBoolean("toolmenu_is_singlemenu", true);
        toolMenuSettings.showLargeImage = sp.getBoolean("toolmenu_is_largeimage", false);
        toolMenuSettings.showNumbers = sp.getBoolean("toolmenu_is_numbers", false);
        toolMenuSettings.compositeEnabled = sp.getBoolean("toolmenu_is_composite", false);
        toolMenuSettings.blockCompleteSound = sp.getBoolean("toolmenu_is_blocksound", false);
        toolMenuSettings.showVertices = sp.getBoolean("toolmenu_is_vertices", false);
        toolMenuSettings.revisionEnabled = sp.getBoolean("toolmenu_is_revision", false);

        // 調整ダイアログ
        adjustDialogPosition.posX = sp.getInt("adjustdlg_x", 0);
        adjustDialogPosition.posY = sp.getInt("adjustdlg_y", 0);

        // -----------------------------------
        guideLineColor = sp.getInt("guideLineColor", guideLineColor);
        guideLineWidth = sp.getFloat("guideLineWidth", guideLineWidth);
        gridLineSize = sp.getFloat("gridLineSize", gridLineSize);
        // Defaults to false here rather than to its field value.
        gridDisplayEnabled = sp.getBoolean("is_disp_grid", false);

        is3SecLock = sp.getBoolean("is_3sec_lock", true);
        // theme falls back to 0.
        theme = sp.getInt("theme", 0);
        exitOnScreenOff = sp.getBoolean("is_screenoff_exit", false);
        charLineAlpha = sp.getInt("charline_alpha", charLineAlpha);
        charLineHAlpha = sp.getInt("charline_h_alpha", charLineHAlpha);
        adjustButtonAutoShow = sp.getBoolean("is_adjustbtn_autodisp", adjustButtonAutoShow);
        // -----------------------------------

        defaultBlockSize = blockSize
                = sp.getInt("blockSize", (displaySize.width / 8));
        // Neither value is stored; both derive from the width. Width 1080 gives margin 49 and
        // lineSpacing 90. defaultBlockSize and blockSize both come from the single blockSize key
        // with a fallback of width/8, so they are equal after a load. On a fresh install the width
        // is 0, so all of these are 0 until the measured width is saved and reloaded.
        margin = displaySize.width / 22;
        lineSpacing = displaySize.width / 12;
    }

    /**
     * プリファレンスの設定を保存します
     */
    public void savePreferences()
    {
        // apply() at the end updates the in-memory preferences at once and writes the file in the
        // background, so an immediate loadPreferences, as in MainActivity's first-start setup,
        // reads the new values.
        SharedPreferences.Editor editor = getSharedPreferences("moncha", Context.MODE_PRIVATE).edit();

        // MainActivity関連
        editor.putBoolean("is_first_start", isFirstStart);
        // Written whenever an ad callback restarts the unlock window, so the window outlives the
        // process.
        editor.putLong("last_ad_click_time", lastAdClickTime);
        editor.putBoolean("isCmNotifyDisable", cmNotifyDisabled);

        // ハードウェア
        editor.putInt("hardware_displaysize_width", displaySize.width);
        editor.putInt("hardware_displaysize_height", displaySize.height);

        // 枠線
        editor.putInt("border_top_default", borderSettings.defaultTop);
        editor.putInt("border_left_default", borderSettings.defaultLeft);
        editor.putInt("border_right_default", borderSettings.defaultRight);
        editor.putInt("border_bottom_default", borderSettings.defaultBottom);
        editor.putInt("border_top", borderSettings.top);
        editor.putInt("border_left", borderSettings.left);
        editor.putInt("border_right", borderSettings.right);
        editor.putInt("border_bottom", borderSettings.bottom);

        // ツールメニュー
        editor.putBoolean("toolmenu_is_enable", toolMenuSettings.enabled);
        editor.putInt("toolmenu_x", toolMenuSettings.posX);
        editor.putInt("toolmenu_y", toolMenuSettings.posY);
        editor.putBoolean("toolmenu_is_charadjustbtn", toolMenuSettings.charAdjustButton);
        editor.putBoolean("toolmenu_is_visible_clearbtn", toolMenuSettings.clearButtonVisible);


        editor.putBoolean("toolmenu_is_minibtn", toolMenuSettings.miniButton);
        editor.putBoolean("toolmenu_is_blackbtn", toolMenuSettings.blackButton);
        editor.putBoolean("toolmenu_is_exitbtn", toolMenuSettings.exitButton);
        editor.putBoolean("toolmenu_is_setblockbtn", toolMenuSettings.setBlockButton);
        editor.putBoolean("toolmenu_is_setvisionbtn", toolMenuSettings.setVisionButton);
        editor.putBoolean("toolmenu_is_singlemenu", toolMenuSettings.singleMenu);
        editor.putBoolean("toolmenu_is_largeimage", toolMenuSettings.showLargeImage);
        editor.putBoolean("toolmenu_is_numbers", toolMenuSettings.showNumbers);
        editor.putBoolean("toolmenu_is_composite", toolMenuSettings.compositeEnabled);
        editor.putBoolean("toolmenu_is_blocksound", toolMenuSettings.blockCompleteSound);
        editor.putBoolean("toolmenu_is_vertices", toolMenuSettings.showVertices);
        editor.putBoolean("toolmenu_is_revision", toolMenuSettings.revisionEnabled);

        // 調整ダイアログ
        editor.putInt("adjustdlg_x", adjustDialogPosition.posX);
        editor.putInt("adjustdlg_y", adjustDialogPosition.posY);

        // -----------------------------------
        editor.putInt("guideLineColor", guideLineColor);
        editor.putFloat("guideLineWidth", guideLineWidth);

        editor.putFloat("gridLineSize", gridLineSize);
        editor.putBoolean("is_disp_grid", gridDisplayEnabled);

        editor.putInt("theme", theme);

        editor.putBoolean("is_screenoff_exit", exitOnScreenOff);
        editor.putBoolean("is_3sec_lock", is3SecLock);
        editor.putInt("charline_alpha", charLineAlpha);
        editor.putInt("charline_h_alpha", charLineHAlpha);
        // Only blockSize is written; loading restores defaultBlockSize from this same key.
        editor.putInt("blockSize", blockSize);
        editor.putBoolean("is_adjustbtn_autodisp", adjustButtonAutoShow);
        // -----------------------------------

        editor.apply();
    }

    @Override
    public void onCreate()
    {
        // Application.onCreate runs before any activity or service of the process is created, so
        // the fields are filled before they are first read.
        super.onCreate();

        loadPreferences();
    }

}
