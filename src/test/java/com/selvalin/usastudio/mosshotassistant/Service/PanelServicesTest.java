/*
 * Drives the adjust-line, character, finger, block and vision-base overlay services under
 * Robolectric and checks where each panel is placed and what each button sends to
 * AssistantService. open() builds and starts a service and swaps the shared panel field to its
 * overlayView, so params() and press() act on the most recently opened panel. press() clicks a
 * button and consumes the next recorded started-service intent, asserting it targets
 * AssistantService. assertParams and assertSlots build on press() to check that the n-th listed
 * button sends the value n. setUp sets the adjust dialog position that the line and block panels
 * are expected to use as their window coordinates.
 */
package com.selvalin.usastudio.mosshotassistant.Service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.Intent;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;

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
 * 調整ライン・キャラ調整・指調整・ブロック・視界ベースのパネル（ジョブ 19～22）
 */
@RunWith(RobolectricTestRunner.class)
public class PanelServicesTest {

    private MonchaApp app;
    private ShadowApplication shadowApp;
    /**
     * Overlay of the last service opened; each open() call replaces it.
     */
    private View panel;

    @Before
    public void setUp() {
        app = (MonchaApp) RuntimeEnvironment.getApplication();
        shadowApp = shadowOf(app);
        // A distinctive dialog position, so panels placed from it can be told apart from those
        // placed by intent extras.
        app.adjustDialogPosition.posX = -540;
        app.adjustDialogPosition.posY = 960;
    }

    private <T extends Service> ServiceController<T> open(Class<T> cls, Intent intent) {
        ServiceController<T> controller = Robolectric.buildService(cls, intent).create().startCommand(0, 1);
        // The overlay is read by field name, so the service must keep a field called overlayView.
        panel = ReflectionHelpers.getField(controller.get(), "overlayView");
        return controller;
    }

    private WindowManager.LayoutParams params() {
        return (WindowManager.LayoutParams) panel.getLayoutParams();
    }

    /** ボタンを押して、AssistantService に送られた Intent を返す */
    private Intent press(int id) {
        panel.findViewById(id).performClick();
        // Recorded intents are consumed in order, so each press must match exactly one start.
        Intent intent = shadowApp.getNextStartedService();
        assertEquals(AssistantService.class.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /**
     * Buttons are listed in expected order: the first must send 1 under the given extra name, the
     * second 2, and so on; the -1 default marks a missing extra.
     */
    private void assertParams(String name, int... ids) {
        for (int i = 0; i < ids.length; i++) {
            assertEquals(i + 1, press(ids[i]).getIntExtra(name, -1));
        }
    }

    /**
     * Each slot button sets the boolean extra and carries its 1-based slot in "NO", e.g. the third
     * listed button sends NO = 3.
     */
    private void assertSlots(String name, int... ids) {
        for (int i = 0; i < ids.length; i++) {
            Intent intent = press(ids[i]);
            assertTrue(intent.getBooleanExtra(name, false));
            assertEquals(i + 1, intent.getIntExtra("NO", -1));
        }
    }

    @Test
    public void adjustLinePanelSendsChangeParams() {
        ServiceController<AdjustLineService> c = open(AdjustLineService.class, new Intent(app, AdjustLineService.class));
        // The line panel takes its window x and y from adjustDialogPosition.
        assertEquals(-540, params().x);
        assertEquals(960, params().y);
        // Up, down, left, right, turn right and turn left must send 1 through 6.
        assertParams("ADJUST_CHANGE_PARAM", R.id.btnUp, R.id.btnDown, R.id.btnLeft, R.id.btnRight,
                R.id.btnTurnR, R.id.btnTurnL);
        c.destroy();
        // Destroying the service detaches its overlay.
        assertFalse(panel.isAttachedToWindow());
    }

    @Test
    public void charAndFingerPanelsSitAtBarPosAndSendTheirParams() {
        // The character and finger panels ignore the dialog position and sit at the bar
        // coordinates passed as extras, anchored top-start.
        open(AdjustCharService.class, new Intent(app, AdjustCharService.class)
                .putExtra("BAR_POS_X", 300).putExtra("BAR_POS_Y", 400));
        assertEquals(300, params().x);
        assertEquals(400, params().y);
        assertEquals(Gravity.TOP | Gravity.START, params().gravity);
        assertParams("ADJUST_CHAR_PARAM", R.id.btnUp, R.id.btnDown, R.id.btnLeft, R.id.btnRight);

        // This open replaces panel, so the following checks apply only to the finger panel; the
        // character service is not destroyed.
        open(AdjustFingerService.class, new Intent(app, AdjustFingerService.class)
                .putExtra("BAR_POS_X", 550).putExtra("BAR_POS_Y", 1000));
        assertEquals(550, params().x);
        assertEquals(1000, params().y);
        assertParams("ADJUST_FINGER_PARAM", R.id.btnUp, R.id.btnDown, R.id.btnLeft, R.id.btnRight);
    }

    @Test
    public void blockPanelSendsModesAndSlots() {
        open(BlockService.class, new Intent(app, BlockService.class));
        // The block panel is also placed at the dialog position.
        assertEquals(-540, params().x);
        // Mode and clear buttons each set their own boolean extra; save and load slots 1 to 3 are
        // then checked.
        assertTrue(press(R.id.btnAdd).getBooleanExtra("MODE_ADD_BLOCK", false));
        assertTrue(press(R.id.btnDel).getBooleanExtra("MODE_DEL_BLOCK", false));
        assertTrue(press(R.id.btnClear).getBooleanExtra("BLOCK_CLEAR", false));
        assertSlots("BLOCK_SAVE", R.id.btnSave1, R.id.btnSave2, R.id.btnSave3);
        assertSlots("BLOCK_LOAD", R.id.btnLoad1, R.id.btnLoad2, R.id.btnLoad3);
    }

    @Test
    public void visionBasePanelSendsModesAndSlots() {
        open(VisionBaseService.class, new Intent(app, VisionBaseService.class));
        // Same checks as the block panel but with the VISIONBASE extra names and no clear button.
        assertTrue(press(R.id.btnAdd).getBooleanExtra("MODE_ADD_VISIONBASE", false));
        assertTrue(press(R.id.btnDel).getBooleanExtra("MODE_DEL_VISIONBASE", false));
        assertSlots("VISIONBASE_SAVE", R.id.btnSave1, R.id.btnSave2, R.id.btnSave3);
        assertSlots("VISIONBASE_LOAD", R.id.btnLoad1, R.id.btnLoad2, R.id.btnLoad3);
    }
}
