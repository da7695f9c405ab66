/*
 * Shows the monthly plan. On create it asks the server for the price and the user's plan state,
 * fills in the price and status, and enables the order button only when the user has no plan. pay
 * disables the button while the order is pending. On a confirmed answer it shows the new state and
 * returns RESULT_OK to the caller; otherwise it re-enables the button and shows the server's
 * message. Both answers are ignored once the activity is finishing.
 */
package com.ixneren.reader.monthly;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.ixneren.reader.ui.AnalyticsSupportedActivity;
import com.mianfeia.book.R;

import org.json.JSONObject;

/**
 * The monthly plan page: the plan's price and the user's state from the server, and the order
 * button. An order the server does not confirm as paid leaves the user without the plan.
 */
public class MonthlyActivity extends AnalyticsSupportedActivity {
    private TextView priceView;
    private TextView statusView;
    private Button payButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_pay);
        initTitleBar(R.id.title_bar_view, getString(R.string.txt_monthly_title));
        ((TextView) findViewById(R.id.pay_name_view)).setText(R.string.txt_monthly_name);
        priceView = (TextView) findViewById(R.id.pay_price_view);
        statusView = (TextView) findViewById(R.id.pay_status_view);
        payButton = (Button) findViewById(R.id.pay_button);
        payButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pay();
            }
        });
        PayRequest.get("/cx/monthly/info", new PayRequest.Answer() {
            @Override
            public void onAnswer(JSONObject json) {
                // The answer can arrive after the user has left the page, and the views are not
                // touched then.
                if (isFinishing()) {
                    return;
                }
                if (!PayRequest.isOk(json)) {
                    statusView.setText(R.string.txt_pay_query_fail);
                    return;
                }
                // Missing price fields read as 0 through optInt.
                priceView.setText(getString(R.string.txt_monthly_price, json.optInt("price"), json.optInt("markPrice")));
                showState(json);
                // monthly 1 means the user already has the plan, so ordering stays disabled.
                payButton.setEnabled(json.optInt("monthly") != 1);
            }
        });
    }

    private void showState(JSONObject json) {
        if (json.optInt("monthly") == 1) {
            statusView.setText(getString(R.string.txt_monthly_until, json.optString("expireDate")));
        } else {
            statusView.setText(R.string.txt_monthly_none);
        }
    }

    private void pay() {
        // The button stays disabled until the answer comes, so a second tap cannot send another
        // order.
        payButton.setEnabled(false);
        PayRequest.post("/cx/monthly/pay", new PayRequest.Answer() {
            @Override
            public void onAnswer(JSONObject json) {
                if (isFinishing()) {
                    return;
                }
                // Paid needs both code 0 and monthly 1 in the same answer. Any other answer, or
                // none at all, counts as unpaid.
                boolean paid = PayRequest.isOk(json) && json.optInt("monthly") == 1;
                if (paid) {
                    showState(json);
                    setResult(RESULT_OK);
                } else {
                    payButton.setEnabled(true);
                    statusView.setText(R.string.txt_monthly_none);
                    PayRequest.toastUnpaid(json);
                }
            }
        });
    }

    @Override
    public String getPageId() {
        return "monthly";
    }
}
