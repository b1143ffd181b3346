/*
 * Shows the test-type menu as a six-cell grid and sends each choice to its own screen. Listening
 * and reading go to TimeSelect and speaking goes straight to TestHint; the two bank entries open
 * their own selection screens. The ten-minute test first loads its questions from the server into
 * TestAPP and only then opens TestHint. A loading dialog covers that request and is closed on
 * failure or once this activity stops.
 */
package com.dravoro.app.dreye.quiz.enterprise;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.WindowCompat;

import com.dravoro.app.dreye.quiz.enterprise.api.Api;
import com.dravoro.app.dreye.quiz.enterprise.api.bean.QuestionBean;
import com.dravoro.app.dreye.quiz.enterprise.api.bean.QuestionResp;
import com.blankj.utilcode.util.GsonUtils;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/*******************************************************************
 *
 *	DESCRIPTION: 測驗選擇
 *
 *******************************************************************/
public class TestSelect extends AppCompatActivity {
	/**
	 * These values are the zero-based positions in the grid built in initView, so they must match
	 * the order of mData. TimeSelect also compares against them.
	 */
	public static int EXAM_LISTEN = 0 ;
	public static int EXAM_READING = 2 ;
	public static int EXAM_SPEAK = 1 ;
	public static int EXAM_TEN_MIN = 3 ;
	public static int MY_TEST_BANK = 4 ;
	public static int FLAG_TEST_BANK = 5 ;
	private GridView grid_select;
	private BaseAdapter mAdapter = null;
	private ArrayList<TestSelectItem> mData = null;
	/**
	 * toNext stores the tapped position here so the asynchronous response can pass it on to
	 * TestHint.
	 */
	private int mTypePos ;
	/**
	 * mExamTypeId and mGroups hold the request parameters that getTestData sends; only the
	 * ten-minute path sets them here.
	 */
	private int mExamTypeId;
	private int mGroups ;
	/**
	 * Created again on each ten-minute request; onStop and both network callbacks close it.
	 */
	private LoadingDialog mLoading ;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.test_select);
		WindowCompat.setDecorFitsSystemWindows(getWindow(),true);
		getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
		initTitleBar() ;
		initView();
	}
	/*------------------------------------------------------------------------------
       Method:		initTitleBar
       Description: 初始化標題欄
       Arguments:
       Return:
    ------------------------------------------------------------------------------*/
	private void initTitleBar()
	{
		TextView btReturn = findViewById(R.id.bt_return);
		btReturn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent = new Intent(TestSelect.this,HomeActivity.class);
				// Clearing the task makes HomeActivity the only screen left, so back from the home
				// screen doesn't return here.
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
				startActivity(intent);
			}
		});
	}
	/*------------------------------------------------------------------------------
       Method:		initView
       Description: 初始化視圖
       Arguments:
       Return:
    ------------------------------------------------------------------------------*/
	private void initView()
	{
		grid_select = findViewById(R.id.grid_select) ;
		mData = new ArrayList<>() ;
		mData.add(new TestSelectItem(R.drawable.listen,getString(R.string.test_listen))) ;
		mData.add(new TestSelectItem(R.drawable.speak,getString(R.string.test_speak))) ;
		mData.add(new TestSelectItem(R.drawable.reading,getString(R.string.test_read))) ;
		mData.add(new TestSelectItem(R.drawable.ten_minute,getString(R.string.test_ten_minute))) ;
		mData.add(new TestSelectItem(R.drawable.test_bank,getString(R.string.test_bank))) ;
		mData.add(new TestSelectItem(R.drawable.flag_bank,getString(R.string.flag_bank))) ;
		// Items are added in the order listen, speak, reading, ten-minute, bank, flagged bank,
		// which gives positions 0 to 5 that the EXAM_ and bank constants refer to.
		mAdapter = new SelectAdapter<TestSelectItem>(mData, R.layout.test_grid_item) {
			@Override
			public void bindView(ViewHolder holder, TestSelectItem obj) {
				holder.setImageResource(R.id.img_icon,obj.getiId());
				holder.setText(R.id.txt_icon,obj.getiName());
			}
		};
		grid_select.setAdapter(mAdapter);
		grid_select.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				toNext(position);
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
		// After a successful load, the dialog stays up until TestHint covers this activity; this
		// stop callback is what closes it.
		if(mLoading != null && mLoading.isShowing()){
			mLoading.dismiss();
		}
	}
	/*------------------------------------------------------------------------------
       Method:		toNext
       Description: 下一步
       Arguments:
       Return:
    ------------------------------------------------------------------------------*/
	private void toNext(int pos)
	{
		mTypePos = pos ;
		// Listening and reading share the time-selection step; TimeSelect uses the passed
		// TEST_TYPE to tell them apart.
		if(pos == EXAM_LISTEN || pos == EXAM_READING){
			toSelectTime(pos) ;
		}else if(pos == EXAM_SPEAK){
			toTestHint(pos) ;
		}else if(pos == EXAM_TEN_MIN){
			// A new dialog is never showing yet, so the check only matters if LoadingDialog shows
			// itself when it is built.
			mLoading = new LoadingDialog(this);
			if(!mLoading.isShowing()){
				mLoading.show();
			}
			mExamTypeId = ConstValue.EXAM_TYPE_TEN_MIN ;
			// The ten-minute test always asks for one group, with the ten-minute exam code.
			mGroups = 1 ;
			getTestData();
		}else if(pos == MY_TEST_BANK){
			toTestBank() ;
		}else if(pos == FLAG_TEST_BANK){
			toFlagTestBank() ;
		}
	}

	/*------------------------------------------------------------------------------
       Method:		toTestBank
       Description: 進題庫
       Arguments:
       Return:
    ------------------------------------------------------------------------------*/
	private void toTestBank()
	{
		Intent intent = new Intent(this, TestBankSelect.class) ;
		startActivity(intent);
	}

	/*------------------------------------------------------------------------------
       Method:		toFlagTestBank
       Description: 進TagSelect
       Arguments:
       Return:
    ------------------------------------------------------------------------------*/
	private void toFlagTestBank()
	{
		Intent intent = new Intent(this, TagSelect.class) ;
		startActivity(intent);
	}
	/*------------------------------------------------------------------------------
       Method:		toSelectTime
       Description: 去時間選擇界面
       Arguments:
       Return:
    ------------------------------------------------------------------------------*/
	private void toSelectTime(int type)
	{
		Intent intent = new Intent(this, TimeSelect.class) ;
		intent.putExtra("TEST_TYPE", type);
		startActivity(intent);
	}
	/*------------------------------------------------------------------------------
       Method:		toTestHint
       Description: 到說明頁
       Arguments:
       Return:
    ------------------------------------------------------------------------------*/
	private void toTestHint(int type)
	{
		Intent intent = new Intent(this, TestHint.class) ;
		intent.putExtra("TEST_TYPE", type);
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
		// The bean is turned into JSON with Gson and parsed back into a JsonObject, because
		// getQuestions takes a JsonObject parameter.
		JsonObject param = new JsonParser().parse(GsonUtils.toJson(bean)).getAsJsonObject();
		Call<QuestionResp> call = Api.call().getQuestions(param);
		// The request runs asynchronously, so the result is handled only in these callbacks;
		// toNext returns right after starting it.
		call.enqueue(new Callback<QuestionResp>() {
			@Override
			public void onResponse(Call<QuestionResp> call, Response<QuestionResp> response) {
				// The code only moves on when the response succeeds and has a body. The questions
				// must be stored in TestAPP before the next screen reads them. Otherwise the dialog
				// is closed and the user stays on this grid.
				if(response.isSuccessful()){
					if(response.body() != null){
						TestAPP.setTestData(response.body());
						toTestHint(mTypePos);
						return;
					}
				}
				if(mLoading != null && mLoading.isShowing()){
					mLoading.dismiss();
				}
			}

			@Override
			public void onFailure(Call<QuestionResp> call, Throwable t) {
				// If the network call fails, the dialog closes with no message and the user can
				// tap again.
				if(mLoading != null && mLoading.isShowing()){
					mLoading.dismiss();
				}
			}
		});
	}

}
