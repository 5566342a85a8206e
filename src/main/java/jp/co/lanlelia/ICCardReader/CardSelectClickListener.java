/*
 * Handles a tap on a row's card icon by opening the card-type picker. It inflates the picker
 * layout and has the adapter preselect the button for the record's current code and attach the
 * touch handlers. It then shows a dialog whose OK hands the same view and button list to
 * CardSelectOkListener; Cancel closes it with no change.
 */
package jp.co.lanlelia.ICCardReader;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;

import java.util.List;

import jp.co.lanlelia.ICCardReader.db.CardRecord;

class CardSelectClickListener implements View.OnClickListener {

    /**
     * The adapter supplies the picker helpers and the activity; record and imageView are this
     * row's data and icon, read later by CardSelectOkListener.
     */
    final CardHistoryAdapter adapter;
    final CardRecord record;
    final ImageView imageView;

    CardSelectClickListener(CardHistoryAdapter adapter, CardRecord record, ImageView imageView) {
        this.adapter = adapter;
        this.record = record;
        this.imageView = imageView;
    }

    @Override
    public void onClick(View v) {

        LayoutInflater inflater = (LayoutInflater) adapter.activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View dialogView = inflater.inflate(R.layout.dialog_select_card, (ViewGroup) adapter.activity.findViewById(R.id.layout_root_selcard));
        // The stored code decides which button starts pressed, and an unknown or null code
        // preselects the generic button.
        List<ImageButton> buttons = adapter.buildCardButtonList(dialogView, record.getCardImage());

        // カード種別選択ダイアログ
        AlertDialog.Builder dialog = new AlertDialog.Builder(adapter.activity);
        dialog.setView(dialogView);
        // dialogView and buttons are passed along because the choice is read from these buttons'
        // pressed state when OK is tapped.
        dialog.setPositiveButton(R.string.button_dialog_OK, new CardSelectOkListener(this, dialogView, buttons));
        dialog.setNegativeButton(R.string.button_dialog_CANCEL, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
            }
        });
        dialog.create().show();
    }
}
