package com.ixneren.reader.monthly;

import org.json.JSONObject;

/**
 * Asks the server whether the user's monthly payment for a book has gone through.
 */
public class MonthlyUtil {

    public enum MonthlyResult {
        /** Paid. */
        SUCCESS,
        /** No payment recorded yet: ask again later. */
        NO_RESULT,
        /** The server could not tell. */
        FAILED
    }

    public interface MonthlyCallback {
        void onResult(MonthlyResult result);
    }

    public static void checkMonthly(String bookId, final MonthlyCallback callback) {
        PayRequest.get("/cx/monthly/check", new PayRequest.Answer() {
            @Override
            public void onAnswer(JSONObject answer) {
                if (!PayRequest.isOk(answer)) {
                    callback.onResult(MonthlyResult.FAILED);
                } else {
                    callback.onResult(answer.optInt("monthly") == 1 ? MonthlyResult.SUCCESS : MonthlyResult.NO_RESULT);
                }
            }
        }, "bookid", bookId);
    }
}
