/*
 * Builds an upload payload of answer results. Top-level counts, rates and times sit beside a list
 * of exercises by type. Each exercise holds questions by id, and each question holds one answer
 * record per sub-question. Values go in through camelCase setters onto snake_case fields, and only
 * the list fields have getters. Callers can therefore attach a complete list, or fetch one and add
 * to it. Lists start null, so a getter returns null until its setter has been called.
 */
package com.dravoro.app.dreye.quiz.enterprise.api.bean;

import java.io.Serializable;
import java.util.List;

public class UploadBean implements Serializable{
    private int correct_rate;
    private int answer_rate;
    private int check_correct_rate;
    private int code;
    private int count;
    private int used_time;
    private int exam_id;
    private int time_required;
    private List<ExerciseDataBean> exercise_data;

    public void setCount(int count) {
        this.count = count;
    }

    public void setCorrectRate(int correctRate) {
        this.correct_rate = correctRate;
    }

    public void setAnswerRate(int answerRate) {
        this.answer_rate = answerRate;
    }

    public void setCheckCorrectRate(int checkCorrectRate) {
        this.check_correct_rate = checkCorrectRate;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public void setExamId(int examId) {
        this.exam_id = examId;
    }

    /**
     * Writes the used_time field, which is the whole-test time, separate from each sub-question's
     * used_time.
     */
    public void setUserTime(int userTime) {
        this.used_time = userTime;
    }

    public void setTimeRequired(int timeRequired) {
        this.time_required = timeRequired;
    }

    /**
     * Returns the stored list itself, or null before setExerciseData, so adding to it changes this
     * payload directly.
     */
    public List<ExerciseDataBean> getExerciseData() {
        return exercise_data;
    }

    public void setExerciseData(List<ExerciseDataBean> exerciseData) {
        this.exercise_data = exerciseData;
    }

    /**
     * One exercise entry keyed by type_id with its time and question list.
     */
    public static class ExerciseDataBean implements Serializable {
        private int type_id;
        private int time_required;
        private List<QuestionDataBean> question_data;

        public void setTypeId(int typeId) {
            this.type_id = typeId;
        }

        public void setTimeRequired(int timeRequired) {
            this.time_required = timeRequired;
        }

        public List<QuestionDataBean> getQuestionData() {
            return question_data;
        }

        public void setQuestionData(List<QuestionDataBean> questionData) {
            this.question_data = questionData;
        }

        /**
         * One question, identified by id, with the answer records of its sub-questions.
         */
        public static class QuestionDataBean implements Serializable {
            private int id;
            /**
             * The field is named sub_question while the accessors say SubQuestions; a field-based
             * mapper uses the field name.
             */
            private List<SubQuestionsBean> sub_question;

            public void setId(int id) {
                this.id = id;
            }

            public List<SubQuestionsBean> getSubQuestions() {
                return sub_question;
            }

            public void setSubQuestions(List<SubQuestionsBean> subQuestions) {
                this.sub_question = subQuestions;
            }

            /**
             * Answer record for a single sub-question: ids of the sub-question and the chosen
             * answer, two status ints and the time spent.
             */
            public static class SubQuestionsBean implements Serializable {
                private int sub_id;
                private int answer_id;
                private int answer_status;
                private int answer_check;
                private int used_time;

                public void setSubId(int subId) {
                    this.sub_id = subId;
                }

                public void setAnswerId(int answerId) {
                    this.answer_id = answerId;
                }

                public void setAnswerStatus(int answerStatus) {
                    this.answer_status = answerStatus;
                }

                public void setAnswerCheck(int answerCheck) {
                    this.answer_check = answerCheck;
                }

                public void setUsedTime(int usedTime) {
                    this.used_time = usedTime;
                }
            }
        }
    }
}
