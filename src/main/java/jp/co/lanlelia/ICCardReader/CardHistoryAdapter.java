/*
 * Renders one list row per CardRecord and wires three interactions on it. Tapping the name opens a
 * text dialog that renames the record, writes it through CardDatabaseHelper and asks the activity
 * to refresh. Tapping the icon hands off to CardSelectClickListener for the card-type picker, and
 * the row button starts HistoryDetailActivity for that card. The picker helpers here are shared
 * with CardSelectClickListener and CardSelectOkListener: buildCardButtonList presets and wires the
 * buttons, getSelectedCardImage reads the choice back as a drawable, getCardCodeFromImage turns
 * that drawable into a stored code, and updateCardRecord saves it. The current choice lives only
 * in each button's pressed state, and the code-to-drawable, code-to-button and drawable-to-code
 * chains must list the same pairs, or a chosen type will not survive a save and redraw.
 */
package jp.co.lanlelia.ICCardReader;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

import jp.co.lanlelia.ICCardReader.db.CardDatabaseHelper;
import jp.co.lanlelia.ICCardReader.db.CardRecord;

/**
 * カード履歴リストの一覧項目を表示するアダプター
 * <br/>
 */
public class CardHistoryAdapter extends ArrayAdapter<CardRecord> {

    /**
     * このアダプターの親Activity
     */
    HistoryActivity activity;
    /**
     * レイアウトリソース
     */
    private int layoutResource;
    /**
     * 表示するアイテム
     */
    private List<CardRecord> items;
    /**
     * レイアウトインフレーター
     */
    private LayoutInflater inflater;

    /**
     * コンストラクタ
     *
     * @param activity       呼出し元Activityのインスタンス
     * @param layoutResource レイアウトリソース
     * @param items          履歴一覧項目
     */
    public CardHistoryAdapter(HistoryActivity activity, int layoutResource,
                              List<CardRecord> items) {
        // The same list goes to the base class and to items, so the row count the base reports and
        // the record getView reads by position come from one list.
        super(activity, layoutResource, items);
        this.layoutResource = layoutResource;
        this.items = items;
        // The inflater is fetched once here and reused for every row that getView cannot recycle.
        this.inflater = (LayoutInflater) activity
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // activity is package-visible so the picker listener classes can reach it through the
        // adapter for inflating, building dialogs and database calls.
        this.activity = activity;
    }

    /**
     * カード種別選択画面で選択されたカードに対応するリソースIDを取得する<br/>
     *
     * @param contentView       ダイアログのView
     * @param targetButtonList 画像ボタンの配列
     * @return カードアイコンのリソースID(選択されたボタンがない場合は0)
     */
    final int getSelectedCardImage(final View contentView, final List<ImageButton> targetButtonList) {
        // Stays 0 when no button in the list is pressed; CardSelectOkListener passes that value
        // on, and getCardCodeFromImage maps 0 to "99".
        int drawableId = 0;

        // 画像ボタンを取得
        final ImageButton imgBtn1 = (ImageButton) contentView.findViewById(R.id.cardImgBtn1); // Suica
        final ImageButton imgBtn2 = (ImageButton) contentView.findViewById(R.id.cardImgBtn2); // PASMO
        final ImageButton imgBtn3 = (ImageButton) contentView.findViewById(R.id.cardImgBtn3); // TOICA
        final ImageButton imgBtn4 = (ImageButton) contentView.findViewById(R.id.cardImgBtn4); // manaca
        final ImageButton imgBtn5 = (ImageButton) contentView.findViewById(R.id.cardImgBtn5); // Kitaca
        final ImageButton imgBtn6 = (ImageButton) contentView.findViewById(R.id.cardImgBtn6); // PiTaPa
        final ImageButton imgBtn7 = (ImageButton) contentView.findViewById(R.id.cardImgBtn7); // ICOCA
        final ImageButton imgBtn8 = (ImageButton) contentView.findViewById(R.id.cardImgBtn8); // はやかけん
        final ImageButton imgBtn9 = (ImageButton) contentView.findViewById(R.id.cardImgBtn9); // nimoca
        final ImageButton imgBtn10 = (ImageButton) contentView.findViewById(R.id.cardImgBtn10); // SUGOCA
        final ImageButton imgBtn12 = (ImageButton) contentView.findViewById(R.id.cardImgBtn12); // nanaco
        final ImageButton imgBtn13 = (ImageButton) contentView.findViewById(R.id.cardImgBtn13); // Edy
        final ImageButton imgBtn14 = (ImageButton) contentView.findViewById(R.id.cardImgBtn14); // waon
        // 押されているボタンを調べる
        for (ImageButton imageButton : targetButtonList) {
            if (imageButton.isPressed()) {
                // 押されているボタンのIDに対応するリソースを返す
                int id = imageButton.getId();
                if (id == imgBtn1.getId()) {
                    drawableId = R.drawable.suica;
                } else if (id == imgBtn2.getId()) {
                    drawableId = R.drawable.pasmo;
                } else if (id == imgBtn3.getId()) {
                    drawableId = R.drawable.toica;
                } else if (id == imgBtn4.getId()) {
                    drawableId = R.drawable.manaca;
                } else if (id == imgBtn5.getId()) {
                    drawableId = R.drawable.kitaca;
                } else if (id == imgBtn6.getId()) {
                    drawableId = R.drawable.pitapa;
                } else if (id == imgBtn7.getId()) {
                    drawableId = R.drawable.icoca;
                } else if (id == imgBtn8.getId()) {
                    drawableId = R.drawable.hayakaken;
                } else if (id == imgBtn9.getId()) {
                    drawableId = R.drawable.nimoca;
                } else if (id == imgBtn10.getId()) {
                    drawableId = R.drawable.sugoca;
                } else if (id == imgBtn12.getId()) {
                    drawableId = R.drawable.nanaco;
                } else if (id == imgBtn13.getId()) {
                    drawableId = R.drawable.edy;
                } else if (id == imgBtn14.getId()) {
                    drawableId = R.drawable.waon;
                } else {
                    drawableId = R.drawable.other;
                }
                // Without this break a later pressed button would overwrite drawableId.
                break;
            }
        }
        return drawableId;
    }

