/*
 * Shows the user's word note page from the server in a WebView and turns two kinds of link taps
 * into native actions. The page is loaded from the base URL plus the stored USER_ID.
 * shouldOverrideUrlLoading intercepts practice links, which fetch one related question and open
 * TestActivity in related-test mode, and add-note links, which post the word and report the
 * outcome in a dialog. The title bar return button and the hardware back key share one rule: go
 * back only from pages outside the base URL, otherwise close the activity. A shared loading dialog
 * is shown whenever a navigation reaches shouldOverrideUrlLoading, and dismissed when a page
 * finishes or a request ends.
 */
package com.dravoro.app.dreye.quiz.enterprise;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebBackForwardList;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.WindowCompat;

import com.dravoro.app.dreye.quiz.enterprise.api.Api;
import com.dravoro.app.dreye.quiz.enterprise.api.bean.AddWordNoteBean;
import com.dravoro.app.dreye.quiz.enterprise.api.bean.AddWordNoteResp;
import com.dravoro.app.dreye.quiz.enterprise.api.bean.QuestionResp;
import com.dravoro.app.dreye.quiz.enterprise.api.bean.RelatedTestBean;
import com.dravoro.app.dreye.quiz.enterprise.dialog.MyAlertDialog;
import com.blankj.utilcode.util.GsonUtils;
import com.blankj.utilcode.util.SPUtils;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class TestNewWord extends AppCompatActivity {
    WebView content_webview;
    String userInfo;
    private LoadingDialog mLoading;
    /**
     * Created at field initialization, before onCreate builds mLoading. Ordinary navigations get
     * their dialog dismissed in onPageFinished, while the two intercepted link types rely on their
     * request callbacks.
     */
    protected WebViewClient webViewClient = new WebViewClient(){
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            if (!mLoading.isShowing()) {
                mLoading.show();
            }

            // The word follows the fixed prefix; returning true stops the WebView from loading the
            // link while the request runs natively.
            if (request.getUrl().toString().startsWith("https://dicts.example/quiz/practice?w=")) {
                toRelatedTest(request.getUrl().toString());
                return true;
            } else if (request.getUrl().toString().startsWith("https://dicts.example/quiz/addnote?w=")) {
                toAddWordNote(request.getUrl().toString());
                return true;
            }

            // Other URLs go to the string overload, whose default lets the WebView load the page
            // itself.
            return super.shouldOverrideUrlLoading(view, request.getUrl().toString());
        }
        @Override
        public void onPageFinished(WebView view, String url) {
            if (mLoading != null && mLoading.isShowing()) {
                mLoading.dismiss();
            }
            super.onPageFinished(view, url);
        }

    };
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.web_dict);

        //浅色状态栏和导航栏
        WindowCompat.setDecorFitsSystemWindows(getWindow(), true);
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
                | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);

        initView();

        mLoading = new LoadingDialog(TestNewWord.this);
    }

    private void initView() {
        initTitleBar();
        initWebView();
    }

    private void initTitleBar() {
        TextView text_title = findViewById(R.id.text_title);
        // 设置文字
        text_title.setText(R.string.menu_note);

        TextView bt_return = findViewById(R.id.bt_return);
        // 添加点击事件
        bt_return.setOnClickListener(v -> {
            // Goes back one page only when the current entry is not under the base URL. On the
            // server-hosted note page, or at the first history entry, the activity closes instead.
            if (content_webview.canGoBack()) {
                WebBackForwardList webBackForwardList = content_webview.copyBackForwardList();
                if (webBackForwardList.getCurrentIndex() > 0) {
                    String historyUrl = webBackForwardList.getItemAtIndex(webBackForwardList.getCurrentIndex()).getUrl();
                    if (!historyUrl.startsWith(ConstValue.getBaseUrl())) {
                        content_webview.goBack();
                    } else {
                        finish();
                    }
                } else {
                    finish();
                }

            } else {
                finish();
            }
        });
    }
    private void initWebView() {
        content_webview = findViewById(R.id.wv_content);
        content_webview.getSettings().setJavaScriptEnabled(true);
        // Wide viewport with overview mode fits the page width to the screen, and zoom is allowed
        // on top of that.
        content_webview.getSettings().setUseWideViewPort(true);
        content_webview.getSettings().setLoadWithOverviewMode(true);
        content_webview.getSettings().setSupportZoom(true);

        content_webview.setWebViewClient(webViewClient);
        //加载页面
        userInfo = SPUtils.getInstance().getString("USER_ID");
        // Page address is the base URL, the fixed note path and the USER_ID stored at login,
        // joined without separators beyond those in the path.
        content_webview.loadUrl(ConstValue.getBaseUrl() + "api/v1/dictionary/word_note/user/" + userInfo);
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dismissed here so the dialog window does not outlive the activity.
        if (mLoading != null && mLoading.isShowing()) {
            mLoading.dismiss();
        }
    }
    private void toTest() {
        // RELATED_TEST_MODE is set, and GetRelatedTestQuestions has already stored the questions
        // in TestAPP, before TestActivity starts.
        ConstValue.setExamMode(ConstValue.RELATED_TEST_MODE);
        Intent intent = new Intent();
        intent.setClass(this, TestActivity.class);
        startActivity(intent);
    }

    /**
     * Asks the server for one question related to the word (count 1). Only a response with at
     * least one question opens the test; otherwise the dialog is dismissed with no message.
     */
    private void GetRelatedTestQuestions(String word) {
        RelatedTestBean relatedTestBean = new RelatedTestBean();
        relatedTestBean.setWord(word);
        relatedTestBean.setCount(1);

        //生成对应的JSON数据
        JsonParser parser = new JsonParser();  //创建JSON解析器
        JsonObject object = parser.parse(GsonUtils.toJson(relatedTestBean)).getAsJsonObject();  //创建JsonObject对象

        Call<QuestionResp> call = Api.call().GetRelatedTest(object);
        call.enqueue(new Callback<QuestionResp>() {

            @Override
            public void onResponse(@NonNull Call<QuestionResp> call, @NonNull Response<QuestionResp> response) {

                if (response.isSuccessful() && response.body() != null) {
                    TestAPP.setTestData(response.body());

                    if (TestAPP.getTestData().getData().getQuestionCount() > 0) {
                        if (mLoading != null && mLoading.isShowing()) {
                            mLoading.dismiss();
                        }
                        toTest();
                    } else {
                        if (mLoading != null && mLoading.isShowing()) {
                            mLoading.dismiss();
                        }
                    }


                } else {
                    if (mLoading != null && mLoading.isShowing()) {
                        mLoading.dismiss();
                    }
                }
            }

            @Override
            public void onFailure(@NonNull Call<QuestionResp> call, @NonNull Throwable t) {
                if (mLoading != null && mLoading.isShowing()) {
                    mLoading.dismiss();
                }
            }
        });
    }

    private void toRelatedTest(String url) {
        // 38 is the length of the practice-link prefix matched in shouldOverrideUrlLoading, so the
        // rest is the encoded word. For example, a tail of caf%C3%A9 decodes to café.
        String word = url.substring(38);

        try {
            // Decoding also turns '+' into a space; if the charset is rejected, the encoded text
            // is kept as is.
            word = URLDecoder.decode(word, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        GetRelatedTestQuestions(word);
    }

    private void toAddWordNote(String url) {
        // 37 is the length of the add-note prefix, one shorter than the practice prefix because
        // "addnote" has one letter fewer than "practice".
        String word = url.substring(37);

        try {
            word = URLDecoder.decode(word, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        addToWordNote(word);
    }
    private void addToWordNote(String word) {
        AddWordNoteBean addWordNoteBean = new AddWordNoteBean();
        addWordNoteBean.setWord(word);

        //生成对应的JSON数据
        JsonParser parser = new JsonParser();  //创建JSON解析器
        JsonObject object = parser.parse(GsonUtils.toJson(addWordNoteBean)).getAsJsonObject();  //创建JsonObject对象
        Call<AddWordNoteResp> call = Api.call().AddWordNote(object);
        call.enqueue(new Callback<AddWordNoteResp>() {

            @Override
            public void onResponse(@NonNull Call<AddWordNoteResp> call, @NonNull Response<AddWordNoteResp> response) {
                if (response.isSuccessful() && response.body() != null) {
                    if (mLoading != null && mLoading.isShowing()) {
                        mLoading.dismiss();
                    }

                    // An empty status selects the success message in toDisplayDialog.
                    toDisplayDialog("");

                } else {
                    if (mLoading != null && mLoading.isShowing()) {
                        mLoading.dismiss();
                    }
                    // Only a 403 with a body shows a dialog; other failed responses just close the
                    // progress dialog. A 403 body that cannot be read or parsed passes null, which
                    // shows the generic failure text.
                    if (response.code() == 403 && response.errorBody() != null) {
                        String jsonData = null;
                        AddWordNoteResp addWordNoteResp = null;
                        try {
                            jsonData = response.errorBody().string();
                            addWordNoteResp = GsonUtils.fromJson(jsonData, AddWordNoteResp.class);
                        } catch (IOException | JsonParseException e) {
                            e.printStackTrace();
                        }

                        toDisplayDialog(addWordNoteResp == null ? null : addWordNoteResp.getStatus());
                    }
                }
            }

            @Override
            public void onFailure(@NonNull Call<AddWordNoteResp> call, @NonNull Throwable t) {
                if (mLoading != null && mLoading.isShowing()) {
                    mLoading.dismiss();
                }
            }
        });
    }

    /**
     * Status "" means success and "FA1011" means the word is already noted; anything else, null
     * included, gives the generic failure. The constant-first equals calls let a null status fall
     * through to that last case.
     */
    private void toDisplayDialog(String status) {
        String errMsg = getString(R.string.add_word_note_OK);
        if ("FA1011".equals(status)) {
            errMsg = getString(R.string.add_word_duplicate);
        } else if (!"".equals(status)) {
            errMsg = "add word note fail!";
        }
        new MyAlertDialog(this)
                .init()
                .setMsg(errMsg)
                .setNegativeButton(getString(R.string.button_ok), v -> {})
                .show();
    }
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Same back rule as the title bar button. The key is always consumed, so the default back
        // handling never runs.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            // 判断是否有上一个页面
            if (content_webview.canGoBack()) {
                WebBackForwardList webBackForwardList = content_webview.copyBackForwardList();
                if (webBackForwardList.getCurrentIndex() > 0) {
                    String historyUrl = webBackForwardList.getItemAtIndex(webBackForwardList.getCurrentIndex()).getUrl();
                    if (!historyUrl.startsWith(ConstValue.getBaseUrl())) {
                        content_webview.goBack();
                    } else {
                        finish();
                    }
                } else {
                    finish();
                }

            } else {
                finish();
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
