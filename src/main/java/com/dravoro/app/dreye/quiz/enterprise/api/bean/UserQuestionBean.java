/*
 * Request payload that pairs an action string and an exam id with the questions it applies to.
 * Each question is identified by id and lists its sub-questions by sub_id. Values go in only
 * through setters and nothing has a getter, so the object is built up and then passed on whole.
 */
package com.dravoro.app.dreye.quiz.enterprise.api.bean;

import java.io.Serializable;
import java.util.List;

public class UserQuestionBean implements Serializable{
    private String action;
    private int exam_id;
    private List<QuestionDataBean> question_data;

    public void setAction(String action) {
        this.action = action;
    }

    public void setExamId(int examId) {
        this.exam_id = examId;
    }

    public void setQuestionData(List<QuestionDataBean> questionData) {
        this.question_data = questionData;
    }

    public static class QuestionDataBean implements Serializable{
        private int id;
        private List<SubQuestionsBean> sub_questions;

        public void setId(int id) {
            this.id = id;
        }

        public void setSubQuestions(List<SubQuestionsBean> subQuestions) {
            this.sub_questions = subQuestions;
        }

        /**
         * Carries only a sub_id, so a question's sub-questions are sent as a list of ids.
         */
        public static class SubQuestionsBean implements Serializable{
            private int sub_id;

            public void setSubId(int subId) {
                this.sub_id = subId;
            }
        }

    }

}
