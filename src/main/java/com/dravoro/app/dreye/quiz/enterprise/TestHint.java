/*
 * Pre-test screen: it reads TEST_TYPE from the intent and fills the title, duration and hint for
 * one of three exam kinds. Start either fetches speech data and then opens TestSpeech, or sets
 * exam mode and opens TestActivity directly. The ten-minute and normal kinds read test data that
 * TestAPP must already hold.
 */
package com.dravoro.app.dreye.quiz.enterprise;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.WindowCompat;

import com.dravoro.app.dreye.quiz.enterprise.api.Api;
import com.dravoro.app.dreye.quiz.enterprise.api.bean.QuestionResp;
import com.dravoro.app.dreye.quiz.enterprise.api.bean.SpeechBean;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class TestHint extends AppCompatActivity {
    /**
     * These values are matched against the TEST_TYPE extra. Any other value, including the default
     * 0, matches no branch, so the views keep their layout text.
     */
    public static int EXAM_SPEAK = 1;
    public static int EXAM_TEN_MIN = 3;
    public static int EXAM_NORMAL = 4;
    private int mTestType;
    private LoadingDialog mLoading;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.test_hint);
        WindowCompat.setDecorFitsSystemWindows(getWindow(), true);
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
        mTestType = getIntent().getIntExtra("TEST_TYPE", 0);
        initView();
    }

    private void initView(){
        TextView bt = findViewById(R.id.bt_return);
        bt.setOnClickListener(view -> { finish();});

        RelativeLayout layoutTime = findViewById(R.id.layout_time);
        TextView txtMinute = findViewById(R.id.time_minute);
        TextView title = findViewById(R.id.text_title);
        TextView txtHint = findViewById(R.id.text_hint);

        if(mTestType == TestHint.EXAM_SPEAK){
            layoutTime.setVisibility(View.INVISIBLE);
            title.setText(R.string.test_speak);
            txtHint.setText(R.string.hint_speak_test);
        }else if(mTestType == TestHint.EXAM_TEN_MIN){
            title.setText(R.string.test_ten_minute);
            txtMinute.setText("10" + getString(R.string.time_minute));
            // Only the first exercise is checked to pick the listening or reading hint, so the
            // exercise list must not be empty here.
            QuestionResp.DataBean.ExerciseDataBean data = TestAPP.getTestData().getData().getExerciseData().get(0);
            if(data.getTypeId() == ConstValue.QUESTIONS_COMMON_LISTEN){
                txtHint.setText(R.string.hint_listen_test);
            }else{
                txtHint.setText(R.string.hint_read_test);
            }
        }else if(mTestType == TestHint.EXAM_NORMAL){
            // Of the three kinds, only the normal exam sets the global exam type on this screen.
            ConstValue.setExamType(ConstValue.EXAM_TYPE_TEST);
            // Integer division drops seconds, so 1530 shows as 25 minutes.
            int minute = TestAPP.getTestData().getData().getTimeRequired() / 60;
            title.setText(R.string.test_normal);
            txtMinute.setText(minute + getString(R.string.time_minute));
            txtHint.setText(R.string.hint_normal_test);
        }

        Button bt_start = findViewById(R.id.go_test);
        bt_start.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The speech test must fetch its data first, while other types start directly.
                if(mTestType == TestHint.EXAM_SPEAK){
                    mLoading = new LoadingDialog(TestHint.this);
                    if (!mLoading.isShowing()) {
                        mLoading.show();
                    }
                    getSpeechData();
                }else {
                    goTest();
                }
            }
        });
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Success in getSpeechData opens TestSpeech without dismissing the dialog, so it is closed
        // here.
        if(mLoading != null && mLoading.isShowing()){
            mLoading.dismiss();
        }
    }

    private void goTest(){
        // The mode is set before TestActivity starts, so that screen sees EXAM_MODE.
        ConstValue.setExamMode(ConstValue.EXAM_MODE);
        Intent intent = new Intent(this, TestActivity.class);
        startActivity(intent);
    }

    private void goSpeechTest(){
        Intent intent = new Intent(this, TestSpeech.class);
        startActivity(intent);
    }

    private void getSpeechData(){
        Call<SpeechBean> call = Api.call().getSpeechData();
        call.enqueue(new Callback<SpeechBean>() {
            @Override
            public void onResponse(Call<SpeechBean> call, Response<SpeechBean> response) {
                if(response.isSuccessful() && response.body() != null) {
                    // The speech data is stored globally before TestSpeech opens.
                    TestAPP.setSpeechData(response.body());
                    goSpeechTest();
                } else if(mLoading != null && mLoading.isShowing()){
                    mLoading.dismiss();
                }
            }

            @Override
            public void onFailure(Call<SpeechBean> call, Throwable t) {
                if(mLoading != null && mLoading.isShowing()){
                    mLoading.dismiss();
                }
            }
        });
    }
}
