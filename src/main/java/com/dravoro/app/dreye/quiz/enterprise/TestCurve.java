/*
 * Shows the user's answering statistics and a curve page. onCreate wires the back button, loads a
 * server page into the WebView for the stored USER_ID and starts an asynchronous statistics
 * request. Only a successful reply fills the fields and calls initView, which writes them into
 * text views and two progress views. On failure or an empty body the views keep their layout
 * contents.
 */
package com.dravoro.app.dreye.quiz.enterprise;

import android.animation.ValueAnimator;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.WindowCompat;

import com.dravoro.app.dreye.quiz.enterprise.api.Api;
import com.dravoro.app.dreye.quiz.enterprise.api.bean.UserStatistics;
import com.blankj.utilcode.util.SPUtils;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class TestCurve extends AppCompatActivity {
    /**
     * The two rates are scaled by 100 for the progress views, so 0.857 becomes 85 after int
     * truncation.
     */
    private double mAnswerRate;
    private double mCorrectRate;
    private int mDateCount;
    private int mAverageTime;
    /**
     * Holds the server total until the callback divides it by 3600 and rounds it to two decimals.
     */
    private double mTotalTime;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.test_curve);
        WindowCompat.setDecorFitsSystemWindows(getWindow(), true);
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
        initTitleBar();
        initWebView();
        toGetStatistics();
    }

    private void toGetStatistics(){
        Call<UserStatistics> call = Api.call().getUserStatistics(SPUtils.getInstance().getString("USER_ID"));
        call.enqueue(new Callback<UserStatistics>() {
            @Override
            public void onResponse(Call<UserStatistics> call, Response<UserStatistics> response) {
                if(response.isSuccessful() && response.body() != null) {
                    UserStatistics statistics = response.body();
                    mAnswerRate = statistics.getData().getAnswerRate();
                    mCorrectRate = statistics.getData().getCorrectRate();
                    mDateCount = statistics.getData().getDateCount();
                    mAverageTime = statistics.getData().getAverageAnswerTime();
                    mTotalTime = statistics.getData().getTotal_answer_time();

                    // Fixed '.' separator so parseDouble accepts the formatted text in every locale
                    DecimalFormat df = new DecimalFormat("#.00", DecimalFormatSymbols.getInstance(Locale.US));
                    // For example, 9000 gives 2.5, which formats as "2.50" and parses back to 2.5.
                    // A value of 100 gives 0.0277…, which formats as ".03" because the pattern has
                    // no leading zero, and parseDouble still reads that as 0.03.
                    mTotalTime = Double.parseDouble(df.format(mTotalTime / 3600));
                    // Views are written only here, after every field has been assigned from the
                    // reply.
                    initView();
                }
            }

            @Override
            public void onFailure(Call<UserStatistics> call, Throwable t) {

            }
        });
    }

    private void initView(){
        TextView days = findViewById(R.id.quize_days);
        // Appending "" makes a String, because setText with a bare int would be taken as a
        // resource id.
        days.setText(mDateCount + "");
        initProgresser();
        TextView average = findViewById(R.id.text_average);
        average.setText(mAverageTime + "");

        TextView total = findViewById(R.id.text_total);
        // The double is shown through Double.toString, so 2.5 displays as "2.5", not "2.50".
        total.setText(mTotalTime + "");
    }

    private void initTitleBar(){
        TextView bt = findViewById(R.id.bt_return);
        bt.setOnClickListener(view -> { finish();});
    }

    private void initWebView(){
        WebView web = findViewById(R.id.curve_webview);

        WebSettings webSettings = web.getSettings();
        //启用JavaScript支持
        webSettings.setJavaScriptEnabled(true);
        //将图片调整到适合WebView的大小
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);
        //支持缩放
        webSettings.setSupportZoom(true);
        web.setWebViewClient(webViewClient);
        // The page path ends with the same stored USER_ID that the statistics request uses.
        web.loadUrl(ConstValue.getBaseUrl() + "api/v1/exercise/curve_fit/curve_type/6/user/" + SPUtils.getInstance().getString("USER_ID"));
    }

    private void initProgresser(){
        MyProgressView progressBar = findViewById(R.id.answer_rate_processer);
        progressBar.setProgress((int)(mAnswerRate * 100));
        MyProgressView progressBar2 = findViewById(R.id.correct_rate_processer);
        // Only the second view is recoloured, and its ring and text both take the title blue.
        progressBar2.setOutsideColor(ColorHelper.getColor(this, R.color.title_text_blue));
        progressBar2.setProgressTextColor(ColorHelper.getColor(this,R.color.title_text_blue));
        progressBar2.setProgress((int)(mCorrectRate * 100));
    }

    protected WebViewClient webViewClient = new WebViewClient() {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            String url = request.getUrl().toString();
            // Delegates to the String overload, whose default returns false, so the WebView loads
            // the link itself.
            return shouldOverrideUrlLoading(view, url);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * 设置带动画效果的进度
     *
     * @param progressBar 设置进度的ProgressBar控件
     * @param from        开始值
     * @param to          结束值
     */
    public void setMyProgress(final ProgressBar progressBar, int from, int to) {
        // Animates from one value to the other over 800 ms, and each frame's integer value is
        // written to the bar.
        ValueAnimator valueAnimator = ValueAnimator.ofInt(from, to).setDuration(800);
        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                progressBar.setProgress((Integer) valueAnimator.getAnimatedValue());
            }
        });
        valueAnimator.start();
    }
}
