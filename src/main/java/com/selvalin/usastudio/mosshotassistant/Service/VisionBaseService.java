/*
 * Vision-base panel: add and delete send a boolean mode command to AssistantService, and the save
 * and load rows send their command plus slot NO 1, 2 or 3 by button order.
 */
package com.selvalin.usastudio.mosshotassistant.Service;

import android.view.View;

import com.selvalin.usastudio.mosshotassistant.R;

/**
 * 視界ベースの追加・削除と、スロット 1～3 への保存・読込のパネル
 */
public class VisionBaseService extends PanelService {

    @Override
    int getLayoutId() {
        return R.layout.layout_visionbase;
    }

    @Override
    void initButtons(View view) {
        bindMode(view, "MODE_ADD_VISIONBASE", R.id.btnAdd);
        bindMode(view, "MODE_DEL_VISIONBASE", R.id.btnDel);
        bindSlots(view, "VISIONBASE_SAVE", R.id.btnSave1, R.id.btnSave2, R.id.btnSave3);
        bindSlots(view, "VISIONBASE_LOAD", R.id.btnLoad1, R.id.btnLoad2, R.id.btnLoad3);
    }
}
