/*
 * Runs ToolMenuService under Robolectric on a 1080x1848 display and checks the floating tool menu:
 * its notification, layout orientation, button visibility, drag-to-move, and which services each
 * button starts or stops. startMenu() creates the service and then empties both the started and
 * the stopped service records, so started() and stopped() see only what later clicks produce.
 * running() feeds the shadow ActivityManager the list of services the menu will see as running,
 * which decides whether a button opens or closes its panel. Setting app.lastAdClickTime to 0 or to
 * the current time puts the menu outside or inside the unlock window that governs the block and
 * vision-base buttons. Started and stopped intents sit in separate queues, so the tests fix the
 * order within each queue but not between them.
 */
package com.selvalin.usastudio.mosshotassistant.Service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;
import android.widget.ToggleButton;

import com.selvalin.usastudio.mosshotassistant.MonchaApp;
import com.selvalin.usastudio.mosshotassistant.R;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.util.ReflectionHelpers;

/**
 * ツールメニュー（ジョブ 9, 10）
 */
@RunWith(RobolectricTestRunner.class)
public class ToolMenuServiceTest {

    private MonchaApp app;
    private ShadowApplication shadowApp;
    private ToolMenuService service;
    /**
     * Root overlay of the menu, read from the service's overlayView field.
     */
    private View menu;

    @Before
    public void setUp() {
        app = (MonchaApp) RuntimeEnvironment.getApplication();
        shadowApp = shadowOf(app);
        app.displaySize.width = 1080;
        app.displaySize.height = 1848;
    }

    private void startMenu() {
        service = Robolectric.buildService(ToolMenuService.class, new Intent(app, ToolMenuService.class))
                .create().startCommand(0, 1).get();
        menu = ReflectionHelpers.getField(service, "overlayView");
        shadowApp.clearStartedServices();
        // Each call removes one stop record and returns null when none remain, so the empty loop
        // drains the queue.
        while (shadowApp.getNextStoppedService() != null) {
            // 記録を捨てる
        }
    }

    /** ActivityManager に実行中として見せるサービス */
    private void running(Class<?>... classes) {
        List<ActivityManager.RunningServiceInfo> list = new ArrayList<>();
        for (Class<?> c : classes) {
            ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
            info.service = new ComponentName(app, c);
            list.add(info);
        }
        // Replaces the whole list on each call; running() with no arguments means nothing is
        // running.
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(list);
    }

    private Intent started(Class<?> cls) {
        Intent intent = shadowApp.getNextStartedService();
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        return intent;
    }

    private void stopped(Class<?>... classes) {
        for (Class<?> cls : classes) {
            // Each listed class must be the next stop record, in exactly this order.
            assertEquals(cls.getName(), shadowApp.getNextStoppedService().getComponent().getClassName());
        }
    }

    private void click(int id) {
        menu.findViewById(id).performClick();
    }

