/*
 * Main screen of the overlay assistant. On creation it reloads the shared settings held by the
 * MonchaApp application object, registers a screen-off receiver and starts an interstitial ad
 * request. Unless a fixed cut-off time has passed, it also seeds screen-based layout defaults on
 * first start, wires the buttons and banner, and starts the overlay services. One static monchaApp
 * reference is read and written by the activity, the ad listeners and the callbacks. A window of
 * adIntervalMillis starting at lastAdClickTime, restarted by ad callbacks, decides in onResume
 * whether the unlock label shows and the banner hides. The tool menu and assistant services start
 * after the overlay permission check, either directly or through onActivityResult.
 */
package com.selvalin.usastudio.mosshotassistant;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.c0.a;
import com.google.android.gms.ads.c0.b_2;
import com.google.android.gms.ads.c0.d_2;
import com.google.android.gms.ads.c_2;
import com.google.android.gms.ads.e;
import com.google.android.gms.ads.n;
import com.selvalin.usastudio.mosshotassistant.Service.AdjustCharService;
import com.selvalin.usastudio.mosshotassistant.Service.AdjustFingerService;
import com.selvalin.usastudio.mosshotassistant.Service.AdjustLineService;
import com.selvalin.usastudio.mosshotassistant.Service.AssistantService;
import com.selvalin.usastudio.mosshotassistant.Service.BlockService;
import com.selvalin.usastudio.mosshotassistant.Service.BorderSettingService;
import com.selvalin.usastudio.mosshotassistant.Service.ToolMenuService;

import java.text.SimpleDateFormat;
import java.util.Locale;

public class MainActivity extends Activity implements ScreenOffReceiver.ScreenOffListener {

    /** アプリケーション(アプリ全体設定) */
    private static MonchaApp monchaApp = null;

    /** コンテキスト */
    private Context m_context;

    /** 制限解除中に表示するラベル */
    private TextView m_lblHiddenMessage;

    /** 画面OFFイベント受信用 */
    private ScreenOffReceiver m_screenoffReceiver = null;

    /**
     * Assigned by initViews during onCreate; onResume toggles its visibility.
     */
    AdView adView;

    // 全画面広告のインスタンス
    private b_2 interstitialAd = null;

    /**
     * Banner listener attached in initViews; the y and M bodies both restart the unlock window by
     * storing the current time in lastAdClickTime and saving it, while H, N and V do nothing.
     */
    final c_2 adListener = new c_2() {
        @Override
        public void y() {
            monchaApp.lastAdClickTime = System.currentTimeMillis();
            monchaApp.savePreferences();
        }

        @Override
        public void H(int i) {

        }

        @Override
        public void M() {
            // unlockEnd is when the current window closes. For example, with a 12-hour interval, a
            // click 13 hours ago puts it an hour in the past, so the long ad2 toast shows; a click
            // 2 hours ago gives the short ad1 toast. Either way the window restarts below.
            long unlockEnd = monchaApp.lastAdClickTime + monchaApp.adIntervalMillis;
            long now = System.currentTimeMillis();

            if (unlockEnd < now) {
                AndroidUtils.showToast(m_context, getString(R.string.toast_thanks_ad2), Toast.LENGTH_LONG, Gravity.CENTER);
            } else {
                AndroidUtils.showToast(m_context, getString(R.string.toast_thanks_ad1), Toast.LENGTH_SHORT, Gravity.CENTER);
            }
            monchaApp.lastAdClickTime = System.currentTimeMillis();
            monchaApp.savePreferences();
        }

        @Override
        public void N() {
        }

        @Override
        public void V() {
        }
    };

