package com.ixneren.reader.monthly;

import com.ixneren.reader.ui.util.GlobalApp;
import com.ixneren.readerapi.network.RequestTask;
import com.ixneren.readerapi.network.UrlManager;
import com.ixneren.readerapi.network.request.ApiRequest;
import com.ixneren.readerapi.network.request.BaseRequest;
import com.ixneren.readerapi.network.request.RecommendRequest;
import com.ixneren.readerapi.network.request.RequestDataException;
import com.ixneren.readerapi.network.request.ResponseCallback;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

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

    private static void send(final int method, final String path, final Answer answer, String... keyValues) {
        final Map<String, String> fields = new HashMap<>();
        for (int i = 0; i + 1 < keyValues.length; i += 2) {
            fields.put(keyValues[i], keyValues[i + 1] == null ? "" : keyValues[i + 1]);
        }
        fields.put("userId", "" + GlobalApp.getInstance().getMyUserId());
        RecommendRequest.execute(new RequestTask<>(String.class, new ResponseCallback<String>() {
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
        }, new ApiRequest(UrlManager.getMainUrl(), method) {
            @Override
            public String getPath() {
                return path;
            }

            @Override
            public Map<String, String> getFormParamsMap() {
                return method == POST ? fields : null;
            }

            @Override
            public Map<String, String> getQueryParamsMap() {
                return method == GET ? fields : null;
            }
        }));
    }
}
