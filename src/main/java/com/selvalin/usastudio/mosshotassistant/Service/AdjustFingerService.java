package com.selvalin.usastudio.mosshotassistant.Service;

import android.view.View;

import com.selvalin.usastudio.mosshotassistant.R;

/**
 * 指（射出終点）の微調整パネル（起動 Intent の BAR_POS_X / BAR_POS_Y に表示）
 */
public class AdjustFingerService extends PanelService {

    @Override
    int getLayoutId() {
        return R.layout.layout_adjustfinger;
    }

    @Override
    void initButtons(View view) {
        // 1:上 2:下 3:左 4:右
        bindParams(view, "ADJUST_FINGER_PARAM", R.id.btnUp, R.id.btnDown, R.id.btnLeft, R.id.btnRight);
    }
}