    /**
     * オーバーレイ表示権限の確認（権限が無い場合は許可画面を開く）
     */
    private boolean checkOverlayPermission()
    {
        // Below API 23 the overlay permission is granted at install time, so
        // Settings.canDrawOverlays is only consulted on M and later.
        if( Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.canDrawOverlays(this) ) {
            // 表示権限あり
        } else {
            // 権限が無いなら無い旨を表示して、権限画面で許可をもらう
            AndroidUtils.showBottomToast(m_context, getString(R.string.toast_alert_permit));
            // onActivityResult matches request code 1000 to re-check the permission and start the
            // services; returning false keeps startOverlayServices from starting them now.
            startActivityForResult(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName())), 1000);
            return  false;
        }
        return true;
    }

    /**
     * 初回起動時の画面サイズ関連の設定初期化
     */
    private void initDisplayMetrics() {
        // ステータスバーの高さを取得する
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        // The status bar height comes from the system dimen resource and is subtracted from the
        // real height below.
        int statusBarHeight = getResources().getDimensionPixelSize(resourceId);

        // リアルなサイズを取得する
        Display display = getWindowManager().getDefaultDisplay();
        Point point = new Point();
        // getRealSize reports the whole physical display rather than the app window, which is why
        // the status bar is removed separately.
        display.getRealSize(point);

        // サイズが取得できなかった場合は既定値を使う
        if( point.x <= 0 || point.y <= 0) {

            // Fallback used when the display reports a non-positive size, so the divisions below
            // still give usable values.
            point.x = 1080;
            point.y = 1920;

            AndroidUtils.showBottomToast(m_context, getString(R.string.toast_alert_dispsize));
        }

        // lastAdClickTime 0 closes the unlock window, because 0 plus the interval is long past.
        monchaApp.cmNotifyDisabled = false;
        monchaApp.lastAdClickTime = 0;

        // 表示領域サイズ
        monchaApp.displaySize.width = point.x;
        // Example: a 1080x1920 display with a 72-pixel status bar gives a 1080x1848 area.
        monchaApp.displaySize.height = point.y - statusBarHeight;

        // ブロックサイズ
        monchaApp.blockSize = monchaApp.defaultBlockSize = point.x / 8;
        // With width 1080, integer division gives blockSize 135, margin 49 and lineSpacing 90.
        monchaApp.margin = point.x / 22;                                    // マージン
        monchaApp.lineSpacing = point.x / 12;

        // 枠の高さを デバイス幅 * 1.133 にする
        float height = point.x * 1.133f;
        // Continuing the example: height is 1223.64, the free space 1920-72-1223.64 is 624.36, and
        // 13.5% of that truncates to 84. So defaultTop = 84+72+49 = 205 and defaultBottom =
        // 205+1223-98 = 1330.
        monchaApp.borderSettings.defaultTop = (int)((point.y - statusBarHeight - height) * 0.135f) + statusBarHeight + monchaApp.margin;                        // 余白の 13.5% + ステータスバー + マージン
        monchaApp.borderSettings.defaultBottom = (monchaApp.borderSettings.defaultTop + (int)height) - (monchaApp.margin * 2);  // 1:1.133

        monchaApp.borderSettings.defaultLeft = monchaApp.margin;
        monchaApp.borderSettings.defaultRight = point.x - monchaApp.margin;

        // With a 72-pixel bar, diff = 9 - 7 = 2, moving the edges to 207 and 1332. A bar of 100
        // pixels or more makes diff negative and shifts the edges up.
        int diff = 9 - statusBarHeight / 10;  // ステータスバーサイズによる補正
        monchaApp.borderSettings.defaultTop += diff;
        monchaApp.borderSettings.defaultBottom += diff;

        // The current border starts equal to the defaults; left uses margin, the same value as
        // defaultLeft.
        monchaApp.borderSettings.top = monchaApp.borderSettings.defaultTop;
        monchaApp.borderSettings.bottom = monchaApp.borderSettings.defaultBottom;
        monchaApp.borderSettings.left = monchaApp.margin;
        monchaApp.borderSettings.right = monchaApp.borderSettings.defaultRight;

        // ツールメニュー位置
        monchaApp.toolMenuSettings.posX = point.x / 2;
        // The tool menu starts at the screen centre, e.g. 540,960 on 1080x1920.
        monchaApp.toolMenuSettings.posY = point.y / 2;
        monchaApp.toolMenuSettings.enabled = true;

        // 調整ダイアログ位置(初期は左)
        monchaApp.adjustDialogPosition.posX = -(point.x / 2);
        // Negative half width, e.g. -540 for 1080, matching the note that the dialog starts on the
        // left.
        monchaApp.adjustDialogPosition.posY = point.y / 2;

        // Saving isFirstStart false makes later onCreate calls skip this method. The reload right
        // after recomputes margin, lineSpacing and blockSize from the width just stored.
        monchaApp.isFirstStart = false;
        monchaApp.gridDisplayEnabled = false;  // 初期無効
        monchaApp.savePreferences();

        monchaApp.loadPreferences();

        AndroidUtils.showToast(m_context, getString(R.string.toast_thanks), Toast.LENGTH_SHORT, Gravity.CENTER);
    }

    /**
     * 【GuideStart】ボタン処理
     * @param v
     */
    private void onGuideStartClicked(View v)
    {
        startOverlayServices();
    }

    /**
     * 【Stop】ボタン処理
     * @param v
     */
    private void onServiceStopClicked(View v)
    {
        // Services stop before finish so the overlays do not outlive the screen.
        stopAllServices();
        finish();
    }

    /**
     *  【リセット】ボタン処理
     * @param v
     */
    private void onResetClicked(View v)
    {
        // Saving isFirstStart true makes the next onCreate rerun initDisplayMetrics, which
        // overwrites borders, tool menu and dialog positions with screen-based defaults.
        monchaApp.isFirstStart = true;
        monchaApp.savePreferences();

        stopAllServices();
        AndroidUtils.showToast(m_context, getString(R.string.toast_reset), Toast.LENGTH_LONG, Gravity.CENTER);
        finish();
    }

    /**
     * 【設定】ボタン処理
     * @param v
     */
    private void onSettingsClicked(View v)
    {
        // 設定画面に移動
        startActivity(new Intent(m_context, SettingsActivity.class));
    }

    /**
     * 広告と画面ボタンの初期化
     */
    private void initViews()
    {
        // Google AdMobの広告呼び出し ------------------------------------------------------------
        adView = findViewById(R.id.adView);

        // The listener is attached before adView.b receives the request.
        final e adRequest = new e.a().d();
        adView.setAdListener(adListener);
        adView.b(adRequest);
        // ------------------------------------------------------------ Google AdMobの広告呼び出し

        findViewById(R.id.btnGuideStart).setOnClickListener(v -> onGuideStartClicked(v));
        findViewById(R.id.btnServiceStop).setOnClickListener(v -> onServiceStopClicked(v));
        findViewById(R.id.btnReset).setOnClickListener(v -> onResetClicked(v));

        // 領域設定メニュー ----------------------
        findViewById(R.id.btnBorder).setOnClickListener(new View.OnClickListener() {
            // Starts BorderSettingService and AssistantService without the overlay permission
            // check, and stops the character and finger adjust services, which stopAllServices
            // does not list.
            @Override
            public void onClick(View v) {

                // 座標設定画面起動
                startService(new Intent(m_context, BorderSettingService.class));

                startService(new Intent(m_context, AssistantService.class));

                // 文字調整・指調整のサービスを停止
                stopService(new Intent(m_context, AdjustCharService.class));
                stopService(new Intent(m_context, AdjustFingerService.class));
            }
        });
        // ---------------------- 領域設定メニュー

        findViewById(R.id.btnSettings).setOnClickListener(v -> onSettingsClicked(v));

        findViewById(R.id.btnLimitOff).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               showAdToUnlock();
            }
        });

    }

    /**
     * 権限があればツールメニューとアシスタントを起動
     */
    private void startOverlayServices() {
        // When the check fails, the services are started later from onActivityResult instead.
        if (checkOverlayPermission() == true) {
            startService(new Intent(m_context, ToolMenuService.class));
            startService(new Intent(m_context, AssistantService.class));
        }
    }

    /**
     * 全サービスを停止
     */
    private void stopAllServices()
    {
        // Stops these five services; AdjustCharService and AdjustFingerService are stopped by the
        // border button instead.
        stopService(new Intent(m_context, AssistantService.class));
        stopService(new Intent(m_context, AdjustLineService.class));
        stopService(new Intent(m_context, ToolMenuService.class));
        stopService(new Intent(m_context, BorderSettingService.class));
        stopService(new Intent(m_context, BlockService.class));
    }

    @Override
    public void onScreenOn() {
    }

    /**
     * Called through the ScreenOffReceiver registered for ACTION_SCREEN_OFF; services stop but the
     * activity itself stays open.
     */
    @Override
    public void onScreenOff() {
        // 画面OFF時に終了する設定が有効の場合は、サービスをすべて停止
        if (monchaApp.exitOnScreenOff == true)
        {
            stopAllServices();
        }
    }

    /**
     * 広告の作成とロード.
     */
    public b_2 createInterstitialAd() {
        // Builds a new b_2 for the same ad unit as onCreate and calls b with a fresh request and a
        // callback whose methods are empty; the caller stores the result in interstitialAd.
        b_2 interstitialAd = new b_2(this, "ca-app-pub-0000000000000000/0000000000");

        d_2 adLoadCallback = new d_2 () {
            @Override
            public void c() {
            }

            @Override
            public void a(int loadAdError) {
            }
        };

        interstitialAd.b(new e.a().d(), adLoadCallback);
        return interstitialAd;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // オーバーレイの許可呼び出しの場合は、オーバーレイチェックを実行
        if (requestCode == 1000)
        {
            // Re-checks after returning from the settings screen. If permission is still denied on
            // API 23 or later, it warns and closes the task; otherwise it starts the same two
            // services as startOverlayServices.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.canDrawOverlays(this)) {
                AndroidUtils.showBottomToast(m_context, getString(R.string.toast_alert_permit));
                finishAndRemoveTask();
                return;
            }
            startService(new Intent(m_context, ToolMenuService.class));
            startService(new Intent(m_context, AssistantService.class));
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // The application context outlives this activity, so toasts and intents built from it hold
        // no reference to the activity.
        m_context = getApplicationContext();

        // アプリ全体設定を読み込み
        monchaApp = (MonchaApp)this.getApplication();
        // monchaApp must be set before anything below, including initDisplayMetrics and the ad
        // listeners, dereferences it. This load repeats MonchaApp.onCreate's and picks up values
        // saved since then.
        monchaApp.loadPreferences();

        n.a(this.getApplicationContext(), "ca-app-pub-0000000000000000~0000000000");

        // 画面OFFイベント処理のレシーバ登録
        m_screenoffReceiver = new ScreenOffReceiver(this);
        // Registered before the possible early return below, so onDestroy's unregisterReceiver has
        // a receiver to remove on every path.
        registerReceiver(m_screenoffReceiver, new IntentFilter(Intent.ACTION_SCREEN_OFF));

        // ---------- Google AdMobの広告ロード ----------
        interstitialAd = new b_2(this, "ca-app-pub-0000000000000000/0000000000");

        d_2 adLoadCallback = new d_2 () {
            @Override
            public void c() {
            }

            @Override
            public void a(int loadAdError) {
            }
        };

        // The first interstitial request starts here, ahead of any button press; both callback
        // methods are empty.
        interstitialAd.b(new e.a().d(), adLoadCallback);
        // ---------- Google AdMobの広告ロード ----------

        // ---------- 使用期限を過ぎた場合は終了 ----------
        try {
            // The cut-off string is parsed in the device's default time zone. If parsing throws,
            // the catch prints the trace and startup carries on as if the limit had not passed.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.JAPAN);
            long updLimitMillis = sdf.parse("2022/01/15 23:59:59").getTime();
            long nowMillis = System.currentTimeMillis();
            if (updLimitMillis < nowMillis) {
                AndroidUtils.showToast(m_context, getString(R.string.toast_alert_update), Toast.LENGTH_LONG, Gravity.CENTER);

                stopAllServices();

                // onCreate already runs on the UI thread, so runOnUiThread runs the Runnable at
                // once. finish() is requested before the return, and the views, buttons and
                // services below are skipped.
                runOnUiThread(new Runnable() {
                    public void run() {
                        finish();
                    }
                });
                return;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        m_lblHiddenMessage = findViewById(R.id.lblHiddnMsg);

        // 初回起動時はディスプレイ設定の初期化
        if (monchaApp.isFirstStart == true) {
            // True on a fresh install and after the reset button, since loadPreferences defaults
            // the flag to true.
            initDisplayMetrics();
        }

        initViews();		// 画面ボタン初期化

        // Runs on every creation, so reopening the screen restarts the overlays when permission
        // exists.
        startOverlayServices();
     }

    @Override
    public void onDestroy()
    {
        super.onDestroy();

        // 画面OFFイベント処理のレシーバ解除
        unregisterReceiver(m_screenoffReceiver);
    }

    @Override
    protected void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // Example with a 12-hour interval: a click 11 hours ago keeps the window open, so the
        // label shows and the banner is set to GONE, giving up its layout space. At 13 hours the
        // label stays hidden and the banner returns.
        m_lblHiddenMessage.setVisibility(View.INVISIBLE);

        // 制限解除期間中
        if(monchaApp.lastAdClickTime + monchaApp.adIntervalMillis > System.currentTimeMillis()) {
            // 制限解除中のラベルを表示する
            m_lblHiddenMessage.setVisibility(View.VISIBLE);
        }

        // 制限解除期間中は広告を非表示にする
        if (monchaApp.lastAdClickTime + monchaApp.adIntervalMillis > System.currentTimeMillis()) {
            adView.setVisibility(View.GONE);
        } else {
            adView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * 全画面広告の表示（ロード済みでなければ待つよう表示）.
     */
    public void showAdToUnlock() {
        // If a() returns true, c shows the ad with the callback below; otherwise a short toast
        // asks the user to press again later.
        if (interstitialAd.a()) {
            com.google.android.gms.ads.c0.c_2 fullScreenContentCallback =
                    new com.google.android.gms.ads.c0.c_2() {
                        // Replaces the field with a newly created and requested instance, so the
                        // next press works on a fresh object.
                        @Override
                        public void a() {
                            // 次の広告を作成してロードする
                            interstitialAd = createInterstitialAd();
                        }

                        // Restarts the unlock window at the current time and saves it, so onResume
                        // and the banner's M see the new start.
                        @Override
                        public void e(a adError) {
                            // ブロック制限を解除
                            monchaApp.lastAdClickTime = System.currentTimeMillis();
                            monchaApp.savePreferences();

                            AndroidUtils.showToast(m_context, "複数ブロック制限解除", Toast.LENGTH_SHORT, Gravity.CENTER);
                        }

                        @Override
                        public void b(int errorCode) {

                        }

                        @Override
                        public void d() {

                        }
                    };

            // 広告を表示します
            interstitialAd.c(this, fullScreenContentCallback);
        } else {
            Toast.makeText(getApplicationContext(),
                    "もう少し待ってから、再度ボタンを押してください。", Toast.LENGTH_SHORT).show();
        }
    }
}
