package com.selvalin.usastudio.mosshotassistant;

import android.app.ActivityManager;
import android.content.Context;
import android.view.Gravity;
import android.widget.Toast;

import java.util.List;

/**
 *　Androidのデバイス関するクラス
 * Class related to  Android device
 */
public class AndroidUtils {

    /**
     * 指定したサービスが実行中かどうか
     * Whether the given service is currently running
     * @param ctx
     * @param serviceClass
     * @return
     */
    public static boolean isServiceRunning(Context ctx, Class serviceClass) {
        ActivityManager am = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);

        if (am == null) {
            return false;
        }

        // Since Android 8.0, this list holds only the caller's own services, so serviceClass must
        // belong to this app.
        List<ActivityManager.RunningServiceInfo> serviceList = am.getRunningServices(Integer.MAX_VALUE);

        for (ActivityManager.RunningServiceInfo si : serviceList) {
            // Matches on the fully qualified class name only.
            if (serviceClass.getName().equals(si.service.getClassName())) {
                return true;
            }
        }

        return false;
    }


    /**
     * 画面下にTOASTを表示する
     * Display TOAST at the bottom of the screen
     * @param ctx
     * @param msg
     */
    static void showBottomToast(Context ctx,
                                String msg) {

        showToast(ctx, msg, Toast.LENGTH_SHORT, Gravity.BOTTOM);
    }

    /**
     * TOASTを表示する
     * Show TOAST
     *
     * @param ctx
     * @param msg
     * @param length
     * @param gravity
     */
    static void showToast(Context ctx, String msg, int length, int gravity) {

        Toast toast = Toast.makeText(ctx, msg, length);

        // Zero offsets place the toast right at the gravity edge.
        toast.setGravity(gravity, 0, 0);
        toast.show();

    }
}
