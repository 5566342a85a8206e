/*
 * Shows the saved cards as a list. onCreate sets the layout and calls refreshList, which reads
 * every card and its latest history record inside one database callback. Each latest record
 * becomes a yyyy/MM/dd date through the record class that matches the card type, and that date is
 * stored on the card. The cards are then sorted with ReverseComparator and passed to a new
 * adapter. onActivityResult calls refreshList again when the detail screen reports a deletion.
 */
package jp.co.lanlelia.ICCardReader;

import android.app.Activity;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.widget.ListView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import jp.co.lanlelia.ICCardReader.db.CardDatabaseHelper;
import jp.co.lanlelia.ICCardReader.db.CardRecord;
import jp.co.lanlelia.ICCardReader.db.HistoryRecord;

/**
 * 保存済みカードの一覧画面
 */
public class HistoryActivity extends Activity {

    private ListView listView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_history);
        listView = (ListView) findViewById(R.id.listViewCard);
        refreshList();
    }

    /**
     * M_CARDの全カードを読み直し、最終利用日の新しい順に一覧を作り直す
     */
    public void refreshList() {
        List<CardRecord> cards = CardDatabaseHelper.query(getBaseContext(), new CardDatabaseHelper.DbCallback<List<CardRecord>>() {
            @Override
            public List<CardRecord> run(SQLiteDatabase db) {
                try {
                    List<CardRecord> list = CardRecord.queryCards(db, null, null);
                    for (CardRecord card : list) {
                        // A card with no history gets a null latest record, and getLatestDate
                        // turns that into 1970/01/01, so every card still has a date to sort on.
                        card.setLatestUseDate(getLatestDate(card, HistoryRecord.queryLatest(db, card)));
                    }
                    return list;
                }
                catch (Exception e) {
                    // Any exception drops the whole result, including cards already read, so the
                    // screen shows an empty list instead of failing.
                    return new ArrayList<CardRecord>();
                }
            }
        });
        Collections.sort(cards, new ReverseComparator());
        listView.setAdapter(new CardHistoryAdapter(this, R.layout.list_item_card, cards));
    }

    /**
     * 最新履歴の日付(yyyy/MM/dd)をカード種別の履歴クラスで取り出す。履歴がなければ1970/01/01
     */
    private String getLatestDate(CardRecord card, HistoryRecord latest) {
        if (latest == null) {
            return "1970/01/01";
        }
        byte[] data = latest.getData();
        String cardType = card.getCardType();
        // Types "2", "3" and "4" pick NanacoRecord, EdyRecord and WaonRecord. Any other value,
        // including null, falls through to TransitRecord.
        if ("2".equals(cardType)) {
            return new NanacoRecord(data, this).formatDate(false);
        }
        else if ("3".equals(cardType)) {
            return new EdyRecord(data, this).formatDate(false);
        }
        else if ("4".equals(cardType)) {
            return new WaonRecord(data, this).formatDate(false);
        }
        // Only the day is formatted, so a time set by getUseDate is dropped. The result then
        // matches the formatDate(false) output of the other branches.
        SimpleDateFormat format = new SimpleDateFormat("yyyy/MM/dd", Locale.getDefault());
        return format.format(new TransitRecord(data, this).getUseDate());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 履歴詳細画面でカードが削除された
        if (requestCode == 201 && data != null && data.getIntExtra("reault_code", 0) == 301) {
            refreshList();
        }
    }
}
