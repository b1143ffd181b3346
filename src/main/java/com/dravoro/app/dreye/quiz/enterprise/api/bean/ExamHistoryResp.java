/*
 * Mirrors a nested exam-history reply. An outer data object holds an inner data object with exam
 * totals and a list of exercise sections. Each section holds questions, and each question holds
 * tags, special tags and sub-questions with answers.
 */
package com.dravoro.app.dreye.quiz.enterprise.api.bean;

import java.io.Serializable;
import java.util.List;

public class ExamHistoryResp implements Serializable {

    private DataBeanX data;

    public static class DataBeanX implements Serializable {

        private DataBean data;

        public static class DataBean implements Serializable {

            private int count;
            private int exam_id;
            /**
             * correct_rate is a double while answer_rate and check_correct_rate are ints, so the
             * three rates cannot be compared without conversion.
             */
            private double correct_rate;
            private int answer_rate;
            private int check_correct_rate;
            private int time_required;
            private int code;
            private List<ExerciseDataBean> exercise_data;

            public static class ExerciseDataBean implements Serializable {

                private int time_required;
                private int type_id;
                private String name_en;
                private String name_tw;
                private List<QuestionDataBean> question_data;

                public static class QuestionDataBean implements Serializable {

                    private boolean is_user_mistake;
                    private int level_id;
                    private String hide_content;
                    private String content;
                    private int id;
                    /**
                     * type_id is a String here, unlike the int type_id of the enclosing section.
                     */
                    private String type_id;
                    private List<TagBean> tag;
                    private List<SpecialTagBean> special_tag;
                    /**
                     * image, analysis and listen_content are wildcard lists, so their elements
                     * come back as Object and must be checked before use.
                     */
                    private List<?> image;
                    private List<?> analysis;
                    private List<SubQuestionBean> sub_question;
                    private List<?> listen_content;

                    public static class TagBean implements Serializable {

                        private int id;
                        private String name;

                    }

                    public static class SpecialTagBean implements Serializable {

                        private int id;
                        private String name;

                    }

                    public static class SubQuestionBean implements Serializable {

                        private boolean is_user_own;
                        /**
                         * hide_content is a boolean on sub-questions and answers but a String on
                         * the question above.
                         */
                        private boolean hide_content;
                        private int sub_id;
                        private int user_answer_status;
                        private int sequence;
                        private int user_answer_id;
                        private boolean is_user_mistake;
                        private String content;
                        private boolean answer_check;
                        private List<?> listen_content;
                        private List<AnswerBean> answer;

                        public static class AnswerBean implements Serializable {

                            private String content;
                            private boolean hide_content;
                            private int answer_id;
                            /**
                             * answer_status is kept as text, not as a number.
                             */
                            private String answer_status;

                        }
                    }
                }
            }
        }

    }
}
