// Stand-in for PickerView's com.bigkoo.pickerview.view.OptionsPickerView, written from this tree's
// callers: shows the options as a single-choice dialog with the cancel and submit buttons; moving
// the choice calls the change listener, submit calls the select listener with the chosen index.
package com.bigkoo.pickerview.view;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.bigkoo.pickerview.listener.OnOptionsSelectChangeListener;
import com.bigkoo.pickerview.listener.OnOptionsSelectListener;

import java.util.List;

public class OptionsPickerView<T> {

    private Context context;
    private OnOptionsSelectListener selectListener;
    private OnOptionsSelectChangeListener changeListener;
    private String cancelText;
    private String submitText;
    private boolean outSideCancelable;
    private boolean dialog;
    private List<T> options;
    private int selectOption;

    public OptionsPickerView(Context context, OnOptionsSelectListener selectListener, OnOptionsSelectChangeListener changeListener,
                             String cancelText, String submitText, boolean outSideCancelable, boolean dialog) {
        this.context = context;
        this.selectListener = selectListener;
        this.changeListener = changeListener;
        this.cancelText = cancelText;
        this.submitText = submitText;
        this.outSideCancelable = outSideCancelable;
        this.dialog = dialog;
    }

    public boolean isDialog() {
        return dialog;
    }

    public void setPicker(List<T> options) {
        this.options = options;
    }

    public void setSelectOptions(int option1) {
        selectOption = option1;
    }

    public void show() {
        String[] items = new String[options.size()];
        for (int i = 0; i < items.length; i++) {
            items[i] = String.valueOf(options.get(i));
        }
        // Unlike PickerView, which shows scrolling wheels in a bottom panel or a dialog, this stub
        // always shows an AlertDialog with a single-choice list, whatever the dialog flag holds.
        AlertDialog alertDialog = new AlertDialog.Builder(context)
                .setSingleChoiceItems(items, selectOption, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        changeListener.onOptionsSelectChanged(which, 0, 0);
                    }
                })
                .setNegativeButton(cancelText, null)
                .setPositiveButton(submitText, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        AlertDialog alertDialog = (AlertDialog) dialog;
                        selectOption = alertDialog.getListView().getCheckedItemPosition();
                        selectListener.onOptionsSelect(selectOption, 0, 0, alertDialog.getButton(AlertDialog.BUTTON_POSITIVE));
                    }
                })
                .create();
        alertDialog.setCanceledOnTouchOutside(outSideCancelable);
        alertDialog.show();
    }
}
