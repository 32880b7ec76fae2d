/*
 * Base for the floating adjust panels. onCreate builds a wrap-content, non-focusable overlay at
 * the app's stored adjust-dialog position, inflates the subclass layout, lets initButtons wire it,
 * then adds it to the window manager. onStartCommand may move that same window to BAR_POS_X and
 * BAR_POS_Y from its intent, and onDestroy removes it. Each bound button only starts
 * AssistantService with one command extra, so the panel changes no state itself; subclasses supply
 * just the layout id and their bindings.
 */
package com.selvalin.usastudio.mosshotassistant.Service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.IBinder;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;

import com.selvalin.usastudio.mosshotassistant.MonchaApp;

/**
 * 調整パネルの共通処理。BorderSettingService と同じ種類とフラグのオーバーレイに
 * レイアウトを表示し、ボタンから AssistantService へコマンドを送る。
 * Common floating panel: its buttons send commands to AssistantService.
 */
abstract class PanelService extends Service {

    /**
     * Application context set in onCreate before initButtons runs; the click handlers build their
     * intents from it.
     */
    private Context context;

    private View overlayView;

    /**
     * Kept from onCreate so onStartCommand can change gravity and offsets on the same window and
     * push them with updateViewLayout.
     */
    private WindowManager.LayoutParams layoutParams;

    /** パネルのレイアウト */
    abstract int getLayoutId();

    /** パネルのボタンを設定する */
    abstract void initButtons(View view);

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        context = getApplicationContext();
        MonchaApp app = (MonchaApp) getApplication();

        WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);

        layoutParams = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                //タイプを設定
                (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) ?
                        WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY :
                        WindowManager.LayoutParams.TYPE_SYSTEM_ALERT,
                //フラグを設定
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
                        WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
                //透明
                PixelFormat.TRANSLUCENT
        );

        // 調整ダイアログ位置
        layoutParams.x = app.adjustDialogPosition.posX;
        layoutParams.y = app.adjustDialogPosition.posY;

        //Viewを作成
        overlayView = LayoutInflater.from(this).inflate(getLayoutId(), null);
        // Buttons are wired after inflation and before the view is added, so the panel never
        // appears without handlers.
        initButtons(overlayView);

        if (windowManager != null) {
            windowManager.addView(overlayView, layoutParams);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // 起動元から表示位置が渡された場合は、その位置（画面左上から）に移動する
        if (null != intent && intent.hasExtra("BAR_POS_X")) {
            // Runs only when the intent has BAR_POS_X; a null intent, as after a sticky restart,
            // leaves the panel where it is. The gravity switch makes the coordinates count from
            // the top-left, so a panel sent to (600,760) has its corner there.
            layoutParams.gravity = Gravity.TOP | Gravity.START;
            layoutParams.x = intent.getIntExtra("BAR_POS_X", 0);
            // A missing BAR_POS_Y falls back to 0, the top edge.
            layoutParams.y = intent.getIntExtra("BAR_POS_Y", 0);

            WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
            if (windowManager != null) windowManager.updateViewLayout(overlayView, layoutParams);
        }

        return Service.START_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (overlayView != null) {
            WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
            if (windowManager != null) windowManager.removeView(overlayView);
            overlayView = null;
        }
    }

    /**
     * 各ボタンを押すと、AssistantService に name = 1, 2, 3... を送る
     */
    void bindParams(View view, String name, int... buttonIds) {
        for (int i = 0; i < buttonIds.length; i++) {
            // Numbers are 1-based by position: with four ids the buttons send 1, 2, 3 and 4. A
            // fresh final per pass gives each lambda its own value.
            final int value = i + 1;
            view.findViewById(buttonIds[i]).setOnClickListener(v ->
                    startService(new Intent(context, AssistantService.class).putExtra(name, value)));
        }
    }

    /**
     * 各ボタンを押すと、AssistantService に name とスロット番号 "NO" = 1, 2, 3... を送る
     */
    void bindSlots(View view, String name, int... buttonIds) {
        for (int i = 0; i < buttonIds.length; i++) {
            // Same 1-based numbering, sent as NO next to name = true; with three ids the slots are
            // 1 to 3.
            final int slot = i + 1;
            view.findViewById(buttonIds[i]).setOnClickListener(v ->
                    startService(new Intent(context, AssistantService.class).putExtra(name, true).putExtra("NO", slot)));
        }
    }

    /**
     * ボタンを押すと、AssistantService に name = true を送る
     */
    void bindMode(View view, String name, int buttonId) {
        view.findViewById(buttonId).setOnClickListener(v ->
                startService(new Intent(context, AssistantService.class).putExtra(name, true)));
    }
}
