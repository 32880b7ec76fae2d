/*
 * Block panel: add, delete and clear each send a boolean command to AssistantService, and the save
 * and load rows send their command with slot NO 1, 2 or 3 by button order.
 */
package com.selvalin.usastudio.mosshotassistant.Service;

import android.view.View;

import com.selvalin.usastudio.mosshotassistant.R;

/**
 * ブロックの追加・削除・消去と、スロット 1～3 への保存・読込のパネル
 */
public class BlockService extends PanelService {

    @Override
    int getLayoutId() {
        return R.layout.layout_block;
    }

    @Override
    void initButtons(View view) {
        bindMode(view, "MODE_ADD_BLOCK", R.id.btnAdd);
        bindMode(view, "MODE_DEL_BLOCK", R.id.btnDel);
        bindMode(view, "BLOCK_CLEAR", R.id.btnClear);
        bindSlots(view, "BLOCK_SAVE", R.id.btnSave1, R.id.btnSave2, R.id.btnSave3);
        bindSlots(view, "BLOCK_LOAD", R.id.btnLoad1, R.id.btnLoad2, R.id.btnLoad3);
    }
}
