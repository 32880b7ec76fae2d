/*
 * Shows a floating panel over other apps for editing the four border values in app.borderSettings,
 * using seek bars and one-step buttons. Each edit writes the value, calls app.savePreferences(),
 * then starts AssistantService and this service again. Because this service is already running,
 * the second start reaches onStartCommand rather than onCreate, which refreshes the four number
 * labels. The bottom and right bars store an offset from the display size instead of the raw
 * value, so the mappings in onCreate, its listeners and resetLines must be kept in step.
 */
package com.selvalin.usastudio.mosshotassistant.Service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.IBinder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.SeekBar;
import android.widget.TextView;

import com.selvalin.usastudio.mosshotassistant.MonchaApp;
import com.selvalin.usastudio.mosshotassistant.R;

import java.util.Locale;

public class BorderSettingService extends Service {

    private Context context;

    /**
     * Shared application object holding borderSettings, displaySize and savePreferences(); every
     * edit in this service goes through it.
     */
    private MonchaApp app;

    /**
     * Created in onCreate and set back to null in onDestroy after removeView, so it is null once
     * the panel has been taken off screen.
     */
    private View overlayView;


    /**
     * Labels showing the current border values; they are written only in onStartCommand, padded to
     * a width of four characters.
     */
    private TextView txtTop;
    private TextView txtBottom;
    private TextView txtLeft;
    private TextView txtRight;


    /**
     * The top and bottom bars span twice seekOffset and the left and right bars span seekOffset;
     * the listeners in onCreate turn each position into a border value.
     */
    private SeekBar seekLineTop;
    private SeekBar seekLineBottom;
    private SeekBar seekLineLeft;
    private SeekBar seekLineRight;


    @Override
    public IBinder onBind(Intent intent) {
        // Used only as a started service; binding returns no binder.
        return null;
    }

    @Override
    public void onCreate() {
        context = getApplicationContext();
        app = (MonchaApp) getApplication();

        WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);

