package com.ixneren.reader.search;

import com.ixneren.reader.index.IndexManager;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Suggestions for the typed text (/cx/searchMind). The answer names the word it was asked for, so
 * the screen can drop answers for text it no longer shows; a failure gives an empty list.
 */
public class SearchSuggestionLoader {

    public interface SuggestionListener {
        void onSuggestionsResult(String word, List<SearchMindItem> items);
    }

    private SearchSuggestionLoader() {
    }

    public static void loadSuggestions(final String input, final SuggestionListener listener) {
        IndexManager.get("SearchSuggestionLoader", "/cx/searchMind", IndexManager.params("word", input), new IndexManager.Callback<JSONObject>() {
            @Override
            public void onResult(JSONObject data) {
                List<SearchMindItem> items = new ArrayList<>();
                JSONArray array = data == null ? null : data.optJSONArray("items");
                for (int i = 0; array != null && i < array.length(); i++) {
                    JSONObject o = array.optJSONObject(i);
                    items.add(new SearchMindItem(o.optString("word"), o.optInt("type"), o.optString("targetId")));
                }
                listener.onSuggestionsResult(input, items);
            }
        });
    }
}
