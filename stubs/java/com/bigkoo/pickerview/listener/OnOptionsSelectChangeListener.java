// Stand-in for PickerView's com.bigkoo.pickerview.listener.OnOptionsSelectChangeListener, written
// from this tree's callers: told each option the user moves to before submitting.
package com.bigkoo.pickerview.listener;

public interface OnOptionsSelectChangeListener {

    void onOptionsSelectChanged(int options1, int options2, int options3);
}
