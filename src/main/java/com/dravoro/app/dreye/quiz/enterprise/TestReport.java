/*
 * Shows the result of a finished test: it counts the shared answer records from TestAPP, shows
 * correct and wrong totals, and lays out one grid cell per question, coloured by whether that
 * answer was correct. onCreate must read the extras and the record list before analyzeRecordList
 * runs, because initView only displays what that method has already computed. A detail panel,
 * opened and closed with one button, shows answer rate, correct rate, average time and total time.
 * Tapping a cell switches the global exam mode to analyze mode and reopens TestActivity at that
 * question. The back key and the return button lead back to a selection screen once the user
 * confirms.
 */
package com.dravoro.app.dreye.quiz.enterprise;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.WindowCompat;

import com.dravoro.app.dreye.quiz.enterprise.api.bean.RecordBean;
import com.dravoro.app.dreye.quiz.enterprise.dialog.MyAlertDialog;

import java.util.List;

/*******************************************************************
*
*	DESCRIPTION: 測驗報告
*
*******************************************************************/
public class TestReport extends AppCompatActivity {
    /**
     * Set by analyzeRecordList; the wrong count is the total minus the correct answers, so
     * unanswered questions count as wrong.
     */
    private int mCorrectSum, mWrongSum ;
    /**
     * Whole-number percentages from 0 to 100, cut down by integer division.
     */
    private int mCorrectRate, mDoneRate ;
	/**
	 * 0 means the detail panel is hidden and 1 means it is shown; the detail button's click
	 * handler switches it.
	 */
	private int mDetailFlag ;
	private int mTestSum ;
	/**
	 * Total test time in milliseconds, converted from the seconds passed in the intent.
	 */
	private int mTotalTime ;
	private TextView mTextDoneRate ;
	private TextView mTextCorrectRate ;
	private TextView mTextAverageTime ;
	private TextView mTextTotalTime ;
	private LinearLayout mDetailLayout ;
    /**
     * Indexed by question position; both analyzeRecordList and the grid adapter read it directly,
     * with no copy made.
     */
    private List<RecordBean> mListRecord ;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.test_report);
		WindowCompat.setDecorFitsSystemWindows(getWindow(),true);
		getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
		Intent intent = getIntent() ;
        // When the caller sends no count, ten questions are assumed.
        mTestSum = intent.getIntExtra("TEST_SUM", 10);
        // TEST_TIME arrives in seconds; multiplying by 1000 gives the milliseconds that
        // convertTimeStr expects.
        mTotalTime = intent.getIntExtra("TEST_TIME", 0)*1000;
        mListRecord = TestAPP.getListRecord();
        mDetailFlag = 0 ;
        analyzeRecordList();
		initTitleBar();
        initView();
	}
	/*------------------------------------------------------------------------------
	   Method:		analyzeRecordList
	   Description:	統計結果
	   Arguments:
	   Return:
	------------------------------------------------------------------------------*/
    private void analyzeRecordList()
    {
        // Only the first mTestSum records are counted, so the list must hold at least that many
        // entries or get throws; mTestSum must also be above zero because the answer rate divides
        // by it.
        int done = 0 ;
        mWrongSum = 0 ;
        mCorrectSum = 0 ;
        mCorrectRate = 0 ;
        mDoneRate = 0 ;
        for(int i = 0 ; i < mTestSum ; i++){
            // An answer counts as done for any status other than not-done, so wrong answers count
            // as done.
            if(mListRecord.get(i).getUserAnswerStatus() != ConstValue.STATUS_NOT_DONE){
                done++ ;
            }
            if(mListRecord.get(i).getUserAnswerStatus() == ConstValue.STATUS_CORRECT){
                mCorrectSum++ ;
            }
        }
        // Unanswered questions fall into the wrong total, so for 10 questions with 6 correct and 2
        // unanswered this gives 4.
        mWrongSum = mTestSum - mCorrectSum ;
        // Integer division truncates: 8 done out of 10 gives 80, and 2 out of 3 gives 66.
        mDoneRate = done*100/mTestSum ;
        mCorrectRate = 0 ;
        // The correct rate is measured against answered questions only; with 6 correct out of 8
        // done it is 75. The guard keeps it at 0 when nothing was answered, which avoids dividing
        // by zero.
        if(done != 0){
            mCorrectRate = mCorrectSum*100/done ;
        }
    }
	/*------------------------------------------------------------------------------
	   Method:		convertTimeStr
	   Description:	毫秒轉為 mm:ss 字串
	   Arguments:
	   Return:
	------------------------------------------------------------------------------*/
	private String convertTimeStr(int total)
	{
		String str = "" ;
		// The time is rounded to whole seconds first, then split into minutes and seconds. For
		// example, 125400 gives 125 seconds, shown as "02:05", and 59700 gives "01:00".
		int seconds = Math.round(total/1000.0f);
		// Minutes have no upper bound, so 100 minutes or more print with three digits.
		int min = seconds/60;
        int s = seconds%60 ;
        // Each part is zero-padded to two digits, so 5 minutes 3 seconds becomes "05:03".
        if(min < 10){
            str += "0" ;
        }
        str += min + ":" ;
        if(s < 10){
            str += "0" ;
        }
        str += s ;
        return str ;
	}
	/*------------------------------------------------------------------------------
	   Method:		AlertUser
	   Description:	提示用戶
	   Arguments:
	   Return:
	------------------------------------------------------------------------------*/
    private void AlertUser()
    {
    	String msg = getString(R.string.exist_test) ;
    	// Enterprise exams show a different confirmation message from ordinary tests.
    	if(ConstValue.getEnterpriseExam() == ConstValue.IS_ENTERPRISE_EXAM){
            msg = getString(R.string.exist_exam_history) ;
        }
        (new MyAlertDialog(this)).init().setMsg(msg).
				setNegativeButton(getString(R.string.button_cancel), new View.OnClickListener() {
                    // Cancel runs no code of its own, so the user stays on the report.
                    @Override
                    public void onClick(View v) {

                    }
                }).
                setPositiveButton(getString(R.string.button_ok), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The same enterprise-exam check chooses where confirming leads:
                        // ExamSelect or TestSelect.
                        if(ConstValue.getEnterpriseExam() == ConstValue.IS_ENTERPRISE_EXAM){
                            backToExamSelect();
                        }else{
                            backToTestSelect();
                        }
                    }
                }).show();
    }
    /*------------------------------------------------------------------------------
       Method:		backToTestSelect
       Description:	返回到TestSelect
       Arguments:
       Return:
    ------------------------------------------------------------------------------*/
    private void backToTestSelect()
    {
        Intent intent = new Intent();
        // NEW_TASK together with CLEAR_TASK clears the existing task, so this report and the
        // screens before it can't be reached with back afterwards.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.setClass(this, TestSelect.class);
        startActivity(intent);
    }
    /*------------------------------------------------------------------------------
       Method:		backToExamSelect
       Description:	返回到ExamSelect
       Arguments:
       Return:
    ------------------------------------------------------------------------------*/
    private void backToExamSelect()
    {
        Intent intent = new Intent();
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.setClass(this, ExamSelect.class);
        startActivity(intent);
    }
    /*------------------------------------------------------------------------------
       Method:		onKeyDown
       Description: 攔截返回鍵
       Arguments:
       Return:
    ------------------------------------------------------------------------------*/
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // In analyze mode, back simply closes the report; in any other mode it asks for
        // confirmation first. Returning true in both cases stops the default back handling.
        if(keyCode == KeyEvent.KEYCODE_BACK){
            if(ConstValue.getExamMode() == ConstValue.EXAM_ANALYZE_MODE){
                finish();
            }else{
               AlertUser();
            }
            return true ;
        }
        return super.onKeyDown(keyCode, event);
    }
    /*------------------------------------------------------------------------------
	   Method:		initTitleBar
	   Description: 初始化標題欄
	   Arguments:
	   Return:
	------------------------------------------------------------------------------*/
	private void initTitleBar()
	{
		// Unlike the back key, this button asks for confirmation in every mode.
		TextView btRet = findViewById(R.id.bt_return) ;
		btRet.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				AlertUser();
			}
		});
		TextView btAnalyTest = findViewById(R.id.bt_right);
		btAnalyTest.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// TestCurve is started with no extras and stays on top of this report.
				Intent intent = new Intent(TestReport.this, TestCurve.class);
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
		// The counts are fixed when the view is set up; the rates and times are only written into
		// the panel each time it is opened.
		TextView txtRight = findViewById(R.id.text_correct) ;
        txtRight.setText("" + mCorrectSum);
        TextView txtWrong = findViewById(R.id.text_wrong) ;
        txtWrong.setText("" + mWrongSum);
        mDetailLayout = findViewById(R.id.layout_detail);
        mTextDoneRate = findViewById(R.id.text_rate_answer) ;
        mTextCorrectRate = findViewById(R.id.text_correct_rate) ;
        mTextAverageTime = findViewById(R.id.text_average_tim) ;
        mTextTotalTime = findViewById(R.id.text_total_time);
        final TextView btDetail = findViewById(R.id.text_detail) ;
        btDetail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(mDetailFlag == 0){
                    mDetailFlag = 1 ;
                    mDetailLayout.setVisibility(View.VISIBLE);
                    mTextDoneRate.setText(mDoneRate + "%");
                    mTextCorrectRate.setText(mCorrectRate + "%");
                    // The average uses integer milliseconds, for example 600000 over 10 questions
                    // gives 60000, shown as "01:00".
                    mTextAverageTime.setText(convertTimeStr(mTotalTime/mTestSum));
                    mTextTotalTime.setText(convertTimeStr(mTotalTime));
                    btDetail.setText(getText(R.string.close_detail_report)) ;
                }else{
                    mDetailFlag = 0 ;
                    mDetailLayout.setVisibility(View.GONE);
                    btDetail.setText(getText(R.string.open_detail_report)) ;
                }
            }
        });
        GridView gridView = findViewById(R.id.grid_report) ;
        gridView.setAdapter(new ReportGridAdapter(this));
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The global mode has to change before TestActivity starts so that it opens in
                // analyze mode. Because of this, later back presses on this report just close it.
                ConstValue.setExamMode(ConstValue.EXAM_ANALYZE_MODE);
                Intent intent = new Intent(TestReport.this, TestActivity.class);
                // ANALYZE_POS is the zero-based grid position, which is also the index into the
                // record list.
                intent.putExtra("ANALYZE_POS", position);
                startActivity(intent);
            }
        });
	}
	/*------------------------------------------------------------------------------
	   Class:		ReportGridAdapter
	   Description: 結果網格列表
	   Arguments:
	   Return:
	------------------------------------------------------------------------------*/
    private class ReportGridAdapter extends BaseAdapter {
        /**
         * Used only to get a LayoutInflater for the grid cells.
         */
        private Context mContext ;
        public ReportGridAdapter(Context context){
            mContext = context ;
        }

        @Override
        public int getCount() {
            // The grid shows as many cells as the test's question count, whatever the size of the
            // record list.
            return mTestSum;
        }

        @Override
        public String getItem(int position) {
            // Cell labels are numbered from 1, so position 0 shows "1".
            return (position + 1) + "";
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A new cell is inflated on every call and convertView is never reused.
            View view = LayoutInflater.from(mContext).inflate(R.layout.answergrid_item, null);
            TextView txt = view.findViewById(R.id.grid_item) ;
            txt.setText(getItem(position));
            txt.setTextColor(getColor(R.color.white));
            // Only a correct status gets the done background; wrong and unanswered questions both
            // get the wrong background.
            if(mListRecord.get(position).getUserAnswerStatus() == ConstValue.STATUS_CORRECT){
                txt.setTextColor(getColor(R.color.white));
                view.setBackground(getDrawable(R.drawable.shape_done));
            }else{
                txt.setTextColor(getColor(R.color.white));
                view.setBackground(getDrawable(R.drawable.shape_wrong));
            }
            return view;
        }
    }
}
