/*
 * When the picker's OK is tapped, reads the pressed button as a drawable, shows it on the row
 * icon, converts it to a type code on the record and saves the record.
 */
package jp.co.lanlelia.ICCardReader;

import android.content.DialogInterface;
import android.view.View;
import android.widget.ImageButton;

import java.util.List;

class CardSelectOkListener implements DialogInterface.OnClickListener {

    final CardSelectClickListener clickListener;
    final View dialogView;
    final List<ImageButton> buttons;

    CardSelectOkListener(CardSelectClickListener clickListener, View dialogView, List<ImageButton> buttons) {
        this.clickListener = clickListener;
        this.dialogView = dialogView;
        this.buttons = buttons;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int which) {
        int resId = clickListener.adapter.getSelectedCardImage(
                dialogView, buttons);
        clickListener.imageView.setImageResource(resId);
        // The code is set on the record before updateCardRecord runs, so the saved row carries the
        // new type; with no button pressed, resId is 0 and the stored code becomes "99".
        clickListener.record.setCardImage(clickListener.adapter.getCardCodeFromImage(resId));

        clickListener.adapter.updateCardRecord(clickListener.adapter.activity, clickListener.record);
    }

}
