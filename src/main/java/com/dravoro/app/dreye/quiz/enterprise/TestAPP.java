/*
 * Sets up the process at start and holds static data shared between screens: the current question
 * set, speech data and a list of records. onCreate sets the base URL before Api.init and then
 * copies the "ReadSpeaker" asset folder into app-specific external storage. A failed copy is
 * printed and does not stop startup. setUserInfo saves login fields in SPUtils' default
 * preferences. mContext and mListRecord are set in onCreate; mTestData and mSpeechData stay null
 * until their setters are called.
 */
package com.dravoro.app.dreye.quiz.enterprise;

import android.app.Application;
import android.content.Context;

import com.dravoro.app.dreye.quiz.enterprise.api.Api;
import com.dravoro.app.dreye.quiz.enterprise.api.bean.LoginResp;
import com.dravoro.app.dreye.quiz.enterprise.api.bean.QuestionResp;
import com.dravoro.app.dreye.quiz.enterprise.api.bean.RecordBean;
import com.dravoro.app.dreye.quiz.enterprise.api.bean.SpeechBean;
import com.blankj.utilcode.util.SPUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class TestAPP extends Application {

    private static Context mContext;
    private static QuestionResp mTestData;
    private static SpeechBean mSpeechData;
    private static List<RecordBean> mListRecord;

    @Override

    public void onCreate() {
        super.onCreate();
        mContext = getApplicationContext();
        mListRecord = new ArrayList<>();
        // The base URL must be set before Api.init, so this order is required.
        ConstValue.setBaseUrl(ConstValue.readBaseUrl());
        Api.init();
        try {
            copyVwttsFiles(mContext);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * 获取Context对象
     */
    public static Context getContext() {
        return mContext;
    }

    /**
     * Stores the object as is and then numbers its sub-questions in place, since mTestData and
     * testData are the same object. A question with 3 sub-questions gets indexes 0, 1 and 2. A
     * question with only one sub-question is not changed.
     */
    public static void setTestData(QuestionResp testData) {
        mTestData = testData;
        //number the sub-questions of every question that has more than one
        for (int i = 0; i < testData.getData().getExerciseData().size(); i++) {
            for (int j = 0; j < testData.getData().getExerciseData().get(i).getQuestionData().size(); j++) {
                if (testData.getData().getExerciseData().get(i).getQuestionData().get(j).getSubQuestions().size() > 1) {
                    for (int k = 0; k < testData.getData().getExerciseData().get(i).getQuestionData().get(j).getSubQuestions().size(); k++) {
                        mTestData.getData().getExerciseData().get(i).getQuestionData().get(j).getSubQuestions().get(k).setSubQuestionsIndex(k);
                    }
                }
            }
        }
    }

    public static QuestionResp getTestData() {
        return mTestData;
    }

    public static void setSpeechData(SpeechBean data) {
        mSpeechData = data;
    }

    public static void setUserInfo(LoginResp data) {
        // These keys go to the default SPUtils store, so they persist across launches until
        // overwritten.
        SPUtils.getInstance().put("USER_ID", data.getUserId());
        SPUtils.getInstance().put("USER_TOKEN", data.getAccessToken());
        SPUtils.getInstance().put("USER_REFRESH_TOKEN", data.getRefreshToken());
        SPUtils.getInstance().put("COMPANY_ID", data.getCompany());
        SPUtils.getInstance().put("COMPANY_NAME", data.getCompanyName());
    }

    public static SpeechBean getSpeechData() {
        return mSpeechData;
    }

    public static List<RecordBean> getListRecord() {
        return mListRecord;
    }

    public void copyVwttsFiles(Context context) throws IOException {
        // The target folder has the same name as the asset folder, inside app-specific external
        // storage.
        String vwttsOutputPath = context.getExternalFilesDir("ReadSpeaker").getAbsolutePath();
        ConstValue.copyAllAssetsInDir(context, "ReadSpeaker", vwttsOutputPath, true);
    }
}
