/*
 * Shows the answer sheet for a quiz in progress: a grid of question numbers colored by answer
 * state, with done, not-done and marked-for-check counts taken from the shared record list.
 * Tapping a cell returns the chosen position to the caller. The title-bar submit button builds an
 * upload payload from the test data and records and posts it. A timer broadcast starts a
 * five-second alert whose countdown does the same. A successful upload opens the report screen in
 * a fresh task. The counts filled by analyzeRecordList feed both the views and the payload, so
 * they must be computed before either is built.
 */
package com.dravoro.app.dreye.quiz.enterprise;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.WindowCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dravoro.app.dreye.quiz.enterprise.api.Api;
import com.dravoro.app.dreye.quiz.enterprise.api.bean.AddWordNoteResp;
import com.dravoro.app.dreye.quiz.enterprise.api.bean.BaseResp;
import com.dravoro.app.dreye.quiz.enterprise.api.bean.QuestionResp;
import com.dravoro.app.dreye.quiz.enterprise.api.bean.RecordBean;
import com.dravoro.app.dreye.quiz.enterprise.api.bean.UploadBean;
import com.dravoro.app.dreye.quiz.enterprise.dialog.MyAlertDialog;
import com.blankj.utilcode.util.GsonUtils;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Formatter;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class AnswerSheet extends AppCompatActivity {

    /**
     * Number of questions on the sheet, read from the TEST_SUM extra with 10 as default; the
     * counting loop, the grid and the answer rate all assume the record list holds at least this
     * many entries and that it is not zero.
     */
    private int mTestSum;
    private int mDoneSum;
    private int mNotDoneSum;
    private int mNeedCheckSum;
    private int mCorrectSum;
    private int mCheckCorrectSum;
    /**
     * Built by arrangeUploadData and serialized by UploadTestResult, so it is null until the first
     * build.
     */
    private UploadBean mUploadData;
    /**
     * Shared records, one per sub-question, in the order of the test data's exercises, questions
     * and sub-questions flattened.
     */
    private List<RecordBean> mListRecord;
    /**
     * Auto-submit countdown, created only once the time-over alert is shown.
     */
    private CountDownTimer mSubmitTime;
    private TimerReceiver timerReceiver;
    private LocalBroadcastManager localBroadcastManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.answer_sheet);
        WindowCompat.setDecorFitsSystemWindows(getWindow(),true);
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
                | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR
        );

        // Records must be loaded before counting, and counting must come before initView, which
        // displays the counts.
        mTestSum = getIntent().getIntExtra("TEST_SUM",10);
        mListRecord = TestAPP.getListRecord();
        analyzeRecordList();
        initTitleBar();
        initView();

        // Listens for the quiz's time-over broadcast until onDestroy unregisters it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.dreye.quiz.timer");
        timerReceiver = new TimerReceiver();
        localBroadcastManager.registerReceiver(timerReceiver, intentFilter);

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the auto-submit countdown so onFinish cannot upload after the screen is gone, and
        // stops listening for the test's time-over broadcast.
        if(mSubmitTime != null) mSubmitTime.cancel();
        localBroadcastManager.unregisterReceiver(timerReceiver);
    }

    /**
     * Recounts every tally over the first mTestSum records. Any status other than not-done counts
     * as done, so a wrong answer is done but not correct. A record marked for check that is also
     * correct adds to both mNeedCheckSum and mCheckCorrectSum. Example: records correct and
     * marked, wrong, not-done give done 2, not done 1, need check 1, correct 1, check correct 1.
     */
    private void analyzeRecordList() {
        mNeedCheckSum=0;
        mNotDoneSum=0;
        mDoneSum=0;
        mCheckCorrectSum=0;
        mCorrectSum=0;
        for(int i=0;i<mTestSum;i++) {
            // 使用者答案狀態
            if(mListRecord.get(i).getUserAnswerStatus() == ConstValue.STATUS_NOT_DONE)
                mNotDoneSum++;
            else
                mDoneSum++;

            // 標記需要檢查的項目數
            if(mListRecord.get(i).getUserAnswerCheck() == 1)
                mNeedCheckSum++;

            // 答對的題數
            if(mListRecord.get(i).getUserAnswerStatus() == ConstValue.STATUS_CORRECT)
                mCorrectSum++;

            // 需檢查的答案答對的題數
            if((mListRecord.get(i).getUserAnswerStatus() == ConstValue.STATUS_CORRECT) &&
                    (mListRecord.get(i).getUserAnswerCheck() == 1))
                mCheckCorrectSum++;
        }

    }

    private void initTitleBar() {
        TextView bt_start_test = findViewById(R.id.bt_return);
        bt_start_test.setOnClickListener(v -> finish());
        TextView bt_right = findViewById(R.id.bt_right);
        // The payload must be built before the upload, because UploadTestResult serializes
        // mUploadData.
        bt_right.setOnClickListener(v -> {
            arrangeUploadData();
            UploadTestResult();
        });
    }

    // 進入成績報表畫面
    private void EnterTestReport() {
        Intent intent = new Intent();
        // NEW_TASK with CLEAR_TASK makes the report the only activity of a fresh task, so Back
        // cannot return to the quiz or this sheet.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.setClass(AnswerSheet.this, TestReport.class);
        intent.putExtra("TEST_SUM",mTestSum);
        // Elapsed seconds are the time allowed minus the remaining countdown truncated to seconds:
        // 600 s allowed with 125400 ms left gives 600 - 125 = 475.
        int testTime = TestAPP.getTestData().getData().getTimeRequired() -
                (int)(TestActivity.mMillisToFinished/1000);
        intent.putExtra("TEST_TIME",testTime);
        startActivity(intent);
    }

    private double divide(int v1, int v2,int scale) {
        BigDecimal b1 = new BigDecimal(Double.toString(v1));
        BigDecimal b2 = new BigDecimal(Double.toString(v2));
        return b1.divide(b2, scale, BigDecimal.ROUND_HALF_UP).doubleValue();
    }

    private void UploadTestResult() {
        // The bean goes through a JSON string and is parsed back into a JsonObject that forms the
        // request body.
        Api.call().UploadTestResult(new JsonParser().parse(GsonUtils.toJson(mUploadData)).getAsJsonObject()).enqueue(new Callback<BaseResp>() {
            @Override
            public void onResponse(Call<BaseResp> call, Response<BaseResp> response) {
                if (response.isSuccessful() && response.body() != null) {
                    EnterTestReport();
                }
                else {
                    // Only a 403 with a body is examined; its status, or null when the body can't
                    // be read or parsed, goes to toDisplayDialog. Every other failure is only
                    // logged.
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
                    Log.e("UPLOAD_TEST", "Fail");
                }
            }

            @Override
            public void onFailure(Call<BaseResp> call, Throwable t) {
                Log.e("UPLOAD_TEST", "Fail");
            }
        });

    }

    // 顯示錯誤訊息
    private void toDisplayDialog(String errorNo) {
        // Shows a dismiss-only alert for the duplicate-upload status alone; any other value, null
        // included, shows nothing.
        String title = "";
        if("FA1003".equals(errorNo))  // 重複上傳
        {
            title = getString(R.string.upload_duplicate);
            new MyAlertDialog(this)
                    .init()
                    .setMsg(title)
                    .setNegativeButton(getString(R.string.button_ok), v -> {
                    })
                    .show();
        }

    }

    /**
     * Rebuilds the payload from the shared test data and the current tallies on each call.
     */
    private void arrangeUploadData() {
        mUploadData = new UploadBean();
        QuestionResp mQuestionResp = TestAPP.getTestData();


        mUploadData.setCount(mQuestionResp.getData().getQuestionCount());
        mUploadData.setCode(mQuestionResp.getData().getCode());
        mUploadData.setExamId(mQuestionResp.getData().getExamId());
        // Rates are integer percentages truncated toward zero: 7 correct of 9 done gives 700 / 9 =
        // 77. With nothing done the correct rate is 0.
        if(mDoneSum != 0 )
            mUploadData.setCorrectRate(mCorrectSum * 100 / mDoneSum);
        else
            mUploadData.setCorrectRate(0);

        // Answer rate over all questions: 9 done of 10 gives 900 / 10 = 90.
        mUploadData.setAnswerRate(mDoneSum * 100 /mTestSum);

        if (mNeedCheckSum != 0 )
            mUploadData.setCheckCorrectRate(mCheckCorrectSum * 100 / mNeedCheckSum);
        else
            mUploadData.setCheckCorrectRate(1);

        int userTime = mQuestionResp.getData().getTimeRequired() - (int)(TestActivity.mMillisToFinished/1000);
        mUploadData.setUserTime(userTime);

        mUploadData.setTimeRequired(mQuestionResp.getData().getTimeRequired());

        List<UploadBean.ExerciseDataBean> upLoadExercises = new ArrayList<>();
        int exerciseIndex = 0;
        // recIndex walks the record list across all exercises and questions and advances once per
        // sub-question, so the nth sub-question in test order pairs with the nth record.
        int recIndex = 0;
        while (exerciseIndex < mQuestionResp.getData().getExerciseData().size()) {
            UploadBean.ExerciseDataBean upLoadExerciseData = new UploadBean.ExerciseDataBean();
            int questionSize = mQuestionResp.getData().getExerciseData().get(exerciseIndex).getQuestionData().size();
            upLoadExerciseData.setTypeId(mQuestionResp.getData().getExerciseData().get(exerciseIndex).getTypeId());
            upLoadExerciseData.setTimeRequired(mQuestionResp.getData().getExerciseData().get(exerciseIndex).getTimeRequired());

            // exercises/questionData
            List<UploadBean.ExerciseDataBean.QuestionDataBean> upLoadQuestionDataList = new ArrayList<>();
            if (questionSize > 0) {
                int questionIndex = 0;
                while (questionIndex < questionSize) {
                    UploadBean.ExerciseDataBean.QuestionDataBean upLoadQuestionData = new UploadBean.ExerciseDataBean.QuestionDataBean();
                    int subSize = mQuestionResp.getData().getExerciseData().get(exerciseIndex).getQuestionData().get(questionIndex).getSubQuestions().size();
                    upLoadQuestionData.setId(mQuestionResp.getData().getExerciseData().get(exerciseIndex).getQuestionData().get(questionIndex).getId());

                    // exercises/questionData/SubQuestions
                    List<UploadBean.ExerciseDataBean.QuestionDataBean.SubQuestionsBean> upLoadSubQuestionDataList = new ArrayList<>();
                    if (subSize > 0) {
                        int subIndex = 0;
                        while (subIndex < subSize) {
                            UploadBean.ExerciseDataBean.QuestionDataBean.SubQuestionsBean upLoadSubQuestionData = new UploadBean.ExerciseDataBean.QuestionDataBean.SubQuestionsBean();
                            upLoadSubQuestionData.setSubId(mQuestionResp.getData().getExerciseData().get(exerciseIndex).getQuestionData().get(questionIndex).getSubQuestions().get(subIndex).getSubId());
                            // The record's answer index selects an entry in this sub-question's
                            // answer data, and that entry's own index is what gets sent; it must
                            // lie within that list.
                            int answerIdx = mListRecord.get(recIndex).getUserAnswerIndex();
                            upLoadSubQuestionData.setAnswerId(mQuestionResp.getData().getExerciseData().get(exerciseIndex).getQuestionData().get(questionIndex).getSubQuestions().get(subIndex).getAnswerData().get(answerIdx).getAswersIndex());
                            upLoadSubQuestionData.setAnswerStatus(mListRecord.get(recIndex).getUserAnswerStatus());
                            upLoadSubQuestionData.setAnswerCheck(mListRecord.get(recIndex).getUserAnswerCheck());
                            // Used time goes from milliseconds to whole seconds rounded half up:
                            // 2499 ms gives 2, 2500 ms gives 3.
                            upLoadSubQuestionData.setUsedTime((int)((mListRecord.get(recIndex).getUserUsedTime()) / 1000d + 0.5));

                            upLoadSubQuestionDataList.add(upLoadSubQuestionData);
                            subIndex++;
                            recIndex++;
                        }
                    }
                    // a question without sub-questions has no record and is sent with none
                    upLoadQuestionData.setSubQuestions(upLoadSubQuestionDataList);
                    upLoadQuestionDataList.add(upLoadQuestionData);
                    questionIndex++;
                }
            }
            upLoadExerciseData.setQuestionData(upLoadQuestionDataList);
            upLoadExercises.add(upLoadExerciseData);
            exerciseIndex++;
        }

        mUploadData.setExerciseData(upLoadExercises);
    }

    // 初始化畫面
    private void initView() {
        TextView tvDone = findViewById(R.id.text_done);
        tvDone.setText(""+mDoneSum);
        TextView tvNotDone = findViewById(R.id.text_not_done);
        tvNotDone.setText(""+mNotDoneSum);
        TextView tvNeedCheck = findViewById(R.id.text_need_check);
        tvNeedCheck.setText(""+mNeedCheckSum);

        GridView answerSheetGV = findViewById(R.id.grid_answer);
        AnswerGridAdapter answerGridAdapter = new AnswerGridAdapter(this);
        answerSheetGV.setAdapter(answerGridAdapter);

        // 加入一个OnItemClickListener事件，当使用者選擇題目時回到selectNo指定的題目
        answerSheetGV.setOnItemClickListener((parent, view, selectNo, id) -> {
            Intent intent = new Intent();
            // The position is zero-based; it goes back as a string under TestNo with result code
            // 2, and the sheet then closes.
            intent.putExtra("TestNo",""+selectNo);
            setResult(2,intent);
            finish();
        });
    }

    /**
     * Shows a non-cancelable alert and starts a six-second countdown. The OK button and the
     * countdown's end both cancel the timer, dismiss the alert, build the payload and upload, so
     * whichever comes first stops the other.
     */
    private void timeOverAlert() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A BadTokenException while showing the alert, as when this activity's window is
                // no longer valid, is logged, and no countdown starts.
                try {
                    MyAlertDialog timeOverDialog = new MyAlertDialog(AnswerSheet.this)
                            .init();
                    timeOverDialog
                            .setMsg(getString(R.string.submit_hint))
                            .setTimeCount("5s")
                            .setPositiveButton(getString(R.string.button_ok), view -> {
                                mSubmitTime.cancel();
                                timeOverDialog.dismiss();
                                arrangeUploadData();
                                UploadTestResult();
                            })
                            .setCancelable(false)
                            .setCanceledOnTouchOutside(false)
                            .show();
                    mSubmitTime = new CountDownTimer(6000,1000) {
                        @Override
                        public void onTick(long millisUntilFinished) {
                            // Seconds left, wrapped at 60 and right-aligned to two characters:
                            // 4998 ms gives 4 and the label " 4s".
                            long timeLong = millisUntilFinished / 1000 % 60;
                            String timeString = new Formatter().format("%2d", timeLong).toString();
                            timeOverDialog.setTimeCount(timeString+"s");
                        }

                        @Override
                        public void onFinish() {
                            mSubmitTime.cancel();
                            timeOverDialog.dismiss();
                            arrangeUploadData();
                            UploadTestResult();
                        }
                    }.start();

                }catch (WindowManager.BadTokenException ex){
                    Log.e("WindowManagerBad ", ex.toString());

                }
            }
        });

    }

    /**
     * Supplies one numbered cell per question, colored from the shared records.
     */
    private class AnswerGridAdapter extends BaseAdapter {
        private Context mContext;

        public AnswerGridAdapter(Context context) {
            mContext = context;
        }

        public int getCount() {
            return mTestSum;
        }

        public String getItem(int position) {
            return ""+ (position+1);
        }

        public long getItemId(int position) {
            return position;
        }

        // 顯示每一格題號，依作答狀態設定顏色與背景
        public View getView(int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = LayoutInflater.from(mContext);
            //對行View來源RESOURCE指定
            View view = inflater.inflate(R.layout.answergrid_item, null);

            TextView tvItem = view.findViewById(R.id.grid_item);
            // Cells show one-based numbers: position 0 shows 1.
            tvItem.setText(getItem(position));
            tvItem.setTextColor(getColor(R.color.white));
            // The check mark wins over answer state: a marked cell gets the need-check background
            // whether or not it was answered. Otherwise, not-done cells get gray text and all
            // others the done background.
            if(mListRecord.get(position).getUserAnswerCheck() == 1) { // check
                tvItem.setTextColor(getColor(R.color.white));
                view.setBackground(getDrawable(R.drawable.shape_need_check));
            }
            else {
                if(mListRecord.get(position).getUserAnswerStatus() == ConstValue.STATUS_NOT_DONE) {
                    tvItem.setTextColor(getColor(R.color.text_black_gray));
                    view.setBackground(getDrawable(R.drawable.shape_not_done));
                } else {
                    tvItem.setTextColor(getColor(R.color.white));
                    view.setBackground(getDrawable(R.drawable.shape_done));
                }
            }

            return view;

        }
    }

    /**
     * Opens the time-over alert when the quiz timer broadcast arrives.
     */
    public class TimerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if(intent.getAction().equals("com.dreye.quiz.timer")) {
                timeOverAlert();
            }
        }
    }
}
