package com.ixneren.reader.monthly;

import com.ixneren.reader.ui.util.GlobalApp;
import com.ixneren.reader.ui.util.ToastUtil;
import com.ixneren.readerapi.network.request.BaseRequest;
import com.ixneren.readerapi.network.request.RecommendRequest;
import com.ixneren.readerapi.network.request.RequestDataException;
import com.ixneren.readerapi.network.request.ResponseCallback;
import com.mianfeia.book.R;

import org.json.JSONObject;

/**
 * The pay pages' server calls (monthly plan, chapter purchase). The payment itself is the
 * server's: the app only shows what it answers.
 */
public final class PayRequest {
    public interface Answer {
        /** The JSON answer, or null when there was none or it was unreadable. */
        void onAnswer(JSONObject json);
    }

    private PayRequest() {
    }

    public static void get(String path, Answer answer, String... keyValues) {
        send(BaseRequest.GET, path, answer, keyValues);
    }

    public static void post(String path, Answer answer, String... keyValues) {
        send(BaseRequest.POST, path, answer, keyValues);
    }

    /** An answer with code 0. */
    public static boolean isOk(JSONObject json) {
        return json != null && json.optInt("code", -1) == 0;
    }

    /** Tells the user a payment did not go through: the server's message, or the plain "unpaid". */
    public static void toastUnpaid(JSONObject json) {
        String msg = json == null ? null : json.optString("msg");
        ToastUtil.show(msg == null || msg.isEmpty() ? GlobalApp.getInstance().getString(R.string.txt_pay_unpaid) : msg);
    }

    private static void send(int method, String path, final Answer answer, String... keyValues) {
        RecommendRequest.send(String.class, new ResponseCallback<String>() {
            @Override
            public void onResponse(String data, RequestDataException e) {
                JSONObject json = null;
                try {
                    json = e == null ? new JSONObject(data) : null;
                } catch (Exception ignored) {
                    // unreadable: null
                }
                answer.onAnswer(json);
            }
        }, method, path, RecommendRequest.params(keyValues));
    }
}
