/*
 * Drives BorderSettingService under Robolectric on a fixed 1080x1848 display with known default
 * and current borders. It checks that the overlay's seek bars, step buttons, labels, reset and
 * close keep MonchaApp.borderSettings, the "moncha" preferences and the overlay window in step.
 * setUp fills the shared app state before each test, and open() must run after any further changes
 * to it, because the panel is built from that state. The panel is fetched reflectively from the
 * service's overlayView field, so the seek and label helpers only work after open().
 */
package com.selvalin.usastudio.mosshotassistant.Service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.selvalin.usastudio.mosshotassistant.MonchaApp;
import com.selvalin.usastudio.mosshotassistant.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.util.ReflectionHelpers;

/**
 * 枠の設定パネル（ジョブ 18）
 */
@RunWith(RobolectricTestRunner.class)
public class BorderSettingServiceTest {

    private MonchaApp app;
    private ShadowApplication shadowApp;
    /**
     * Kept so a test can send a second start command and later destroy the service.
     */
    private ServiceController<BorderSettingService> controller;
    private View panel;

    @Before
    public void setUp() {
        app = (MonchaApp) RuntimeEnvironment.getApplication();
        shadowApp = shadowOf(app);
        app.displaySize.width = 1080;
        app.displaySize.height = 1848;
        app.borderSettings.defaultTop = 207;
        app.borderSettings.defaultBottom = 1332;
        app.borderSettings.defaultLeft = 49;
        app.borderSettings.defaultRight = 1031;
        // Current borders differ from the defaults so that the reset button has a visible effect.
        app.borderSettings.top = 300;
        app.borderSettings.bottom = 1200;
        app.borderSettings.left = 60;
        app.borderSettings.right = 1000;
    }

    private void open() {
        // Building and starting through the controller is not recorded as a startService call, so
        // the started-service queue later holds only what the panel itself sends.
        controller = Robolectric.buildService(BorderSettingService.class,
                new Intent(app, BorderSettingService.class)).create().startCommand(0, 1);
        panel = ReflectionHelpers.getField(controller.get(), "overlayView");
    }

    private SeekBar seek(int id) {
        return panel.findViewById(id);
    }

    private String label(int id) {
        return ((TextView) panel.findViewById(id)).getText().toString();
    }

    @Test
    public void seekBarsButtonsLabelsResetAndClose() {
        open();
        assertEquals(300, seek(R.id.seekLineT).getProgress());
        // Top and left progress equal the border value, while bottom 1200 reads as 852 and right
        // 1000 as 520, which are offsets of 348 and 480 on this display.
        assertEquals(852, seek(R.id.seekLineB).getProgress());
        assertEquals(60, seek(R.id.seekLineL).getProgress());
        assertEquals(520, seek(R.id.seekLineR).getProgress());
        assertEquals(" 300", label(R.id.txtLT));

        seek(R.id.seekLineT).setProgress(250);
        seek(R.id.seekLineB).setProgress(1000);
        seek(R.id.seekLineL).setProgress(40);
        seek(R.id.seekLineR).setProgress(500);
        // Each setProgress goes through the panel's listener: bottom progress 1000 becomes 1000 +
        // 348 = 1348 and right progress 500 becomes 500 + 480 = 980.
        assertEquals(250, app.borderSettings.top);
        assertEquals(1348, app.borderSettings.bottom);
        assertEquals(40, app.borderSettings.left);
        assertEquals(980, app.borderSettings.right);
        assertEquals(1348, app.getSharedPreferences("moncha", 0).getInt("border_bottom", 0));
        // Only the first two recorded starts are examined: AssistantService, then
        // BorderSettingService.
        assertEquals(AssistantService.class.getName(), shadowApp.getNextStartedService().getComponent().getClassName());
        assertEquals(BorderSettingService.class.getName(), shadowApp.getNextStartedService().getComponent().getClassName());

        // Each button moves its border by one pixel: top 250 to 249, bottom 1348 to 1349, left 40
        // to 41, right 980 to 979.
        panel.findViewById(R.id.btnLineT_UP).performClick();
        panel.findViewById(R.id.btnLineB_DN).performClick();
        panel.findViewById(R.id.btnLineL_DN).performClick();
        panel.findViewById(R.id.btnLineR_UP).performClick();
        // Labels are read after a second start command and are right-aligned to four characters,
        // so 41 shows as "  41".
        controller.startCommand(0, 2);
        assertEquals(" 249", label(R.id.txtLT));
        assertEquals("1349", label(R.id.txtLB));
        assertEquals("  41", label(R.id.txtLL));
        assertEquals(" 979", label(R.id.txtLR));

        // Reset restores the default values set in setUp.
        panel.findViewById(R.id.btnReset).performClick();
        assertEquals(207, app.borderSettings.top);
        assertEquals(1332, app.borderSettings.bottom);
        assertEquals(49, app.borderSettings.left);
        assertEquals(1031, app.borderSettings.right);

        panel.findViewById(R.id.btnClose).performClick();
        // Close makes the service stop itself; the overlay is checked as detached only after
        // destroy.
        assertTrue(shadowOf(controller.get()).isStoppedBySelf());
        controller.destroy();
        assertFalse(panel.isAttachedToWindow());
    }

    @Test
    public void narrowScreenUsesTheSmallerRange() {
        // On a 720-wide display the top bar max is 600 and the right bar max is 300, and right
        // progress 250 maps to 250 + 420 = 670.
        app.displaySize.width = 720;
        open();
        assertEquals(600, seek(R.id.seekLineT).getMax());
        assertEquals(300, seek(R.id.seekLineR).getMax());
        seek(R.id.seekLineR).setProgress(250);
        assertEquals(670, app.borderSettings.right);
    }
}
