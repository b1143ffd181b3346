/*
 * Shows a dictionary web page for a keyword passed in the launching Intent and turns two kinds of
 * in-page links into app actions. A link starting with the related-test prefix requests one
 * related question; when the reply holds any, it is stored in TestAPP and TestActivity opens in
 * related-test mode. A link with the add-note prefix posts the word to the word-note API and
 * reports the outcome in a dialog. Both paths show the loading dialog before the request and
 * dismiss it on every response or failure, and onDestroy dismisses it if it is still showing.
 */
package com.dravoro.app.dreye.quiz.enterprise;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.WindowCompat;

import com.dravoro.app.dreye.quiz.enterprise.api.Api;
import com.dravoro.app.dreye.quiz.enterprise.api.bean.AddWordNoteBean;
import com.dravoro.app.dreye.quiz.enterprise.api.bean.AddWordNoteResp;
import com.dravoro.app.dreye.quiz.enterprise.api.bean.QuestionResp;
import com.dravoro.app.dreye.quiz.enterprise.api.bean.RelatedTestBean;
import com.dravoro.app.dreye.quiz.enterprise.dialog.MyAlertDialog;
import com.blankj.utilcode.util.GsonUtils;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class DictContent extends AppCompatActivity {
 /**
  * Placeholder that onCreate replaces with the "KEYWORD" extra before the page URL is built from
  * it.
  */
 private String mKeyword = "test";
        /**
         * Loading dialog that is shown when an intercepted link starts a request and dismissed
         * from each request callback.
         */
        private LoadingDialog mLoading;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.web_dict);
            // Keeps content laid out inside the system bars rather than behind them.
            WindowCompat.setDecorFitsSystemWindows(getWindow(), true);

            // The light status bar and navigation bar flags make the system bar icons draw in dark
            // colors.
            int decorViewFlags = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
            getWindow().getDecorView().setSystemUiVisibility(decorViewFlags);
            // Read before initView, which builds the page URL from it.
            mKeyword = getIntent().getStringExtra("KEYWORD");
            initView();
            mLoading = new LoadingDialog(this);
        }

        private void initView(){
            initTitleBar();
            initWebView();
        }

        private void initTitleBar(){
            TextView bttReturn = findViewById(R.id.bt_return);
            bttReturn.setOnClickListener(v -> DictContent.this.finish());

        }

        private void initWebView(){
            WebView wvContent = findViewById(R.id.wv_content);
            // JavaScript is on for the dictionary page; wide viewport and overview mode fit the
            // page to the screen width, and zoom is allowed.
            wvContent.getSettings().setJavaScriptEnabled(true);
            wvContent.getSettings().setUseWideViewPort(true);
            wvContent.getSettings().setLoadWithOverviewMode(true);
            wvContent.getSettings().setSupportZoom(true);
            wvContent.setWebViewClient(webViewClient);
            // The keyword is appended raw, so "apple" loads SEARCH_URL followed by apple.
            wvContent.loadUrl(ConstValue.SEARCH_URL + mKeyword);
        }

        protected WebViewClient webViewClient = new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);

            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // Checks the related-test prefix first, then the add-note prefix. A match shows
                // the loading dialog, starts the request and returns true so the WebView doesn't
                // navigate there.
                if(request.getUrl().toString().startsWith(ConstValue.RELATED_TEST_URL)){
                    if (!mLoading.isShowing()) {
                        mLoading.show();
                    }
                    toRelatedTest(request.getUrl().toString());
                    return true;
                }else if(request.getUrl().toString().startsWith(ConstValue.ADD_NOTE_URL)){
                    if (!mLoading.isShowing()) {
                        mLoading.show();
                    }
                    toAddWordNote(request.getUrl().toString());
                    return true;
                }
                // Other URLs go to the String overload, which the WebViewClient base answers with
                // false, so the WebView loads them itself.
                return  shouldOverrideUrlLoading(view, request.getUrl().toString());
            }
        };

        @Override
        protected void onDestroy() {
            super.onDestroy();
            // Dismisses a loading dialog that is still visible so it isn't left showing for a
            // destroyed activity.
            if(mLoading!=null){
                if(mLoading.isShowing()){
                    mLoading.dismiss();
                }
            }
        }

        private void toTest(){
            // Depends only on shared state, the question data placed in TestAPP and the mode set
            // here, because the Intent carries no extras.
            ConstValue.setExamMode(ConstValue.RELATED_TEST_MODE);
            Intent intent = new Intent(DictContent.this, TestActivity.class);
            startActivity(intent);
        }

        private void GetRelatedTestQuestions(String keyword){
            RelatedTestBean body = new RelatedTestBean();
            body.setWord(keyword);
            // Asks for a single question for the word; the bean is converted to a Gson JsonObject
            // for the call.
            body.setCount(1);
            JsonObject jsonObject = new JsonParser().parse(GsonUtils.toJson(body)).getAsJsonObject();
            Api.call().GetRelatedTest(jsonObject).enqueue(new Callback<QuestionResp>() {
                @Override
                public void onResponse(Call<QuestionResp> call, Response<QuestionResp> response) {
                    if(response.isSuccessful()&&response.body()!=null){
                        // The response is stored globally before its question count is checked, so
                        // a count of 0 leaves the data stored but opens nothing.
                        TestAPP.setTestData(response.body());
                        if(TestAPP.getTestData().getData().getQuestionCount()>0){
                            if(mLoading!=null){
                                if(mLoading.isShowing()){
                                    mLoading.dismiss();
                                }
                            }
                            toTest();
                        }else{
                            if(mLoading!=null){
                                if(mLoading.isShowing()){
                                    mLoading.dismiss();
                                }
                            }
                        }
                    }else {
                        if(mLoading!=null){
                            if(mLoading.isShowing()){
                                mLoading.dismiss();
                            }
                        }
                    }
                }

                @Override
                public void onFailure(Call<QuestionResp> call, Throwable t) {
                    if(mLoading!=null){
                        if(mLoading.isShowing()){
                            mLoading.dismiss();
                        }
                    }
                }
            });
        }

        // strips the RELATED_TEST_URL prefix
        private void toRelatedTest(String url){
            // 38 is the length of RELATED_TEST_URL, so what remains is the encoded word;
            // "...practice?w=ice%20cream" decodes to "ice cream". This number has to follow any
            // change to that constant.
            String temp = url.substring(38);
            try {
                temp = URLDecoder.decode(temp, "UTF-8");
            } catch (UnsupportedEncodingException e){
                e.printStackTrace();
            }
            GetRelatedTestQuestions(temp);
        }

        // strips the ADD_NOTE_URL prefix
        private void toAddWordNote(String url){
            // 37 is the length of ADD_NOTE_URL; the remainder is URL-decoded as UTF-8 before it is
            // sent.
            String temp = url.substring(37);
            try {
                temp = URLDecoder.decode(temp, "UTF-8");
            } catch (UnsupportedEncodingException e){
                e.printStackTrace();
            }
            addToWordNote(temp);
        }

        private void addToWordNote(String keyword){
            AddWordNoteBean body = new AddWordNoteBean();
            body.setWord(keyword);
            JsonObject jsonObject = new JsonParser().parse(GsonUtils.toJson(body)).getAsJsonObject();
            Api.call().AddWordNote(jsonObject).enqueue(new Callback<AddWordNoteResp>() {
                @Override
                public void onResponse(Call<AddWordNoteResp> call, Response<AddWordNoteResp> response) {
                    if(response.isSuccessful()&&response.body()!=null){
                        if(mLoading!=null){
                            if(mLoading.isShowing()){
                                mLoading.dismiss();
                            }
                        }
                        // Passing "" makes toDisplayDialog pick the word-added message.
                        toDisplayDialog("");
                    }else {
                        if(mLoading!=null){
                            if(mLoading.isShowing()){
                                mLoading.dismiss();
                            }
                        }
                        // Only a 403 shows a dialog. Its error body is parsed for a status code,
                        // and a body that can't be read or parsed passes null, which shows the
                        // failure text. Other error codes, and onFailure, just dismiss the loading
                        // dialog.
                        if(response.code() == 403){
                            if(response.errorBody() != null){
                                String str = null;
                                AddWordNoteResp addWordNoteResp = null;
                                try {
                                    str = response.errorBody().string();
                                    addWordNoteResp = GsonUtils.fromJson(str, AddWordNoteResp.class);
                                } catch (IOException | JsonParseException e) {
                                    e.printStackTrace();
                                }
                                toDisplayDialog(addWordNoteResp == null ? null : addWordNoteResp.getStatus());
                            }
                        }
                    }
                }

                @Override
                public void onFailure(Call<AddWordNoteResp> call, Throwable t) {
                    if(mLoading!=null){
                        if(mLoading.isShowing()){
                            mLoading.dismiss();
                        }
                    }
                }
            });

        }

        private void toDisplayDialog(String code){
            String msg = "";
            // Status "FA1011" selects the duplicate-word message, "" the added message, and any
            // other code the failure.
            if("FA1011".equals(code)){
                msg = getString(R.string.add_word_duplicate);
            }else if("".equals(code)){
                msg = getString(R.string.add_word_note_OK);
            }else{
                msg = "add word note fail!";
            }
            // The dialog has only an OK button, whose handler does nothing itself.
            MyAlertDialog dialog = new MyAlertDialog(this)
                    .init()
                    .setMsg(msg)
                    .setNegativeButton(getString(R.string.button_ok), v -> {
                    });
            dialog.show();
        }
}