        WindowManager.LayoutParams layoutParams;
        // From Android O overlay windows must use TYPE_APPLICATION_OVERLAY, and older releases use
        // TYPE_SYSTEM_ALERT. Both variants make the panel full width and only as tall as its
        // content, and FLAG_NOT_FOCUSABLE keeps key input going to the window underneath.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            layoutParams = new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.FILL_PARENT,
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    //タイプを設定
                    WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                    //フラグを設定
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
                            WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
                    //透明
                    PixelFormat.TRANSLUCENT
            );
        } else {
            layoutParams = new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.FILL_PARENT,
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    //タイプを設定
                    WindowManager.LayoutParams.TYPE_SYSTEM_ALERT,
                    //フラグを設定
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
                            WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
                    //透明
                    PixelFormat.TRANSLUCENT
            );
        }

        //Viewを作成
        LayoutInflater inflater = LayoutInflater.from(this);
        // Inflated with no parent, because the window manager, not a view group, becomes its
        // container.
        overlayView = inflater.inflate(R.layout.layout_bordersetting, null);

        int seekOffset;
        // Displays narrower than 1080 get a range of 300 and all others 600. For example, width
        // 1080 gives seekOffset 600, so the top and bottom bars run 0..1200 and the left and right
        // bars run 0..600.
        if (app.displaySize.width < 1080) seekOffset = 300;
        else seekOffset = 600;


        txtTop = overlayView.findViewById(R.id.txtLT);
        txtBottom = overlayView.findViewById(R.id.txtLB);
        txtLeft = overlayView.findViewById(R.id.txtLL);
        txtRight = overlayView.findViewById(R.id.txtLR);

        seekLineTop = overlayView.findViewById(R.id.seekLineT);
        seekLineBottom = overlayView.findViewById(R.id.seekLineB);
        seekLineLeft = overlayView.findViewById(R.id.seekLineL);
        seekLineRight = overlayView.findViewById(R.id.seekLineR);

        seekLineTop.setMax(seekOffset * 2);
        seekLineBottom.setMax(seekOffset * 2);
        seekLineLeft.setMax(seekOffset);
        seekLineRight.setMax(seekOffset);


        // Progress is set before any listener is attached, so these starting positions neither
        // write nor save anything.
        seekLineTop.setProgress(app.borderSettings.top);
        // Inverse of the bottom listener's mapping: with height 2160 and seekOffset 600, bottom
        // 1260 gives progress 1260 + 1200 - 1860 = 600, the middle of the bar.
        seekLineBottom.setProgress(app.borderSettings.bottom + seekOffset * 2 - (app.displaySize.height - 300));
        seekLineLeft.setProgress(app.borderSettings.left);
        // Inverse of the right listener's mapping: with width 1080 and seekOffset 600, right 1000
        // gives progress 1000 + 600 - 1080 = 520.
        seekLineRight.setProgress(app.borderSettings.right + seekOffset - app.displaySize.width);


        // Each listener runs for user drags and for programmatic setProgress alike, since the
        // fromUser flag is not checked, and it saves on every step of a drag.
        seekLineTop.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                // Top maps one to one from progress, so its value ranges over 0..2*seekOffset.
                app.borderSettings.top = i;
                app.savePreferences();

                // Restarting AssistantService lets it pick up the new border; restarting this
                // service runs onStartCommand, which refreshes the labels.
                startService(new Intent(context, AssistantService.class));
                startService(new Intent(context, BorderSettingService.class));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        seekLineBottom.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                // Position 0 maps to height - 300 - 2*seekOffset and the far end maps to height -
                // 300. With height 2160 and seekOffset 600, i = 0 gives 660 and i = 1200 gives
                // 1860.
                app.borderSettings.bottom = app.displaySize.height - 300 + i - seekOffset * 2;

                app.savePreferences();

                startService(new Intent(context, AssistantService.class));
                startService(new Intent(context, BorderSettingService.class));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        seekLineLeft.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                // Left maps one to one like top, over 0..seekOffset.
                app.borderSettings.left = i;
                app.savePreferences();

                startService(new Intent(context, AssistantService.class));
                startService(new Intent(context, BorderSettingService.class));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        seekLineRight.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                // Right runs from width - seekOffset at i = 0 up to width at the far end; width
                // 1080 with seekOffset 600 gives 480..1080.
                app.borderSettings.right = app.displaySize.width + i - seekOffset;

                app.savePreferences();

                startService(new Intent(context, AssistantService.class));
                startService(new Intent(context, BorderSettingService.class));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        // The UP/DN buttons change only the stored value and, through the restart, the labels; the
        // bar positions are left where they are.
        overlayView.findViewById(R.id.btnLineT_UP).setOnClickListener(view -> shrinkTopLine(view));
        overlayView.findViewById(R.id.btnLineT_DN).setOnClickListener(view -> expandTopLine(view));
        overlayView.findViewById(R.id.btnLineB_UP).setOnClickListener(view -> shrinkBottomLine(view));
        overlayView.findViewById(R.id.btnLineB_DN).setOnClickListener(view -> expandBottomLine(view));
        overlayView.findViewById(R.id.btnLineL_UP).setOnClickListener(view -> shrinkLeftLine(view));
        overlayView.findViewById(R.id.btnLineL_DN).setOnClickListener(view -> expandLeftLine(view));
        overlayView.findViewById(R.id.btnLineR_UP).setOnClickListener(view -> shrinkRightLine(view));
        overlayView.findViewById(R.id.btnLineR_DN).setOnClickListener(view -> expandRightLine(view));
        // seekOffset is passed in because resetLines has to repeat the same value-to-progress
        // mapping used above.
        overlayView.findViewById(R.id.btnReset).setOnClickListener(view -> resetLines(seekOffset, view));
        overlayView.findViewById(R.id.btnClose).setOnClickListener(view -> closeService(view));

        if (overlayView != null && windowManager != null){
            windowManager.addView(overlayView, layoutParams);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (overlayView != null){
            WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
            // Matches the addView in onCreate; overlayView is cleared afterwards so the removed
            // view is no longer referenced.
            if (windowManager != null) windowManager.removeView(overlayView);
            overlayView = null;
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // A null intent comes from the system recreating a sticky service, so the labels are
        // refreshed only for explicit starts.
        if (null != intent) {

            txtTop.setText(String.format(Locale.US, "%4d", app.borderSettings.top));
            txtBottom.setText(String.format(Locale.US, "%4d", app.borderSettings.bottom));
            txtLeft.setText(String.format(Locale.US, "%4d", app.borderSettings.left));
            txtRight.setText(String.format(Locale.US, "%4d", app.borderSettings.right));

            app.savePreferences();

        }

        // START_STICKY_COMPATIBILITY asks for the service to be recreated after it is killed,
        // without a guaranteed new onStartCommand call.
        return Service.START_STICKY_COMPATIBILITY;

    }

    private void shrinkTopLine(View view) {
        // Steps of one with no clamping, followed by the same save-and-restart sequence the seek
        // bars use; the other seven button handlers below follow the same pattern.
        app.borderSettings.top--;
        app.savePreferences();
        startService(new Intent(context, AssistantService.class));
        startService(new Intent(context, BorderSettingService.class));

    }

    private void expandTopLine(View view) {
        app.borderSettings.top++;
        app.savePreferences();
        startService(new Intent(context, AssistantService.class));
        startService(new Intent(context, BorderSettingService.class));

    }

    private void shrinkBottomLine(View view) {
        app.borderSettings.bottom--;
        app.savePreferences();

        startService(new Intent(context, AssistantService.class));
        startService(new Intent(context, BorderSettingService.class));

    }

    private void expandBottomLine(View view) {
        app.borderSettings.bottom++;
        app.savePreferences();

        startService(new Intent(context, AssistantService.class));
        startService(new Intent(context, BorderSettingService.class));

    }

    private void shrinkLeftLine(View view) {
        app.borderSettings.left--;
        app.savePreferences();

        startService(new Intent(context, AssistantService.class));
        startService(new Intent(context, BorderSettingService.class));

    }

    private void expandLeftLine(View view) {
        app.borderSettings.left++;
        app.savePreferences();

        startService(new Intent(context, AssistantService.class));
        startService(new Intent(context, BorderSettingService.class));

    }

    private void shrinkRightLine(View view) {
        app.borderSettings.right--;
        app.savePreferences();

        startService(new Intent(context, AssistantService.class));
        startService(new Intent(context, BorderSettingService.class));

    }

    private void expandRightLine(View view) {
        app.borderSettings.right++;
        app.savePreferences();

        startService(new Intent(context, AssistantService.class));
        startService(new Intent(context, BorderSettingService.class));

    }

    private void resetLines(int offset, View view) {
        // Restores all four values from the defaults held in borderSettings, saves them, then
        // moves the bars to match.
        app.borderSettings.top = app.borderSettings.defaultTop;
        app.borderSettings.left = app.borderSettings.defaultLeft;
        app.borderSettings.right = app.borderSettings.defaultRight;
        app.borderSettings.bottom = app.borderSettings.defaultBottom;
        app.savePreferences();

        // These calls do reach the listeners: each one that moves a bar recomputes its field from
        // the clamped progress and saves again.
        seekLineTop.setProgress(app.borderSettings.top);
        seekLineBottom.setProgress(app.borderSettings.bottom + offset * 2 - (app.displaySize.height - 300));
        seekLineLeft.setProgress(app.borderSettings.left);
        seekLineRight.setProgress(app.borderSettings.right + offset - app.displaySize.width);


        startService(new Intent(context, AssistantService.class));
        startService(new Intent(context, BorderSettingService.class));

    }

    private void closeService(View view) {
        // Stopping the service leads to onDestroy, which removes the panel.
        stopSelf();
    }
}
