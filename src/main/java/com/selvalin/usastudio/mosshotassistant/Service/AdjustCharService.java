package com.selvalin.usastudio.mosshotassistant.Service;

import android.view.View;

import com.selvalin.usastudio.mosshotassistant.R;

/**
 * キャラ位置の微調整パネル（起動 Intent の BAR_POS_X / BAR_POS_Y に表示）
 */
public class AdjustCharService extends PanelService {

    @Override
    int getLayoutId() {
        return R.layout.layout_adjustchar;
    }

    @Override
    void initButtons(View view) {
        // 1:上 2:下 3:左 4:右
        bindParams(view, "ADJUST_CHAR_PARAM", R.id.btnUp, R.id.btnDown, R.id.btnLeft, R.id.btnRight);
    }
}
