/*
 * Lists the user's enterprise exams and sends a tap on one to the test screen or to its report.
 * Loading starts with a count request. For a positive count the list is requested in pages of
 * COUNT_ONCE, all at once, and each page that arrives is appended to listExam, which backs the
 * adapter. Once every page is in, or a request fails, updateExamList schedules a handler message
 * that clears the list and reloads it a minute later. A tap asks the server for that exam's
 * status, then loads questions for TestActivity, loads answers for TestReport, or shows a notice.
 * TestAPP carries the loaded questions and answer records to those screens.
 */
package com.dravoro.app.dreye.quiz.enterprise;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.view.WindowCompat;

import com.dravoro.app.dreye.quiz.enterprise.api.Api;
import com.dravoro.app.dreye.quiz.enterprise.api.bean.AddWordNoteResp;
import com.dravoro.app.dreye.quiz.enterprise.api.bean.ExamCountResp;
import com.dravoro.app.dreye.quiz.enterprise.api.bean.ExamListBean;
import com.dravoro.app.dreye.quiz.enterprise.api.bean.ExamListResp;
import com.dravoro.app.dreye.quiz.enterprise.api.bean.ExamStatusResp;
import com.dravoro.app.dreye.quiz.enterprise.api.bean.QuestionResp;
import com.dravoro.app.dreye.quiz.enterprise.api.bean.RecordBean;
import com.dravoro.app.dreye.quiz.enterprise.dialog.MyAlertDialog;
import com.blankj.utilcode.util.GsonUtils;
import com.blankj.utilcode.util.SPUtils;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ExamSelect extends Activity {
	private ListView listview = null;
	private ExamListResp examListData;
	private MyAdapter examListAdapter;
	/**
	 * Backing list of the adapter, refilled from scratch on every reload, so a position is valid
	 * only between reloads.
	 */
	private List<ExamListResp.DataBean.ExamBean> listExam = new ArrayList<>();
	private LoadingDialog mLoading;
	/**
	 * Total reported by the server: getExamListData uses it to decide how many pages to request
	 * and when the list is complete.
	 */
	private int mExamCount;
	/**
	 * Page size: a count of 120 gives requests at offsets 0, 50 and 100.
	 */
	private static int COUNT_ONCE = 50;
	/**
	 * True from the start of a timed reload until updateExamList runs. Item taps are ignored
	 * meanwhile because their positions would point into a list that is being cleared and
	 * refilled.
	 */
	private boolean mIsRefresh = false;

	/**
	 * Starts as an empty bean. getExamStatus replaces it with the server's status before
	 * EnterSelectedExam or goExamHistory reads it.
	 */
	private ExamStatusResp.DataBean.ExamBean mExamStatus = new ExamStatusResp.DataBean.ExamBean();
	// Periodically reloads the exam list
	private Handler mHandler =new  Handler(Looper.getMainLooper(), new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			// Marks a refresh as running and empties the list (and its view) before fetching
			// again, so the pages that follow refill it from scratch.
			mIsRefresh = true;
			listExam.clear();
			examListAdapter.notifyDataSetChanged();
			getExamCount();
			return true;
		}
	});


    /**
     * Called when the activity is first created.
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.exam_select);
		WindowCompat.setDecorFitsSystemWindows(getWindow(),true);
		// Keeps content inside the system bars and asks the bars to draw dark icons for a light
		// background.
		getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
		mLoading = new LoadingDialog(this);
		// The count request goes out before initView creates the adapter. Its callbacks use that
		// adapter, so they must not run before onCreate has finished.
		getExamCount();
        initTitleBar();
        initView();
    }

	private void initTitleBar() {
		TextView reBTN = findViewById(R.id.bt_return);
		reBTN.setOnClickListener(v -> {
			Intent it =  new Intent(ExamSelect.this, HomeActivity.class);
			// Together these flags clear the current task, so HomeActivity becomes its only
			// activity instead of stacking above this one.
			it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
			startActivity(it);
		});
	}

	private void addToListExam() {
		// Reads the page that the callback stored in examListData just before this call. The list
		// view is told of every change to the list, so it never lays out a stale count.
		listExam.addAll(examListData.getData().getExam());
		examListAdapter.notifyDataSetChanged();
	}

    private void initView() {
        listview = findViewById(R.id.exam_list);
        examListAdapter = new MyAdapter();
		listview.setAdapter(examListAdapter);
		listview.setOnItemClickListener((parent, view, position, id) -> {
			// A position indexes listExam, which is empty or partly filled during a reload.
			if(!mIsRefresh){
				getExamStatus(position);
			}
		});
	}

    /**
     * Adapter over listExam. getItemId returns the position, so an id does not follow an exam
     * across reloads.
     */
    private class MyAdapter extends BaseAdapter {
    	@Override
		public int getCount() {return listExam.size();}
		@Override
		public Object getItem(int position) {return listExam.get(position);}
		@Override
		public long getItemId(int position) {return position;}
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			LayoutInflater inflater = null;
			ExamListResp.DataBean.ExamBean listitem = (ExamListResp.DataBean.ExamBean) getItem(position);
    		View view = null;
    		inflater = LayoutInflater.from(getApplicationContext());
			// A new row is inflated on every call, and convertView is not reused.
			view = inflater.inflate(R.layout.exam_list_item,null);
			TextView txtGroupName = view.findViewById(R.id.group_name);
			String groupText= "";
			// Group names are joined with commas and no spaces: groups A and B give "A,B", and no
			// groups give an empty text.
			for (int i = 0; i < listitem.getGroup().size(); i++) {
				if(i>0){
					groupText=groupText.concat(",");
				}
				groupText=groupText.concat(listitem.getGroup().get(i).getName());
			}
			txtGroupName.setText(groupText);
			TextView txtExamTime = view.findViewById(R.id.exam_time);
			// getTimeRequired is divided by 60 with integer division, so 5400 shows 90 and 150
			// shows 2.
			txtExamTime.setText(getString(R.string.exam_time_1)
					.concat(Integer.toString(listitem.getTimeRequired()/60)
					.concat(getString(R.string.exam_time_min))));

			TextView txtExamName = view.findViewById(R.id.exam_name);
			txtExamName.setText(listitem.getName());

			TextView txtStartTime = view.findViewById(R.id.exam_start_time);
			// Shows the window from start to latest start, both reformatted by StringToDate.
			txtStartTime.setText("".concat(convertStartDate(listitem.getStartAt()))
					.concat(" - ").concat(convertLatestStartDate(listitem.getLatestStartAt())));


			TextView txtExamState = view.findViewById(R.id.exam_state);
			String state = "";
			// A finished user status overrides the exam status. Status 4 is the only state with a
			// second text colour, and a status outside 0 to 4 leaves the text empty.
			if(listitem.getUserStatus()==1)
			{
				state = getString(R.string.exam_state_finish);
				txtExamState.setTextColor(Color.rgb(0x34, 0xb1, 0xc7));
			}
			else {
				switch (listitem.getStatus()) {
					case 0:
						state = getString(R.string.exam_state_normal);
						txtExamState.setTextColor(Color.rgb(0x34, 0xb1, 0xc7));
						break;
					case 1:
						state = getString(R.string.exam_not_start);
						txtExamState.setTextColor(Color.rgb(0x34, 0xb1, 0xc7));
						break;
					case 2:
					case 3:
						state = getString(R.string.exam_state_in_test);
						txtExamState.setTextColor(Color.rgb(0x34, 0xb1, 0xc7));
						break;
					case 4:
						state = getString(R.string.exam_state_expired);
						txtExamState.setTextColor(Color.rgb(0xea, 0x78, 0x65));
						break;
				}
			}
			txtExamState.setText(state);
			return view;
        }
    }

    private void updateExamList(){
    	examListAdapter.notifyDataSetChanged();
		// Clearing the flag here turns item taps back on, including after a failed reload that
		// left the list partly filled or empty.
		mIsRefresh = false;
		// Schedules the next reload 60 seconds after the list has been shown, or after a request
		// for it failed. Message 16 is the only code used here, a later call replaces an earlier
		// one, and onDestroy removes it.
		mHandler.removeMessages(16);
		mHandler.sendEmptyMessageDelayed(16,60*1000);
	}

	protected void onStop() {
		super.onStop();
		// Closes the loading dialog when the activity leaves the screen, so it does not stay open
		// while another screen runs.
		if (null != mLoading && mLoading.isShowing()) {mLoading.dismiss();}
	}

	protected void onDestroy() {
		super.onDestroy();
		// Drops the pending reload so the handler cannot clear and refetch the list of a destroyed
		// activity.
		mHandler.removeMessages(16);
	}


	private void goExam() {
		// The mode is set in ConstValue before TestActivity starts, because that screen gets no
		// extras.
		ConstValue.setEnterpriseExam(ConstValue.IS_ENTERPRISE_EXAM);
		ConstValue.setExamMode(ConstValue.EXAM_MODE);
        Intent intent = new Intent(ExamSelect.this, TestActivity.class);
        startActivity(intent);
    }

    /**
     * Builds one not-done record per sub-question, in exercise, question, sub-question order, for
     * an exam the user has not answered. Only the correct answer's position comes from the data:
     * the answer check and the time are zero, and no user answer index is set.
     */
    private void readDefaultExamHistory(){
        int test_index = 0;
        int jx, kx,l_max;
        int x_max;
        QuestionResp mTestData = TestAPP.getTestData();
        while(test_index < mTestData.getData().getExerciseData().size())
        {
            l_max = mTestData.getData().getExerciseData().get(test_index).getQuestionData().size();
            if(l_max <= 0)//一题模式，没有小题
            {
                // an exercise without questions has no record
            }
            else
            {
                jx = 0;
                while(jx < l_max)
                {
                    x_max = mTestData.getData().getExerciseData().get(test_index).
                            getQuestionData().get(jx).getSubQuestions().size();
                    if(x_max <= 0)//一题模式，没有小题
                    {
                        // a question without sub-questions has no record
                    }
                    else
                    {
                        kx = 0;
                        while(kx < x_max)
                        {
                            QuestionResp.DataBean.ExerciseDataBean.QuestionDataBean.SubQuestionBean mSubQuestion =
                                    mTestData.getData().getExerciseData().get(test_index).
                                            getQuestionData().get(jx).getSubQuestions().get(kx);
                            // Position of the first answer whose status is "correct", ignoring
                            // case, falling back to 0 when none matches. With statuses wrong,
                            // CORRECT, correct the result is 1.
                            int correct_index = 0;
                            while(correct_index < mSubQuestion.getAnswerData().size())
                            {
                                if(mSubQuestion.getAnswerData().get(correct_index).getAnswerStatus().equalsIgnoreCase("correct"))
                                {
                                    break;
                                }
                                correct_index++;
                            }
                            if(correct_index >= mSubQuestion.getAnswerData().size())
                            {
                                correct_index = 0;
                            }
                            RecordBean mRecordBean = new RecordBean();
                            mRecordBean.setUserAnswerCheck(0);
                            mRecordBean.setUserAnswerStatus(ConstValue.STATUS_NOT_DONE);
                            mRecordBean.setTestCorrectIndex(correct_index);
                            mRecordBean.setUserUsedTime(0.0);
                            TestAPP.getListRecord().add(mRecordBean);
                            kx++;
                        }
                    }
                    jx++;
                }
            }
            test_index++;
        }
    }


    /**
     * Same walk as readDefaultExamHistory, but each record carries the user's saved answer:
     * whether it was checked, its status, the chosen answer's position and the time used. Records
     * are appended to TestAPP's list, so the caller clears that list first.
     */
    private void readExamHistory(){
		int test_index = 0;
		int user_index;
		int correct_index;
		int jx, kx,l_max;
		int x_max;
		QuestionResp mTestData = TestAPP.getTestData();
		while(test_index < mTestData.getData().getExerciseData().size())
		{
			l_max = mTestData.getData().getExerciseData().get(test_index).getQuestionData().size();
			if(l_max <= 0)//一题模式，没有小题
			{
				// an exercise without questions has no record
			}
			else
			{
				jx = 0;
				while(jx < l_max)
				{
					x_max = mTestData.getData().getExerciseData().get(test_index).
							getQuestionData().get(jx).getSubQuestions().size();
					if(x_max <= 0)//一题模式，没有小题
					{
						// a question without sub-questions has no record
					}
					else
					{
						kx = 0;
						while(kx < x_max)
						{
							QuestionResp.DataBean.ExerciseDataBean.QuestionDataBean.SubQuestionBean mSubQuestion =
									mTestData.getData().getExerciseData().get(test_index).
											getQuestionData().get(jx).getSubQuestions().get(kx);
							correct_index = 0;
							while(correct_index < mSubQuestion.getAnswerData().size())
							{
								if(mSubQuestion.getAnswerData().get(correct_index).getAnswerStatus().equalsIgnoreCase("correct"))
								{
									break;
								}
								correct_index++;
							}
							if(correct_index >= mSubQuestion.getAnswerData().size())
							{
								correct_index = 0;
							}
							user_index = 0;
							// The user's answer id is compared with each answer's index value to
							// find its position in the list. If nothing matches, or the enterprise
							// flag is not set, the position stays 0. Example: id 7 among indexes
							// 5, 7, 9 gives 1.
							if(ConstValue.getEnterpriseExam() == ConstValue.IS_ENTERPRISE_EXAM) {
								while(user_index < mSubQuestion.getAnswerData().size())
								{
									if(mSubQuestion.getUserAnswerId() == mSubQuestion.getAnswerData().get(user_index).getAswersIndex())
									{
										break;
									}
									user_index++;
								}
								if(user_index >= mSubQuestion.getAnswerData().size())
								{
									user_index = 0;
								}
							}
							RecordBean mRecordBean = new RecordBean();
							// The boolean check flag is stored as 1 or 0.
							mRecordBean.setUserAnswerCheck(mSubQuestion.isAnswerCheck()?1:0);
							mRecordBean.setUserAnswerStatus(mSubQuestion.getUserAnswerStatus());
							mRecordBean.setUserAnswerIndex(user_index);
							mRecordBean.setTestCorrectIndex(correct_index);
							mRecordBean.setUserUsedTime(mSubQuestion.getUsedTime());
							TestAPP.getListRecord().add(mRecordBean);
							kx++;
						}
					}
					jx++;
				}
			}
			test_index++;
		}
	}


	private void goExamHistory() {
		ConstValue.setEnterpriseExam(ConstValue.IS_ENTERPRISE_EXAM);
		// Records from an earlier exam are cleared first, because both readers only append.
		TestAPP.getListRecord().clear();
		if (mExamStatus.getUserStatus() == 1){	//判断是否已经做过
			//已经做过就显示历史答题记录
			readExamHistory();
		}
		else {	//没有做过显示默认答案
			readDefaultExamHistory();
		}
		Intent in = new Intent(ExamSelect.this, TestReport.class);
		// The report gets the question count and the used time as extras, while the records travel
		// through TestAPP.
		in.putExtra("TEST_SUM", TestAPP.getTestData().getData().getQuestionCount());
		in.putExtra("TEST_TIME", TestAPP.getTestData().getData().getUsedTime());
		startActivity(in);

	}

	/**
	 * First step of every load. A positive count starts paging. A count of zero ends the screen
	 * through exitForNoExam and schedules no reload. A failed request schedules a retry through
	 * updateExamList.
	 */
	private void getExamCount() {
		if(!mLoading.isShowing()){
			mLoading.show();
		}
		Api.call().GetExamCount().enqueue(new retrofit2.Callback<ExamCountResp>() {
			@Override
			public void onResponse(Call<ExamCountResp> call, Response<ExamCountResp> response) {
				if (response.isSuccessful() && response.body() != null) {
					mExamCount = response.body().getData().getCount();
					if(mExamCount > 0)
					{
						getExamListData();
					}
					else
					{
						if (null != mLoading && mLoading.isShowing()) mLoading.dismiss();
						exitForNoExam();
					}
				} else {
					if (null != mLoading && mLoading.isShowing()) mLoading.dismiss();
					updateExamList();
				}
			}

			@Override
			public void onFailure(Call<ExamCountResp> call, Throwable t) {
				if (null != mLoading && mLoading.isShowing()) mLoading.dismiss();
				updateExamList();
			}
		});
	}

	/**
	 * opt 1 shows the not-started hint and any other value shows the in-test hint. The OK button
	 * only closes the dialog.
	 */
	private void AlertUser(final int opt)
	{
		String err_hint;
		if(opt == 1)
		{
			err_hint = getString(R.string.exam_not_start_hint);
		}
		else
		{
			err_hint = getString(R.string.exam_in_test_hint);
		}
		new MyAlertDialog(this).init().
				setMsg(err_hint).
				setPositiveButton(getString(R.string.button_ok), v -> {
				}).show();
	}

	private void toDisplayDialog(String str)
	{
		new MyAlertDialog(this).init().
				setMsg(str).
				setNegativeButton(getString(R.string.button_ok), v -> {
				}).show();
	}

	/**
	 * The only dialog whose button finishes the activity, since an empty list leaves nothing to
	 * pick.
	 */
	private void exitForNoExam(){
		new MyAlertDialog(this).init().
				setMsg(getString(R.string.exam_list_null)).
				setNegativeButton(getString(R.string.button_ok), v -> {
					this.finish();
				}).show();
	}



	/**
	 * Request body holder. Gson turns it into a JSON object with a single exam_id field, which is
	 * then parsed into the JsonObject that the API calls take.
	 */
	private class  ExamId{
		private int exam_id;

		public void setExamId(int exam_id) {
			this.exam_id = exam_id;
		}
	}


	/**
	 * Fetches the tapped exam's current status, stores it in mExamStatus and lets
	 * EnterSelectedExam choose the route. The index is kept for the callback, so it refers to
	 * listExam as it stands when the reply arrives. A failed or unsuccessful reply does nothing.
	 */
	private void getExamStatus(int index){
		ExamId examId = new ExamId();
		examId.setExamId(listExam.get(index).getExamId());
		String json = GsonUtils.toJson(examId);
		JsonObject jsonObject = new JsonParser().parse(json).getAsJsonObject();
		Api.call().GetExamStatus(jsonObject).enqueue(new retrofit2.Callback<ExamStatusResp>() {
			@Override
			public void onResponse(Call<ExamStatusResp> call, Response<ExamStatusResp> response) {
				if (response.isSuccessful() && response.body() != null) {
					mExamStatus = response.body().getData().getExam();
					EnterSelectedExam(index);
				}
			}
			@Override
			public void onFailure(Call<ExamStatusResp> call, Throwable t) {
			}
		});
	}

	/************************************************************
	 * 按考试状态进入所选考试
	 * @param  index(考试列表的index)
	 **********************************************************/
	private void EnterSelectedExam(int index)
	{
		if(mExamStatus.getUserStatus() == 1)												//已经做过则显示答题记录
		{
			getExamHistory(index);
		}
		else {
			if (mExamStatus.getStatus() == 0)                                    //如果可以进入测试则进行新的测试流程
			{
				getSelectedExam(index);
			} else if (mExamStatus.getStatus() == 1)                            //告诉用户考试还没开始状态
			{
				AlertUser(1);
			} else if (mExamStatus.getStatus() == 2 ||                          //正在考试中状态
					mExamStatus.getStatus() == 3) {
				AlertUser(2);
			} else if (mExamStatus.getStatus() == 4) {                          //已结束状态
				// Ended exams load their questions too. getSelectedExam then sends them to the
				// report instead of the test, and because userStatus is not 1 the report gets
				// default records.
				getSelectedExam(index);
			}
		}
	}

	/************************************************************
	 * 得到已经选中考试的答题记录
	 * @param  index(考试列表的index)
	 **********************************************************/
	private void getExamHistory(int index){
		if(!mLoading.isShowing()){
			mLoading.show();
		}
		// The user id is read from shared preferences under USER_ID and sent along with the exam
		// id.
		Api.call().getExamHistory(SPUtils.getInstance().getString("USER_ID"),
				listExam.get(index).getExamId()).enqueue(new Callback<QuestionResp>() {
			@Override
			public void onResponse(Call<QuestionResp> call, Response<QuestionResp> response) {
				if (response.isSuccessful() && response.body() != null) {
					TestAPP.setTestData(response.body());
					if(TestAPP.getTestData().getData().getQuestionCount()==0) {                             //判断题目数量为0    不进入测试
						if (null != mLoading && mLoading.isShowing()) mLoading.dismiss();
						toDisplayDialog(getString(R.string.exam_content_null));
					}
					else {
						goExamHistory();
					}
				}
				else {
					if (null != mLoading && mLoading.isShowing()) mLoading.dismiss();
					// Only a 403 with a body gets a message: the body is read as AddWordNoteResp
					// and its message is shown. Any other failure, or a body that cannot be read
					// or parsed, just closes the loading dialog.
					if (response.code() == 403 && response.errorBody() != null) {
						String jsonmessage = null;
						AddWordNoteResp msgBean = null;
						try {
							jsonmessage = response.errorBody().string();
							msgBean = GsonUtils.fromJson(jsonmessage, AddWordNoteResp.class);
						} catch (IOException | JsonParseException e) {
							e.printStackTrace();
						}
						if (msgBean != null) toDisplayDialog(msgBean.getMessage());
					}
				}
			}
			@Override
			public void onFailure(Call<QuestionResp> call, Throwable t) {
				if (null != mLoading && mLoading.isShowing()) mLoading.dismiss();
			}
		});
	}


	/************************************************************
	 * 得到已经选中考试组的测试数据
	 * @param  index(考试列表的index)
	 **********************************************************/
	private void getSelectedExam(int index)
	{
		ExamId examId = new ExamId();
		examId.setExamId(listExam.get(index).getExamId());
		final String json = GsonUtils.toJson(examId);
		JsonObject jsonObject = new JsonParser().parse(json).getAsJsonObject();
		if(!mLoading.isShowing()){
			mLoading.show();
		}
		Api.call().GetSelectedExam(jsonObject).enqueue(new retrofit2.Callback<QuestionResp>() {
			@Override
			public void onResponse(Call<QuestionResp> call, Response<QuestionResp> response) {
				if (response.isSuccessful() && response.body() != null) {
					TestAPP.setTestData(response.body());
					if (TestAPP.getTestData().getData().getQuestionCount() == 0)                             //判断题目数量为0    不进入测试
					{
						if (null != mLoading && mLoading.isShowing()) mLoading.dismiss();
						toDisplayDialog(getString(R.string.exam_content_null));
					} else {
						// mExamStatus still holds the status fetched for this tap, so status 4
						// sends an ended exam to the report.
						if (mExamStatus.getStatus() == 4) {
							goExamHistory();                                            //直接显示答题结果
						} else {
							goExam();                                                    //进入答题界面
						}
					}
				}
				else {
					if (null != mLoading && mLoading.isShowing()) mLoading.dismiss();
					if (response.code() == 403 && response.errorBody() != null) {
						String jsonmessage = null;
						AddWordNoteResp msgBean = null;
						try {
							jsonmessage = response.errorBody().string();
							msgBean = GsonUtils.fromJson(jsonmessage, AddWordNoteResp.class);
						} catch (IOException | JsonParseException e) {
							e.printStackTrace();
						}
						if (msgBean != null) toDisplayDialog(msgBean.getMessage());
					}
				}
			}

			@Override
			public void onFailure(Call<QuestionResp> call, Throwable t) {
				if (null != mLoading && mLoading.isShowing()) mLoading.dismiss();
			}
		});
	}


	/**
	 * Sends every page request at once, without waiting for earlier replies. Pages are appended in
	 * the order their replies arrive. The list counts as complete when its size equals mExamCount:
	 * for 120, pages of 50, 50 and 20 bring it to 120, and only then is the loading dialog closed
	 * and the next reload scheduled.
	 */
	private void getExamListData() {
		int idx = 0;
		ExamListBean examListBean;
		while(idx < mExamCount){
			examListBean = new ExamListBean();
			examListBean.setCount(COUNT_ONCE);
			examListBean.setOffset(idx);
			idx += COUNT_ONCE;
			String json = GsonUtils.toJson(examListBean);
			JsonObject jsonObject = new JsonParser().parse(json).getAsJsonObject();

			Api.call().GetExamList(jsonObject).enqueue(new retrofit2.Callback<ExamListResp>() {
				@Override
				public void onResponse(Call<ExamListResp> call, Response<ExamListResp> response) {
					if (response.isSuccessful() && response.body() != null) {
						//考试列表请求成功
						examListData = response.body();
						addToListExam();
						if(listExam.size()==mExamCount){
							if (null != mLoading && mLoading.isShowing()) mLoading.dismiss();
							updateExamList();
						}
					} else {
						// A failed page shows what has arrived and keeps the timed refresh going.
						if (null != mLoading && mLoading.isShowing()) mLoading.dismiss();
						updateExamList();
					}
				}
				@Override
				public void onFailure(Call<ExamListResp> call, Throwable t) {
					if (null != mLoading && mLoading.isShowing()) mLoading.dismiss();
					updateExamList();
				}
			});
		}
	}

 	/**
	 * 将String由一种时间格式转为另一种
	 */
	public String StringToDate(String dateStr, String formatStr, String formatTarget) {
		// Parses dateStr with formatStr, then formats the result with formatTarget. Both formats
		// use the device's default locale and time zone.
		DateFormat sdf = new SimpleDateFormat(formatStr);
		Date date = null;
		try {
			date = sdf.parse(dateStr);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		sdf = new SimpleDateFormat(formatTarget);
		return sdf.format(date);
	}

	public String convertStartDate(String dateStr){
		// Drops the seconds and puts dots in the date, turning the pattern yyyy-MM-dd HH:mm:ss
		// into yyyy.MM.dd HH:mm.
		return StringToDate(dateStr,"yyyy-MM-dd HH:mm:ss","yyyy.MM.dd HH:mm");
	}

	public String convertLatestStartDate(String dateStr){
		// Same conversion as convertStartDate, applied to the latest start time.
		return StringToDate(dateStr,"yyyy-MM-dd HH:mm:ss","yyyy.MM.dd HH:mm");
	}
}
