/*
 * Wraps a data object holding three user strings: one for best correct rate, one for most
 * questions answered and one for best level score.
 */
package com.dravoro.app.dreye.quiz.enterprise.api.bean;

import java.io.Serializable;

public class BestUserResp implements Serializable {

    private DataBean data;

    public DataBean getData() {
        return data;
    }


    /**
     * Each getter exposes a snake_case field under a camelCase name, and there are no setters.
     */
    public static class DataBean implements Serializable {

        private String best_correct_rate_user;
        private String max_question_answer_user;
        private String best_level_score_user;

        public String getBestCorrectRateUser() {
            return best_correct_rate_user;
        }

        public String getMaxQuestionAnswerUser() {
            return max_question_answer_user;
        }

        public String getBestLevelScoreUser() {
            return best_level_score_user;
        }

    }
}
