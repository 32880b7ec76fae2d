/*
 * Round-trip tests for MonchaApp preferences. One sets every persisted field on the running
 * application, saves, then loads into a second MonchaApp sharing the same base context and
 * compares field by field, including values that loading derives rather than reads; the other
 * loads with nothing saved and checks the first-start defaults.
 */
package com.selvalin.usastudio.mosshotassistant;

import static org.junit.Assert.assertEquals;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * 設定の保存と読み込み（ジョブ 24）
 */
@RunWith(RobolectricTestRunner.class)
public class MonchaAppTest {

    /** 別の MonchaApp（同じプリファレンス）で読み込み直す */
    private static MonchaApp reloaded() {
        // An anonymous subclass can call the protected attachBaseContext in its initializer;
        // sharing the base context makes it read the same preferences file as the running app.
        MonchaApp other = new MonchaApp() {
            {
                attachBaseContext(RuntimeEnvironment.getApplication().getBaseContext());
            }
        };
        // Only loadPreferences runs on the copy, so every checked value must come from storage or
        // from what loading computes.
        other.loadPreferences();
        return other;
    }

    @Test
    public void everySavedFieldIsLoadedBack() {
        MonchaApp app = (MonchaApp) RuntimeEnvironment.getApplication();
        app.isFirstStart = false;
        app.lastAdClickTime = 123456789L;
        app.cmNotifyDisabled = true;
        app.displaySize.width = 1320;
        app.displaySize.height = 2640;
        // The border fields take distinct values 11 to 18, so a key swapped between two of them
        // fails an assertion.
        app.borderSettings.defaultTop = 11;
        app.borderSettings.defaultLeft = 12;
        app.borderSettings.defaultRight = 13;
        app.borderSettings.defaultBottom = 14;
        app.borderSettings.top = 15;
        app.borderSettings.left = 16;
        app.borderSettings.right = 17;
        app.borderSettings.bottom = 18;
        MonchaApp.ToolMenuSettings t = app.toolMenuSettings;
        t.posX = 21;
        t.posY = 22;
        // The toggles are set in two groups, eight false then six true; each must come back
        // exactly.
        t.charAdjustButton = false;
        t.clearButtonVisible = false;
        t.miniButton = false;
        t.blackButton = false;
        t.exitButton = false;
        t.setBlockButton = false;
        t.setVisionButton = false;
        t.singleMenu = false;
        t.showLargeImage = true;
        t.showNumbers = true;
        t.compositeEnabled = true;
        t.blockCompleteSound = true;
        t.showVertices = true;
        t.revisionEnabled = true;
        // A negative x must survive the round trip.
        app.adjustDialogPosition.posX = -31;
        app.adjustDialogPosition.posY = 32;
        // With its alpha byte set this literal is a negative int, which must also come back
        // unchanged.
        app.guideLineColor = 0xff112233;
        app.guideLineWidth = 8;
        app.gridLineSize = 7;
        app.gridDisplayEnabled = true;
        app.theme = 2;
        app.exitOnScreenOff = true;
        app.is3SecLock = false;
        app.charLineAlpha = 41;
        app.charLineHAlpha = 42;
        app.blockSize = 150;
        app.adjustButtonAutoShow = false;
        app.savePreferences();

        MonchaApp r = reloaded();
        assertEquals(false, r.isFirstStart);
        assertEquals(123456789L, r.lastAdClickTime);
        assertEquals(true, r.cmNotifyDisabled);
        assertEquals(1320, r.displaySize.width);
        assertEquals(2640, r.displaySize.height);
        assertEquals(11, r.borderSettings.defaultTop);
        assertEquals(12, r.borderSettings.defaultLeft);
        assertEquals(13, r.borderSettings.defaultRight);
        assertEquals(14, r.borderSettings.defaultBottom);
        assertEquals(15, r.borderSettings.top);
        assertEquals(16, r.borderSettings.left);
        assertEquals(17, r.borderSettings.right);
        assertEquals(18, r.borderSettings.bottom);
        MonchaApp.ToolMenuSettings rt = r.toolMenuSettings;
        assertEquals(21, rt.posX);
        assertEquals(22, rt.posY);
        assertEquals(false, rt.charAdjustButton);
        assertEquals(false, rt.clearButtonVisible);
        assertEquals(false, rt.miniButton);
        assertEquals(false, rt.blackButton);
        assertEquals(false, rt.exitButton);
        assertEquals(false, rt.setBlockButton);
        assertEquals(false, rt.setVisionButton);
        assertEquals(false, rt.singleMenu);
        assertEquals(true, rt.showLargeImage);
        assertEquals(true, rt.showNumbers);
        assertEquals(true, rt.compositeEnabled);
        assertEquals(true, rt.blockCompleteSound);
        assertEquals(true, rt.showVertices);
        assertEquals(true, rt.revisionEnabled);
        assertEquals(-31, r.adjustDialogPosition.posX);
        assertEquals(32, r.adjustDialogPosition.posY);
        assertEquals(0xff112233, r.guideLineColor);
        // A delta of 0 demands the float equal 8 exactly.
        assertEquals(8f, r.guideLineWidth, 0f);
        assertEquals(7f, r.gridLineSize, 0f);
        assertEquals(true, r.gridDisplayEnabled);
        assertEquals(2, r.theme);
        assertEquals(true, r.exitOnScreenOff);
        assertEquals(false, r.is3SecLock);
        assertEquals(41, r.charLineAlpha);
        assertEquals(42, r.charLineHAlpha);
        assertEquals(150, r.blockSize);
        // defaultBlockSize is never set here, yet loading gives it the saved blockSize of 150.
        assertEquals(150, r.defaultBlockSize);
        assertEquals(false, r.adjustButtonAutoShow);
        // 幅から求める値
        assertEquals(60, r.margin);
        // For the saved width 1320 loading yields margin 60 and line spacing 110, while the 1080
        // width in MainActivityTest gives 49 and 90.
        assertEquals(110, r.lineSpacing);
    }

    @Test
    public void missingFileGivesFirstStartDefaults() {
        // Robolectric gives each test a fresh environment, so nothing saved by the other test is
        // found.
        MonchaApp r = reloaded();
        assertEquals(true, r.isFirstStart);
        // Display-derived values such as blockSize and margin stay 0 until a first start fills
        // them, while the border defaults come back as 30 and 500.
        assertEquals(0, r.blockSize);
        assertEquals(0, r.margin);
        assertEquals(30, r.borderSettings.defaultTop);
        assertEquals(500, r.borderSettings.defaultBottom);
    }
}
