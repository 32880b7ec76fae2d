/*
 * Starts whichever activity the package's launcher intent names and runs only its create step. It
 * expects the update-alert toast, the activity already finishing, a screen-off receiver registered
 * on the application and AssistantService as the next recorded stopped service.
 */
package com.selvalin.usastudio.mosshotassistant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import com.selvalin.usastudio.mosshotassistant.Service.AssistantService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/**
 * ランチャーからの起動（ジョブ 1）：使用期限切れのトーストを出して終了する
 */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    @SuppressWarnings("unchecked")
    public void launcherIntentShowsExpiryToastAndFinishes() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The class is read from the launcher intent instead of being named, so the test follows
        // whatever the manifest declares.
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());

        // Android は onCreate で finish() された Activity を onStart / onResume せずに破棄する
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, launch).create();
        Activity activity = controller.get();

        // The printed lines only help when reading the test log; the assertions decide the result.
        System.out.println("起動: " + cls.getSimpleName());
        System.out.println("トースト: " + ShadowToast.getTextOfLatestToast());
        System.out.println("終了中: " + activity.isFinishing());
        assertEquals(app.getString(R.string.toast_alert_update), ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
        assertTrue(shadowOf(app).hasReceiverForIntent(new Intent(Intent.ACTION_SCREEN_OFF)));
        assertEquals(AssistantService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        // Destroying the controller ends the activity's lifecycle within the test.
        controller.destroy();
    }
}
