/*
 * Shows one paid chapter's name, price and bought state, and lets the user buy it. onCreate reads
 * the Chapter put in by createIntent, closes at once if it is missing, and then asks the server
 * for the chapter's buy status; the buy button posts a buy request. Both answers end in showState.
 * showState sets the status text, enables the button only while the chapter is unbought, and sets
 * RESULT_OK once it is bought, so the caller can tell from the result whether the purchase
 * happened.
 */
package com.ixneren.reader.ui.view;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.ixneren.reader.monthly.PayRequest;
import com.ixneren.reader.ui.AnalyticsSupportedActivity;
import com.ixneren.readerapi.entity.Chapter;
import com.mianfeia.book.R;

import org.json.JSONObject;

/**
 * Buying one chapter of a MiGu book: the chapter's price and state from the server and the buy
 * button. The page answers RESULT_OK only when the server says the chapter is bought.
 */
public class MiGuPayActivity extends AnalyticsSupportedActivity {
    private static final String EXTRA_CHAPTER = "chapter";
    private Chapter chapter;
    private TextView priceView;
    private TextView statusView;
    private Button payButton;

    public static Intent createIntent(Context context, Chapter chapter) {
        return new Intent(context, MiGuPayActivity.class).putExtra(EXTRA_CHAPTER, chapter);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_pay);
        // Null when the intent carries no chapter extra; the page then finishes below.
        chapter = (Chapter) getIntent().getSerializableExtra(EXTRA_CHAPTER);
        initTitleBar(R.id.title_bar_view, getString(R.string.txt_migu_title));
        priceView = (TextView) findViewById(R.id.pay_price_view);
        statusView = (TextView) findViewById(R.id.pay_status_view);
        payButton = (Button) findViewById(R.id.pay_button);
        if (chapter == null) {
            finish();
            return;
        }
        ((TextView) findViewById(R.id.pay_name_view)).setText(chapter.getName());
        payButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pay();
            }
        });
        PayRequest.get("/cx/chapter/buyStatus", new PayRequest.Answer() {
            @Override
            public void onAnswer(JSONObject json) {
                // The answer can arrive after the user has left; the page is not touched then.
                if (isFinishing()) {
                    return;
                }
                if (!PayRequest.isOk(json)) {
                    statusView.setText(R.string.txt_pay_query_fail);
                    return;
                }
                // optInt gives 0 when the price field is missing.
                priceView.setText(getString(R.string.txt_migu_price, json.optInt("price")));
                showState(json.optInt("bought") == 1);
            }
        }, "bookid", chapter.getBookId(), "chapterid", chapter.getId());
    }

    private void showState(boolean bought) {
        statusView.setText(bought ? R.string.txt_migu_bought : R.string.txt_migu_unbought);
        // A bought chapter cannot be bought again, so its button stays disabled.
        payButton.setEnabled(!bought);
        if (bought) {
            setResult(RESULT_OK);
        }
    }

    private void pay() {
        // Disabled until the answer arrives, so a second tap cannot send a second buy; showState
        // enables it again if the chapter is still unbought.
        payButton.setEnabled(false);
        PayRequest.post("/cx/chapter/buy", new PayRequest.Answer() {
            @Override
            public void onAnswer(JSONObject json) {
                if (isFinishing()) {
                    return;
                }
                // Counts as bought only when the answer is ok and its bought field is 1; any other
                // answer keeps the page unbought and is passed to toastUnpaid.
                boolean bought = PayRequest.isOk(json) && json.optInt("bought") == 1;
                showState(bought);
                if (!bought) {
                    PayRequest.toastUnpaid(json);
                }
            }
        }, "bookid", chapter.getBookId(), "chapterid", chapter.getId());
    }

    @Override
    public String getPageId() {
        return "migu_pay";
    }
}
