/*
 * Shows a speech result screen: the total score string and a list of per-word scores, both read
 * from string extras of the launching Intent. onCreate reads the extras and parses the word data
 * into a JSONArray. It then calls initView, which fills mListScore through initWordScore before
 * building the adapter, so the list is complete before the ListView first draws. initWordScore
 * reads one of two JSON layouts, chosen by TestSpeechValue.isUseNewWebsocket(). A parse error is
 * only printed, so the list may stay empty or be partly filled.
 */
package com.dravoro.app.dreye.quiz.enterprise;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.WindowCompat;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class SpeechScoreDetails extends AppCompatActivity {

    private ListView mListView;
    private String mTotalScore;
    private JSONArray mWordsScore;
    /**
     * Filled once by initWordScore and handed to WordScoreAdapter as its backing list.
     */
    private List<WordScore> mListScore = new ArrayList<>();
    private WordScoreAdapter mListAdapter = null;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.speech_score_details);
        WindowCompat.setDecorFitsSystemWindows(getWindow(), true);
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
        initTitleBar();
        mTotalScore = getIntent().getStringExtra("TOTAL_SCORE");
        try {
            // On a JSONException mWordsScore stays null, and the loop guards in initWordScore then
            // treat it as an empty list.
            mWordsScore = new JSONArray(getIntent().getStringExtra("WORDS_SCORE"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Must run after both fields are set, because initView reads mTotalScore and mWordsScore.
        initView();
    }

    private void initTitleBar() {
        TextView bt_return = findViewById(R.id.bt_return);
        bt_return.setOnClickListener(view -> finish());
    }

    private void initView() {
        TextView textScore = findViewById(R.id.text_score);
        textScore.setText(mTotalScore);
        try {
            // A JSONException here stops parsing at the bad entry, but the words already added are
            // still shown.
            initWordScore();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The adapter wraps the same list object that was just filled, so nothing is copied.
        mListAdapter = new WordScoreAdapter(SpeechScoreDetails.this, mListScore);
        mListView = findViewById(R.id.list_word_score);
        mListView.setAdapter(mListAdapter);
    }

    private void initWordScore() throws JSONException {
        if (TestSpeechValue.isUseNewWebsocket()) {
            // In this layout each entry is [word, score] and both values must be JSON strings,
            // because the casts below require it.
            for (int i = 0; mWordsScore != null && i < mWordsScore.length(); i++) {
                JSONArray arr = mWordsScore.getJSONArray(i);
                String word = (String) arr.get(0);
                String score = (String) arr.get(1);
                WordScore wordScore = new WordScore(word, score);
                mListScore.add(wordScore);
            }
        }
        else {
            // the last entry of each word's score list holds its final score
            for (int i = 0; mWordsScore != null && i < mWordsScore.length(); i++) {
                JSONArray arr = mWordsScore.getJSONArray(i);
                String word = (String) arr.get(0);
                JSONArray arr1 = (JSONArray) arr.get(1);
                JSONArray arr2 = arr1.getJSONArray(arr1.length() - 1);
                // Going through toString accepts the score whether the JSON holds it as a number
                // or as a string.
                double sco = Double.parseDouble(arr2.get(1).toString());
                // The pattern keeps exactly one fractional digit and allows no integer digit:
                // 87.46 becomes "87.5", and 0.5 becomes ".5".
                String score = (new DecimalFormat(".0")).format(sco);
                WordScore wordScore = new WordScore(word, score);
                mListScore.add(wordScore);
            }
        }
    }

    /**
     * Builds one row per WordScore and reads positions straight from the list passed to the
     * constructor.
     */
    public class WordScoreAdapter extends ArrayAdapter<WordScore> {
        private List<WordScore> listScore;

        public WordScoreAdapter(Context context, List<WordScore> list) {
            super(context, 0, list);
            listScore = list;
        }

        public WordScore getItem(int i) {
            return listScore.get(i);
        }

        public View getView(int i, View view, ViewGroup viewGroup) {
            WordScore wordScore = getItem(i);
            // Inflates a fresh row on every call and ignores the recycled view passed in.
            view = LayoutInflater.from(getContext()).inflate(R.layout.score_details_item, viewGroup, false);
            TextView texWord = view.findViewById(R.id.item_word);
            TextView texWordScore = view.findViewById(R.id.item_word_score);
            // Words are shown in lower case, while the score string is shown exactly as stored.
            texWord.setText(wordScore.getWord().toLowerCase());
            texWordScore.setText(wordScore.getWordScore());
            return view;
        }
    }

    /**
     * Pairs a word with its score, which is already formatted as display text.
     */
    public class WordScore {
        private String word;
        private String wordScore;

        public WordScore(String word, String wordScore) {
            this.word = word;
            this.wordScore = wordScore;
        }

        public String getWord() {
            return word;
        }

        public String getWordScore() {
            return wordScore;
        }
    }
}
