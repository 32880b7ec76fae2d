/*
 * Builds SettingsActivity under Robolectric and checks that each control shows the values stored
 * through MonchaApp, writes changes back, and notifies the running services. open() runs the full
 * activity setup and then clears the started-service record, so assertStarted sees only what later
 * clicks start. State is seeded by setting app fields and calling savePreferences before open().
 * Persistence is checked by calling loadPreferences after the clicks, so assertions on app fields
 * test the stored value rather than the field the activity changed in memory.
 */
package com.selvalin.usastudio.mosshotassistant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.widget.CheckBox;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.selvalin.usastudio.mosshotassistant.Service.AssistantService;
import com.selvalin.usastudio.mosshotassistant.Service.ToolMenuService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

/**
 * 設定画面（ジョブ 6～8）
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    private MonchaApp app;
    private ShadowApplication shadowApp;

    @Before
    public void setUp() {
        app = (MonchaApp) RuntimeEnvironment.getApplication();
        shadowApp = shadowOf(app);
    }

    private SettingsActivity open() {
        // setup() drives the activity through create, start and resume, so the controls are
        // already filled from the stored values.
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        shadowApp.clearStartedServices();
        return activity;
    }

    private void assertStarted(Class<?> cls) {
        assertEquals(cls.getName(), shadowApp.getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void lineColorAndWidthAreCheckedSavedAndAppliedToAssistant() {
        app.guideLineColor = Color.RED;
        app.guideLineWidth = 2;
        app.savePreferences();
        SettingsActivity activity = open();

        RadioGroup color = activity.findViewById(R.id.radiogroupColor);
        RadioGroup width = activity.findViewById(R.id.radiogroup);
        // Stored red selects the third colour button and width 2 selects the small width button.
        assertEquals(R.id.rbLineColor3, color.getCheckedRadioButtonId());
        assertEquals(R.id.rbLineWidthS, width.getCheckedRadioButtonId());

        activity.findViewById(R.id.rbLineColor1).performClick();
        // Each change starts AssistantService and is stored: colour button 1 saves cyan and the LL
        // width button saves 8.
        assertStarted(AssistantService.class);
        activity.findViewById(R.id.rbLineWidthLL).performClick();
        assertStarted(AssistantService.class);

        app.loadPreferences();
        assertEquals(Color.CYAN, app.guideLineColor);
        assertEquals(8f, app.guideLineWidth, 0f);
    }

    @Test
    public void unknownStoredLineValuesSelectTheLastButtons() {
        // Values with no matching button fall through to the last button of each group: yellow
        // gives rbLineColor4 and width 5 gives rbLineWidthLL.
        app.guideLineColor = Color.YELLOW;
        app.guideLineWidth = 5;
        app.savePreferences();
        SettingsActivity activity = open();

        assertEquals(R.id.rbLineColor4, ((RadioGroup) activity.findViewById(R.id.radiogroupColor)).getCheckedRadioButtonId());
        assertEquals(R.id.rbLineWidthLL, ((RadioGroup) activity.findViewById(R.id.radiogroup)).getCheckedRadioButtonId());
    }

    @Test
    public void blockAndGridSizeSteppersKeepTheirBounds() {
        app.blockSize = 298;
        app.defaultBlockSize = 135;
        app.gridLineSize = 8;
        app.savePreferences();
        SettingsActivity activity = open();
        TextView block = activity.findViewById(R.id.txtBlockSize);
        TextView grid = activity.findViewById(R.id.txtGridSize);
        assertEquals("298", block.getText().toString());

        // Two presses from 298 reach 300, and a change starts the assistant.
        activity.findViewById(R.id.btnBa).performClick();
        activity.findViewById(R.id.btnBa).performClick();
        assertEquals("300", block.getText().toString());
        assertStarted(AssistantService.class);

        // Reset takes defaultBlockSize, 135 here.
        activity.findViewById(R.id.btnBReset).performClick();
        assertEquals("135", block.getText().toString());

        // The field is changed without reopening, so the minus button works from the current app
        // value: 31 becomes 30, and that value is stored.
        app.blockSize = 31;
        activity.findViewById(R.id.btnBm).performClick();
        assertEquals("30", block.getText().toString());
        app.loadPreferences();
        assertEquals(30, app.blockSize);

        // From 8 the grid size stays at 9 on the second press, and from 4 it stays at 3; the
        // reloaded value confirms 3 was stored.
        activity.findViewById(R.id.btnGa).performClick();
        activity.findViewById(R.id.btnGa).performClick();
        assertEquals("9", grid.getText().toString());
        app.gridLineSize = 4;
        activity.findViewById(R.id.btnGm).performClick();
        activity.findViewById(R.id.btnGm).performClick();
        assertEquals("3", grid.getText().toString());
        app.loadPreferences();
        assertEquals(3f, app.gridLineSize, 0f);
    }

    @Test
    public void onOffOptionsAreSavedAndShownCheckedOnNextOpening() {
        SettingsActivity activity = open();
        // In this order the boxes map to the flags asserted below, from showLargeImage through
        // revisionEnabled.
        int[] ids = {R.id.checkBox2, R.id.checkBox1, R.id.checkBox6, R.id.checkBox7,
                R.id.checkBox5, R.id.checkBox99, R.id.checkBox100, R.id.checkRebision};
        for (int id : ids) {
            assertFalse(((CheckBox) activity.findViewById(id)).isChecked());
            activity.findViewById(id).performClick();
        }
        // Toggling these options stops ToolMenuService, and only the first stop record is checked.
        Intent restart = shadowApp.getNextStoppedService();
        assertEquals(ToolMenuService.class.getName(), restart.getComponent().getClassName());
        activity.finish();

        app.loadPreferences();
        assertTrue(app.toolMenuSettings.showLargeImage);
        assertTrue(app.toolMenuSettings.showNumbers);
        assertTrue(app.toolMenuSettings.compositeEnabled);
        assertTrue(app.toolMenuSettings.blockCompleteSound);
        assertTrue(app.gridDisplayEnabled);
        assertTrue(app.toolMenuSettings.showVertices);
        assertTrue(app.exitOnScreenOff);
        assertTrue(app.toolMenuSettings.revisionEnabled);

        // A new activity reads the stored flags, so every box opens checked.
        SettingsActivity reopened = open();
        for (int id : ids) {
            assertTrue(((CheckBox) reopened.findViewById(id)).isChecked());
        }
    }

    @Test
    public void autoAdjustButtonOptionShowsOnlyInsideUnlockWindow() {
        app.lastAdClickTime = 0;
        app.savePreferences();
        SettingsActivity outside = open();
        // With a click time of 0 the auto-adjust checkbox and its text are hidden.
        assertEquals(View.GONE, outside.findViewById(R.id.chkAutoBtnOff).getVisibility());
        assertEquals(View.GONE, outside.findViewById(R.id.txtOtame).getVisibility());

        app.lastAdClickTime = System.currentTimeMillis();
        app.adjustButtonAutoShow = true;
        app.savePreferences();
        // Inside the unlock window the checkbox shows and reflects adjustButtonAutoShow, and
        // clicking it stores false.
        SettingsActivity inside = open();
        CheckBox cb = inside.findViewById(R.id.chkAutoBtnOff);
        assertEquals(View.VISIBLE, cb.getVisibility());
        assertTrue(cb.isChecked());
        cb.performClick();
        app.loadPreferences();
        assertFalse(app.adjustButtonAutoShow);
    }
}
