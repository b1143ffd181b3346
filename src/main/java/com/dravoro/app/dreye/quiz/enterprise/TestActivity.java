/*
 * Runs a quiz session on Android. The sub-questions of the test data held by TestAPP are laid out
 * as WebView pages in a ViewPager, filled from HTML templates in the assets, and each page has a
 * RecordBean at the same index in the shared record list for its answer, check flag and time. The
 * exam mode from ConstValue decides the title button, the timer, whether pages show answer links
 * or analysis, and what dragging past either end does. Taps inside a page come back as runjs: or
 * searchurl: URLs and are handled in Java. Results are uploaded through Api, after which the
 * session re-renders as analysis or opens the report.
 */
package com.dravoro.app.dreye.quiz.enterprise;

import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.WindowCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager.widget.ViewPager;

import com.dravoro.app.dreye.quiz.enterprise.api.Api;
import com.dravoro.app.dreye.quiz.enterprise.api.bean.AddWordNoteResp;
import com.dravoro.app.dreye.quiz.enterprise.api.bean.BaseResp;
import com.dravoro.app.dreye.quiz.enterprise.api.bean.LevelIDBean;
import com.dravoro.app.dreye.quiz.enterprise.api.bean.QuestionBean;
import com.dravoro.app.dreye.quiz.enterprise.api.bean.QuestionResp;
import com.dravoro.app.dreye.quiz.enterprise.api.bean.RecordBean;
import com.dravoro.app.dreye.quiz.enterprise.api.bean.TagIDBean;
import com.dravoro.app.dreye.quiz.enterprise.api.bean.TestBankBean;
import com.dravoro.app.dreye.quiz.enterprise.api.bean.UploadBean;
import com.dravoro.app.dreye.quiz.enterprise.api.bean.UserQuestionBean;
import com.dravoro.app.dreye.quiz.enterprise.dialog.MyAlertDialog;
import com.blankj.utilcode.util.GsonUtils;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Formatter;
import java.util.List;

import readspeaker.vtapi.VTReadSpeaker;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Page i of the pager, entry i of mListViewPagerBean and entry i of TestAPP's record list describe
 * the same sub-question. The rebuilds that start a new set clear all three before filling them
 * again, which keeps the indexes aligned.
 */
public class TestActivity extends AppCompatActivity {

    private ViewPager mDrViewPager;
    private DrViewPagerAdapter mDrViewPagerAdapter;
    /**
     * WebView pages handed to DrViewPagerAdapter; cleared before each rebuild and refilled by
     * initViewPager.
     */
    private ArrayList<View> mList_viewPager = new ArrayList<>();
    /**
     * Maps a page index to the exercise, question and sub-question indexes inside mTestData.
     * initViewPagerList fills it in the same walk order that arrangeUploadData uses, so page,
     * record and upload entry match.
     */
    private List<ListViewPagerBean> mListViewPagerBean = new ArrayList<>();
    private ProgressBar mProgress;

    private TextView mTitleRightView;
    /**
     * Current test data, read again from TestAPP after each successful fetch; getQuestionCount()
     * sets the number of pages and the progress range.
     */
    private QuestionResp mTestData;
    /**
     * Index of the page on screen and of the one shown before it, updated in onPageSelected and
     * reset to 0 by initViewPager. mCurrentPos picks the record and sub-question that taps, star
     * changes and speech act on.
     */
    private int mCurrentPos;
    private int mLastPos;
    /**
     * Wall-clock time in ms at which timing of the current page started. It is reset on resume, on
     * each page change, after returning from the answer sheet and after a rebuild, so now minus
     * this value is the time spent on one page.
     */
    private long mCurrentTime;
    /**
     * mCountTime counts down the whole exam in EXAM_MODE, and mSubmitTime drives the short
     * countdown inside the time-over dialog; onDestroy cancels both.
     */
    private CountDownTimer mCountTime;
    private CountDownTimer mSubmitTime;
    private MyAlertDialog timeOverDialog;
    /**
     * Remaining exam time in ms: set to the full time in initView, updated on each tick, 0 when
     * the countdown ends. arrangeUploadData and EnterTestReport turn it into seconds used. It is
     * static and public, so it can be read without an instance.
     */
    public static long mMillisToFinished;
    /**
     * Text-to-speech engine kept in ConstValue; onCreate creates one only when ConstValue holds
     * none.
     */
    private VTReadSpeaker mVTReadSpeaker = null;
    /**
     * Page templates read from the assets: the first two for answering, the two JX ones for
     * analysis. The listen variants are used for the listening question types.
     */
    private String mExamHtmlStr;
    private String mListenExamHtmlStr;
    private String mExamJXHtmlStr;
    private String mListenExamJXHtmlStr;
    /**
     * Set to the shared record list by analyzeRecordList and arrangeUploadData before they read
     * it.
     */
    private List<RecordBean> mListRecord;
    /**
     * Request bodies, built again before each upload or star change.
     */
    private UploadBean mUploadData;
    private UserQuestionBean mUserAction;
    /**
     * Page to open first in EXAM_ANALYZE_MODE, taken from the ANALYZE_POS extra with 0 as default.
     */
    private int mViewPagerSetPos;
    private LoadingDialog mLoading;
    /**
     * isLastPage is true while the last page of the set is on screen (set in onPageSelected);
     * isDragPage is true while the user drags. onPageScrolled combines them to detect a pull past
     * either end.
     */
    private boolean isLastPage = false;
    private boolean isDragPage = false;
    /**
     * Gate so one edge pull starts one action. It is cleared when the action starts and set again
     * on resume, on return from the answer sheet, on a browse failure, after a browse set loads,
     * or when the end alert is confirmed.
     */
    private boolean canJumpPage = true;
    /**
     * True while this screen is in front; it turns false when the answer sheet opens, so the exam
     * time-out is sent as a broadcast rather than shown here.
     */
    private boolean isFrontView = true;
    /**
     * Parallel queues for speech playback: listPerson entry i picks the voice for listContent
     * entry i, and curTTSIndex is the entry now playing.
     */
    private List<String> listPerson = new ArrayList<>();;
    private List<String> listContent = new ArrayList<>();;
    private int curTTSIndex;
    /**
     * Sizes of the browse sets in the order they were loaded; the sum of the first k sizes is the
     * serial number before set k when paging back.
     */
    private List<Integer> listQuestionNo = new ArrayList<Integer>();
    /**
     * Direction of the browse request in flight, read by refreshNextQuestionBrowse and put back to
     * SCROLL_NONE after a load or failure.
     */
    private static int SCROLL_NONE = 0;
    private static int SCROLL_LEFT = 1;
    private static int SCROLL_RIGHT = 2;
    /**
     * Server offset of the current browse set, moved by one browse count per set.
     */
    private int curQuestionNo;
    /**
     * Number of questions shown before the current browse set; added to the page index for the
     * displayed question number.
     */
    private int lastSerialNo;
    private int scrollDirection;
    /**
     * Becomes 1 once the analysis templates have been read, so refreshToAnalyze reads them only
     * the first time.
     */
    private int mJXStrReady;
    private int mListenFlag; //0: default or paused, 1: playing
    /**
     * Counters filled by analyzeRecordList and turned into rates by arrangeUploadData.
     */
    private int mDoneSum=0;
    private int mNeedCheckSum=0;
    private int mNotDoneSum=0;
    private int mCheckCorrectSum=0;
    private int mCorrectSum=0;

