/*
 * Lets the user choose a value on a wheel before a listening or reading test, then loads the
 * questions and starts TestActivity. The TEST_TYPE extra chooses the labels and, for listening and
 * reading, sets the exam type code and the global exam type and mode. The wheel index is turned
 * into a group count that goes into the question request. After a successful response the
 * questions are stored in TestAPP and the test starts; on failure the loading dialog simply
 * closes.
 */
package com.dravoro.app.dreye.quiz.enterprise;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.WindowCompat;

import com.dravoro.app.dreye.quiz.enterprise.api.Api;
import com.dravoro.app.dreye.quiz.enterprise.api.bean.QuestionBean;
import com.dravoro.app.dreye.quiz.enterprise.api.bean.QuestionResp;
import com.bigkoo.pickerview.adapter.ArrayWheelAdapter;
import com.blankj.utilcode.util.GsonUtils;
import com.contrarywind.listener.OnItemSelectedListener;
import com.contrarywind.view.WheelView;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/*******************************************************************
*
*	DESCRIPTION: 時間選擇
*
*******************************************************************/
public class TimeSelect extends AppCompatActivity {
    private int mTestType ;
    private int mExamTypeId;
    private int mGroups ;
    private LoadingDialog mLoading ;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.time_select);
        WindowCompat.setDecorFitsSystemWindows(getWindow(),true);
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);

        Intent intent = getIntent() ;
        // A missing extra gives 0, which is TestSelect.EXAM_LISTEN.
        mTestType = intent.getIntExtra("TEST_TYPE",0) ;
        initView();
    }
    /*------------------------------------------------------------------------------
	   Method:		initView
	   Description: 初始化視圖
	   Arguments:
	   Return:
	------------------------------------------------------------------------------*/
    private void initView()
    {
        // The wheel is set up first so that mGroups already has its default value before the Go
        // button can be pressed.
        initWheelView();
        TextView btReturn = findViewById(R.id.bt_return) ;
        btReturn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        TextView txtSelect = findViewById(R.id.text_select) ;
        TextView txtHint = findViewById(R.id.text_hint) ;
        // Only listening and reading set mExamTypeId and the global exam type and mode.
        if(mTestType == TestSelect.EXAM_LISTEN){
            mExamTypeId = ConstValue.EXAM_TYPE_LISTEN ;
            ConstValue.setExamType(ConstValue.EXAM_TYPE_LISTEN);
            ConstValue.setExamMode(ConstValue.EXAM_MODE);
            txtSelect.setText(R.string.test_listen) ;
            txtHint.setText(R.string.hint_listen_test) ;
        }else if(mTestType == TestSelect.EXAM_SPEAK){
            txtSelect.setText(R.string.test_speak) ;
            txtHint.setText(R.string.hint_speak_test) ;
        }else if(mTestType == TestSelect.EXAM_READING){
            mExamTypeId = ConstValue.EXAM_TYPE_READING;
            ConstValue.setExamType(ConstValue.EXAM_TYPE_READING);
            ConstValue.setExamMode(ConstValue.EXAM_MODE);
            txtSelect.setText(R.string.test_read) ;
            txtHint.setText(R.string.hint_read_test) ;
        }
        Button btGo = findViewById(R.id.go_test);
        btGo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A new dialog is made on every tap; onStop closes it once TestActivity covers
                // this screen after a successful load.
                mLoading = new LoadingDialog(TimeSelect.this);
                if(!mLoading.isShowing()){
                    mLoading.show();
                }
                getTestData();
            }
        });
    }
    /*------------------------------------------------------------------------------
       Method:		onStop
       Description: stop時關閉載入框
       Arguments:
       Return:
    ------------------------------------------------------------------------------*/
    protected void onStop()
    {
        super.onStop();
        if(mLoading != null && mLoading.isShowing()){
            mLoading.dismiss();
        }
    }
    /*------------------------------------------------------------------------------
	   Method:		goTest
	   Description: 開始測試
	   Arguments:
	   Return:
	------------------------------------------------------------------------------*/
    private void goTest()
    {
        // The exam mode is set here again right before the start, so TestActivity opens in exam
        // mode even if an earlier report view switched it to analyze mode.
        ConstValue.setExamMode(ConstValue.EXAM_MODE);
        Intent intent = new Intent(this, TestActivity.class) ;
        startActivity(intent);
    }
    /*------------------------------------------------------------------------------
       Method:		getTestData
       Description: 獲取測試題
       Arguments:
       Return:
    ------------------------------------------------------------------------------*/
    private void getTestData()
    {
        QuestionBean bean = new QuestionBean() ;
        bean.setCode(mExamTypeId);
        bean.setGroup(mGroups);
        // The exam code and group count are sent as a JsonObject built from the bean's Gson JSON,
        // the form getQuestions takes.
        JsonObject param = new JsonParser().parse(GsonUtils.toJson(bean)).getAsJsonObject();
        Call<QuestionResp> call = Api.call().getQuestions(param);
        call.enqueue(new Callback<QuestionResp>() {
            @Override
            public void onResponse(Call<QuestionResp> call, Response<QuestionResp> response) {
                // The code only moves on when the response succeeds and has a body. The questions
                // must be stored in TestAPP before TestActivity reads them. Otherwise the dialog is
                // closed and the user stays on this screen.
                if(response.isSuccessful()){
                    if(response.body() != null){
                        TestAPP.setTestData(response.body());
                        goTest();
                        return;
                    }
                }
                if(mLoading != null && mLoading.isShowing()){
                    mLoading.dismiss();
                }
            }

            @Override
            public void onFailure(Call<QuestionResp> call, Throwable t) {
                // A failed request closes the dialog and keeps the user here, so they can tap Go
                // again.
                if(mLoading != null && mLoading.isShowing()){
                    mLoading.dismiss();
                }
            }
        });
    }
    /*------------------------------------------------------------------------------
       Method:		initWheelView
       Description:	初始化時間滑輪
       Arguments:
       Return:
    ------------------------------------------------------------------------------*/
    private void initWheelView()
    {
        // Each index matches the same index in dataList, and each label is ten times its group
        // count: "90" gives 9 groups and "10" gives 1.
        final int groups[] = {9,8,7,6,5,4,3,2,1} ;
        WheelView wheelView = findViewById(R.id.time_wheel);
        wheelView.setTextSize(55);
        wheelView.setLineSpacingMultiplier(1.3f);
        wheelView.setCyclic(false);
        // The default index 6 shows "30" and gives 3 groups; mGroups is set to match by hand,
        // because this listener only fires when the user moves the wheel.
        wheelView.setCurrentItem(6);
        mGroups = groups[6] ;
        List<String> dataList = new ArrayList<>();
        dataList.add("90");
        dataList.add("80");
        dataList.add("70");
        dataList.add("60");
        dataList.add("50");
        dataList.add("40");
        dataList.add("30");
        dataList.add("20");
        dataList.add("10");
        wheelView.setAdapter(new ArrayWheelAdapter<>(dataList));
        wheelView.setOnItemSelectedListener(new OnItemSelectedListener() {

            @Override
            public void onItemSelected(int index) {
                // The selected wheel index is looked up in groups; for example, index 2 ("70")
                // gives 7.
                mGroups = groups[index] ;
            }
        });
    }
}
