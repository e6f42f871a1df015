// Stand-in for PickerView's com.bigkoo.pickerview.listener.OnOptionsSelectListener, written from
// this tree's callers: told the chosen option when the submit button is pressed.
package com.bigkoo.pickerview.listener;

import android.view.View;

public interface OnOptionsSelectListener {

    void onOptionsSelect(int options1, int options2, int options3, View v);
}