    /**
     * Location of one page's sub-question: index into getExerciseData(), then into
     * getQuestionData(), then into getSubQuestions().
     */
    public class ListViewPagerBean {
        private int SubQuestionDataIdx;
        private int QuestionDataIdx;
        private int ExerciseDataIdx;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_test);
        WindowCompat.setDecorFitsSystemWindows(getWindow(), true);
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);

        // The test data must be in place before initTitleBar, which reads the question count.
        mTestData = TestAPP.getTestData();
        initTitleBar();
        // The shared engine is reused; a new one is made and stored only if none exists yet.
        mVTReadSpeaker = ConstValue.getVTReadSpeaker();
        if(mVTReadSpeaker==null)
        {
            mVTReadSpeaker = new VTReadSpeaker(this);
            ConstValue.setVTReadSpeaker(mVTReadSpeaker);
        }
        // The end listener is attached before any playback, so queues with several entries can
        // advance.
        setTTSEndListener();
        mJXStrReady = 0;
        mListenFlag = 0;
        // Used only in EXAM_ANALYZE_MODE, where initView jumps to this page.
        mViewPagerSetPos = getIntent().getIntExtra("ANALYZE_POS", 0);
        curQuestionNo = 0;
        lastSerialNo = 0;
        scrollDirection = SCROLL_NONE;
        initView();

        mLoading = new LoadingDialog(this);
    }

    private void initView() {
        // Seconds to ms, e.g. 600 seconds required give 600000.
        mMillisToFinished = mTestData.getData().getTimeRequired() * 1000;
        // These modes start with an empty record list. In the other modes the earlier records are
        // kept, so the entries read by page index are the ones already answered, and
        // initViewPagerList appends its fresh records after them.
        if(ConstValue.getExamMode() == ConstValue.EXAM_MODE ||
                ConstValue.getExamMode() == ConstValue.QUESTIONS_MODE ||
                ConstValue.getExamMode() == ConstValue.RELATED_TEST_MODE ||
                ConstValue.getExamMode() == ConstValue.QUESTIONS_BROWSE_MODE)
        {
            TestAPP.getListRecord().clear();
        }
        // Order matters: startCountTime starts a timer only in EXAM_MODE, and initViewPagerList
        // must fill the page map and the records before initViewPager renders pages from them.
        startCountTime();
        initProgressBar();
        initViewPagerList();
        isLastPage = false;
        // Stores the size of the first browse set for later serial numbering.
        listQuestionNo.add(mListViewPagerBean.size());
        if(ConstValue.getExamMode() == ConstValue.EXAM_ANALYZE_MODE)
        {
            // Analysis rendering (mode 1) needs the JX templates; the page from the intent is then
            // shown without animation.
            readAssetExamJXHtml();
            initViewPager(1);
            mDrViewPager.setCurrentItem(mViewPagerSetPos, false);
        } else if(ConstValue.getExamMode() == ConstValue.QUESTIONS_BROWSE_MODE)
        {
            mTitleRightView.setVisibility(View.INVISIBLE);
            readAssetExamJXHtml();
            initViewPager(1);
        }
        else {
            // Every other mode renders answering pages from the plain templates.
            readAssetExamHtml();
            initViewPager(0);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Cancelling both timers keeps them from opening dialogs or starting uploads after the
        // activity is gone.
        if (mCountTime != null)
            mCountTime.cancel();
        if (mSubmitTime != null)
            mSubmitTime.cancel();
        if (mLoading != null && mLoading.isShowing()) {
            mLoading.dismiss();
        }
        // Speech is stopped as well, since the engine is kept in ConstValue rather than owned by
        // this activity.
        stopTTS();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Restarts page timing and re-enables edge paging when the screen returns; isFrontView
        // lets the exam time-out show its dialog here again.
        mCurrentTime = Calendar.getInstance().getTimeInMillis();
        canJumpPage = true;
        isFrontView = true;

    }

    @Override
    protected void onStart() {
        super.onStart();

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Back is consumed in every mode: analysis and related-test screens close at once, the
        // others ask first through AlertUser.
        if(keyCode == KeyEvent.KEYCODE_BACK) {
            if((ConstValue.getExamMode() == ConstValue.EXAM_ANALYZE_MODE) ||
                    (ConstValue.getExamMode() == ConstValue.RELATED_TEST_MODE))
            {
                stopTTS();
                finish();
                return true;
            } else {
                AlertUser();
                return true;
            }
        }

        return super.onKeyDown(keyCode, event);
    }

    private void AlertUser()
    {
        // Browse mode uses its own message; confirming stops speech and closes without uploading
        // anything.
        String msg = getString(R.string.exist_test);
        if(ConstValue.getExamMode() == ConstValue.QUESTIONS_BROWSE_MODE)
            msg = getString(R.string.exist_browse);

        new MyAlertDialog(this).init().setMsg(msg).
                setNegativeButton(getString(R.string.button_cancel), (View view) -> {
                    //Do nothing
                }).
                setPositiveButton(getString(R.string.button_ok), (View view) -> {
                    stopTTS();
                    finish();
                }).show();
    }

    private void initTitleBar() {
        TextView titleLeft = findViewById(R.id.bt_return);
        // Same rule as the back key.
        titleLeft.setOnClickListener((View view) -> {
            if((ConstValue.getExamMode() == ConstValue.EXAM_ANALYZE_MODE) ||
                    (ConstValue.getExamMode() == ConstValue.RELATED_TEST_MODE))
            {
                stopTTS();
                finish();
            } else {
                AlertUser();
            }
        });

        mTitleRightView = findViewById(R.id.bt_right);
        // With more than one question the right button starts hidden; onPageSelected shows it on
        // the last page in these modes.
        if((ConstValue.getExamMode() == ConstValue.QUESTIONS_MODE) ||
                (ConstValue.getExamMode() == ConstValue.RELATED_TEST_MODE)) {
            mTitleRightView.setText(R.string.text_analyze);
            if(mTestData.getData().getQuestionCount() > 1)
                mTitleRightView.setVisibility(View.INVISIBLE);
        } else if (ConstValue.getExamMode() == ConstValue.ANALYZE_MODE) {
            mTitleRightView.setText(R.string.next_one);
            if(mTestData.getData().getQuestionCount() > 1)
                mTitleRightView.setVisibility(View.INVISIBLE);
        } else if(ConstValue.getExamMode() == ConstValue.EXAM_ANALYZE_MODE) {
            mTitleRightView.setVisibility(View.INVISIBLE);
        }

        mTitleRightView.setOnClickListener((View view) -> {

            // Adds the time since mCurrentTime to the current page's record before leaving it, so
            // the time spent on the page in view is counted in the upload.
            TestAPP.getListRecord().get(mCurrentPos).setUserUsedTime(TestAPP.getListRecord().get(mCurrentPos).getUserUsedTime()+Calendar.getInstance().getTimeInMillis() - mCurrentTime);
            stopTTS();
            // EXAM_MODE opens the answer sheet with request code 1; the single-test modes upload
            // and switch to analysis; ANALYZE_MODE fetches the next set, choosing the source by
            // exam type.
            if ((ConstValue.getExamMode() == ConstValue.EXAM_MODE)) {
                isFrontView = false;
                Intent intent = new Intent(TestActivity.this, AnswerSheet.class);
                intent.putExtra("TEST_SUM", mTestData.getData().getQuestionCount());
                startActivityForResult(intent, 1);
            } else if ((ConstValue.getExamMode() == ConstValue.QUESTIONS_MODE) ||
                    (ConstValue.getExamMode() == ConstValue.RELATED_TEST_MODE)) {
                UploadOneTestResult();
            } else if (ConstValue.getExamMode() == ConstValue.ANALYZE_MODE) {
                if(ConstValue.getExamType() == ConstValue.AI_QUESTIONS)
                {
                    getAIData();
                } else {
                    getNextTest();
                }
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Result code 2 from the answer sheet carries the chosen page as a string under TestNo;
        // for example "3" selects the fourth page.
        if(resultCode == 2) {
            canJumpPage = true;
            Bundle bundle = data.getExtras();
            String testNo = bundle.getString("TestNo");
            mLastPos = Integer.parseInt(testNo);
            // Resetting the timestamp before the jump keeps the time spent on the answer sheet out
            // of the page being left.
            mCurrentTime = Calendar.getInstance().getTimeInMillis();
            mDrViewPager.setCurrentItem(Integer.parseInt(testNo), false);
        }
    }
    private void refreshToAnalyze() {
        stopTTS();
        mTitleRightView.setText(R.string.next_one);

        // RELATED_TEST_MODE keeps its mode and hides the button, so no next set is fetched there;
        // other modes become ANALYZE_MODE, where the button fetches the next set.
        if(ConstValue.getExamMode() == ConstValue.RELATED_TEST_MODE) {
            mTitleRightView.setVisibility(View.INVISIBLE);
        } else
            ConstValue.setExamMode(ConstValue.ANALYZE_MODE);

        if (mTestData.getData().getQuestionCount() > 1)
            mTitleRightView.setVisibility(View.INVISIBLE);

        // Pages are rebuilt with analysis markup while mListViewPagerBean and the records stay as
        // they are, so the answers just given are highlighted.
        mProgress.setProgress(10);
        mList_viewPager.clear();
        mListenFlag = 0;
        // The analysis templates are read only on the first switch.
        if(mJXStrReady == 0)
            readAssetExamJXHtml();
        initViewPager(1);
        mDrViewPagerAdapter.notifyDataSetChanged();
    }

    private void refreshNextQuestion() {
        stopTTS();
        // Called after a fetch has stored new data in TestAPP; pages, page map and records are all
        // cleared so initViewPagerList starts again at index 0.
        mTestData = TestAPP.getTestData();
        ConstValue.setExamMode(ConstValue.QUESTIONS_MODE);
        mTitleRightView.setText(R.string.text_analyze);

        if (mTestData.getData().getQuestionCount() > 1)
            mTitleRightView.setVisibility(View.INVISIBLE);

        // Progress uses ten units per question: 5 questions give a max of 50 and the first page
        // shows 10.
        mProgress.setMax(mTestData.getData().getQuestionCount() * 10);
        mProgress.setProgress(10);
        mList_viewPager.clear();
        mListViewPagerBean.clear();
        TestAPP.getListRecord().clear();
        mListenFlag = 0;

        initViewPagerList();
        initViewPager(0);
        mDrViewPagerAdapter.notifyDataSetChanged();
    }

    private void getNextLevelQuestion() {
        LevelIDBean levelIDBean = new LevelIDBean();
        levelIDBean.setLevelId(ConstValue.getLevelId());
        // Posts the level id as a JSON object. On success with at least one question the pages are
        // rebuilt; an empty result or a failure leaves the current pages as they are.
        Api.call().GetLevelQuestions(new JsonParser().parse(GsonUtils.toJson(levelIDBean)).getAsJsonObject()).enqueue(new Callback<QuestionResp>() {
            @Override
            public void onResponse(Call<QuestionResp> call, Response<QuestionResp> response) {
                if (response.isSuccessful() && response.body() != null) {
                    TestAPP.setTestData(response.body());
                    if(TestAPP.getTestData().getData().getQuestionCount() > 0) {
                        refreshNextQuestion();
                    }
                }
            }

            @Override
            public void onFailure(Call<QuestionResp> call, Throwable e) {
            }
        });
    }

    private void getNextTagQuestions() {
        TagIDBean tagIDBean = new TagIDBean();
        tagIDBean.setTagId(ConstValue.getTagId());
        // Same flow as the level request, keyed by the tag id.
        Api.call().GetTagQuestions(new JsonParser().parse(GsonUtils.toJson(tagIDBean)).getAsJsonObject()).enqueue(new Callback<QuestionResp>() {
            @Override
            public void onResponse(Call<QuestionResp> call, Response<QuestionResp> response) {
                if (response.isSuccessful() && response.body() != null) {
                    TestAPP.setTestData(response.body());
                    if(TestAPP.getTestData().getData().getQuestionCount() > 0) {
                        refreshNextQuestion();
                    }
                }
            }

            @Override
            public void onFailure(Call<QuestionResp> call, Throwable e) {
            }
        });
    }

    private void getNextTest() {
        // Level and tag exam types have their own requests; any other type fetches the user's
        // question list with the fixed count, offset and sort from ConstValue.
        if(ConstValue.getExamType() == ConstValue.LEVEL_TAG_MODE)
        {
            getNextLevelQuestion();
        } else if(ConstValue.getExamType() == ConstValue.SPECIAL_HOT_TAG_MODE)
        {
            getNextTagQuestions();
        } else {
            TestBankBean questionbean = new TestBankBean();
            questionbean.setCount(ConstValue.QUESTIONS_TEST_COUNT);
            questionbean.setOffset(ConstValue.QUESTIONS_TEST_OFFSET);
            questionbean.setSequence(0);
            questionbean.setSort(ConstValue.QUESTIONS_TEST_SORT);
            questionbean.setUserQuestionType(ConstValue.getExamType());
            Api.call().getUserQuestions(new JsonParser().parse(GsonUtils.toJson(questionbean)).getAsJsonObject()).enqueue(new Callback<QuestionResp>() {
                @Override
                public void onResponse(Call<QuestionResp> call, Response<QuestionResp> response) {
                    if (response.isSuccessful() && response.body() != null) {
                        TestAPP.setTestData(response.body());
                        if (TestAPP.getTestData().getData().getQuestionCount() > 0) {
                            refreshNextQuestion();
                        }
                    }
                }

                @Override
                public void onFailure(Call<QuestionResp> call, Throwable e) {
                }
            });
        }
    }

    private void refreshNextQuestionBrowse() {
        stopTTS();
        // Must run before mListViewPagerBean is cleared. Going back, curQuestionNo has already
        // moved one set back and the sizes of the sets before it are summed: with a browse count
        // of 10, curQuestionNo 10 and listQuestionNo [10, 10], only i 0 runs and lastSerialNo
        // becomes 10. Going forward, the size of the set being left is added.
        if(scrollDirection == SCROLL_LEFT)
        {
            int sequence_sum = 0;
            for(int i=0; i<(curQuestionNo/ConstValue.getQuestionsBrowseCount());i++)
                sequence_sum = sequence_sum + listQuestionNo.get(i);
            lastSerialNo = sequence_sum;
        } else if (scrollDirection == SCROLL_RIGHT)
        {
            lastSerialNo += mListViewPagerBean.size();
        }
        mTestData = TestAPP.getTestData();
        ConstValue.setExamMode(ConstValue.QUESTIONS_BROWSE_MODE);
        mTitleRightView.setVisibility(View.INVISIBLE);
        mProgress.setVisibility(View.INVISIBLE);
        mList_viewPager.clear();
        mListViewPagerBean.clear();
        TestAPP.getListRecord().clear();
        mListenFlag = 0;
        // Loading a set re-enables edge paging.
        canJumpPage = true;
        initViewPagerList();
        initViewPager(1);
        isLastPage = false;
        // Going back lands on the last page of the earlier set; going forward lands on the first
        // page and records the new set's size.
        if (scrollDirection == SCROLL_LEFT)
        {
            if(mList_viewPager.size()>1)
                mDrViewPager.setCurrentItem(mList_viewPager.size()-1, false);
            else
                mDrViewPager.setCurrentItem(0, false);
        }
        else {
            mDrViewPager.setCurrentItem(0, false);
            listQuestionNo.add(mListViewPagerBean.size());
        }
        scrollDirection = SCROLL_NONE;
        mDrViewPagerAdapter.notifyDataSetChanged();
    }

    private void AlertLastOne()
    {
        // Shown at either end of the browse list; confirming re-enables edge paging, which stays
        // off until then.
        new MyAlertDialog(this).init().setMsg(getString(R.string.last_qustion)).
                setPositiveButton(getString(R.string.button_ok), (View view) -> {
                    canJumpPage = true;
                }).show();
    }
    private void BrowseNextQuestion(int flag)
    {
        // flag 1 asks for the next set, 0 for the previous one, and any other value reloads the
        // current offset, as after an unstarred question leaves the user's list. For forward and
        // back requests sequence_num is the serial number before the requested set.
        int sequence_num = 0;
        if(flag==1)
        {
            // Forward example: browse count 10, lastSerialNo 10 and a set of 10 on screen move the
            // offset up by 10 and give sequence 20.
            curQuestionNo = curQuestionNo + ConstValue.getQuestionsBrowseCount();
            sequence_num = lastSerialNo + mListViewPagerBean.size();
        }
        else if (flag==0)
        {
            // At the first set nothing moves, so offset and sequence stay 0.
            if(curQuestionNo >= ConstValue.getQuestionsBrowseCount()) {
                curQuestionNo -= ConstValue.getQuestionsBrowseCount();

                for (int i = 0; i < (curQuestionNo / ConstValue.getQuestionsBrowseCount()); i++)
                    sequence_num = sequence_num + listQuestionNo.get(i);
            }
        }
        TestBankBean questionbean = new TestBankBean();
        questionbean.setCount(ConstValue.getQuestionsBrowseCount());
        questionbean.setOffset(curQuestionNo);
        questionbean.setSequence(sequence_num);
        questionbean.setSort(ConstValue.QUESTIONS_BROWSE_SORT);
        questionbean.setUserQuestionType(ConstValue.getExamType());

        // The response arrives on the main thread after the caller has set scrollDirection.
        Api.call().getUserQuestions(new JsonParser().parse(GsonUtils.toJson(questionbean)).getAsJsonObject()).enqueue(new Callback<QuestionResp>() {
            @Override
            public void onResponse(Call<QuestionResp> call, Response<QuestionResp> response) {
                if (response.isSuccessful() && response.body() != null) {
                    TestAPP.setTestData(response.body());
                    if(mLoading != null && mLoading.isShowing())
                        mLoading.dismiss();
                    // An empty set means the end was reached: the alert re-enables paging on
                    // confirm, and for any request other than going back the offset moves one set
                    // back, when it is at least one set, to undo the step.
                    if(TestAPP.getTestData().getData().getQuestionCount() > 0)
                    {
                        refreshNextQuestionBrowse();
                    } else {
                        AlertLastOne();
                        if(flag != 0)
                        {
                            if(curQuestionNo>=ConstValue.getQuestionsBrowseCount())
                                curQuestionNo = curQuestionNo-ConstValue.getQuestionsBrowseCount();
                            scrollDirection = SCROLL_NONE;
                        }

                    }
                } else {
                    // An unsuccessful HTTP status goes through onFailure so the same rollback
                    // runs.
                    onFailure(call, new IOException("HTTP " + response.code()));
                }
            }

            @Override
            public void onFailure(Call<QuestionResp> call, Throwable e) {
                // The page stays as it was: paging is allowed again and the offset goes back.
                if(mLoading != null && mLoading.isShowing())
                    mLoading.dismiss();
                canJumpPage = true;
                // Forward and back requests undo their offset step; other flags did not move the
                // offset in this method.
                if(flag == 1)
                    curQuestionNo = curQuestionNo - ConstValue.getQuestionsBrowseCount();
                else if(flag == 0)
                    curQuestionNo = curQuestionNo + ConstValue.getQuestionsBrowseCount();
                scrollDirection = SCROLL_NONE;
            }
        });
    }

    private void getAIData() {
        // Requests group 1 of the AI question code; the pages are rebuilt only when questions
        // arrive.
        QuestionBean param = new QuestionBean();
        param.setCode(ConstValue.AI_QUESTIONS);
        param.setGroup(1);
        Api.call().getQuestions(new JsonParser().parse(GsonUtils.toJson(param)).getAsJsonObject()).enqueue(new Callback<QuestionResp>() {
            @Override
            public void onResponse(Call<QuestionResp> call, Response<QuestionResp> response) {
                if (response.isSuccessful() && response.body() != null) {
                    TestAPP.setTestData(response.body());
                    if(TestAPP.getTestData().getData().getQuestionCount() > 0) {
                        refreshNextQuestion();
                    }
                }
            }

            @Override
            public void onFailure(Call<QuestionResp> call, Throwable e) {
            }
        });
    }
    private void OperateUserQuestion(String action) {
        fillUserAction(action);
        // Sends open or close for the current page's sub-question. On success the cached flag
        // follows the action; on an HTTP error or a failure it is set to the value it had before
        // the tap, since open is sent only when the flag was false.
        Api.call().OperateUserQuestions(new JsonParser().parse(GsonUtils.toJson(mUserAction)).getAsJsonObject()).enqueue(new Callback<BaseResp>() {
            @Override
            public void onResponse(Call<BaseResp> call, Response<BaseResp> response) {
                if (response.isSuccessful() && response.body() != null) {
                    changeOwnStarState(action.equals("open"));
                    // When browsing the user's own list, a closed question leaves that list, so
                    // the current offset is loaded again.
                    if(ConstValue.getExamMode() == ConstValue.QUESTIONS_BROWSE_MODE) {
                        if(ConstValue.getExamType() == ConstValue.USER_QUESTIONS) {
                            if (action.equals("close"))
                            {
                                if(!mLoading.isShowing()) {
                                    mLoading.show();
                                }
                                BrowseNextQuestion(2);
                            }
                        }
                    }
                } else {
                    changeOwnStarState(action.equals("close"));
                }
            }

            @Override
            public void onFailure(Call<BaseResp> call, Throwable e) {
                changeOwnStarState(action.equals("close"));
            }
        });
    }
    private void changeOwnStarState(boolean star_status)
    {
        // Updates isUserOwn of the current page's sub-question in mTestData; loadCurContent reads
        // it for the star when the page is rendered next, and dealUserClick reads it to choose the
        // next action.
        ListViewPagerBean listViewPagerBean = mListViewPagerBean.get(mCurrentPos);
        mTestData.getData().getExerciseData().get(listViewPagerBean.ExerciseDataIdx).getQuestionData().get(listViewPagerBean.QuestionDataIdx).getSubQuestions().get(listViewPagerBean.SubQuestionDataIdx).setIsUserOwn(star_status);

    }
    private void fillUserAction(String action) {
        // Builds a request with the exam id and one question holding one sub-question id, both
        // taken from the page at mCurrentPos.
        mUserAction = new UserQuestionBean();
        mUserAction.setAction(action);
        mUserAction.setExamId(mTestData.getData().getExamId());
        ListViewPagerBean listViewPagerBean = mListViewPagerBean.get(mCurrentPos);
        QuestionResp.DataBean.ExerciseDataBean.QuestionDataBean questionDataBean =
                mTestData.getData().getExerciseData().get(listViewPagerBean.ExerciseDataIdx)
                        .getQuestionData().get(listViewPagerBean.QuestionDataIdx);
        QuestionResp.DataBean.ExerciseDataBean.QuestionDataBean.SubQuestionBean subQuestionBean =
                mTestData.getData().getExerciseData().get(listViewPagerBean.ExerciseDataIdx)
                        .getQuestionData().get(listViewPagerBean.QuestionDataIdx).
                        getSubQuestions().get(listViewPagerBean.SubQuestionDataIdx);
        List<UserQuestionBean.QuestionDataBean.SubQuestionsBean> subQuestionList = new ArrayList<>();
        UserQuestionBean.QuestionDataBean.SubQuestionsBean subQuestion = new UserQuestionBean.QuestionDataBean.SubQuestionsBean();
        subQuestion.setSubId(subQuestionBean.getSubId());
        subQuestionList.add(subQuestion);

        List<UserQuestionBean.QuestionDataBean> questionDataList = new ArrayList<>();
        UserQuestionBean.QuestionDataBean questionData = new UserQuestionBean.QuestionDataBean();
        questionData.setId(questionDataBean.getId());
        questionData.setSubQuestions(subQuestionList);
        questionDataList.add(questionData);

        mUserAction.setQuestionData(questionDataList);
    }
    private void timeOverAlert() {
        // The dialog cannot be dismissed by back or outside taps: the user can confirm at once,
        // otherwise the timer below submits by itself. QUESTIONS_MODE uploads one test and
        // switches to analysis; other modes upload the full exam and open the report.
        timeOverDialog = new MyAlertDialog(this).init();
        timeOverDialog.setMsg(getString(R.string.submit_hint)).setTimeCount("5s").setPositiveButton(getString(R.string.button_ok), (View view) -> {
                    mSubmitTime.cancel();
                    timeOverDialog.dismiss();
                    if (ConstValue.getExamMode() == ConstValue.QUESTIONS_MODE)
                        UploadOneTestResult();
                    else
                        UploadTestResult();
                }).setCancelable(false).setCanceledOnTouchOutside(false).show();

        // Six-second countdown that updates the label once a second.
        mSubmitTime = new CountDownTimer(6000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                long leftTime = millisUntilFinished;
                // Whole seconds left padded to two characters: 4990 ms gives 4, shown as " 4s"
                // with a leading space.
                long showSecond = (leftTime / 1000) % 60;
                String timeStr = new Formatter().format("%2d", showSecond).toString();
                timeOverDialog.setTimeCount(timeStr + "s");
            }

            @Override
            public void onFinish() {
                mSubmitTime.cancel();
                timeOverDialog.dismiss();
                if (ConstValue.getExamMode() == ConstValue.QUESTIONS_MODE)
                    UploadOneTestResult();
                else
                    UploadTestResult();
            }
        }.start();
    }

    private void startCountTime() {
        TextView counttime = findViewById(R.id.count_time);
        if (ConstValue.getExamMode() == ConstValue.EXAM_MODE) {
            // The whole-exam countdown runs only in EXAM_MODE.
            mCountTime = new CountDownTimer(mTestData.getData().getTimeRequired() * 1000, 1000) {
                @Override
                public void onTick(long millisUntilFinished) {
                    long leftTime = millisUntilFinished;
                    // Remaining time as mm:ss: 125000 ms is 125 s, so minute 2 and second 5 show
                    // as 02:05. mMillisToFinished is kept in step for the upload.
                    long showSecond = (leftTime / 1000) % 60;
                    long showMinute = (leftTime / 1000) / 60;
                    String timeStr = new Formatter().format("%02d:%02d", showMinute, showSecond).toString();
                    mMillisToFinished = millisUntilFinished;
                    if ((ConstValue.getExamMode() == ConstValue.EXAM_MODE))
                        counttime.setText(timeStr);
                }

                @Override
                public void onFinish() {
                    // At zero speech stops; if this screen is in front the submit dialog appears,
                    // otherwise a local broadcast announces the time-out to receivers elsewhere in
                    // the app.
                    stopTTS();
                    mMillisToFinished = 0;
                    if(isFrontView)
                        timeOverAlert();
                    else
                        sendTimeOverBroadcast();
                }
            }.start();
        }
        // Outside EXAM_MODE the timer label shows the analysis text in EXAM_ANALYZE_MODE and is
        // hidden in the other modes.
        if (ConstValue.getExamMode() != ConstValue.EXAM_MODE) {
            if(ConstValue.getExamMode() == ConstValue.EXAM_ANALYZE_MODE)
                counttime.setText(R.string.text_analyze);
            else
                counttime.setVisibility(View.INVISIBLE);
        }
    }

    private void sendTimeOverBroadcast()
    {
        // LocalBroadcastManager delivers this action only inside the app process.
        Intent intent = new Intent("com.dreye.quiz.timer");
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
    }
    private void initProgressBar() {
        mProgress = findViewById(R.id.progress_bar);
        // Browse mode has no progress bar; other modes use ten units per question, as in
        // refreshNextQuestion.
        if(ConstValue.getExamMode() == ConstValue.QUESTIONS_BROWSE_MODE)
            mProgress.setVisibility(View.INVISIBLE);
        else {
            mProgress.setMax(mTestData.getData().getQuestionCount() * 10);
            mProgress.setProgress(10);
        }
    }

    private void initViewPagerList() {
        int questionDataIdx = 0;
        int subQuestionIdx = 0;
        int exerciseIdx = 0;
        // Walks exercises, questions and sub-questions in order and appends one page map entry and
        // one record per sub-question. arrangeUploadData walks the same order with its own
        // counter, so both walks must keep that order.
        for (exerciseIdx = 0; exerciseIdx < mTestData.getData().getExerciseData().size(); exerciseIdx++) {
            questionDataIdx = mTestData.getData().getExerciseData().get(exerciseIdx).getQuestionData().size();
            if (questionDataIdx <= 0) {
                // an exercise without questions has nothing to show or answer: no page, no record
            } else {
                for (questionDataIdx = 0; questionDataIdx < mTestData.getData().getExerciseData().get(exerciseIdx).getQuestionData().size(); questionDataIdx++) {
                    subQuestionIdx = mTestData.getData().getExerciseData().get(exerciseIdx)
                            .getQuestionData().get(questionDataIdx).getSubQuestions().size();
                    if (subQuestionIdx <= 0) {
                        // a question without sub-questions has nothing to show or answer: no page, no record
                    } else {
                        for (subQuestionIdx = 0; subQuestionIdx < mTestData.getData().getExerciseData().get(exerciseIdx)
                                .getQuestionData().get(questionDataIdx).getSubQuestions().size(); subQuestionIdx++) {
                            ListViewPagerBean listViewPageBean = new ListViewPagerBean();
                            listViewPageBean.SubQuestionDataIdx = subQuestionIdx;
                            listViewPageBean.QuestionDataIdx = questionDataIdx;
                            listViewPageBean.ExerciseDataIdx = exerciseIdx;
                            mListViewPagerBean.add(listViewPageBean);
                            QuestionResp.DataBean.ExerciseDataBean.QuestionDataBean.SubQuestionBean subQuestionBean =
                                    mTestData.getData().getExerciseData().get(exerciseIdx)
                                            .getQuestionData().get(questionDataIdx).getSubQuestions().get(subQuestionIdx);
                            // The correct index is the first answer whose status equals "correct"
                            // ignoring case: [wrong, Correct, wrong] gives 1. With no such answer
                            // it falls back to 0.
                            int answerIdx = 0;
                            for (answerIdx = 0; answerIdx < subQuestionBean.getAnswerData().size(); answerIdx++) {
                                if ((subQuestionBean.getAnswerData().get(answerIdx).getAnswerStatus().equalsIgnoreCase("correct")))
                                    break;
                            }
                            if (answerIdx >= subQuestionBean.getAnswerData().size())
                                answerIdx = 0;
                            // New records start not done, unchecked and with zero time.
                            RecordBean listRecordBean = new RecordBean();
                            listRecordBean.setUserAnswerCheck(0);
                            listRecordBean.setUserAnswerStatus(ConstValue.STATUS_NOT_DONE);
                            listRecordBean.setTestCorrectIndex(answerIdx);
                            listRecordBean.setUserUsedTime(0);
                            TestAPP.getListRecord().add(listRecordBean);
                        }
                    }
                }
            }
        }
    }

    private void readAssetExamHtml() {
        // Reads each template line by line and joins the lines with no separator, so the HTML and
        // scripts in it must not depend on line breaks. A read error is only printed and leaves
        // the string empty or partial.
        mExamHtmlStr = "";
        try {
            InputStream is = getResources().getAssets().open("exam.html");
            InputStreamReader isr = new InputStreamReader(is, "UTF-8");
            BufferedReader bfr = new BufferedReader(isr);
            String len = null;
            while ((len = bfr.readLine()) != null) {
                mExamHtmlStr += len;
            }
            bfr.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        mListenExamHtmlStr = "";
        try {
            InputStream is = getResources().getAssets().open("exam_listen.html");
            InputStreamReader isr = new InputStreamReader(is, "UTF-8");
            BufferedReader bfr = new BufferedReader(isr);
            String len = null;
            while ((len = bfr.readLine()) != null) {
                mListenExamHtmlStr += len;
            }
            bfr.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void readAssetExamJXHtml() {
        mExamJXHtmlStr = "";
        try {
            InputStream is = getResources().getAssets().open("exam_jx.html");
            InputStreamReader isr = new InputStreamReader(is, "UTF-8");
            BufferedReader bfr = new BufferedReader(isr);
            String len = null;
            while ((len = bfr.readLine()) != null) {
                mExamJXHtmlStr += len;
            }
            bfr.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        mListenExamJXHtmlStr = "";
        try {
            InputStream is = getResources().getAssets().open("exam_listen_jx.html");
            InputStreamReader isr = new InputStreamReader(is, "UTF-8");
            BufferedReader bfr = new BufferedReader(isr);
            String len = null;
            while ((len = bfr.readLine()) != null) {
                mListenExamJXHtmlStr += len;
            }
            bfr.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Marked ready even when a read failed, so it is not read again.
        mJXStrReady = 1;
    }

    /**
     * Fills one template with the data of page curIdx by replacing its ###...### placeholders;
     * analysisMode 1 picks the analysis templates and markup, 0 the answering ones.
     */
    private String loadCurContent(int curIdx, int analysisMode) {
        ListViewPagerBean listViewPagerBean = mListViewPagerBean.get(curIdx);

        QuestionResp.DataBean.ExerciseDataBean.QuestionDataBean questionDataBean =
                mTestData.getData().getExerciseData().get(listViewPagerBean.ExerciseDataIdx)
                        .getQuestionData().get(listViewPagerBean.QuestionDataIdx);

        QuestionResp.DataBean.ExerciseDataBean.QuestionDataBean.SubQuestionBean subQuestionBean =
                mTestData.getData().getExerciseData().get(listViewPagerBean.ExerciseDataIdx)
                        .getQuestionData().get(listViewPagerBean.QuestionDataIdx).
                        getSubQuestions().get(listViewPagerBean.SubQuestionDataIdx);

        String curStr = "";
        if(analysisMode == 1)
        {
            // Both listening types use the listen template.
            if((questionDataBean.getTypeId()==ConstValue.EXERCISE_TYPE_LISTEN) || (questionDataBean.getTypeId()==ConstValue.EXERCISE_TYPE_LISTEN_TIZU))
                curStr = mListenExamJXHtmlStr;
            else
                curStr = mExamJXHtmlStr;
        } else {
            if((questionDataBean.getTypeId()==ConstValue.EXERCISE_TYPE_LISTEN) || (questionDataBean.getTypeId()==ConstValue.EXERCISE_TYPE_LISTEN_TIZU))
                curStr = mListenExamHtmlStr;
            else
                curStr = mExamHtmlStr;
        }

        curStr = curStr.replace("###name_en###", mTestData.getData().getExerciseData().get(listViewPagerBean.ExerciseDataIdx).getEnName());
        curStr = curStr.replace("###name_tw###", mTestData.getData().getExerciseData().get(listViewPagerBean.ExerciseDataIdx).getTwName());
        // The yuanwen button appears only for questions with more than one sub-question, and not
        // for the LISTEN_TIZU type.
        if(questionDataBean.getSubQuestions() != null)
        {
            if(questionDataBean.getSubQuestions().size()>1)
            {
                if(questionDataBean.getTypeId()==ConstValue.EXERCISE_TYPE_LISTEN_TIZU)
                    curStr = curStr.replace("###content_yuanwen_button###", "");
                else
                    curStr = curStr.replace("###content_yuanwen_button###", "<input class=\"yw_btn\" type=\"button\" onClick=\"clickYuanwen()\" value=\"&#128214; 原文\" />");
            } else
                curStr = curStr.replace("###content_yuanwen_button###", "");
        } else
            curStr = curStr.replace("###content_yuanwen_button###", "");

        String hashtag_str = "";
        hashtag_str = hashtag_str.concat("<button class=\"hashtag_button\" type=\"button\" style=\"color:white; background-color:#3D9CDD;\">CEFR ");
        // Level ids 1 to 6 append their CEFR label; any other id leaves the button reading only
        // CEFR.
        if(questionDataBean.getLevelId()==1) //A1
            hashtag_str = hashtag_str.concat("A1");
        else if (questionDataBean.getLevelId()==2) //A2
            hashtag_str = hashtag_str.concat("A2");
        else if (questionDataBean.getLevelId()==3) //B1
            hashtag_str = hashtag_str.concat("B1");
        else if (questionDataBean.getLevelId()==4) //B2
            hashtag_str = hashtag_str.concat("B2");
        else if (questionDataBean.getLevelId()==5) //C1
            hashtag_str = hashtag_str.concat("C1");
        else if (questionDataBean.getLevelId()==6) //C2
            hashtag_str = hashtag_str.concat("C2");

        hashtag_str = hashtag_str.concat("</button>");
        // Special tags and tags go into a hidden block behind a toggle button that calls
        // clickHashtag() in the page.
        if((questionDataBean.getSpecialTag().size() > 0) ||(questionDataBean.getTag().size() > 0))
        {
            hashtag_str = hashtag_str.concat("<input id=\"hash_tag_input\" class=\"hashtag_btn\" style=\"float:right\" type=\"button\" onClick=\"clickHashtag()\" value=\"▼\" />");
            hashtag_str = hashtag_str.concat("<div id=\"hash_tag\" style=\"display:none\">");
            if(questionDataBean.getSpecialTag().size()>0)
            {
                for(int i=0; i<questionDataBean.getSpecialTag().size();i++)
                {
                    String hash_str = questionDataBean.getSpecialTag().get(i).getName();
                    hashtag_str = hashtag_str.concat("<button class=\"hashtag_button\" type=\"button\" style=\"color:white; background-color:#EA7865;\">").concat(hash_str).concat("</button>");
                }
            }
            if(questionDataBean.getTag().size()>0)
            {
                for(int i=0; i<questionDataBean.getTag().size();i++)
                {
                    String hash_str = questionDataBean.getTag().get(i).getName();
                    hashtag_str = hashtag_str.concat("<button class=\"hashtag_button\" type=\"button\" style=\"color:white; background-color:#8AC660;\">").concat(hash_str).concat("</button>");
                }
            }
        }
        hashtag_str = hashtag_str.concat("</div>");

        curStr = curStr.replace("###hashtag_button###", hashtag_str);

        // With more than one sub-question the shared content sits in the yuanwen block, open on
        // the first sub-question and closed on the others. Line breaks become </br> and tabs are
        // dropped. A question with one sub-question and no content gets the tag markup in this
        // place.
        if (questionDataBean.getHideContent() == true)
            curStr = curStr.replace("###content_question_text###", "");
        else {
            String content_str = "";
            if (questionDataBean.getSubQuestionsCount() > 1) {
                if (subQuestionBean.getSubQuestionsIndex() == 0)
                    content_str = content_str.concat("<div id=\"yuanwen\" style=\"display:block\">");
                else
                    content_str = content_str.concat("<div id=\"yuanwen\" style=\"display:none\">");

                if (questionDataBean.getContent() != null)
                    content_str = content_str.concat(questionDataBean.getContent().toString().replace("\r\n", "</br>").replace("\n", "</br>").replace("\t", ""));
                content_str = content_str.concat("</div>");
            } else {
                if (questionDataBean.getContent() != null)
                    content_str = content_str.concat(questionDataBean.getContent().toString().replace("\r\n", "</br>").replace("\n", "</br>").replace("\t", ""));
                else
                    content_str = content_str.concat(hashtag_str);
            }
            curStr = curStr.replace("###content_question_text###", content_str);
        }
        if (subQuestionBean.getHideContent() == true)
            curStr = curStr.replace("###content_subquestion_text###", "");
        else
            curStr = curStr.replace("###content_subquestion_text###", subQuestionBean.getQuestionText());
        // Each image path is prefixed with the base URL and sized 200 high and screen width wide.
        String picture_str = "<p></p>";

        for (int i = 0; i < questionDataBean.getImage().size(); i++) {
            picture_str += "<p>";
            picture_str += "<img src=\"";
            picture_str += ConstValue.getBaseUrl() + questionDataBean.getImage().get(i);
            picture_str += "\" height=\"200\" width=\"";
            picture_str += ConstValue.getScreenWidth(this);
            picture_str += "\" />";
            picture_str += "</p >";
        }

        curStr = curStr.replace("###content_question_picture###", picture_str);
        String listen_str = "";

        // The listen button is added when the question or the sub-question has listen content; its
        // runjs: link reaches dealUserClick.
        if((questionDataBean.getListenContent().size()>0) || (subQuestionBean.getSubQuestionListenContent().size()>0))
        {
            listen_str += "<p><a id=\"clicklisten\" href=\"runjs:runClickListen()\" onClick=>";
            listen_str += "<img id=\"listen\" src=\"file:///android_asset/play.png\" height=\"60\" width=\"";
            listen_str += ConstValue.getScreenWidth(this);
            listen_str += "\" />";
            listen_str += "</a>";
            listen_str += "</p>";
        }
        curStr = curStr.replace("###content_question_voice###", listen_str);
        // In browse mode numbering continues across sets: lastSerialNo 10 and curIdx 2 give
        // Question 13. A question with several sub-questions adds the part between the two tizhu
        // strings, e.g. the second of three gives 2/3.
        String actualidx = "Question ";
        if(ConstValue.getExamMode() == ConstValue.QUESTIONS_BROWSE_MODE)
            actualidx = actualidx + (curIdx + 1 + lastSerialNo);
        else
            actualidx = actualidx + (curIdx + 1);
        if (questionDataBean.getSubQuestionsCount() > 1) {
            actualidx += getString(R.string.tizhu_title1);
            actualidx += (subQuestionBean.getSubQuestionsIndex() + 1);
            actualidx += "/";
            actualidx += questionDataBean.getSubQuestionsCount();
            actualidx += getString(R.string.tizhu_title2);
        }

        curStr = curStr.replace("###question_number###", actualidx);

        // Answer i is labelled with the letter at position i.
        String[] bianhaoList={"A","B","C","D","E","F","G","H","I","J","K","L","M","N","O","P"};
        String answer_str = "";

        for (int i = 0; i < subQuestionBean.getAnswerData().size(); i++) {
            String tmpStr = subQuestionBean.getAnswerData().get(i).getAnswerText();

            // Answering markup links each choice to runjs:runClickAnswer(i) and also calls
            // clickAnswer(i, count) in the page; analysis markup has no link, so answers cannot be
            // changed there. Element ids are 1-based, a1 for choice 0.
            if (analysisMode == 0) {
                answer_str += "<li><a style=\"color:black;text-decoration:none;\" href=\"runjs:runClickAnswer(";
                answer_str += i;
                answer_str += ")\" onClick=\"clickAnswer(";
                answer_str += i;
                answer_str += ",";
                answer_str += subQuestionBean.getAnswerData().size();
                answer_str += ")\" id=\"a";
                answer_str += (i + 1);
                answer_str += "\"><span class=\"bianhao\">";
                answer_str += bianhaoList[i];
                if(subQuestionBean.getAnswerData().get(i).getHideContent() == true)
                    answer_str += "</span></ a></li>";
                else
                {
                    answer_str += "</span> <span class=\"item\">";
                    answer_str += tmpStr;
                    answer_str += "</span></ a></li>";
                }
            } else {
                answer_str = answer_str.concat("<li><a style=\"color:black;text-decoration:none;\"");
                answer_str = answer_str.concat(" id=\"a").concat(String.valueOf(i + 1)).concat("\">")
                        .concat("<span class=\"bianhao\">").concat(bianhaoList[i]);
                if(subQuestionBean.getAnswerData().get(i).getHideContent() == true)
                    answer_str = answer_str.concat("</span></ a></li>");
                else
                {
                    answer_str = answer_str.concat("</span> <span class=\"item\">").concat(tmpStr)
                            .concat("</span></ a></li>");
                }
            }
        }
        // When the first answer hides its text the letter style gets float none, otherwise float
        // left. Reading index 0 requires at least one answer.
        if(subQuestionBean.getAnswerData().get(0).getHideContent() == true)
            curStr = curStr.replace("float: bh-none", "float: none");
        else
            curStr = curStr.replace("float: bh-none", "float: left");
        curStr = curStr.replace("###answer###", answer_str);
        // The highlight calls use the 1-based ids: correct index 1 and chosen index 3 give
        // HighlightRightAnswer(2) and HighlightErrorAnswer(4). The wrong choice is marked only
        // when the question was answered and the choice differs.
        if (analysisMode == 1) {
            String highlightRightAnswer = "";
            highlightRightAnswer = highlightRightAnswer.concat("HighlightRightAnswer(").concat(String.valueOf(TestAPP.getListRecord().get(curIdx).getTestCorrectIndex() + 1)).concat(");");

            curStr = curStr.replace("###HighlightRightAnswer###", highlightRightAnswer);
            if ((TestAPP.getListRecord().get(curIdx).getUserAnswerStatus() != ConstValue.STATUS_NOT_DONE)
                    && (TestAPP.getListRecord().get(curIdx).getUserAnswerIndex() != TestAPP.getListRecord().get(curIdx).getTestCorrectIndex())) {
                String highlightWrongAnswer = "";
                highlightWrongAnswer = highlightWrongAnswer.concat("HighlightErrorAnswer(").concat(String.valueOf(TestAPP.getListRecord().get(curIdx).getUserAnswerIndex() + 1)).concat(");");

                curStr = curStr.replace("###HighlightErrorAnswer###", highlightWrongAnswer);
            } else
                curStr = curStr.replace("###HighlightErrorAnswer###", "");
            curStr = curStr.replace("###playListen###", "playListen();");

            // All analysis strings are joined. With none, the analysis block is hidden by
            // rewriting its opening tag, which has to match the template text exactly.
            String analysis_str = "";
            for (int i = 0; i < questionDataBean.getAnalysis().size(); i++) {
                analysis_str = analysis_str.concat(questionDataBean.getAnalysis().get(i).replace("\r\n", "</br>").replace("\n", "</br>").replace("\t", ""));
            }
            curStr = curStr.replace("###analysis###", analysis_str);
            if (questionDataBean.getAnalysis().size() == 0) {
                String tmp = "<div class=\"analysis_1\" onclick=\"showAnalysis();\">";
                String hiddenAnalysis = "<div class=\"analysis_1\" onclick=\"showAnalysis();\" style=\"display:none;\">";
                curStr = curStr.replace(tmp, hiddenAnalysis);
                curStr = curStr.replace("###newline###", "");
            } else
                curStr = curStr.replace("###newline###", "</br>");
            String tmpStr = "";
            String valueStr = "";
            // Star symbol and value follow isUserOwn of the sub-question.
            if (subQuestionBean.getIsUserOwn() == false) {
                tmpStr = "☆";
                valueStr = "false";
            } else {
                tmpStr = "★";
                valueStr = "true";
            }
            curStr = curStr.replace("###star###", tmpStr);
            curStr = curStr.replace("###star_value###", valueStr);
            // Removing the check link in analysis means checking is possible only while answering.
            curStr = curStr.replace("href=\"runjs:runCheckQuestion()\"", ""); //user check answer
        }
        return curStr;
    }

    private void initViewPager(int analysisMode) {
        // Builds one WebView per question count; page i reads entry i of mListViewPagerBean and of
        // the record list, so both must hold at least that many entries. JavaScript is on so the
        // page scripts and runjs: links work.
        for (int i = 0; i < mTestData.getData().getQuestionCount(); i++) {
            WebView mWebView = new WebView(this);
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            mWebView.setLayoutParams(layoutParams);
            mWebView.getSettings().setJavaScriptEnabled(true);
            mWebView.setWebViewClient(webViewClient);
            String curData = new StringBuffer().append(loadCurContent(i, analysisMode)).toString();
            mWebView.loadDataWithBaseURL("", curData, "text/html", "UTF-8", "");
            mList_viewPager.add(mWebView);
        }
        // Positions restart at 0 and a new adapter is set for the rebuilt list.
        mLastPos = 0;
        mCurrentPos=0;

        mDrViewPager = findViewById(R.id.test_viewpager);
        mDrViewPagerAdapter = new DrViewPagerAdapter(mList_viewPager);
        mDrViewPager.setAdapter(mDrViewPagerAdapter);

        // the pager is reused for each new set of pages: only this set's listener stays
        mDrViewPager.clearOnPageChangeListeners();
        mDrViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // A drag that does not move (offset 0) on the last page is a pull past the end:
                // browse loads the next set and the exam opens the answer sheet. On the first page
                // browse loads the previous set, or at offset 0 shows the end alert. canJumpPage
                // lets this fire once per pull.
                if((isLastPage == true) && (isDragPage == true) && (positionOffsetPixels == 0))
                {
                    if(canJumpPage == true) {
                        canJumpPage = false;
                        if (ConstValue.getExamMode() == ConstValue.QUESTIONS_BROWSE_MODE) {
                            if(!mLoading.isShowing()) {
                                mLoading.show();
                            }
                            BrowseNextQuestion(1);
                            // Set after the call returns; the response is delivered later on this
                            // same thread, so refreshNextQuestionBrowse sees the new direction.
                            scrollDirection = SCROLL_RIGHT;
                        }
                        if ((ConstValue.getExamMode() == ConstValue.EXAM_MODE)) {
                            isFrontView = false;
                            Intent intent = new Intent(TestActivity.this, AnswerSheet.class);
                            intent.putExtra("TEST_SUM", mTestData.getData().getQuestionCount());
                            startActivityForResult(intent, 1);
                        }
                    }
                } else if((position == 0) && (isDragPage ==true)  && (positionOffsetPixels == 0))
                {
                    if(canJumpPage == true) {
                        canJumpPage = false;
                        if (ConstValue.getExamMode() == ConstValue.QUESTIONS_BROWSE_MODE) {
                            if (curQuestionNo == 0)
                                AlertLastOne();
                            else {
                                if(!mLoading.isShowing()) {
                                    mLoading.show();
                                }
                                BrowseNextQuestion(0);
                                scrollDirection = SCROLL_LEFT;
                            }
                        }
                    }
                }
            }

            @Override
            public void onPageSelected(int position) {
                // Progress in tens: the third page shows 30.
                mProgress.setProgress((position + 1) * 10);
                mLastPos = mCurrentPos;
                mCurrentPos = position;
                isLastPage = false;
                if ((position == mList_viewPager.size() - 1))
                    isLastPage = true;

                if (mLastPos != mCurrentPos) {
                    // the time since mCurrentTime was spent on the page being left
                    double usedTime = TestAPP.getListRecord().get(mLastPos).getUserUsedTime() + Calendar.getInstance().getTimeInMillis() - mCurrentTime;
                    TestAPP.getListRecord().get(mLastPos).setUserUsedTime(usedTime);
                    mCurrentTime = Calendar.getInstance().getTimeInMillis();
                }
                // In browse and exam analysis the new page's playListen() is called; speech from
                // the old page is stopped in every mode.
                if((ConstValue.getExamMode() == ConstValue.QUESTIONS_BROWSE_MODE) ||
                        (ConstValue.getExamMode() == ConstValue.EXAM_ANALYZE_MODE))
                    ((WebView) mList_viewPager.get(mCurrentPos)).evaluateJavascript("playListen()", null);
                stopTTS();
                // In these modes the right button appears on the last question only; in
                // RELATED_TEST_MODE it stays hidden once it reads next_one, after the switch to
                // analysis.
                if ((ConstValue.getExamMode() == ConstValue.QUESTIONS_MODE) ||
                        (ConstValue.getExamMode() == ConstValue.ANALYZE_MODE) ||
                        (ConstValue.getExamMode() == ConstValue.RELATED_TEST_MODE)) {
                    if (position == mTestData.getData().getQuestionCount() - 1) {
                        if((ConstValue.getExamMode() == ConstValue.RELATED_TEST_MODE) &&
                                (mTitleRightView.getText().equals(getString(R.string.next_one))))
                            mTitleRightView.setVisibility(View.INVISIBLE);
                        else
                            mTitleRightView.setVisibility(View.VISIBLE);
                    } else
                        mTitleRightView.setVisibility(View.INVISIBLE);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                // Only the dragging state counts; settling or idle clears the flag, so
                // programmatic page changes do not start edge actions.
                isDragPage = false;
                if (state == ViewPager.SCROLL_STATE_DRAGGING) {
                    isDragPage = true;
                }
            }
        });

        // Timing of the first page starts here.
        mCurrentTime = Calendar.getInstance().getTimeInMillis();
    }

    /**
     * Shared by all pages; URLs that dealUserClick does not handle return false and load in the
     * WebView as usual.
     */
    protected WebViewClient webViewClient = new WebViewClient() {

        /**
         * Hands runjs: and searchurl: links to dealUserClick; returns true when the link was handled.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            return dealUserClick(url);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
        }

        // The request-based overload forwards to the string overload, so both routes reach
        // dealUserClick.
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            return shouldOverrideUrlLoading(view, request.getUrl().toString());
        }
    };

    private boolean dealUserClick(String url) {
        // Every action applies to mCurrentPos, the page on screen.
        RecordBean recordBean = TestAPP.getListRecord().get(mCurrentPos);
        if (url.startsWith("runjs:runClickStar()")) {
            ListViewPagerBean listViewPagerBean = mListViewPagerBean.get(mCurrentPos);
            QuestionResp.DataBean.ExerciseDataBean.QuestionDataBean.SubQuestionBean subQuestionBean =
                    mTestData.getData().getExerciseData().get(listViewPagerBean.ExerciseDataIdx)
                            .getQuestionData().get(listViewPagerBean.QuestionDataIdx).
                            getSubQuestions().get(listViewPagerBean.SubQuestionDataIdx);

            String operateStr = "";
            // Open when not yet owned, close when owned; the cached flag changes only after the
            // server answers.
            if(subQuestionBean.getIsUserOwn() == false)
                operateStr = "open";
            else
                operateStr = "close";
            OperateUserQuestion(operateStr);
            return true;
        } else if (url.startsWith("runjs:runCheckQuestion()")) {
            // Toggles the check flag between 0 and 1; analyzeRecordList counts the 1s.
            if(recordBean.getUserAnswerCheck() == 0)
            {
                TestAPP.getListRecord().get(mCurrentPos).setUserAnswerCheck(1);
            }else {
                TestAPP.getListRecord().get(mCurrentPos).setUserAnswerCheck(0);
            }
            return true;
        } else if (url.startsWith("runjs:runClickAnswer(")) {
            String methodParam = "";
            // Takes the text between the first ( and the first ): runjs:runClickAnswer(2) gives 2.
            // A non-numeric value makes parseInt throw.
            int firstLeft = url.indexOf("(");
            int lastRight = url.indexOf(")");
            methodParam = url.substring(firstLeft + 1, lastRight);
            int userAnswerIndex = Integer.parseInt(methodParam);
            TestAPP.getListRecord().get(mCurrentPos).setUserAnswerIndex(userAnswerIndex);
            // The answer is correct when the index equals the stored correct index, e.g. 2 and 2;
            // any other choice is wrong. A later tap replaces the earlier answer.
            if (TestAPP.getListRecord().get(mCurrentPos).getUserAnswerIndex() == recordBean.getTestCorrectIndex())
                TestAPP.getListRecord().get(mCurrentPos).setUserAnswerStatus(ConstValue.STATUS_CORRECT);
            else
                TestAPP.getListRecord().get(mCurrentPos).setUserAnswerStatus(ConstValue.STATUS_WRONG);
            return true;
        } else if (url.startsWith("runjs:runClickListen()")) {
            // In analysis and browse modes the link toggles: with mListenFlag 0 the page gets
            // pauseListen() and speech starts, with 1 the page gets playListen() and speech stops;
            // the end listener sets the flag back to 0. In the other modes it calls stopListen()
            // and plays from the start on each tap.
            if((ConstValue.getExamMode() == ConstValue.ANALYZE_MODE) ||
                    (ConstValue.getExamMode() == ConstValue.EXAM_ANALYZE_MODE) ||
                    (ConstValue.getExamMode() == ConstValue.QUESTIONS_BROWSE_MODE))
            {
                if(mListenFlag == 0)
                {
                    mListenFlag = 1;
                    ((WebView) mList_viewPager.get(mCurrentPos)).evaluateJavascript("pauseListen()", null);
                    playListenByTTS();
                } else if(mListenFlag == 1)
                {
                    mListenFlag = 0;
                    ((WebView) mList_viewPager.get(mCurrentPos)).evaluateJavascript("playListen()", null);
                    stopTTS();
                }
            } else {
                ((WebView) mList_viewPager.get(mCurrentPos)).evaluateJavascript("stopListen()", null);
                playListenByTTS();
            }

            return true;
        } else if (url.startsWith("searchurl:")) {
            // Drops the ten-character searchurl: prefix and looks up the rest.
            searchWebDict(url.substring(10));
            return true;
        }
        return false;
    }

    private void searchWebDict(String word) {
        BottomDialog bottomDialog;
        // The word is appended to the lookup URL, which is shown in a BottomDialog tied to the
        // current page.
        String webUrl = "https://dict.example/dict_new/dict_mobile_quiz.php?addnote=1&w=";
        webUrl = webUrl.concat(word);
        webUrl = webUrl.concat("&prac=no");
        bottomDialog = new BottomDialog(this, webUrl, (WebView) mList_viewPager.get(mCurrentPos));
        bottomDialog.onShowDialog();
    }

    private void stopTTS()
    {
        if(mVTReadSpeaker.isPlay())
        {
            // Moving the index to the list size makes the end listener find no next entry, so
            // stopping does not start the next one.
            curTTSIndex = listPerson.size();
            mVTReadSpeaker.stop();
        }
    }

    private void playListenByTTS()
    {
        ListViewPagerBean listViewPagerBean = mListViewPagerBean.get(mCurrentPos);
        QuestionResp.DataBean.ExerciseDataBean.QuestionDataBean questionDataBean =
                mTestData.getData().getExerciseData().get(listViewPagerBean.ExerciseDataIdx)
                        .getQuestionData().get(listViewPagerBean.QuestionDataIdx);
        QuestionResp.DataBean.ExerciseDataBean.QuestionDataBean.SubQuestionBean subQuestionBean =
                mTestData.getData().getExerciseData().get(listViewPagerBean.ExerciseDataIdx)
                        .getQuestionData().get(listViewPagerBean.QuestionDataIdx).
                        getSubQuestions().get(listViewPagerBean.SubQuestionDataIdx);
        // Rebuilds the queue from the start, dropping any earlier entries.
        String toReadStr = "";
        listPerson.clear();
        listContent.clear();
        curTTSIndex = 0;

        // the question's own content is read before its first part, and for a later part that has
        // none of its own
        if(subQuestionBean.getSubQuestionsIndex()==0 || subQuestionBean.getSubQuestionListenContent().isEmpty())
        {
            List<QuestionResp.DataBean.ExerciseDataBean.QuestionDataBean.ListenContentBean> listenContentBeanList = questionDataBean.getListenContent();
            String contentStr = "";
            for(int i=0; i<listenContentBeanList.size();i++)
            {
                contentStr = listenContentBeanList.get(i).getItemContent();
                // These replaces remove literal backslash sequences written as text, such as
                // backslash r backslash n, not real line breaks.
                contentStr = contentStr.replace("\\r\\n","");
                contentStr = contentStr.replace("\\t","");
                contentStr = contentStr.replace("\\n","");
                listPerson.add(listenContentBeanList.get(i).getPronouncePerson());
                listContent.add(contentStr);
                toReadStr = toReadStr.concat(contentStr);
            }
        }
        // Sub-question entries follow the question entries in the same queue.
        List<QuestionResp.DataBean.ExerciseDataBean.QuestionDataBean.ListenContentBean> listenContentBeanList = subQuestionBean.getSubQuestionListenContent();
        for(int i=0; i<subQuestionBean.getSubQuestionListenContent().size();i++)
        {
            String contentStr = listenContentBeanList.get(i).getItemContent();
            contentStr = contentStr.replace("\\r\\n","");
            contentStr = contentStr.replace("\\t","");
            contentStr = contentStr.replace("\\n","");
            listPerson.add(listenContentBeanList.get(i).getPronouncePerson());
            listContent.add(contentStr);
            toReadStr = toReadStr.concat(contentStr);
        }
        // When reached through a rendered listen link the queue is not empty: the link appears
        // only when the question or sub-question has listen content, and the branch above adds
        // whichever of the two lists has it.
        toPlayTTS();
    }

    private void setTTSEndListener()
    {
        mVTReadSpeaker.setVoiceEndListener(() -> {

            // After each entry the next one plays: with three entries the ends of 0 and 1 advance,
            // and the end of 2 finishes. At the end the page's playListen() is run on the UI
            // thread, where WebView calls belong.
            if(curTTSIndex<(listPerson.size()-1))
            {
                curTTSIndex++;
                toPlayTTS();
            } else {
                if ((ConstValue.getExamMode() == ConstValue.ANALYZE_MODE) ||
                        (ConstValue.getExamMode() == ConstValue.EXAM_ANALYZE_MODE) ||
                        (ConstValue.getExamMode() == ConstValue.QUESTIONS_BROWSE_MODE))
                {
                    runOnUiThread(() -> {
                        mListenFlag = 0;
                        ((WebView) mList_viewPager.get(mCurrentPos)).evaluateJavascript("playListen()", null);
                    });
                }
            }
        });
    }

    private void toPlayTTS()
    {
        // Voice 0 for speakers starting with FEMALE in any case; voice 1 for MALE and for any
        // other value.
        String person = listPerson.get(curTTSIndex).toUpperCase();
        if(person.startsWith("FEMALE"))
            mVTReadSpeaker.readText(listContent.get(curTTSIndex), 0);
        else if(person.startsWith("MALE"))
            mVTReadSpeaker.readText(listContent.get(curTTSIndex), 1);
        else
            mVTReadSpeaker.readText(listContent.get(curTTSIndex), 1);
    }
    private void analyzeRecordList(){
        // Counts over the first getQuestionCount() records: not done or done, checked, correct,
        // and correct among checked. Ten records with 8 answered, 6 correct, 2 checked and 1 of
        // those correct give done 8, not done 2, checked 2, correct 6 and checked-correct 1.
        mDoneSum = 0;
        mNeedCheckSum = 0;
        mNotDoneSum = 0;
        mCheckCorrectSum = 0;
        mCorrectSum = 0;
        mListRecord = TestAPP.getListRecord();
        for (int i=0; i<mTestData.getData().getQuestionCount(); i++){
            if(mListRecord.get(i).getUserAnswerStatus() == ConstValue.STATUS_NOT_DONE)
                mNotDoneSum++;
            else
                mDoneSum++;
            if (mListRecord.get(i).getUserAnswerCheck() == 1)
                mNeedCheckSum++;
            if(mListRecord.get(i).getUserAnswerStatus() == ConstValue.STATUS_CORRECT)
                mCorrectSum++;

            if((mListRecord.get(i).getUserAnswerStatus() == ConstValue.STATUS_CORRECT) &&
                    (mListRecord.get(i).getUserAnswerCheck() == 1))
                mCheckCorrectSum++;
        }
    }
    /**
     * Divides with BigDecimal and rounds half up to scaleSize decimals: divide(2, 3, 2) gives
     * 0.67. A y of 0 makes BigDecimal throw ArithmeticException.
     */
    private double divide(int x, int y, int scaleSize){
        BigDecimal m1 = new BigDecimal(Double.toString(x));
        BigDecimal m2 = new BigDecimal(Double.toString(y));
        return m1.divide(m2,scaleSize, BigDecimal.ROUND_HALF_UP).doubleValue();
    }
    private void UploadOneTestResult() {
        // The counts must be computed before arrangeUploadData turns them into rates. Success
        // switches to analysis; a failure only logs and keeps the answering pages, so the button
        // can be pressed again.
        analyzeRecordList();
        arrangeUploadData();
        if((!mLoading.isShowing()))
            mLoading.show();
        Api.call().UploadTestResult(new JsonParser().parse(GsonUtils.toJson(mUploadData)).getAsJsonObject()).enqueue(new Callback<BaseResp>() {
            @Override
            public void onResponse(Call<BaseResp> call, Response<BaseResp> response) {
                if (response.isSuccessful() && response.body() != null) {
                    if(mLoading != null && mLoading.isShowing())
                        mLoading.dismiss();
                    refreshToAnalyze();
                } else {
                    if(mLoading != null && mLoading.isShowing())
                        mLoading.dismiss();
                    Log.e("UPLOAD_TEST", "Fail");
                }
            }

            @Override
            public void onFailure(Call<BaseResp> call, Throwable e) {
                if(mLoading != null && mLoading.isShowing())
                    mLoading.dismiss();
                Log.e("UPLOAD_TEST", "Fail");
            }
        });
    }
    private void EnterTestReport()
    {
        Intent intent = new Intent();
        // NEW_TASK with CLEAR_TASK starts the report as the only activity in a fresh task, so back
        // does not return to the test.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.setClass(this, TestReport.class);
        intent.putExtra("TEST_SUM", mTestData.getData().getQuestionCount());
        // Seconds used: 600 required and 135000 ms left give 600 minus 135, that is 465.
        intent.putExtra("TEST_TIME", TestAPP.getTestData().getData().getTimeRequired()-(int)(mMillisToFinished/1000));
        startActivity(intent);
    }

    private void UploadTestResult() {
        analyzeRecordList();
        arrangeUploadData();
        if((!mLoading.isShowing()))
            mLoading.show();
        Api.call().UploadTestResult(new JsonParser().parse(GsonUtils.toJson(mUploadData)).getAsJsonObject()).enqueue(new Callback<BaseResp>() {
            @Override
            public void onResponse(Call<BaseResp> call, Response<BaseResp> response) {
                // On success the report replaces the task, so the loading dialog is not dismissed
                // here.
                if (response.isSuccessful() && response.body() != null) {
                    EnterTestReport();
                } else {
                    if(mLoading != null && mLoading.isShowing())
                        mLoading.dismiss();
                    // A 403 body is parsed for its status; a body that cannot be read or parsed
                    // gives null, for which toDisplayDialog shows nothing.
                    if (response.code() == 403 && response.errorBody() != null) {
                        String body = null;
                        AddWordNoteResp resp = null;
                        try {
                            body = response.errorBody().string();
                            resp = GsonUtils.fromJson(body, AddWordNoteResp.class);
                        } catch (IOException | JsonParseException e) {
                            e.printStackTrace();
                        }
                        toDisplayDialog(resp == null ? null : resp.getStatus());
                    }
                    Log.e("UPLOAD_TEST", "Fail");
                }
            }

            @Override
            public void onFailure(Call<BaseResp> call, Throwable e) {
                if(mLoading != null && mLoading.isShowing())
                    mLoading.dismiss();
                Log.e("UPLOAD_TEST", "Fail");
            }
        });
    }
    private void toDisplayDialog(String status)
    {
        // Only this status shows the duplicate-upload message; any other status, or null, shows
        // nothing.
        if("FA1003".equals(status))
        {
            String duplicated_msg = getString(R.string.upload_duplicate);
            new MyAlertDialog(this).init().setMsg(duplicated_msg).
                    setNegativeButton(getString(R.string.button_ok), (View view) -> {
                        //Do nothing
                    }).show();
        }
    }
    private void arrangeUploadData(){
        int sub_index = 0;
        int recordIndex = 0;
        int exerciseIndex = 0;
        int question_index = 0;
        int sub_question_index = 0;
        mUploadData = new UploadBean();
        QuestionResp testPaper = TestAPP.getTestData();

        mListRecord = TestAPP.getListRecord();
        mUploadData.setCount(testPaper.getData().getQuestionCount());
        mUploadData.setCode(testPaper.getData().getCode());
        mUploadData.setExamId(testPaper.getData().getExamId());

        // Rates are whole percents from integer division: 7 correct of 9 done gives 77, and 9 done
        // of 10 questions gives an answer rate of 90. With no checked questions the check rate is
        // 1.
        if(mDoneSum == 0)
            mUploadData.setCorrectRate(0);
        else
            mUploadData.setCorrectRate((mCorrectSum * 100 / mDoneSum));
        mUploadData.setAnswerRate(mDoneSum * 100 / mTestData.getData().getQuestionCount());
        if(mNeedCheckSum != 0)
            mUploadData.setCheckCorrectRate((mCheckCorrectSum * 100 / mNeedCheckSum));
        else
            mUploadData.setCheckCorrectRate(1);
        int spendTime;
        // QUESTIONS_MODE reports the full required time; the other modes report required minus
        // remaining seconds.
        if(ConstValue.getExamMode() == ConstValue.QUESTIONS_MODE)
            spendTime = testPaper.getData().getTimeRequired();
        else
            spendTime = testPaper.getData().getTimeRequired()-(int)(mMillisToFinished/1000);
        mUploadData.setUserTime(spendTime);
        mUploadData.setTimeRequired(testPaper.getData().getTimeRequired());

        List<UploadBean.ExerciseDataBean> exerciseDataBeanList = new ArrayList<>();
        // Walks the test in the same order as initViewPagerList, advancing recordIndex once per
        // sub-question, so record i belongs to the i-th sub-question sent.
        for (exerciseIndex = 0; exerciseIndex < testPaper.getData().getExerciseData().size(); exerciseIndex++) {
            UploadBean.ExerciseDataBean exerciseDataBean = new UploadBean.ExerciseDataBean();
            question_index = testPaper.getData().getExerciseData().get(exerciseIndex).getQuestionData().size();
            exerciseDataBean.setTypeId(testPaper.getData().getExerciseData().get(exerciseIndex).getTypeId());
            exerciseDataBean.setTimeRequired(testPaper.getData().getExerciseData().get(exerciseIndex).getTimeRequired());
            List<UploadBean.ExerciseDataBean.QuestionDataBean> questionDataBeanList = new ArrayList<>();
            if (question_index > 0) {
                for (int question = 0; question < question_index; question++) {
                    UploadBean.ExerciseDataBean.QuestionDataBean questionDataBean = new UploadBean.ExerciseDataBean.QuestionDataBean();
                    sub_question_index = testPaper.getData().getExerciseData().get(exerciseIndex).getQuestionData().get(question).getSubQuestions().size();
                    questionDataBean.setId(testPaper.getData().getExerciseData().get(exerciseIndex).getQuestionData().get(question).getId());
                    List<UploadBean.ExerciseDataBean.QuestionDataBean.SubQuestionsBean> subQuestionsBeanList = new ArrayList<>();
                    if (sub_question_index > 0) {
                        for (sub_index = 0; sub_index < sub_question_index; sub_index++) {
                            UploadBean.ExerciseDataBean.QuestionDataBean.SubQuestionsBean subQuestionsBean = new UploadBean.ExerciseDataBean.QuestionDataBean.SubQuestionsBean();
                            subQuestionsBean.setSubId(testPaper.getData().getExerciseData().get(exerciseIndex).getQuestionData().get(question).getSubQuestions().get(sub_index).getSubId());
                            // The answer id is read from the answer at the index the user chose in
                            // that record.
                            subQuestionsBean.setAnswerId(testPaper.getData().getExerciseData().get(exerciseIndex).getQuestionData().get(question).getSubQuestions().get(sub_index).
                                    getAnswerData().get(mListRecord.get(recordIndex).getUserAnswerIndex()).getAswersIndex());
                            subQuestionsBean.setAnswerStatus(mListRecord.get(recordIndex).getUserAnswerStatus());
                            subQuestionsBean.setAnswerCheck(mListRecord.get(recordIndex).getUserAnswerCheck());
                            // Used time goes from ms to rounded seconds: 2600 ms gives 2.6 plus
                            // 0.5, that is 3.1, cast to 3.
                            subQuestionsBean.setUsedTime((int) ((mListRecord.get(recordIndex).getUserUsedTime() / 1000.0) + 0.5));
                            subQuestionsBeanList.add(subQuestionsBean);
                            recordIndex++;
                        }
                    }
                    // a question without sub-questions has no record and is sent with none
                    questionDataBean.setSubQuestions(subQuestionsBeanList);
                    questionDataBeanList.add(questionDataBean);
                }
            }
            exerciseDataBean.setQuestionData(questionDataBeanList);
            exerciseDataBeanList.add(exerciseDataBean);
        }
        mUploadData.setExerciseData(exerciseDataBeanList);
    }
}
