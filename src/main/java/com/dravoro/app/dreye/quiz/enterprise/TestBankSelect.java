/*
 * Shows a grid of question-bank choices (wrong questions, the user's bank and, outside browse
 * mode, an AI set) and reacts to a tap by recording the chosen type in ConstValue, showing a
 * loading dialog and fetching questions. The first two choices first ask the server for a count
 * and then request the questions, while the AI choice fetches one fixed question group directly. A
 * successful non-empty result is stored in TestAPP and opens TestActivity, an empty result shows
 * an alert, and a failure only dismisses the dialog. mLoading is shared by the request callbacks
 * and onStop.
 */
package com.dravoro.app.dreye.quiz.enterprise;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.WindowCompat;

import com.dravoro.app.dreye.quiz.enterprise.api.Api;
import com.dravoro.app.dreye.quiz.enterprise.api.bean.ExamCountResp;
import com.dravoro.app.dreye.quiz.enterprise.api.bean.QuestionBean;
import com.dravoro.app.dreye.quiz.enterprise.api.bean.QuestionResp;
import com.dravoro.app.dreye.quiz.enterprise.api.bean.TestBankBean;
import com.dravoro.app.dreye.quiz.enterprise.dialog.MyAlertDialog;
import com.blankj.utilcode.util.GsonUtils;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class TestBankSelect extends AppCompatActivity{
    private GridView grid_select;
    private BaseAdapter mAdapter = null;
    private ArrayList<TestSelectItem> mData = null;
    /**
     * Set in toNext before any request starts, then read as a request parameter and to pick the
     * alert text.
     */
    private int mQuestionType;
    /**
     * A new dialog replaces this on each tap, and the callbacks and onStop dismiss whichever
     * instance is current.
     */
    private LoadingDialog mLoading;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.testbank_select);
        WindowCompat.setDecorFitsSystemWindows(getWindow(), true);
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
        initView();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The success paths open TestActivity without dismissing the dialog, so it is closed here
        // once this screen stops.
        if(mLoading != null && mLoading.isShowing()){
            mLoading.dismiss();
        }
    }

    private void initView(){
        TextView bt = findViewById(R.id.bt_return);
        bt.setOnClickListener(view -> { finish();});
        grid_select = findViewById(R.id.grid_select);
        mData = new ArrayList<TestSelectItem>();

        // Item order matters: toNext maps position 0 to wrong questions, 1 to the user bank and
        // any other position to AI. In browse mode only two items exist, so the AI branch cannot
        // be reached.
        if(ConstValue.getExamMode() == ConstValue.QUESTIONS_BROWSE_MODE){
            mData.add(new TestSelectItem(R.drawable.wrong, getString(R.string.my_wrong)));
        }else {
            mData.add(new TestSelectItem(R.drawable.wrong, getString(R.string.wrong_circle)));
        }
        mData.add(new TestSelectItem(R.drawable.my_test, getString(R.string.my_test_bank)));

        if (ConstValue.getExamMode() != ConstValue.QUESTIONS_BROWSE_MODE) {
            mData.add(new TestSelectItem(R.drawable.ai_test, getString(R.string.ai_test)));
        }

        // The anonymous adapter fills each grid cell's icon and label from one TestSelectItem.
        mAdapter = new SelectAdapter<TestSelectItem>(mData, R.layout.test_grid_item) {
            @Override
            public void bindView(SelectAdapter.ViewHolder holder, TestSelectItem obj) {
                holder.setImageResource(R.id.img_icon, obj.getiId());
                holder.setText(R.id.txt_icon, obj.getiName());
            }
        };
        grid_select.setAdapter(mAdapter);
        // The clicked position alone decides the request type in toNext.
        grid_select.setOnItemClickListener((AdapterView<?> adapterView, View view, int i, long l) -> { toNext(i);});
    }

    private void toNext(int i){
        if(i == 0){
            // The field and the global exam type are both set before the request, because
            // getQuestionCount and getTestBankData read mQuestionType when they build their calls.
            mQuestionType = ConstValue.WRONG_QUESTIONS;
            ConstValue.setExamType(ConstValue.WRONG_QUESTIONS);
            mLoading = new LoadingDialog(this);
            if (!mLoading.isShowing()) {
                mLoading.show();
            }
            getQuestionCount();
        }else if(i == 1){
            mQuestionType = ConstValue.USER_QUESTIONS;
            ConstValue.setExamType(ConstValue.USER_QUESTIONS);
            mLoading = new LoadingDialog(this);
            if (!mLoading.isShowing()) {
                mLoading.show();
            }
            getQuestionCount();
        }else{
            mQuestionType = ConstValue.AI_QUESTIONS;
            ConstValue.setExamType(ConstValue.AI_QUESTIONS);
            mLoading = new LoadingDialog(this);
            if (!mLoading.isShowing()) {
                mLoading.show();
            }
            getAIData();
        }
    }

    private void toQuestions(){
        // Any mode other than browse is switched to QUESTIONS_MODE before TestActivity starts, and
        // browse mode is kept as is.
        if(ConstValue.getExamMode() != ConstValue.QUESTIONS_BROWSE_MODE){
            ConstValue.setExamMode(ConstValue.QUESTIONS_MODE);
        }

        Intent intent = new Intent(this, TestActivity.class);
        startActivity(intent);
    }

    private void AlertUser(){
        // Every type other than wrong questions, including AI, gets the my-questions empty
        // message.
        String msg = mQuestionType == ConstValue.WRONG_QUESTIONS ? getString(R.string.wrongquestions_null) : getString(R.string.myquestions_null);
        MyAlertDialog dialog = new MyAlertDialog(this).init().setMsg(msg).setPositiveButton(getString(R.string.button_ok), view -> {

        });
        dialog.show();
    }

    private void getQuestionCount(){
        // The count decides whether a question request follows at all, so a bank with no questions
        // needs only this one call.
        Call<ExamCountResp> call = Api.call().getQuestionCount(mQuestionType, 0);

        call.enqueue(new Callback<ExamCountResp>() {
            @Override
            public void onResponse(Call<ExamCountResp> call, Response<ExamCountResp> response) {
                if(response.isSuccessful() && response.body() != null){
                    // A positive count is stored as the browse count, and getTestBankData uses it
                    // as the request size in browse mode. For example, a count of 37 in browse
                    // mode asks for 37 questions.
                    if(response.body().getData().getCount() > 0) {
                        ConstValue.setQuestionBrowseCount(response.body().getData().getCount());
                        getTestBankData();
                    }else{
                        if(mLoading != null && mLoading.isShowing()){
                            mLoading.dismiss();
                        }
                        AlertUser();
                    }
                } else if(mLoading != null && mLoading.isShowing()){
                    mLoading.dismiss();
                }
            }

            @Override
            public void onFailure(Call<ExamCountResp> call, Throwable t) {
                if(mLoading != null && mLoading.isShowing()){
                    mLoading.dismiss();
                }
            }
        });
    }

    private void getTestBankData(){
        // Test sort and count are the defaults. Browse mode overrides them with the browse sort
        // and the count stored by getQuestionCount.
        int sort = ConstValue.QUESTIONS_TEST_SORT;
        int count = ConstValue.QUESTIONS_TEST_COUNT;
        if(ConstValue.getExamMode() == ConstValue.QUESTIONS_BROWSE_MODE){
            sort = ConstValue.QUESTIONS_BROWSE_SORT;
            count = ConstValue.getQuestionsBrowseCount();
        }
        TestBankBean bean = new TestBankBean();
        bean.setCount(count);
        bean.setOffset(ConstValue.QUESTIONS_TEST_OFFSET);
        bean.setSequence(0);
        bean.setSort(sort);
        bean.setUserQuestionType(mQuestionType);

        // The bean is serialized to a JSON string and parsed back into the JsonObject form that
        // the API call takes.
        JsonObject jsonObject = new JsonParser().parse(GsonUtils.toJson(bean)).getAsJsonObject();

        Call<QuestionResp> call = Api.call().getUserQuestions(jsonObject);
        call.enqueue(new Callback<QuestionResp>() {
            @Override
            public void onResponse(Call<QuestionResp> call, Response<QuestionResp> response) {
                if (response.isSuccessful() && response.body() != null) {
                    // The response is stored globally before the count check, so an empty result
                    // still replaces the previous test data.
                    TestAPP.setTestData(response.body());
                    if(TestAPP.getTestData().getData().getQuestionCount() > 0) {
                        toQuestions();
                    }else{
                        if(mLoading != null && mLoading.isShowing()){
                            mLoading.dismiss();
                        }
                        AlertUser();
                    }
                } else if(mLoading != null && mLoading.isShowing()){
                    mLoading.dismiss();
                }

            }

            @Override
            public void onFailure(Call<QuestionResp> call, Throwable t) {
                if(mLoading != null && mLoading.isShowing()){
                    mLoading.dismiss();
                }
            }
        });
    }

    private void getAIData(){
        QuestionBean bean = new QuestionBean();
        // The AI request passes the AI_QUESTIONS constant as its code with group 1 and skips the
        // count step.
        bean.setCode(ConstValue.AI_QUESTIONS);
        bean.setGroup(1);
        JsonObject jsonObject = new JsonParser().parse(GsonUtils.toJson(bean)).getAsJsonObject();
        Call<QuestionResp> callback = Api.call().getQuestions(jsonObject);
        callback.enqueue(new Callback<QuestionResp>() {
            @Override
            public void onResponse(Call<QuestionResp> call, Response<QuestionResp> response) {
                if(response.isSuccessful() && response.body() != null) {
                    // As in getTestBankData, the data is stored first, and the dialog is left open
                    // on success for onStop to close.
                    TestAPP.setTestData(response.body());
                    if (TestAPP.getTestData().getData().getQuestionCount() > 0) {
                        toQuestions();
                    }else{
                        if(mLoading != null && mLoading.isShowing()){
                            mLoading.dismiss();
                        }
                        AlertUser();
                    }
                } else if(mLoading != null && mLoading.isShowing()){
                    mLoading.dismiss();
                }
            }

            @Override
            public void onFailure(Call<QuestionResp> call, Throwable t) {
                if(mLoading != null && mLoading.isShowing()){
                    mLoading.dismiss();
                }
            }
        });
    }
}
