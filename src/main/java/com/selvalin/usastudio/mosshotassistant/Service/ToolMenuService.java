/*
 * Runs a small floating menu over other apps whose buttons start and stop AssistantService and the
 * line, character, finger, block and vision helper services, or send them mode extras. onCreate
 * inflates one of two layouts, places the window at the saved position, wires up the buttons and
 * moves the service to the foreground with a notification. The guide toggle shows or hides the
 * buttons and starts or stops the helpers. A long press on the toggle arms dragging; onDragTouch
 * then moves the window and saves its position on release. onStartCommand reapplies the per-button
 * visibility settings whenever the service is started again.
 */
package com.selvalin.usastudio.mosshotassistant.Service;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.IBinder;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.core.app.NotificationCompat;

import com.selvalin.usastudio.mosshotassistant.AndroidUtils;
import com.selvalin.usastudio.mosshotassistant.MonchaApp;
import com.selvalin.usastudio.mosshotassistant.R;

public class ToolMenuService extends Service {

    private MonchaApp app;

    private Context context;

    /**
     * The menu view, created in onCreate only when a window manager is available, and removed and
     * cleared in onDestroy.
     */
    private View overlayView;

    /**
     * Set by a long press on the guide toggle and cleared on ACTION_UP; while it is false,
     * onDragTouch ignores every event.
     */
    private boolean isDragging = false;

    /**
     * Kept as a field because onDragTouch edits x and y and reapplies these params to the same
     * window.
     */
    private WindowManager.LayoutParams layoutParams;


    @Override
    public IBinder onBind(Intent intent) {
        // Used only as a started service; binding returns no binder.
        return null;
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public void onCreate() {
        app = (MonchaApp) getApplication();

        context = getApplicationContext();

        WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);

        // Without a window manager nothing is inflated or added and the service is not moved to
        // the foreground; only a toast is shown.
        if (windowManager != null) {

            // Uses the same split as the border panel: TYPE_APPLICATION_OVERLAY from API 26,
            // TYPE_SYSTEM_ALERT before it. FLAG_NOT_TOUCH_MODAL lets touches outside the
            // wrap-content menu reach the windows below, and FLAG_NOT_FOCUSABLE keeps key input
            // away from the menu.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                layoutParams = new WindowManager.LayoutParams(
                        WindowManager.LayoutParams.WRAP_CONTENT,
                        WindowManager.LayoutParams.WRAP_CONTENT,
                        //タイプを設定
                        WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                        //フラグを設定
                        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
                                WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL |
                                WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
                        //透明
                        PixelFormat.TRANSLUCENT
                );
            } else {
                layoutParams = new WindowManager.LayoutParams(
                        WindowManager.LayoutParams.WRAP_CONTENT,
                        WindowManager.LayoutParams.WRAP_CONTENT,
                        //タイプを設定
                        WindowManager.LayoutParams.TYPE_SYSTEM_ALERT,
                        //フラグを設定
                        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
                                WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL |
                                WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
                        //透明
                        PixelFormat.TRANSLUCENT
                );
            }

            LayoutInflater inflater;

            // For example, a saved posX of -700 on a display 1080 wide is raised to -540 by the
            // clamp below.
            layoutParams.x = app.toolMenuSettings.posX;
            layoutParams.y = app.toolMenuSettings.posY;

            // Saved positions are relative to the screen centre, as onDragTouch computes them, so
            // they are clamped at the left and top edges of the screen.
            layoutParams.x = Math.max(-app.displaySize.width / 2, layoutParams.x);
            layoutParams.y = Math.max(-app.displaySize.height / 2, layoutParams.y);

            // singleMenu selects layout_toolmenu and otherwise layout_toolmenu2. Both layouts are
            // expected to provide every view id looked up below.
            if (app.toolMenuSettings.singleMenu) {
                inflater = LayoutInflater.from(context);
                overlayView = inflater.inflate(R.layout.layout_toolmenu, null);
            } else {
                inflater = LayoutInflater.from(context);
                overlayView = inflater.inflate(R.layout.layout_toolmenu2, null);
            }

            // The container whose transparency onGuideToggled changes.
            LinearLayout layout = overlayView.findViewById(R.id.layout);

            //charSetボタン
            ImageButton btnCharSet = overlayView.findViewById(R.id.btnCharSet);
            btnCharSet.setOnClickListener(view -> openCharacterSelect(view));

