/*
 * Robolectric tests for AssistantService with native graphics, so drawn pixels can be read back.
 * setUp saves the display, frame and block size with no ad click, then creates the service with a
 * guide-clear intent and fetches its overlay. Commands arrive as extras on further start intents,
 * as the panel buttons send them, and touches are dispatched straight to the overlay. Assertions
 * read the service's static state for the character, guide, target, blocks and vision bases, its
 * message, the overlay's touch flag, started or stopped panels and drawn pixels.
 */
package com.selvalin.usastudio.mosshotassistant.Service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import com.selvalin.usastudio.mosshotassistant.MonchaApp;
import com.selvalin.usastudio.mosshotassistant.R;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * ガイドの描画とタッチ操作（ジョブ 11～17）。枠は上 200・下 1300・左 50・右 1030、
 * ブロックサイズ 100 なので、指からのずれは 140。
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AssistantServiceTest {

    private MonchaApp app;
    private ShadowApplication shadowApp;
    private ServiceController<AssistantService> controller;
    private AssistantService service;
    private View overlay;
    /**
     * Bumped for every command so each start carries a new id.
     */
    private int startId = 1;

    @Before
    public void setUp() {
        app = (MonchaApp) RuntimeEnvironment.getApplication();
        shadowApp = shadowOf(app);
        app.displaySize.width = 1080;
        app.displaySize.height = 1848;
        app.borderSettings.top = 200;
        app.borderSettings.bottom = 1300;
        app.borderSettings.left = 50;
        app.borderSettings.right = 1030;
        app.blockSize = 100;
        // A click time of 0 keeps the unlock window closed, so no panel starts until unlock is
        // called.
        app.lastAdClickTime = 0;
        app.savePreferences();
        // The fields checked below are static, so starting with the guide-clear command resets
        // them from any earlier test.
        controller = Robolectric.buildService(AssistantService.class, guideClear()).create().startCommand(0, startId);
        service = controller.get();
        // The overlay view is private, so reflection fetches it for dispatching touches and
        // drawing.
        overlay = ReflectionHelpers.getField(service, "overlayView");
    }

    private Intent guideClear() {
        return new Intent(app, AssistantService.class).putExtra("NOTIFY_GUIDE_CLEAR", true);
    }

    private void send(String name) {
        send(new Intent(app, AssistantService.class).putExtra(name, true));
    }

    private void send(String name, int value) {
        send(new Intent(app, AssistantService.class).putExtra(name, value));
    }

    private void send(Intent intent) {
        // withIntent replaces the intent and startCommand delivers it as the next command.
        controller.withIntent(intent).startCommand(0, ++startId);
    }

    private void unlock() {
        // Saving the current time as the last ad click opens the unlock window.
        app.lastAdClickTime = System.currentTimeMillis();
        app.savePreferences();
    }

    private void touch(int action, float x, float y) {
        long t = SystemClock.uptimeMillis();
        overlay.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0));
    }

    private void tap(float x, float y) {
        touch(MotionEvent.ACTION_DOWN, x, y);
        touch(MotionEvent.ACTION_UP, x, y);
    }

    private boolean touchable() {
        // True when FLAG_NOT_TOUCHABLE is clear, meaning the overlay takes touches instead of
        // letting them reach the app below.
        return (((WindowManager.LayoutParams) overlay.getLayoutParams()).flags
                & WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE) == 0;
    }

    private Bitmap draw() {
        Bitmap bitmap = Bitmap.createBitmap(1080, 1848, Bitmap.Config.ARGB_8888);
        overlay.draw(new Canvas(bitmap));
        return bitmap;
    }

    /** ガイドを引く: 起点 (500,900) から (550,1000) へドラッグ、擬似的は (450,800) */
    private void makeGuide() {
        send("MODE_MAKE_SHOTLINE");
        touch(MotionEvent.ACTION_DOWN, 500, 900);
        // The drag is +50,+100, and the target (450,800) is the start mirrored by that amount the
        // other way.
        touch(MotionEvent.ACTION_MOVE, 550, 1000);
        touch(MotionEvent.ACTION_UP, 550, 1000);
    }

    private Intent nextStarted() {
        return shadowApp.getNextStartedService();
    }

    @Test
    public void characterSelectByTouch() {
        send("MODE_SELECT_CHARACTOR");
        assertEquals(app.getString(R.string.assist_select_target), service.message);
        assertTrue(touchable());

        touch(MotionEvent.ACTION_DOWN, 500, 800);
        touch(MotionEvent.ACTION_MOVE, 520, 810);
        assertEquals(520, AssistantService.charX);
        // The character sits 140 above the finger: 810 - 140 = 670, while x follows the finger.
        assertEquals(670, AssistantService.charY);
        touch(MotionEvent.ACTION_UP, 520, 810);
        assertTrue(AssistantService.charSelected);
        assertFalse(AssistantService.selectCharMode);
        // Selection ends the mode and the overlay lets touches through again; with the window
        // closed no panel starts.
        assertFalse(touchable());
        assertNull(nextStarted());

        // 制限解除中で自動表示なら、キャラ調整パネルをキャラの位置に出す
        unlock();
        send("MODE_SELECT_CHARACTOR");
        tap(600, 900);
        Intent panel = nextStarted();
        assertEquals(AdjustCharService.class.getName(), panel.getComponent().getClassName());
        assertEquals(600, panel.getIntExtra("BAR_POS_X", -1));
        // The tap at (600,900) places the character at (600,760), and the panel opens at the
        // character, not the finger.
        assertEquals(760, panel.getIntExtra("BAR_POS_Y", -1));
    }

    @Test
    public void touchOutsideTheFrameDoesNotMoveTheCharacter() {
        send("MODE_SELECT_CHARACTOR");
        touch(MotionEvent.ACTION_DOWN, 500, 300);
        // The finger at y 300 is inside the frame but 300 - 140 = 160 is above the top at 200; no
        // character is placed.
        assertEquals(-1, AssistantService.charX);
    }

    @Test
    public void guideLineByDrag() {
        makeGuide();
        assertEquals(500, AssistantService.startX);
        assertEquals(900, AssistantService.startY);
        assertEquals(550, AssistantService.endX);
        assertEquals(1000, AssistantService.endY);
        // Target is the start mirrored from the end: 500 - 50 = 450, 900 - 100 = 800.
        assertEquals(450, AssistantService.targetX);
        assertEquals(800, AssistantService.targetY);
        assertEquals(500, AssistantService.charX);
        assertTrue(AssistantService.shotLineActive);
        assertFalse(AssistantService.shotLineMode);
        // A non-null animTimer shows that drawing the guide started an animation timer.
        assertNotNull(ReflectionHelpers.getField(service, "animTimer"));
        assertNull(nextStarted());

        // 経路はキャラから擬似的の方向に進み、ブロックの下辺 (424,749) で跳ね返る
        AssistantService.blockPoints.add(new Point(400, 650));
        Bitmap bitmap = draw();
        assertEquals(Color.BLUE, bitmap.getPixel(475, 850));
        // (475,850) lies on the leg from (500,900) toward (450,800); after the bounce at (424,749)
        // y reverses, and the next leg reaches (348,900).
        assertEquals(Color.BLUE, bitmap.getPixel(348, 900));

        // 制限解除中は指調整パネルを終点に出す
        unlock();
        makeGuide();
        Intent panel = nextStarted();
        assertEquals(AdjustFingerService.class.getName(), panel.getComponent().getClassName());
        assertEquals(550, panel.getIntExtra("BAR_POS_X", -1));
        // Unlocked, the finger panel opens at the drag end, not at the character.
        assertEquals(1000, panel.getIntExtra("BAR_POS_Y", -1));
    }

    @Test
    public void guideStartOutsideTheFrameWithoutCharacterEndsTheMode() {
        send("MODE_MAKE_SHOTLINE");
        // With no character yet, a start at (10,100) outside the frame ends the mode and gives
        // touches back to the app.
        touch(MotionEvent.ACTION_DOWN, 10, 100);
        assertFalse(AssistantService.shotLineMode);
        assertFalse(touchable());
    }

    @Test
    public void blocksSetAddDeleteAndClear() {
        send("MODE_SET_BLOCK");
        assertEquals(app.getString(R.string.assist_setblock_one), service.message);
        tap(400, 800);
        // Tap (400,800) stores (400,660), the same 140 offset up used for the character.
        assertEquals(Arrays.asList(new Point(400, 660)), AssistantService.blockPoints);

        send("MODE_ADD_BLOCK");
        // The add message includes the current count, here 1.
        assertEquals(app.getString(R.string.assist_setblocks, 1), service.message);
        tap(430, 800);
        // 枠の外へのタッチは枠に寄せる
        send("MODE_ADD_BLOCK");
        // x 0 is pulled to the left edge 50, while y still becomes 660.
        tap(0, 800);
        assertEquals(Arrays.asList(new Point(400, 660), new Point(430, 660), new Point(50, 660)),
                AssistantService.blockPoints);

        // 重なった 2 個の上をタップしても、消えるのは最初の 1 個だけ
        send("MODE_DEL_BLOCK");
        assertEquals(app.getString(R.string.assist_delblock), service.message);
        // (415,660) is 15 from both the first and second block, yet only the first in list order
        // goes, and one tap ends delete mode.
        tap(415, 660);
        assertEquals(Arrays.asList(new Point(430, 660), new Point(50, 660)), AssistantService.blockPoints);
        assertFalse(AssistantService.deleteBlockMode);

        send("BLOCK_CLEAR");
        assertTrue(AssistantService.blockPoints.isEmpty());
    }

    @Test
    public void visionBasesAddAndDelete() {
        // Delete with no vision bases ends the mode at once and leaves the message empty.
        send("MODE_DEL_VISIONBASE");
        assertFalse(AssistantService.deleteVisionBaseMode);
        assertEquals("", service.message);

        // 枠の外だけのタップでは点を加えない
        send("MODE_ADD_VISIONBASE");
        tap(300, 100);
        assertTrue(AssistantService.visionBasePoints.isEmpty());

        send("MODE_ADD_VISIONBASE");
        assertEquals(app.getString(R.string.assist_visionbases, 0), service.message);
        tap(300, 900);
        // Tap (300,900) becomes (300,760), the same 140 offset.
        assertEquals(Arrays.asList(new Point(300, 760)), AssistantService.visionBasePoints);

        send("MODE_DEL_VISIONBASE");
        assertEquals(app.getString(R.string.assist_delvisionbase), service.message);
        // Deletion is tested by tapping the stored point, not the finger position it came from.
        tap(300, 760);
        assertTrue(AssistantService.visionBasePoints.isEmpty());
    }

    @Test
    public void blocksAndVisionBasesSaveAndLoadBySlot() {
        AssistantService.blockPoints.add(new Point(100, 300));
        AssistantService.blockPoints.add(new Point(200, 400));
        AssistantService.visionBasePoints.add(new Point(300, 500));
        send(new Intent(app, AssistantService.class).putExtra("BLOCK_SAVE", true).putExtra("NO", 2));
        assertEquals(app.getString(R.string.assist_block_save) + "  [NO: 2]", service.message);
        send(new Intent(app, AssistantService.class).putExtra("VISIONBASE_SAVE", true).putExtra("NO", 3));
        // The stored slot-2 text is kept to show later that an empty save leaves it alone.
        String saved = app.getSharedPreferences("moncha", 0).getString("block_point_2", "");

        // Guide clear empties both lists but leaves the saved slots.
        send(guideClear());
        assertTrue(AssistantService.blockPoints.isEmpty());
        // 空のリストは保存しない
        send(new Intent(app, AssistantService.class).putExtra("BLOCK_SAVE", true).putExtra("NO", 2));
        assertEquals(saved, app.getSharedPreferences("moncha", 0).getString("block_point_2", ""));

        send(new Intent(app, AssistantService.class).putExtra("BLOCK_LOAD", true).putExtra("NO", 2));
        assertEquals(Arrays.asList(new Point(100, 300), new Point(200, 400)), AssistantService.blockPoints);
        assertEquals(app.getString(R.string.assist_block_load) + "  [NO: 2]", service.message);
        send(new Intent(app, AssistantService.class).putExtra("VISIONBASE_LOAD", true).putExtra("NO", 3));
        assertEquals(Arrays.asList(new Point(300, 500)), AssistantService.visionBasePoints);

        send(new Intent(app, AssistantService.class).putExtra("BLOCK_LOAD", true).putExtra("NO", 1));
        // An empty slot reports not found with its number and leaves the current list as it was:
        // one vision base remains.
        assertEquals("block data not found. [NO: 1]", service.message);
        send(new Intent(app, AssistantService.class).putExtra("VISIONBASE_LOAD", true).putExtra("NO", 1));
        assertEquals("visionbase data not found. [NO: 1]", service.message);
        assertEquals(1, AssistantService.visionBasePoints.size());
    }

    @Test
    public void fineAdjustMovesCharacterEndAndTarget() {
        makeGuide();

        send("ADJUST_CHAR_PARAM", 1);
        send("ADJUST_CHAR_PARAM", 4);
        // Each press moves 2 px: up takes y from 900 to 898 and right takes x from 500 to 502.
        assertEquals(502, AssistantService.charX);
        assertEquals(898, AssistantService.charY);
        send("ADJUST_CHANGE_PARAM", 2);
        send("ADJUST_CHANGE_PARAM", 3);
        // The guideline panel's down and left move the same character back by 2 px each.
        assertEquals(500, AssistantService.charX);
        assertEquals(900, AssistantService.charY);

        // 擬似的は枠との交点 (150,200) に移してから 1px 回す
        send("ADJUST_CHANGE_PARAM", 5);
        // (150,200) is where the line from (500,900) through (450,800) meets the top: 700 up means
        // 350 left. Turn 5 gives x 151 and turn 6 returns to 150.
        assertEquals(151, AssistantService.targetX);
        assertEquals(200, AssistantService.targetY);
        send("ADJUST_CHANGE_PARAM", 6);
        assertEquals(150, AssistantService.targetX);

        send("ADJUST_FINGER_PARAM", 3);
        send("ADJUST_FINGER_PARAM", 1);
        assertEquals(548, AssistantService.endX);
        assertEquals(998, AssistantService.endY);
        // Moving the end by (-2,-2) moves the target by (+2,+2), keeping it the start mirrored
        // from the end: 1000 - 548 = 452.
        assertEquals(452, AssistantService.targetX);
        assertEquals(802, AssistantService.targetY);
        assertEquals(app.getString(R.string.assist_select_char), service.message);
    }

    @Test
    public void fineAdjustWithoutCharacterWarnsAndStopsThePanel() {
        String[] params = {"ADJUST_CHAR_PARAM", "ADJUST_FINGER_PARAM", "ADJUST_CHANGE_PARAM"};
        Class<?>[] panels = {AdjustCharService.class, AdjustFingerService.class, AdjustLineService.class};
        // Each command with no character shows the warning and stops its own panel: character,
        // finger, then line.
        for (int i = 0; i < params.length; i++) {
            send(params[i], 1);
            assertEquals(app.getString(R.string.toast_warn_select_char), ShadowToast.getTextOfLatestToast());
            assertEquals(panels[i].getName(), shadowApp.getNextStoppedService().getComponent().getClassName());
        }
        assertEquals(-1, AssistantService.charY);
    }

    @Test
    public void clearGuideAndDrawEveryState() {
        app.gridDisplayEnabled = true;
        app.savePreferences();
        send("MODE_SELECT_CHARACTOR");
        draw();
        touch(MotionEvent.ACTION_DOWN, 500, 1040);
        draw();
        touch(MotionEvent.ACTION_UP, 500, 1040);

        unlock();
        AssistantService.blockPoints.add(new Point(800, 400));
        AssistantService.visionBasePoints.add(new Point(300, 500));
        makeGuide();
        send("MODE_ADD_BLOCK");
        touch(MotionEvent.ACTION_DOWN, 700, 1000);
        Bitmap bitmap = draw();
        // 枠線とガイドライン
        assertNotEquals(0, bitmap.getPixel(50, 1200));
        assertEquals(Color.BLUE, bitmap.getPixel(475, 850));
        touch(MotionEvent.ACTION_UP, 700, 1000);

        send(guideClear());
        assertEquals(-1, AssistantService.charX);
        assertEquals(-1, AssistantService.startX);
        assertEquals(-1, AssistantService.targetX);
        assertFalse(AssistantService.charSelected);
        assertFalse(AssistantService.shotLineActive);
        assertTrue(AssistantService.blockPoints.isEmpty());
        assertTrue(AssistantService.visionBasePoints.isEmpty());
        // After clearing, the guide pixel is no longer blue.
        assertNotEquals(Color.BLUE, draw().getPixel(475, 850));
    }
}
