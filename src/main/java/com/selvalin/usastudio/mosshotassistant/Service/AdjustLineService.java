/*
 * Guideline adjust panel: bindParams gives the six buttons ADJUST_CHANGE_PARAM values 1 to 6 by
 * their order in the call, so reordering the ids changes what each button sends.
 */
package com.selvalin.usastudio.mosshotassistant.Service;

import android.view.View;

import com.selvalin.usastudio.mosshotassistant.R;

/**
 * ガイドラインの調整パネル
 * 上下左右でキャラ位置を、回転で擬似的の位置を動かす（ADJUST_CHANGE_PARAM 1～6）
 */
public class AdjustLineService extends PanelService {

    @Override
    int getLayoutId() {
        return R.layout.layout_adjustline;
    }

    @Override
    void initButtons(View view) {
        // 1:上 2:下 3:左 4:右 5,6:擬似的を左右に回す
        bindParams(view, "ADJUST_CHANGE_PARAM",
                R.id.btnUp, R.id.btnDown, R.id.btnLeft, R.id.btnRight, R.id.btnTurnR, R.id.btnTurnL);
    }
}