    /**
     * カード種別選択画面でカードボタンをタッチした場合、IDが一致したボタンのみを選択状態にする
     *
     * @param btnList     画像ボタンの配列
     * @param targetBtn 選択状態にするボタン
     */
    private void selectOnlyButton(List<ImageButton> btnList,
                                  ImageButton targetBtn) {

        // Buttons are matched by id rather than by reference; for example, the id of cardImgBtn3
        // leaves the third button pressed and releases the other thirteen in the list built by
        // buildCardButtonList.
        int targetId = targetBtn.getId();

        // ボタンを調べる
        for (ImageButton imageButton : btnList) {
            if (targetId == imageButton.getId()) {
                imageButton.setPressed(true);
            } else {
                imageButton.setPressed(false);
            }
        }
    }

    /**
     * 画像ボタンにタッチイベントを設定する。
     * Downのイベントは消費のみ行い、Upのイベントでボタンを選択状態にする
     *
     * @param btnList 画像ボタンの配列
     */
    private void attachTouchHandlers(final List<ImageButton> btnList) {

        // 各ボタンに設定する
        for (final ImageButton imageButton : btnList) {
            // Returning true for down and up keeps the button's own touch handling from seeing
            // those events, so a release changes the selection through selectOnlyButton instead of
            // the default press behaviour.
            imageButton.setOnTouchListener(new View.OnTouchListener() {

                @Override
                public boolean onTouch(View view, MotionEvent event) {
                    // Downは何もしない
                    if (event.getAction() == MotionEvent.ACTION_DOWN)
                        return true;
                    // Upでボタンを選択状態にして、Upイベントを消費
                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        // The view is the touched button; every button in btnList, this one
                        // included, has its pressed state reset, so at most one stays selected
                        // after the release.
                        selectOnlyButton(btnList, (ImageButton) view);
                        return true;
                    }
                    // それ以外のイベントは消費しない
                    return false;
                }
            });
        }
    }

    /**
     * カードのカード種別コードを基に、カードアイコンの表示を行う
     * <br/>
     *
     * @param imageView   カードアイコンView
     * @param cardImageId カード種別コード
     */
    protected void setCardImage(ImageView imageView, String cardImageId) {

        // カード種別コードを調べる
        if ("01".equals(cardImageId)) {
            // The literal is on the left of equals, so a null code never throws and falls through
            // the whole chain.
            imageView.setImageResource(R.drawable.suica);
        } else if ("02".equals(cardImageId)) {
            imageView.setImageResource(R.drawable.pasmo);
        } else if ("03".equals(cardImageId)) {
            imageView.setImageResource(R.drawable.toica);
        } else if ("04".equals(cardImageId)) {
            imageView.setImageResource(R.drawable.manaca);
        } else if ("05".equals(cardImageId)) {
            imageView.setImageResource(R.drawable.kitaca);
        } else if ("06".equals(cardImageId)) {
            imageView.setImageResource(R.drawable.pitapa);
        } else if ("07".equals(cardImageId)) {
            imageView.setImageResource(R.drawable.icoca);
        } else if ("08".equals(cardImageId)) {
            imageView.setImageResource(R.drawable.hayakaken);
        } else if ("09".equals(cardImageId)) {
            imageView.setImageResource(R.drawable.nimoca);
        } else if ("10".equals(cardImageId)) {
            imageView.setImageResource(R.drawable.sugoca);
        } else if ("20".equals(cardImageId)) {
            imageView.setImageResource(R.drawable.nanaco);
        } else if ("30".equals(cardImageId)) {
            imageView.setImageResource(R.drawable.edy);
        } else if ("40".equals(cardImageId)) {
            imageView.setImageResource(R.drawable.waon);
        } else {
            // Reached for null and for any code not listed, such as the "99" that
            // getCardCodeFromImage produces for the generic icon.
            imageView.setImageResource(R.drawable.other);
        }
    }

    /**
     * カード種別コードを基に、カード種別選択画面のボタンを準備する<br/>
     *
     * @param dialogView カード種別選択ダイアログのView
     * @param cardImageId カード種別コード<br/>
     *                 01:Suica、02:PASMO、03:TOICA、04:manaca、05:Kitaca<br/>
     *                 06:PiTaPa、07:ICOCA、08:はやかけん、09:nimoca<br/>
     *                 10:SUGOCA、20:nanaco、30:Edy、40:WAON、それ以外:その他<br/>
     * @return カード種別ボタン表示用配列
     */
    protected List<ImageButton> buildCardButtonList(View dialogView, String cardImageId) {

        // 画像ボタンを取得
        final ImageButton imgBtn1 = (ImageButton) dialogView.findViewById(R.id.cardImgBtn1); // Suica
        final ImageButton imgBtn2 = (ImageButton) dialogView.findViewById(R.id.cardImgBtn2); // PASMO
        final ImageButton imgBtn3 = (ImageButton) dialogView.findViewById(R.id.cardImgBtn3); // TOICA
        final ImageButton imgBtn4 = (ImageButton) dialogView.findViewById(R.id.cardImgBtn4); // manaca
        final ImageButton imgBtn5 = (ImageButton) dialogView.findViewById(R.id.cardImgBtn5); // Kitaca
        final ImageButton imgBtn6 = (ImageButton) dialogView.findViewById(R.id.cardImgBtn6); // PiTaPa
        final ImageButton imgBtn7 = (ImageButton) dialogView.findViewById(R.id.cardImgBtn7); // ICOCA
        final ImageButton imgBtn8 = (ImageButton) dialogView.findViewById(R.id.cardImgBtn8); // はやかけん
        final ImageButton imgBtn9 = (ImageButton) dialogView.findViewById(R.id.cardImgBtn9); // nimoca
        final ImageButton imgBtn10 = (ImageButton) dialogView.findViewById(R.id.cardImgBtn10); // SUGOCA
        final ImageButton imgBtn12 = (ImageButton) dialogView.findViewById(R.id.cardImgBtn12); // nanaco
        final ImageButton imgBtn13 = (ImageButton) dialogView.findViewById(R.id.cardImgBtn13); // Edy
        final ImageButton imgBtn14 = (ImageButton) dialogView.findViewById(R.id.cardImgBtn14); // waon
        // cardImgBtn99 has no code of its own: it is preselected for unknown codes and resolves to
        // the generic drawable.
        final ImageButton imgBtn99 = (ImageButton) dialogView.findViewById(R.id.cardImgBtn99); // others
        // ボタンリストに格納
        List<ImageButton> btnList = new ArrayList<ImageButton>();
        // List order is the order in which getSelectedCardImage scans and selectOnlyButton walks;
        // the mapping itself is done by id, not by position.
        btnList.add(imgBtn1);
        btnList.add(imgBtn2);
        btnList.add(imgBtn3);
        btnList.add(imgBtn4);
        btnList.add(imgBtn5);
        btnList.add(imgBtn6);
        btnList.add(imgBtn7);
        btnList.add(imgBtn8);
        btnList.add(imgBtn9);
        btnList.add(imgBtn10);
        btnList.add(imgBtn12);
        btnList.add(imgBtn13);
        btnList.add(imgBtn14);
        btnList.add(imgBtn99);

        // 選択状態にするボタンを決定
        ImageButton targetButton = imgBtn1;
        // The initial imgBtn1 is always replaced because the chain ends in an else; for example,
        // code "30" presses imgBtn13 and a null code presses imgBtn99.
        if ("01".equals(cardImageId)) {
            targetButton = imgBtn1;
        } else if ("02".equals(cardImageId)) {
            targetButton = imgBtn2;
        } else if ("03".equals(cardImageId)) {
            targetButton = imgBtn3;
        } else if ("04".equals(cardImageId)) {
            targetButton = imgBtn4;
        } else if ("05".equals(cardImageId)) {
            targetButton = imgBtn5;
        } else if ("06".equals(cardImageId)) {
            targetButton = imgBtn6;
        } else if ("07".equals(cardImageId)) {
            targetButton = imgBtn7;
        } else if ("08".equals(cardImageId)) {
            targetButton = imgBtn8;
        } else if ("09".equals(cardImageId)) {
            targetButton = imgBtn9;
        } else if ("10".equals(cardImageId)) {
            targetButton = imgBtn10;
        } else if ("20".equals(cardImageId)) {
            // Code "20" maps to imgBtn12 because the button numbering skips 11, so button numbers
            // and code values do not line up past "10".
            targetButton = imgBtn12;
        } else if ("30".equals(cardImageId)) {
            targetButton = imgBtn13;
        } else if ("40".equals(cardImageId)) {
            targetButton = imgBtn14;
        } else {
            targetButton = imgBtn99;
        }
        // The stored type is shown as selected before the dialog opens, so pressing OK without
        // touching anything saves the same code back, for example "05" → imgBtn5 → its drawable →
        // "05".
        selectOnlyButton(btnList, targetButton);

        // ボタンにタッチイベントをセットアップ
        attachTouchHandlers(btnList);

        // The caller keeps this list and later passes it to getSelectedCardImage, because the
        // selection lives on these exact button objects.
        return btnList;
    }

    /*
     * (非 Javadoc)
     *
     * @see android.widget.ArrayAdapter#getView(int, android.view.View,
     * android.view.ViewGroup) アイテムごとの表示を決定
     */
    @Override
    public View getView(int position, View view, ViewGroup parent) {
        // ビューを受け取る
        View rowView = view;
        // A recycled row keeps its old texts and listeners, so every view below is set again for
        // the current position, not only on first inflation.
        if (rowView == null) {
            // 受け取ったビューがnullなら新しくビューを生成
            rowView = inflater.inflate(this.layoutResource, null);
        }
        // position comes from the list view and indexes items directly, with no bounds check here.
        final CardRecord cardRecord = items.get(position);
        // アイテム名
        TextView listTextView = (TextView) rowView.findViewById(R.id.list_text);
        String cardName = cardRecord.getCardName();
        // isEmpty treats both null and "" as no name, and either case shows the history_no_name
        // string.
        if (StringUtils.isEmpty(cardName)) {
            cardName = activity.getResources().getString(R.string.history_no_name);
        }
        // カード名を編集
        final String shownName = cardName;
        // The dialog is prefilled with shownName, so an unnamed card starts with the placeholder
        // text in the field, and OK stores whatever the field holds at that moment.
        View.OnClickListener editNameListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // カード名入力フィールド
                final EditText editCardName = new EditText(activity);
                editCardName.setText(shownName);

                AlertDialog.Builder dialog = new AlertDialog.Builder(
                        activity);
                dialog.setIcon(android.R.drawable.ic_dialog_info);
                dialog.setTitle(R.string.history_name_title);
                dialog.setView(editCardName);
                // With cancelable off, back and outside touches do not close the dialog, so it
                // closes only through OK or Cancel.
                dialog.setCancelable(false);

                // OKボタン押下
                dialog.setPositiveButton(R.string.button_dialog_OK,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which) {

                                // カード名を更新
                                cardRecord.setCardName(editCardName
                                        .getText().toString());
                                // The name is set on the in-memory record before this call, so
                                // updateCard writes the new value; the callback returns null
                                // because nothing reads its result.
                                CardDatabaseHelper.execute(activity, new CardDatabaseHelper.DbCallback<List<CardRecord>>() {
                                    @Override
                                    public List<CardRecord> run(SQLiteDatabase db) {
                                        try {
                                            CardRecord.updateCard(db, cardRecord);
                                        } catch (Exception e) {

                                        }
                                        return null;
                                    }
                                });
                                // The redraw is requested after execute returns, in the same click
                                // handler.
                                activity.refreshList();
                            }
                        });
                // キャンセルボタン押下
                dialog.setNegativeButton(R.string.button_dialog_CANCEL,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which) {

                            }
                        });

                dialog.show();
            }
        };
        // Set on every getView call so the listener captures this position's record and name.
        listTextView.setOnClickListener(editNameListener);
        // カード名をセットします。
        listTextView.setText(cardName);

        // 最終利用日
        TextView latestUseTextView = (TextView) rowView
                .findViewById(R.id.list_latest);
        // getLatestUseDate holds the text shown as the last use, and the epoch date string is shown as
        // "-".
        String latestUse = cardRecord.getLatestUseDate();
        // 1970/01/01の場合は"-"を表示
        if ("1970/01/01".equals(latestUse)) {
            latestUse = "-";
        }
        latestUseTextView.setText(activity.getResources().getString(R.string.history_latest)
                + latestUse);
        // カードアイコン
        ImageView imageView = (ImageView) rowView.findViewById(R.id.list_image);
        setCardImage(imageView, cardRecord.getCardImage());
        // A new listener is made per getView call so it holds this row's record and icon view,
        // which matters when a recycled row shows a different card.
        imageView.setOnClickListener(new CardSelectClickListener(this, cardRecord, imageView));
        // 履歴詳細ボタン押下
        Button detailButton = (Button) rowView.findViewById(R.id.list_button);
        // ボタンをクリックすると、親画面から詳細画面を起動します。
        detailButton.setOnClickListener(new View.OnClickListener() {
            // Only the card id travels to the detail screen as KEY_CARD_ID; request code 201 marks
            // this launch when its result returns to the activity.
            @Override
            public void onClick(View v) {

                // 一覧クリック時の動作
                Intent intent = new Intent(activity, HistoryDetailActivity.class);
                // 選択カードを詳細Activityに引き渡し
                intent.putExtra("KEY_CARD_ID", cardRecord.getCardId());
                // 子画面を呼び出します。
                activity.startActivityForResult(intent, 201);
            }
        });

        return rowView;
    }

    /**
     * Writes the record's current fields through CardDatabaseHelper; the callback yields the
     * record when updateCard succeeds and null when it throws, and neither value reaches the
     * caller.
     */
    protected void updateCardRecord(Context context, final CardRecord cardRecord) {
        CardDatabaseHelper.DbCallback<CardRecord> callback = new CardDatabaseHelper.DbCallback<CardRecord>() {
            @Override
            public CardRecord run(SQLiteDatabase db) {
                try {
                    // カード更新
                    CardRecord.updateCard(db, cardRecord);
                    return cardRecord;
                } catch (Exception e) {

                }
                return null;
            }
        };
        CardDatabaseHelper.execute(context, callback);
    }

    /**
     * Reverses the picker's choice: each drawable that getSelectedCardImage can return maps to the
     * code that setCardImage and buildCardButtonList expect, for example R.drawable.nanaco → "20",
     * while the generic drawable and 0 both give "99".
     */
    protected String getCardCodeFromImage(int drawableId) {
        if (drawableId == R.drawable.suica) {
            return "01";
        } else if (drawableId == R.drawable.pasmo) {
            return "02";
        } else if (drawableId == R.drawable.toica) {
            return "03";
        } else if (drawableId == R.drawable.manaca) {
            return "04";
        } else if (drawableId == R.drawable.kitaca) {
            return "05";
        } else if (drawableId == R.drawable.pitapa) {
            return "06";
        } else if (drawableId == R.drawable.icoca) {
            return "07";
        } else if (drawableId == R.drawable.hayakaken) {
            return "08";
        } else if (drawableId == R.drawable.nimoca) {
            return "09";
        } else if (drawableId == R.drawable.sugoca) {
            return "10";
        } else if (drawableId == R.drawable.nanaco) {
            return "20";
        } else if (drawableId == R.drawable.edy) {
            return "30";
        } else if (drawableId == R.drawable.waon) {
            return "40";
        } else {
            return "99";
        }
    }
}
