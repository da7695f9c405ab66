package com.ixneren.reader.monthly;

import com.ixneren.readerapi.network.RequestTask;
import com.ixneren.readerapi.network.UrlManager;
import com.ixneren.readerapi.network.request.ApiRequest;
import com.ixneren.readerapi.network.request.RecommendRequest;
import com.ixneren.readerapi.network.request.RequestDataException;
import com.ixneren.readerapi.network.request.ResponseCallback;
import com.ixneren.reader.ui.util.GlobalApp;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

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
        final Map<String, String> query = new HashMap<>();
        query.put("bookid", bookId);
        query.put("userId", "" + GlobalApp.getInstance().getMyUserId());
        RecommendRequest.execute(new RequestTask<>(String.class, new ResponseCallback<String>() {
            @Override
            public void onResponse(String data, RequestDataException e) {
                JSONObject answer = null;
                try {
                    answer = e == null ? new JSONObject(data) : null;
                } catch (Exception ignored) {
                    // unreadable answer: FAILED
                }
                if (answer == null || answer.optInt("code", -1) != 0) {
                    callback.onResult(MonthlyResult.FAILED);
                } else {
                    callback.onResult(answer.optInt("monthly") == 1 ? MonthlyResult.SUCCESS : MonthlyResult.NO_RESULT);
                }
            }
        }, new ApiRequest(UrlManager.getMainUrl(), 0) {
            @Override
            public String getPath() {
                return "/cx/monthly/check";
            }

            @Override
            public Map<String, String> getFormParamsMap() {
                return null;
            }

            @Override
            public Map<String, String> getQueryParamsMap() {
                return query;
            }
        }));
    }
}
