/*
 * Picks one of eight battle_ mipmap images from battleValue by descending thresholds and sets it
 * on the ImageView.
 */
package com.ot.common.utils;

import android.widget.ImageView;

import com.ot.common.R;

public class BattleUtils {
    public static void updateBattleView(ImageView iv, int battleValue) {
        int mipmapId = R.mipmap.battle_0;
        // The first threshold met wins: 85 to 99 gives battle_90, 11 to 44 gives battle_20, and 0
        // or below keeps battle_0.
        if(battleValue >= 100) {
            mipmapId = R.mipmap.battle_100;
        }else if(battleValue >= 85) {
            mipmapId = R.mipmap.battle_90;
        }else if(battleValue >= 65) {
            mipmapId = R.mipmap.battle_70;
        }else if(battleValue >= 55) {
            mipmapId = R.mipmap.battle_50;
        }else if(battleValue >= 45) {
            mipmapId = R.mipmap.battle_30;
        }else if (battleValue > 10) {
            mipmapId = R.mipmap.battle_20;
        }else if(battleValue > 0) {
            mipmapId = R.mipmap.battle_10;
        }
        iv.setImageResource(mipmapId);
    }
}