            //line作成ボタン
            ImageButton btnLineMake = overlayView.findViewById(R.id.btnLineMake);
            btnLineMake.setOnClickListener(view -> startLineMaking(view));

            //円内調整ボタン
            ImageButton btnAdjustCircle = overlayView.findViewById(R.id.btnAjustCircle);
            btnAdjustCircle.setOnClickListener(view -> toggleAdjustCircle(view));

            //レイアウト消去ボタン
            ImageButton btnClearLine = overlayView.findViewById(R.id.btnClearLine);
            btnClearLine.setOnClickListener(view -> clearLines(view));

            //黒塗りボタン
            ImageButton btnBlock = overlayView.findViewById(R.id.btnBlock);
            btnBlock.setOnClickListener(view -> toggleBlock(view));

            //視覚ベースボタン
            ImageButton btnVisionBase = overlayView.findViewById(R.id.btnVisionBase);
            btnVisionBase.setOnClickListener(view -> toggleVisionBase(view));

            //exitボタン
            ImageButton btnExit = overlayView.findViewById(R.id.btnExit);
            btnExit.setOnClickListener(view -> exitAll(view));


            //ガイドトグルボタン
            ToggleButton btnGuideSwitch = overlayView.findViewById(R.id.btnGuideSwitch);
            // The buttons are passed in directly so the toggle handler does not need to look them
            // up again.
            btnGuideSwitch.setOnClickListener(view -> onGuideToggled(btnGuideSwitch, layout, btnClearLine, btnCharSet, btnLineMake, btnAdjustCircle, btnBlock, btnExit, btnVisionBase, view));

            // The view is added before the drag listeners are set; onDragTouch later calls
            // updateViewLayout on this same view with layoutParams.
            windowManager.addView(overlayView, layoutParams);

            // The long press returns true, which arms dragging. Because the press counts as
            // handled, the toggle is not also switched when the finger lifts. The touch listener
            // then moves the window.
            overlayView.findViewById(R.id.btnGuideSwitch).setOnLongClickListener(view -> enableDrag(view));
            overlayView.findViewById(R.id.btnGuideSwitch).setOnTouchListener((view, motionEvent) -> onDragTouch(windowManager, view, motionEvent));

            //ForegroundでServiceが落とされるのを防ぐ。
            Notification notification;
            // From API 26 a notification must belong to a registered channel. Registering an id
            // that already exists does not create a duplicate, so this can run on every creation.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {   //api26から通知必須

                //NotificationChannelのIDを生成
                String id = "USAGICHANNEL";
                // NotificationChannelのユーザ表示名（名前は任意）
                String name = "UsagiFilter";
                // ユーザに公開するNotificationChannelの説明（必須ではない）
                String description = "UsagiFilter - Call Settings Dialog";
                // 重要度を指定（以降の3つはAndroid8.0（API Leve 26）以上の場合）
                int importance = NotificationManager.IMPORTANCE_DEFAULT;
                // NotificationChannelのインスタンス生成
                NotificationChannel channel = new NotificationChannel(id, name, importance);
                // NotificationChannelに説明を登録
                channel.setDescription(description);

                // NotificationManagerにNotificationChannelを登録する
                NotificationManager notificationManager = getSystemService(
                        NotificationManager.class);
                if (notificationManager != null) {
                    notificationManager.createNotificationChannel(channel);
                }

