/*
 * Shows a bottom-anchored dialog whose WebView loads a given URL, and lets pages in it add a word
 * to the user's word notes. Links that start with ADD_NOTE_URL are caught before navigation. The
 * word is cut from the link, URL-decoded and posted to the word-note API, and the outcome is shown
 * in an alert. When the dialog closes, it runs searchMessageClose() in the WebView passed to the
 * constructor, so that page can react.
 */
package com.dravoro.app.dreye.quiz.enterprise;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.dravoro.app.dreye.quiz.enterprise.api.Api;
import com.dravoro.app.dreye.quiz.enterprise.api.bean.AddWordNoteBean;
import com.dravoro.app.dreye.quiz.enterprise.api.bean.AddWordNoteResp;
import com.dravoro.app.dreye.quiz.enterprise.dialog.MyAlertDialog;
import com.blankj.utilcode.util.GsonUtils;
import com.blankj.utilcode.util.StringUtils;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class BottomDialog {

    private String mUrl;
    private Context mContext;
    /**
     * Host page's WebView, told through JavaScript when the dialog is dismissed.
     */
    private WebView mContextWV;
    /**
     * The dialog's own WebView, replaced each time the dialog is shown.
     */
    private WebView mCurrentWebView;
    protected WebViewClient SearchDictWebViewClient = new WebViewClient() {
        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // Returning true keeps the WebView from loading the note link; all other links go to
            // the superclass's String overload.
            if(request.getUrl().toString().startsWith(ConstValue.ADD_NOTE_URL) ) {
                  toAddWordNote(request.getUrl().toString());
                  return true;
                }
            else
                return super.shouldOverrideUrlLoading(view, request.getUrl().toString());
        }
    };

    public BottomDialog(Context context,String url,WebView webView) {
        this.mContext = context;
        this.mUrl = url;
        this.mContextWV = webView;
    }

    /**
     * Builds a new dialog and WebView on every call; the host page is notified on dismissal
     * whatever closed the dialog.
     */
    public void onShowDialog(){

        final Dialog bottomDialog = new Dialog(mContext, R.style.BottomDialog);
        bottomDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                mContextWV.evaluateJavascript("javascript:searchMessageClose()", new ValueCallback<String>() {
                    @Override
                    public void onReceiveValue(String value) {
                    }
                });
            }
        });

        View contentView = LayoutInflater.from(mContext).inflate(R.layout.dialog_searchdict, null);
        mCurrentWebView = contentView.findViewById(R.id.wv_searchcontent);
        mCurrentWebView.getSettings().setJavaScriptEnabled(true);
        mCurrentWebView.getSettings().setUseWideViewPort(true);
        mCurrentWebView.getSettings().setLoadWithOverviewMode(true);
        mCurrentWebView.getSettings().setSupportZoom(true);
        mCurrentWebView.setWebViewClient(SearchDictWebViewClient);
        mCurrentWebView.loadUrl(mUrl);

        bottomDialog.setContentView(contentView);
        // Layout params exist only once setContentView has attached the view, so this must follow
        // it. The width is the screen width less 16dp and the bottom margin is 8dp, both converted
        // to pixels by DensityUtil.dp2px.
        ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) contentView.getLayoutParams();
        layoutParams.width = mContext.getResources().getDisplayMetrics().widthPixels - DensityUtil.dp2px(mContext, 16f);
        layoutParams.bottomMargin = DensityUtil.dp2px(mContext, 8f);
        contentView.setLayoutParams(layoutParams);
        bottomDialog.getWindow().setGravity(Gravity.BOTTOM);
        bottomDialog.getWindow().setWindowAnimations(R.style.BottomDialog_Animation);
        bottomDialog.show();
    }

    // 取出網址中 "w=" 之後的單字
    private void toAddWordNote(final String url) {
        // Drops the first 37 characters of the link and URL-decodes the rest; if decoding throws,
        // the undecoded text is posted.
        String wordFromURL = url.substring(37);
        try {
            wordFromURL = URLDecoder.decode(wordFromURL,"UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        addToWordNote(wordFromURL);
    }

    /**
     * A success passes an empty status, which shows the added message. A 403 body's status picks
     * the message, and an unreadable body gives null, which shows the failure text. Other
     * non-success codes show nothing, and a network failure only shows a toast.
     */
    private void addToWordNote(String word) {
        AddWordNoteBean addWordNoteBean = new AddWordNoteBean();
        addWordNoteBean.setWord(word);
        Api.call().AddWordNote(new JsonParser().parse(GsonUtils.toJson(addWordNoteBean)).getAsJsonObject()).enqueue(new Callback<AddWordNoteResp>() {
            @Override
            public void onResponse(Call<AddWordNoteResp> call, Response<AddWordNoteResp> response) {
                if (response.isSuccessful() && response.body() != null) {
                    toDisplayDialog("");
                } else {
                    if(response.code() == 403 && response.errorBody() != null) {
                        String strResponse = null;
                        AddWordNoteResp infoResult = null;
                        try {
                            strResponse = response.errorBody().string();
                            infoResult = GsonUtils.fromJson(strResponse, AddWordNoteResp.class);
                        } catch (IOException | JsonParseException e) {
                            e.printStackTrace();
                        }
                        toDisplayDialog(infoResult == null ? null : infoResult.getStatus());
                    }
                }
            }

            @Override
            public void onFailure(Call<AddWordNoteResp> call, Throwable t) {
                Toast.makeText(mContext, "add word note fail!", Toast.LENGTH_SHORT).show();
            }
        });

    }

    /**
     * Every call ends in a dismiss-only alert carrying the chosen message.
     */
    private void toDisplayDialog(String errorNo) {
        String msg = "";
        // An empty status is the success; FA1011 is a duplicate; any other status is a refusal.
        if("FA1011".equals(errorNo))  // 重複加入單字
            msg = StringUtils.getString(R.string.add_word_duplicate);
        else if("".equals(errorNo))
            msg = StringUtils.getString(R.string.add_word_note_OK);
        else
            msg = "add word note fail!";
        new MyAlertDialog(mContext)
                .init()
                .setMsg(msg)
                .setNegativeButton(StringUtils.getString(R.string.button_ok), v -> {
                })
                .show();

    }

}
