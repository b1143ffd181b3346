/*
 * Sends speech scores: an overall score plus per-question entries of an id and a score, all scores
 * being doubles such as 0.17 and 0.29 in the sample.
 */
package com.dravoro.app.dreye.quiz.enterprise.api.bean;

import java.io.Serializable;
import java.util.List;

public class SpeechScoreBean implements Serializable{
    /**
     * question_data : [{"id":381,"score":0.29}]
     * score : 0.17
     */

    private double score;
    private List<QuestionDataBean> question_data;

    public void setScore(double num) {
        score = num;
    }

    /**
     * Stores the given list by reference, so later changes made by the caller show up in this
     * object.
     */
    public void setQuestionData(List<QuestionDataBean> b) {
        question_data = b;
    }

    public static class QuestionDataBean implements Serializable {
        /**
         * id : 381
         * score : 0.29
         */

        private int id;
        private double score;

        public void setId(int num) {
            id = num;
        }

        public void setScore(double num) {
            score = num;
        }
    }
}
