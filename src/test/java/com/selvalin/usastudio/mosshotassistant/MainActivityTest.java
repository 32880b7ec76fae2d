/*
 * Robolectric tests for MainActivity on a 1080x1920 xxhdpi screen. startBehindCheck also fills the
 * hidden-message label field, runs initDisplayMetrics only on a first start and clears the
 * finishing flag that the early return left. Tests then click buttons, return activity results,
 * broadcast screen-off or call the ad listener, and read the started and stopped services recorded
 * after clearServiceRecords has emptied them.
 */
package com.selvalin.usastudio.mosshotassistant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.view.View;

import com.selvalin.usastudio.mosshotassistant.Service.AdjustCharService;
import com.selvalin.usastudio.mosshotassistant.Service.AdjustFingerService;
import com.selvalin.usastudio.mosshotassistant.Service.AssistantService;
import com.selvalin.usastudio.mosshotassistant.Service.BorderSettingService;
import com.selvalin.usastudio.mosshotassistant.Service.ToolMenuService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * メイン画面（ジョブ 2～5）。onCreate は使用期限のチェックで戻るので、
 * その後に続くコード（initDisplayMetrics, initViews, startOverlayServices）をテストから呼ぶ。
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class MainActivityTest {

    private MonchaApp app;
    private ShadowApplication shadowApp;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void setUp() {
        app = (MonchaApp) RuntimeEnvironment.getApplication();
        shadowApp = shadowOf(app);
        // Overlay permission is granted by default; the permission test revokes it before
        // startBehindCheck.
        ShadowSettings.setCanDrawOverlays(true);
    }

    /** onCreate（チェックで戻る）の後に、チェックの後のコードを呼ぶ */
    private void startBehindCheck() {
        controller = Robolectric.buildActivity(MainActivity.class).create();
        activity = controller.get();
        // The label field is filled by reflection with the layout view before the reflected
        // startup steps and the ad tests use it.
        ReflectionHelpers.setField(activity, "m_lblHiddenMessage", activity.findViewById(R.id.lblHiddnMsg));
        // initDisplayMetrics runs only while the app still counts as a first start, which the
        // first-start test relies on.
        if (app.isFirstStart) {
            ReflectionHelpers.callInstanceMethod(activity, "initDisplayMetrics");
        }
        ReflectionHelpers.callInstanceMethod(activity, "initViews");
        ReflectionHelpers.callInstanceMethod(activity, "startOverlayServices");
        // The early return in onCreate leaves the activity finishing; clearing that lets later
        // asserts see only finishing caused by a test's own clicks.
        shadowOf(activity).resetIsFinishing();
    }

    private void clearServiceRecords() {
        // Drops records of services started or stopped during startup, so each test sees only what
        // its own action did.
        shadowApp.clearStartedServices();
        // Stopped services are read one at a time, so the loop polls until none remain.
        while (shadowApp.getNextStoppedService() != null) {
            // 記録を捨てる
        }
    }

    private static void assertService(Class<?> cls, Intent intent) {
        assertEquals(cls.getName(), intent.getComponent().getClassName());
    }

    @Test
    public void firstStartFillsDisplayMetricsAndSavesThem() {
        startBehindCheck();

        // 1080x1920, ステータスバー 72px
        assertEquals(1080, app.displaySize.width);
        // 1920 less the 72 px status bar gives 1848; the width stays 1080.
        assertEquals(1848, app.displaySize.height);
        assertEquals(135, app.blockSize);
        assertEquals(135, app.defaultBlockSize);
        assertEquals(49, app.margin);
        assertEquals(90, app.lineSpacing);
        assertEquals(207, app.borderSettings.defaultTop);
        assertEquals(1332, app.borderSettings.defaultBottom);
        assertEquals(49, app.borderSettings.defaultLeft);
        // The expected right edge, 1031, is the width minus the 49 margin, and the left edge
        // equals that margin; defaults and current borders start equal.
        assertEquals(1031, app.borderSettings.defaultRight);
        assertEquals(207, app.borderSettings.top);
        assertEquals(1332, app.borderSettings.bottom);
        assertEquals(49, app.borderSettings.left);
        assertEquals(1031, app.borderSettings.right);
        // The tool menu starts at 540, 960, half of 1080 and 1920.
        assertEquals(540, app.toolMenuSettings.posX);
        assertEquals(960, app.toolMenuSettings.posY);
        // The adjust-dialog x is minus half the width; PanelService copies these two values into
        // each panel's window offsets.
        assertEquals(-540, app.adjustDialogPosition.posX);
        assertEquals(960, app.adjustDialogPosition.posY);

        SharedPreferences sp = app.getSharedPreferences("moncha", 0);
        assertFalse(sp.getBoolean("is_first_start", true));
        assertEquals(1332, sp.getInt("border_bottom", 0));
        assertEquals(135, sp.getInt("blockSize", 0));
        assertEquals(app.getString(R.string.toast_thanks), ShadowToast.getTextOfLatestToast());

        // 次の起動は初回扱いにならない
        app.loadPreferences();
        assertFalse(app.isFirstStart);
        assertEquals(207, app.borderSettings.top);
    }

    @Test
    public void guideStartWithPermissionStartsToolMenuAndAssistant() {
        startBehindCheck();
        clearServiceRecords();

        // With permission, the guide button starts ToolMenuService and then AssistantService, in
        // that order.
        activity.findViewById(R.id.btnGuideStart).performClick();

        assertService(ToolMenuService.class, shadowApp.getNextStartedService());
        assertService(AssistantService.class, shadowApp.getNextStartedService());
    }

    @Test
    public void guideStartWithoutPermissionAsksForItAndResumesOnReturn() {
        ShadowSettings.setCanDrawOverlays(false);
        startBehindCheck();
        clearServiceRecords();
        ShadowActivity shadow = shadowOf(activity);
        // Drains any for-result start recorded during startup so the next read returns the one
        // from the click.
        shadow.getNextStartedActivityForResult();

        activity.findViewById(R.id.btnGuideStart).performClick();

        assertEquals(app.getString(R.string.toast_alert_permit), ShadowToast.getTextOfLatestToast());
        ShadowActivity.IntentForResult request = shadow.getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, request.intent.getAction());
        // The request code must be 1000; receiveResult below replies to this same request.
        assertEquals(1000, request.requestCode);
        assertNull(shadowApp.getNextStartedService());

        // 許可して戻ると起動する
        ShadowSettings.setCanDrawOverlays(true);
        // Coming back with permission starts the same two services as a direct click and leaves
        // the activity open.
        shadow.receiveResult(request.intent, Activity.RESULT_OK, null);
        assertService(ToolMenuService.class, shadowApp.getNextStartedService());
        assertService(AssistantService.class, shadowApp.getNextStartedService());
        assertFalse(activity.isFinishing());

        // 許可せずに戻るとタスクを閉じる
        ShadowSettings.setCanDrawOverlays(false);
        // Coming back without permission starts nothing and finishes the activity.
        shadow.receiveResult(request.intent, Activity.RESULT_CANCELED, null);
        assertNull(shadowApp.getNextStartedService());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void stopAndResetButtonsStopServicesAndFinish() {
        startBehindCheck();
        clearServiceRecords();

        activity.findViewById(R.id.btnServiceStop).performClick();
        assertService(AssistantService.class, shadowApp.getNextStoppedService());
        assertTrue(activity.isFinishing());

        shadowOf(activity).resetIsFinishing();
        clearServiceRecords();
        activity.findViewById(R.id.btnReset).performClick();
        assertEquals(app.getString(R.string.toast_reset), ShadowToast.getTextOfLatestToast());
        assertService(AssistantService.class, shadowApp.getNextStoppedService());
        assertTrue(activity.isFinishing());
        app.loadPreferences();
        // Reset must return preferences to the first-start state, so the next load treats the app
        // as new.
        assertTrue(app.isFirstStart);
    }

    @Test
    public void borderAndSettingsButtons() {
        startBehindCheck();
        clearServiceRecords();

        activity.findViewById(R.id.btnBorder).performClick();
        assertService(BorderSettingService.class, shadowApp.getNextStartedService());
        assertService(AssistantService.class, shadowApp.getNextStartedService());
        // The border button also stops both adjust panels, character first, then finger.
        assertService(AdjustCharService.class, shadowApp.getNextStoppedService());
        assertService(AdjustFingerService.class, shadowApp.getNextStoppedService());

        activity.findViewById(R.id.btnSettings).performClick();
        assertEquals(SettingsActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void adUnlockWindow() {
        startBehindCheck();

        // 広告が読み込まれていなければ待つように表示する
        activity.findViewById(R.id.btnLimitOff).performClick();
        // With no ad loaded yet, the unlock button only shows a wait message.
        assertEquals("もう少し待ってから、再度ボタンを押してください。", ShadowToast.getTextOfLatestToast());

        // 外側: ラベルは隠れ、広告が出る
        controller.start().resume();
        // Once started and resumed, the label hides and the ad view shows.
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.lblHiddnMsg).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.adView).getVisibility());

        // 広告クリックで 12 時間の制限解除
        long before = System.currentTimeMillis();
        // Calls the ad click callback directly; the stored click time must be at least the time
        // read just before, both in the field and in preferences.
        activity.adListener.y();
        assertTrue(app.lastAdClickTime >= before);
        assertEquals(app.lastAdClickTime, app.getSharedPreferences("moncha", 0).getLong("last_ad_click_time", 0));

        controller.pause().resume();
        // After pause and resume inside the window, the label shows again and the ad view is gone.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.lblHiddnMsg).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.adView).getVisibility());
    }

    @Test
    public void adClickThanksDependsOnWhetherWindowIsOpen() {
        startBehindCheck();

        // A click time of 0 leaves the window closed, so the first callback shows the second
        // thanks text; the test expects that callback to open the window, so the next one shows
        // the first.
        app.lastAdClickTime = 0;
        activity.adListener.M();
        assertEquals(app.getString(R.string.toast_thanks_ad2), ShadowToast.getTextOfLatestToast());

        activity.adListener.M();
        assertEquals(app.getString(R.string.toast_thanks_ad1), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void screenOffStopsServicesOnlyWhenExitOnScreenOff() {
        startBehindCheck();
        clearServiceRecords();

        app.exitOnScreenOff = false;
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        // Broadcasts are delivered on the main looper, so it is idled before checking.
        shadowOf(app.getMainLooper()).idle();
        assertNull(shadowApp.getNextStoppedService());

        app.exitOnScreenOff = true;
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        shadowOf(app.getMainLooper()).idle();
        assertService(AssistantService.class, shadowApp.getNextStoppedService());
        // With the flag true only AssistantService stops; the activity stays open.
        assertFalse(activity.isFinishing());
    }
}
