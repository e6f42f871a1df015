/*
 * Checks that BaseActivity's three showConfirmDialog variants, shown again on the same activity,
 * use the texts and listener of the latest call rather than the first.
 */
package com.ot.common.activity;

import static org.junit.Assert.assertEquals;

import android.app.Dialog;
import android.widget.TextView;

import com.ot.ilet.rs.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BaseActivityTest {

    @Test
    public void confirmDialogsShownAgainRunTheNewListenerWithTheNewTexts() {
        BaseActivity activity = Robolectric.buildActivity(BaseActivity.class).setup().get();
        List<String> ran = new ArrayList<>();
        // Each pass shows all three variants. Only if every reuse picks up the new labels and
        // listener does the list come out as the six entries in that order.
        for (String call : Arrays.asList("first", "second")) {
            activity.showConfirmDialog("tip", v -> ran.add("1 " + call));
            confirm(null);
            activity.showConfirmDialog("tip", "yes " + call, v -> ran.add("2 " + call));
            confirm("yes " + call);
            activity.showConfirmDialog("tip", "ok " + call, "no " + call, v -> ran.add("3 " + call));
            assertEquals("no " + call, ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.bt_cancel)).getText().toString());
            confirm("ok " + call);
        }
        assertEquals(Arrays.asList("1 first", "2 first", "3 first", "1 second", "2 second", "3 second"), ran);
    }

    /**
     * Clicks the confirm button of the latest dialog, checking its label first unless text is
     * null, as for the variant that takes no label.
     */
    private static void confirm(String text) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        TextView button = dialog.findViewById(R.id.bt_confirm);
        if (text != null) {
            assertEquals(text, button.getText().toString());
        }
        button.performClick();
    }
}