                //  NotificationCompat.Builderを生成
                NotificationCompat.Builder notifBuilder = new NotificationCompat.Builder(this, id);
                //各種項目を設定
                notifBuilder.setSmallIcon(R.drawable.sam32);   //アイコン
                notifBuilder.setContentTitle("  ()()");   //通知文
                notifBuilder.setContentText("(='x'= mocha)*"); //補足通知
                notifBuilder.setWhen(0);   //時刻情報
                notifBuilder.setAutoCancel(false);    //タップしてもなにもおきない
                notifBuilder.setPriority(NotificationCompat.PRIORITY_DEFAULT);    //レガシー端末通知優先度設定
                notifBuilder.setOngoing(true);   //常駐設定
                notification = notifBuilder.build();
            } else {

                //api2５以前
                Notification.Builder builder = new Notification.Builder(context)
                        //小さいアイコン
                        .setSmallIcon(R.drawable.sam32)
                        // 1行目のテキスト
                        .setContentTitle("  ()()")
                        // 2行目のテキスト
                        .setContentText("(='x'= mocha)*")
                        // 時刻を消す
                        .setWhen(0)
                        .setAutoCancel(false)
                        .setPriority(Notification.PRIORITY_MAX);

                // setColor is available only from Lollipop.
                if (Build.VERSION_CODES.LOLLIPOP <= Build.VERSION.SDK_INT) {
                    builder.setColor(Color.argb(255, 0x88, 0xCC, 0xFF));
                }

                //通知オプション
                notification = builder.build();
            }

            // startForeground needs a non-zero notification id, and a resource id serves as one.
            startForeground(R.drawable.ic_launcher, notification);


            super.onCreate();
        } else {
            Toast.makeText(context, getString(R.string.toast_alert_starterror), Toast.LENGTH_SHORT).show();
        }

    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // removeView throws if the view is not attached to the window manager, so the exception is
        // caught and logged.
        try {
            WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
            if (overlayView != null && windowManager != null) {
                windowManager.removeView(overlayView);
                overlayView = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // From API 26 this only registers the high-importance "mocha" channel. Before 26 it builds
        // a separate notification and calls startForeground with it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            try {
                String id = "mocha";
                String name = "mocha";
                String description = "mocha";
                int importance = NotificationManager.IMPORTANCE_HIGH;


                NotificationChannel channel = new NotificationChannel(id, name, importance);
                channel.setDescription(description);

                NotificationManager notificationManager = getSystemService(NotificationManager.class);
                if (notificationManager != null)
                    notificationManager.createNotificationChannel(channel);
            } catch (Exception e) {
                e.printStackTrace();
                Toast.makeText(context, getString(R.string.toast_alert_starterror), Toast.LENGTH_SHORT).show();
            }

        } else {

            Notification.Builder builder = new Notification.Builder(context);
            builder.setSmallIcon(R.mipmap.ic_launcher);
            builder.setContentTitle("MOCHA");
            builder.setContentText("MonsterStrikeChocotAsistant");
            builder.setPriority(Notification.PRIORITY_HIGH);

            // ForegroundでServiceが落とされてしまるのを防ぐ。
            startForeground(R.mipmap.ic_launcher, builder.build());
        }


        // Visibility is reapplied only while the toggle is on, so a repeated start picks up
        // changed settings for an open menu and leaves a collapsed menu collapsed. The char-set
        // and line buttons are not controlled by settings and are left as they are.
        ToggleButton btnGuideSwitch = overlayView.findViewById(R.id.btnGuideSwitch);
        if (btnGuideSwitch.isChecked()) {
            if (!app.toolMenuSettings.clearButtonVisible) {
                overlayView.findViewById(R.id.btnClearLine).setVisibility(View.GONE);
            } else {
                overlayView.findViewById(R.id.btnClearLine).setVisibility(View.VISIBLE);
            }

            if (!app.toolMenuSettings.charAdjustButton) {
                overlayView.findViewById(R.id.btnAjustCircle).setVisibility(View.GONE);
            } else {
                overlayView.findViewById(R.id.btnAjustCircle).setVisibility(View.VISIBLE);
            }

            if (!app.toolMenuSettings.exitButton) {
                overlayView.findViewById(R.id.btnExit).setVisibility(View.GONE);
            } else {
                overlayView.findViewById(R.id.btnExit).setVisibility(View.VISIBLE);
            }

            if (!app.toolMenuSettings.setBlockButton) {
                overlayView.findViewById(R.id.btnBlock).setVisibility(View.GONE);
            } else {
                overlayView.findViewById(R.id.btnBlock).setVisibility(View.VISIBLE);
            }

            // The vision button is hidden when its setting is off or once adIntervalMillis has
            // passed since lastAdClickTime. For example, with a 60000 ms interval and a click at
            // time T, it shows until just before T + 60000 and is hidden from then on.
            if (!app.toolMenuSettings.setVisionButton || (app.lastAdClickTime + app.adIntervalMillis <= System.currentTimeMillis())) {
                overlayView.findViewById(R.id.btnVisionBase).setVisibility(View.GONE);
            } else {
                overlayView.findViewById(R.id.btnVisionBase).setVisibility(View.VISIBLE);
            }


        }

        // START_STICKY asks for the service to be recreated if it is killed. The restart then
        // delivers a null intent, which this method never reads.
        return Service.START_STICKY;
    }


    /**
     * Sends MODE_SELECT_CHARACTOR to AssistantService, starting it if needed, and stops the line
     * and finger adjusters.
     */
    private void openCharacterSelect(View view) {
        Intent intent = new Intent(context, AssistantService.class);
        intent.putExtra("MODE_SELECT_CHARACTOR", true);
        startService(intent);

        stopService(new Intent(context, AdjustLineService.class));
        stopService(new Intent(context, AdjustFingerService.class));
    }


    /**
     * Sends MODE_MAKE_SHOTLINE to AssistantService and stops the line and character adjusters.
     */
    private void startLineMaking(View view) {
        Intent intent = new Intent(context, AssistantService.class);
        intent.putExtra("MODE_MAKE_SHOTLINE", true);
        startService(intent);

        stopService(new Intent(context, AdjustLineService.class));
        stopService(new Intent(context, AdjustCharService.class));
    }

    private void toggleAdjustCircle(View view) {

        // Toggles on whether AdjustLineService is running. Turning it on also closes the border
        // panel and sends ADJUST_CHANGE_PARAM 0. Turning it off restarts AssistantService with no
        // extras. Both paths stop the character and finger adjusters.
        if (!AndroidUtils.isServiceRunning(context, AdjustLineService.class)) {
            startService(new Intent(context, AdjustLineService.class));
            stopService(new Intent(context, BorderSettingService.class));

            Intent i = new Intent(context, AssistantService.class);
            i.putExtra("ADJUST_CHANGE_PARAM", 0);
            startService(i);


            stopService(new Intent(context, AdjustCharService.class));
            stopService(new Intent(context, AdjustFingerService.class));
        } else {
            startService(new Intent(context, AssistantService.class));
            stopService(new Intent(context, AdjustLineService.class));
            stopService(new Intent(context, AdjustCharService.class));
            stopService(new Intent(context, AdjustFingerService.class));
        }

    }

    private void clearLines(View view) {

        // The extra is sent only when AssistantService is already running, because startService
        // would otherwise create it just to clear.
        if (AndroidUtils.isServiceRunning(context, AssistantService.class)) {
            Intent intent = new Intent(context, AssistantService.class);
            intent.putExtra("NOTIFY_GUIDE_CLEAR", true);
            startService(intent);
        }

        stopService(new Intent(context, AdjustLineService.class));
        stopService(new Intent(context, AdjustCharService.class));
        stopService(new Intent(context, AdjustFingerService.class));
    }

    private void toggleBlock(View view) {

        // Once adIntervalMillis has passed since lastAdClickTime, the button asks AssistantService
        // for MODE_SET_BLOCK; within the interval it toggles BlockService directly. With a 60000
        // ms interval and a click at T, it toggles BlockService until T + 60000 and sends the mode
        // from then on.
        if (app.lastAdClickTime + app.adIntervalMillis <= System.currentTimeMillis()) {
            Intent intent = new Intent(context, AssistantService.class);
            intent.putExtra("MODE_SET_BLOCK", true);
            startService(intent);

            stopService(new Intent(context, AdjustLineService.class));
        } else {
            if (!AndroidUtils.isServiceRunning(context, BlockService.class)) {
                startService(new Intent(context, BlockService.class));
            } else {
                stopService(new Intent(context, BlockService.class));
            }

        }

        // These run on both paths. Because toggleVisionBase likewise stops BlockService, these two
        // buttons do not leave block and vision running side by side.
        stopService(new Intent(context, AdjustCharService.class));
        stopService(new Intent(context, AdjustFingerService.class));
        stopService(new Intent(context, VisionBaseService.class));
    }


    private void toggleVisionBase(View view) {

        // Toggles VisionBaseService according to whether it is running, then stops the character,
        // finger and block services.
        if (!AndroidUtils.isServiceRunning(context, VisionBaseService.class)) {
            startService(new Intent(context, VisionBaseService.class));
        } else {
            stopService(new Intent(context, VisionBaseService.class));
        }

        stopService(new Intent(context, AdjustCharService.class));
        stopService(new Intent(context, AdjustFingerService.class));
        stopService(new Intent(context, BlockService.class));
    }


    /**
     * Also stops this menu service, so onDestroy removes the menu; stopping a service that is not
     * running has no effect.
     */
    private void exitAll(View view) {
        stopService(new Intent(context, AssistantService.class));
        stopService(new Intent(context, AdjustLineService.class));
        stopService(new Intent(context, ToolMenuService.class));
        stopService(new Intent(context, BorderSettingService.class));
        stopService(new Intent(context, BlockService.class));
        stopService(new Intent(context, AdjustCharService.class));
        stopService(new Intent(context, AdjustFingerService.class));
        stopService(new Intent(context, VisionBaseService.class));
    }


    private void onGuideToggled(ToggleButton btnGuide,
                                LinearLayout layout,
                                ImageButton btnClearLine,
                                ImageButton btnCharSet,
                                ImageButton btnLineMake,
                                ImageButton btnAdjustCircle,
                                ImageButton btnBlock,
                                ImageButton btnExit,
                                ImageButton btnVision,
                                View view) {

        // When checked, the menu expands: every button is shown, the ones disabled in
        // toolMenuSettings are hidden again, and AssistantService is started with
        // NOTIFY_GUIDE_CLEAR.
        if (btnGuide.isChecked()) {

            layout.setAlpha(1.0f);
            btnClearLine.setVisibility(View.VISIBLE);
            btnCharSet.setVisibility(View.VISIBLE);
            btnLineMake.setVisibility(View.VISIBLE);
            btnAdjustCircle.setVisibility(View.VISIBLE);
            btnBlock.setVisibility(View.VISIBLE);
            btnExit.setVisibility(View.VISIBLE);
            btnVision.setVisibility(View.VISIBLE);

            if (!app.toolMenuSettings.charAdjustButton) {
                btnAdjustCircle.setVisibility(View.GONE);
            }

            if (!app.toolMenuSettings.setBlockButton) {
                btnBlock.setVisibility(View.GONE);
            }

            if (!app.toolMenuSettings.setVisionButton || (app.lastAdClickTime + app.adIntervalMillis < System.currentTimeMillis())) {
                btnVision.setVisibility(View.GONE);
            }

            if (!app.toolMenuSettings.clearButtonVisible) {
                btnClearLine.setVisibility(View.GONE);
            }


            if (!app.toolMenuSettings.exitButton)
                btnExit.setVisibility(View.GONE);

            Intent intent = new Intent(context, AssistantService.class);
            intent.putExtra("NOTIFY_GUIDE_CLEAR", true);
            startService(intent);
        } else {

            // When unchecked, the menu collapses to the toggle alone at 0.8 alpha and stops
            // AssistantService and every helper that exitAll stops, leaving only this menu
            // running.
            layout.setAlpha(0.8f);
            btnCharSet.setVisibility(View.GONE);
            btnClearLine.setVisibility(View.GONE);
            btnLineMake.setVisibility(View.GONE);
            btnAdjustCircle.setVisibility(View.GONE);
            btnBlock.setVisibility(View.GONE);
            btnExit.setVisibility(View.GONE);
            btnVision.setVisibility(View.GONE);

            stopService(new Intent(context, AssistantService.class));
            stopService(new Intent(context, BorderSettingService.class));
            stopService(new Intent(context, AdjustLineService.class));
            stopService(new Intent(context, BlockService.class));
            stopService(new Intent(context, VisionBaseService.class));

            stopService(new Intent(context, AdjustCharService.class));
            stopService(new Intent(context, AdjustFingerService.class));
        }


    }



    /**
     * Only arms the drag; the window is moved in onDragTouch.
     */
    private boolean enableDrag(View view) {
        isDragging = true;
        return true;
    }


    //ガイドスイッチを長押しした後のドラッグでメニューを移動し、離した位置を保存する
    private boolean onDragTouch(WindowManager windowManager, View view, MotionEvent event) {

        // Before a long press, returning false leaves every touch to the toggle's normal handling.
        if (!isDragging)
            return false;

        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            return true;
        } else if (MotionEvent.ACTION_MOVE == event.getAction()) {


            // Converts the raw pointer position to an offset from the screen centre: on a 1080 x
            // 2160 display, a touch at (100, 420) gives x = -440 and y = -660.
            layoutParams.x = (int) (event.getRawX() - app.displaySize.width / 2);
            layoutParams.y = (int) (event.getRawY() - app.displaySize.height / 2);

            // Moves the window on every move event while the drag lasts.
            windowManager.updateViewLayout(overlayView, layoutParams);

        } else if (MotionEvent.ACTION_UP == event.getAction()) {
            // The position is saved only on release. A negative value such as y = -660 is kept on
            // the next onCreate.
            isDragging = false;
            app.toolMenuSettings.posX = layoutParams.x;
            app.toolMenuSettings.posY = layoutParams.y;

            app.savePreferences();
        }

        // Returning false for move and up events lets the toggle's own touch handling run, which
        // clears its pressed state on release.
        return false;
    }


}