    private void touch(View v, int action, float x, float y) {
        long t = SystemClock.uptimeMillis();
        // Down time and event time are the same; coordinates are relative to the view.
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0));
    }

    @Test
    public void menuShowsWithNotificationTogglesAndDrags() {
        app.lastAdClickTime = 0;
        startMenu();
        assertTrue(menu.isAttachedToWindow());
        // Starting the menu posts a foreground notification.
        assertNotNull(shadowOf(service).getLastForegroundNotification());
        // With default settings the buttons are stacked vertically.
        assertEquals(LinearLayout.VERTICAL, ((LinearLayout) menu.findViewById(R.id.layout)).getOrientation());

        // 閉じる: ボタンを隠し、補助サービスを止める
        ToggleButton toggle = menu.findViewById(R.id.btnGuideSwitch);
        toggle.performClick();
        assertFalse(toggle.isChecked());
        assertEquals(View.GONE, menu.findViewById(R.id.btnCharSet).getVisibility());
        // Turning the guide off stops these seven services in this order.
        stopped(AssistantService.class, BorderSettingService.class, AdjustLineService.class, BlockService.class,
                VisionBaseService.class, AdjustCharService.class, AdjustFingerService.class);

        // 開く: 設定と制限解除に従って表示し、ガイドを消去する
        toggle.performClick();
        // Turning it on again shows the character and block buttons but keeps vision base hidden,
        // because a click time of 0 is outside the unlock window.
        assertEquals(View.VISIBLE, menu.findViewById(R.id.btnCharSet).getVisibility());
        assertEquals(View.VISIBLE, menu.findViewById(R.id.btnBlock).getVisibility());
        assertEquals(View.GONE, menu.findViewById(R.id.btnVisionBase).getVisibility());
        assertTrue(started(AssistantService.class).getBooleanExtra("NOTIFY_GUIDE_CLEAR", false));

        // 長押しの後のドラッグで移動し、位置を保存する。離してもトグルは切り替わらない
        touch(toggle, MotionEvent.ACTION_DOWN, 5, 5);
        // Advances the main looper past the long-press timeout so the following move counts as a
        // drag rather than a tap.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 100));
        touch(toggle, MotionEvent.ACTION_MOVE, 5, 5);
        touch(toggle, MotionEvent.ACTION_UP, 5, 5);
        shadowOf(Looper.getMainLooper()).idle();
        // The drag consumes the release, so the toggle stays on.
        assertTrue(toggle.isChecked());
        // The expected position equals the touch point minus half the display: 5 − 540 = −535 and
        // 5 − 924 = −919; x is also written to "toolmenu_x".
        assertEquals(-535, app.toolMenuSettings.posX);
        assertEquals(-919, app.toolMenuSettings.posY);
        assertEquals(-535, app.getSharedPreferences("moncha", 0).getInt("toolmenu_x", 0));
    }

    @Test
    public void buttonVisibilityFollowsSettingsAndUnlockWindow() {
        // singleMenu false lays the buttons out horizontally.
        app.toolMenuSettings.singleMenu = false;
        app.lastAdClickTime = System.currentTimeMillis();
        startMenu();
        assertEquals(LinearLayout.HORIZONTAL, ((LinearLayout) menu.findViewById(R.id.layout)).getOrientation());
        // A click time of now is inside the unlock window, so vision base shows.
        assertEquals(View.VISIBLE, menu.findViewById(R.id.btnVisionBase).getVisibility());

        app.toolMenuSettings.clearButtonVisible = false;
        app.toolMenuSettings.charAdjustButton = false;
        app.toolMenuSettings.exitButton = false;
        app.toolMenuSettings.setBlockButton = false;
        // A second start command re-reads toolMenuSettings and re-applies visibility, while the
        // unlocked vision-base button stays visible.
        service.onStartCommand(new Intent(app, ToolMenuService.class), 0, 2);
        assertEquals(View.GONE, menu.findViewById(R.id.btnClearLine).getVisibility());
        assertEquals(View.GONE, menu.findViewById(R.id.btnAjustCircle).getVisibility());
        assertEquals(View.GONE, menu.findViewById(R.id.btnExit).getVisibility());
        assertEquals(View.GONE, menu.findViewById(R.id.btnBlock).getVisibility());
        assertEquals(View.VISIBLE, menu.findViewById(R.id.btnVisionBase).getVisibility());
    }

    @Test
    public void commandsStartAndStopTheRightServices() {
        app.lastAdClickTime = 0;
        startMenu();

        click(R.id.btnCharSet);
        // Character selection also stops the line and finger adjust panels.
        assertTrue(started(AssistantService.class).getBooleanExtra("MODE_SELECT_CHARACTOR", false));
        stopped(AdjustLineService.class, AdjustFingerService.class);

        click(R.id.btnLineMake);
        assertTrue(started(AssistantService.class).getBooleanExtra("MODE_MAKE_SHOTLINE", false));
        stopped(AdjustLineService.class, AdjustCharService.class);

        click(R.id.btnAjustCircle);
        // With AdjustLineService not running, the circle button opens it, stops the border panel,
        // sends ADJUST_CHANGE_PARAM 0 and stops the character and finger panels.
        started(AdjustLineService.class);
        stopped(BorderSettingService.class);
        assertEquals(0, started(AssistantService.class).getIntExtra("ADJUST_CHANGE_PARAM", -1));
        stopped(AdjustCharService.class, AdjustFingerService.class);

        running(AdjustLineService.class);
        click(R.id.btnAjustCircle);
        // Once AdjustLineService is reported running, the same button sends an intent without
        // ADJUST_CHANGE_PARAM (hence the -1 default) and stops the line panel instead.
        assertEquals(-1, started(AssistantService.class).getIntExtra("ADJUST_CHANGE_PARAM", -1));
        stopped(AdjustLineService.class, AdjustCharService.class, AdjustFingerService.class);

        // アシスタントが動いていなければクリアは送らない
        running();
        click(R.id.btnClearLine);
        // With no running assistant nothing is started, but the adjust panels are still stopped.
        assertNull(shadowApp.getNextStartedService());
        stopped(AdjustLineService.class, AdjustCharService.class, AdjustFingerService.class);
        running(AssistantService.class);
        click(R.id.btnClearLine);
        assertTrue(started(AssistantService.class).getBooleanExtra("NOTIFY_GUIDE_CLEAR", false));
        stopped(AdjustLineService.class, AdjustCharService.class, AdjustFingerService.class);

        // 制限中のブロックは 1 個の設置モード
        click(R.id.btnBlock);
        // Outside the unlock window the block button only switches the assistant to block-setting
        // mode and does not open BlockService.
        assertTrue(started(AssistantService.class).getBooleanExtra("MODE_SET_BLOCK", false));
        stopped(AdjustLineService.class, AdjustCharService.class, AdjustFingerService.class, VisionBaseService.class);

        click(R.id.btnVisionBase);
        // Vision base toggles on reported state: started when not running, stopped when running.
        started(VisionBaseService.class);
        stopped(AdjustCharService.class, AdjustFingerService.class, BlockService.class);
        running(VisionBaseService.class);
        click(R.id.btnVisionBase);
        stopped(VisionBaseService.class);

        // Drains earlier stop records so the exit check starts from an empty queue.
        while (shadowApp.getNextStoppedService() != null) {
            // 記録を捨てる
        }
        click(R.id.btnExit);
        // Exit stops all eight services, the menu itself included, in this order.
        stopped(AssistantService.class, AdjustLineService.class, ToolMenuService.class, BorderSettingService.class,
                BlockService.class, AdjustCharService.class, AdjustFingerService.class, VisionBaseService.class);
    }

    @Test
    public void unlockedBlockButtonTogglesBlockPanel() {
        app.lastAdClickTime = System.currentTimeMillis();
        startMenu();

        // Inside the unlock window the block button opens BlockService and stops the other panels;
        // once it is reported running, a second click stops it.
        click(R.id.btnBlock);
        started(BlockService.class);
        stopped(AdjustCharService.class, AdjustFingerService.class, VisionBaseService.class);
        running(BlockService.class);
        click(R.id.btnBlock);
        stopped(BlockService.class);
    }
}
