/*
 * Shows two mode buttons, a navigation drawer with the stored user's profile, a word panel, a
 * six-rung level ladder and three top-user names. The remote data arrives through a chain of
 * Retrofit callbacks. The hot word response fills the word panel and then requests the user's
 * level. The level response draws the ladder and then requests the best users, whose response
 * fills the name panel. Each step starts only from the previous step's successful response, so a
 * failure or error status at any step leaves that panel and all later ones unfilled. The fields
 * carry each response's values to the init method that draws them.
 */
package com.dravoro.app.dreye.quiz.enterprise;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.view.WindowCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.dravoro.app.dreye.quiz.enterprise.api.Api;
import com.dravoro.app.dreye.quiz.enterprise.api.bean.BestUserResp;
import com.dravoro.app.dreye.quiz.enterprise.api.bean.HotWordResp;
import com.dravoro.app.dreye.quiz.enterprise.api.bean.UserDegreeResp;
import com.blankj.utilcode.util.SPUtils;
import com.google.android.material.navigation.NavigationView;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class HomeActivity extends AppCompatActivity {

    /**
     * Zero-based rung index into the six-entry id arrays of initDegreeColumn. It is replaced by
     * the server level minus one before it is read, so that result must fall in 0..5.
     */
    private int mDegree  = 2  ;
    /**
     * Overwritten by the first hot word before initEveryWord reads it.
     */
    private String mHotWord = "convert" ;
    /**
     * These three names are set together by toGetBestUser and read by initHero. They stay null
     * until that response arrives.
     */
    private String mAnswerKing ;
    private String mCorrectKing ;
    private String mDegreeKing ;
    private FirebaseAnalytics mFirebaseAnalytics;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);

        // Light status and navigation bar flags draw the bar icons dark, for a light background
        // behind them.
        WindowCompat.setDecorFitsSystemWindows(getWindow(),true);
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);

        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        // The request is only queued here. Retrofit delivers its callback later on the main
        // thread, after initView has run, so initEveryWord finds the views ready.
        toGetHotWord();
        initView();
    }

    @Override
    protected void onStop() {
        super.onStop();

    }

    private void initView(){
        findViewById(R.id.do_exercise).setOnClickListener(v -> doExercise());

        findViewById(R.id.go_test).setOnClickListener(v -> goTest());

        initDrawer();
    }

    @Override
    public void onStart() {
        super.onStart();
    }


    /**
     * The click lambda reads mHotWord at click time, not at setup time. It passes the word to
     * DictContent under the KEYWORD extra. The method then starts the next request in the chain.
     */
    private void initEveryWord(){

        RelativeLayout mLayoutWord = findViewById(R.id.layout_word);

        TextView mWordDiction = findViewById(R.id.word_everyday);

        mWordDiction.setText(mHotWord);

        mLayoutWord.setOnClickListener(v -> {
            Intent intent = new Intent(this, DictContent.class);
            intent.putExtra("KEYWORD", mHotWord);
            startActivity(intent);
        });

        toGetUserDegree();
    }

    /**
     * Marks the user's rung with an icon and an arrow and greys every rung above it, then starts
     * the best-user request.
     */
    private void initDegreeColumn(){

        ImageView mIconView;
        TextView mArrowView ;
        TextView mColumnView ;
        int mResIconID = 0  ;
        int mResArrowID = 0  ;
        int mResColumnID ;

        int[] mResIconIDList = {R.id.img_degree_1,R.id.img_degree_2, R.id.img_degree_3,
                R.id.img_degree_4,R.id.img_degree_5, R.id.img_degree_6};

        int[] mResArrowIDList = {R.id.arrow_1,R.id.arrow_2, R.id.arrow_3,
                R.id.arrow_4,R.id.arrow_5, R.id.arrow_6};

        int[] mResColumnIDList = {R.id.column_1,R.id.column_2, R.id.column_3,
                R.id.column_4,R.id.column_5, R.id.column_6};

        // Example: a server level of 3 gives mDegree 2, which shows img_degree_3 and arrow_3, and
        // the loop below greys column_4 to column_6. With mDegree 5 nothing is greyed.
        mResIconID = mResIconIDList[mDegree];
        mResArrowID = mResArrowIDList[mDegree];

        mIconView = findViewById(mResIconID);
        mArrowView = findViewById(mResArrowID);

        // A USER_SEX value that matches neither constant, including a missing one, falls through
        // to the default icon.
        if(SPUtils.getInstance().getInt("USER_SEX")== ConstValue.USER_MALE){
            mIconView.setImageResource(R.drawable.user_icon_m);
        }
        else if (SPUtils.getInstance().getInt("USER_SEX")== ConstValue.USER_FEMALE){
            mIconView.setImageResource(R.drawable.user_icon_f);
        }
        else {
            mIconView.setImageResource(R.drawable.user_icon_d);
        }

        mIconView.setVisibility(View.VISIBLE);
        mArrowView.setVisibility(View.VISIBLE);

        // Grey out the columns above the user's current level
        for(int inx = mDegree+1;inx < 6;inx++){
            mResColumnID = mResColumnIDList[inx];
            mColumnView = findViewById(mResColumnID);
            // Below API 23 the columns keep their colour.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                mColumnView.setBackgroundColor(ContextCompat.getColor(this,R.color.gray_5));
        }

        toGetBestUser();
    }


    /**
     * Each name is cut to its first 10 characters. A 14-character name shows characters 0 to 9,
     * and a name of 10 or fewer is shown whole. All three fields must be non-null here, since
     * length() is called on each.
     */
    private void initHero(){

        TextView mTxtCare ;
        TextView mTxtAnswer ;
        TextView mTxtDegree ;

        mTxtCare = findViewById(R.id.txt_care);
        mTxtAnswer = findViewById(R.id.txt_answer);
        mTxtDegree = findViewById(R.id.txt_degree);

        if(mCorrectKing.length() > 10) {
            mTxtCare.setText(mCorrectKing.substring(0, 10));
        }
        else{
            mTxtCare.setText(mCorrectKing);
        }

        if(mAnswerKing.length() > 10) {
            mTxtAnswer.setText(mAnswerKing.substring(0, 10));
        }
        else{
            mTxtAnswer.setText(mAnswerKing);
        }

        if(mDegreeKing.length() > 10) {
            mTxtDegree.setText(mDegreeKing.substring(0, 10));
        }
        else{
            mTxtDegree.setText(mDegreeKing);
        }
    }

    /**
     * Requests with the argument 1 and uses only the first entry of the returned data, so that
     * list must hold at least one entry.
     */
    private void toGetHotWord(){

        Api.call().getHotWord(1).enqueue(new Callback<HotWordResp>() {
            @Override
            public void onResponse(Call<HotWordResp> call, Response<HotWordResp> response) {

                if (response.isSuccessful() && response.body() != null) {

                    HotWordResp mResp = response.body();

                    List<HotWordResp.DataBean> dataList  = mResp.getData();

                    HotWordResp.DataBean diction = dataList.get(0);

                    // Replaces the default word, then draws the panel and continues the chain.
                    mHotWord = diction.getDiWord();

                    initEveryWord();

                }
            }

            @Override
            public void onFailure(Call<HotWordResp> call, Throwable t) {

            }
        });
    }

    private void toGetUserDegree(){

        Api.call().getUserDegree().enqueue(new Callback<UserDegreeResp>() {
            @Override
            public void onResponse(Call<UserDegreeResp> call, Response<UserDegreeResp> response) {

                if (response.isSuccessful() && response.body() != null) {

                    UserDegreeResp mResp = response.body();
                    UserDegreeResp.DataBean degree  = mResp.getData();

                    // The server level is one-based: level 1 becomes index 0 (the lowest rung) and
                    // level 6 becomes index 5.
                    mDegree = degree.getUserExamLevel();
                    mDegree = mDegree -1 ;

                    initDegreeColumn();

                }
            }

            @Override
            public void onFailure(Call<UserDegreeResp> call, Throwable t) {

            }
        });
    }


    private void toGetBestUser(){

        // The stored COMPANY_ID is the only request argument.
        Api.call().getBestUser(SPUtils.getInstance().getString("COMPANY_ID")).enqueue(new Callback<BestUserResp>() {
            @Override
            public void onResponse(Call<BestUserResp> call, Response<BestUserResp> response) {

                if (response.isSuccessful() && response.body() != null) {

                    BestUserResp mResp = response.body();

                    BestUserResp.DataBean degree  = mResp.getData();

                    mAnswerKing  = degree.getMaxQuestionAnswerUser();
                    mCorrectKing = degree.getBestCorrectRateUser();
                    mDegreeKing = degree.getBestLevelScoreUser();

                    initHero();

                }
            }

            @Override
            public void onFailure(Call<BestUserResp> call, Throwable t) {

            }
        });
    }

    private void goTest(){

        // The mode is set as a static value on ConstValue before the next screen starts. The
        // Intent carries nothing.
        ConstValue.setExamMode(ConstValue.EXAM_MODE);
        startActivity(new Intent(this, ExamSelect.class));
    }


    private void doExercise(){

        // Unlike goTest, this also clears the enterprise-exam flag before opening TestSelect.
        ConstValue.setEnterpriseExam(ConstValue.NOT_ENTERPRISE_EXAM);
        ConstValue.setExamMode(ConstValue.EXAM_MODE);
        startActivity(new Intent(this, TestSelect.class));
    }

    private void toTestCurve(){

        startActivity(new Intent(this, TestCurve.class));
    }

    private void toTestAbout(){

        startActivity(new Intent(this, TestAbout.class));
    }

    private void toTestNewWord(){

        startActivity(new Intent(this, TestNewWord.class));
    }

    private void toHintActivity(){
            Intent intent = new Intent(this, HintActivity.class);
            intent.putExtra("HINT_SUM", 21);
            startActivity(intent);
    }

    private void toPersonalCenter(){

        startActivity(new Intent(this, PersonalCenter.class));
    }

    private void toProductInformation(){

        startActivity(new Intent(this, ProductInformation.class));
    }



    private void toQuestionsBrowse(){

        // Switches ConstValue to browse mode, so TestBankSelect starts in a different mode from
        // the two buttons.
        ConstValue.setExamMode(ConstValue.QUESTIONS_BROWSE_MODE);
        startActivity(new Intent(HomeActivity.this, TestBankSelect.class));
    }


    /**
     * The toolbar must be set as the support action bar before the toggle is built on it.
     */
    private void initDrawer(){
        DrawerLayout drawerLayout;
        ActionBarDrawerToggle drawerToggle;

        Toolbar toolbar = findViewById(R.id.toolbar);
        NavigationView navigationView = findViewById(R.id.navigation_view);
        drawerLayout = findViewById(R.id.drawer_layout);

        setSupportActionBar(toolbar);

        // The two zeros are passed where the toggle expects the open and close accessibility
        // description resource ids.
        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout,
                toolbar, 0, 0);

        drawerLayout.setDrawerListener(drawerToggle);
        // Brings the toolbar's drawer indicator into line with the drawer's current open or closed
        // state.
        drawerToggle.syncState();

        if (getSupportActionBar() != null){
            getSupportActionBar().setDisplayShowTitleEnabled(false);
        }

        // The profile views live in the first header view of the NavigationView, not in the
        // activity layout.
        View headerview = navigationView.getHeaderView(0);

        ImageView mIconView = headerview.findViewById(R.id.user_icon ) ;

        // Uses the same USER_SEX branching as the ladder icon, but with the drawer's icon set.
        if(SPUtils.getInstance().getInt("USER_SEX")== ConstValue.USER_MALE){
            mIconView.setImageResource(R.drawable.icon_man);
        }
        else if (SPUtils.getInstance().getInt("USER_SEX")== ConstValue.USER_FEMALE){
            mIconView.setImageResource(R.drawable.icon_female);
        }
        else {
            mIconView.setImageResource(R.drawable.icon_default);
        }

        TextView mAccountView = headerview.findViewById(R.id.user_name ) ;
        mAccountView.setText(SPUtils.getInstance().getString("USER_NAME"));

        TextView mGroupView = headerview.findViewById(R.id.user_group ) ;
        mGroupView.setText(SPUtils.getInstance().getString("USER_GROUP"));

        // Tapping the avatar opens PersonalCenter and closes the drawer, so the home content shows
        // on return.
        mIconView.setOnClickListener(v -> {
                    toPersonalCenter();
                    drawerLayout.closeDrawers();
        });


        navigationView.setNavigationItemSelectedListener(menuItem -> {


            // Items are told apart by comparing their title text with string resources. A menu
            // title must therefore equal its string exactly, or it falls through to the toast
            // branch.
            if(menuItem.getTitle().equals(getString(R.string.menu_curve) )){
                toTestCurve();
                drawerLayout.closeDrawers();
                return true;

            } else if (menuItem.getTitle().equals(getString(R.string.menu_question) )){
                toQuestionsBrowse();
                drawerLayout.closeDrawers();
                return true;
            }
            else if (menuItem.getTitle().equals(getString(R.string.menu_note) )){
                toTestNewWord();
                drawerLayout.closeDrawers();
                return true;
            }

            else if (menuItem.getTitle().equals(getString(R.string.menu_product) )){
                toProductInformation();
                drawerLayout.closeDrawers();
                return true;
            }

            else if (menuItem.getTitle().equals(getString(R.string.menu_help))){
                toHintActivity();
                drawerLayout.closeDrawers();
                return true;
            }

            else if (menuItem.getTitle().equals(getString(R.string.menu_about)) ){
                toTestAbout();
                drawerLayout.closeDrawers();
                return true;
            }

            else{
                // Any unmatched item shows its own title as a toast and returns false, so the item
                // is not shown as selected.
                Toast.makeText(getApplicationContext(), menuItem.getTitle(), Toast.LENGTH_LONG).show();
                return false;
            }
        });
    }
}
