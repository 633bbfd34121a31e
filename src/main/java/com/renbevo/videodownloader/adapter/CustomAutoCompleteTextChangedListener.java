/*
 * Watches the address field's text and, on each change, runs a background task that collects
 * suggestion URLs. It takes web history matches first, and if there are fewer than five it tops up
 * from bookmarks, then from a second bookmark query that also passes MyApplication.lang. A
 * non-empty result replaces MainActivity's adapter with a new CustomAutoCompleteViewAdapter and
 * sets it on ev_address, so the context given to the constructor must be a MainActivity.
 */
package com.renbevo.videodownloader.adapter;

import android.content.Context;
import android.os.AsyncTask;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.Filter;
import android.widget.Filterable;

import com.renbevo.videodownloader.MainActivity;
import com.renbevo.videodownloader.MyApplication;
import com.renbevo.videodownloader.R;

import java.util.ArrayList;

/**
 * CustomAutoCompleteTextChangedListener.java This TextChangedListener is
 * responsible for querying the web history and bookmarks for URLs matching
 * the text entered in the address field and updating the suggestion adapter
 */
public class CustomAutoCompleteTextChangedListener implements TextWatcher, Filterable {
    Context context;

    public CustomAutoCompleteTextChangedListener(Context context) {
        this.context = context;
    }

    @Override
    public void afterTextChanged(Editable arg0) {
    }

    @Override
    public void beforeTextChanged(CharSequence arg0, int arg1, int arg2,
                                  int arg3) {
    }

    @Override
    public void onTextChanged(CharSequence userInput, int start, int before,
                              int count) {
        // One task is started for every text change, and each task that finishes with results
        // swaps the adapter.
        new loadSuggestionTask().execute(userInput.toString());
    }

    class loadSuggestionTask extends AsyncTask<String, Void, ArrayList<String>> {
        @Override
        protected ArrayList<String> doInBackground(String... userInput) {
            ArrayList<String> names = null;
            try {
                names = MyApplication.getWebHistoryDBWritableDatabase().getWebUrl(userInput[0]);
                // For example, if history gives 2 URLs, limit is 3; if the first bookmark query
                // then gives 1, limit drops to 2 for the language query.
                if (names.size() < 5) {
                    int limit = 5 - names.size();
                    ArrayList<String> temp = MyApplication.getBookmarkDBWritableDatabase().getBookmarksUrl(userInput[0], limit + "");
                    names.addAll(temp);
                    if (temp.size() < limit) {
                        limit = limit - temp.size();
                        names.addAll(MyApplication.getBookmarkDBWritableDatabase().getBookmarksUrl(userInput[0], limit + "", MyApplication.lang));
                    }
                }
            } catch (Exception e) {
                // Any failure in the three queries yields null, so onPostExecute keeps the current
                // suggestions.
                names = null;
            }
            return names;
        }

        @Override
        protected void onPostExecute(ArrayList<String> new_names) {
            // A null or empty result leaves the dropdown as it was rather than clearing it.
            if (new_names != null && new_names.size() > 0) {
                MainActivity mainActivity = ((MainActivity) context);
                mainActivity.adapter.notifyDataSetChanged();
                mainActivity.adapter = new CustomAutoCompleteViewAdapter(context,
                        R.layout.autocomplete_item, new_names);
                mainActivity.ev_address.setAdapter(mainActivity.adapter);
            }

        }
    }

    @Override
    public Filter getFilter() {
        return null;
    }
}
