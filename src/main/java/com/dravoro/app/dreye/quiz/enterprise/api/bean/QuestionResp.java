/*
 * Models a question set returned for an exam: a data object with totals, rates and timing, then
 * exercise sections, each with questions, sub-questions, answers and listening entries. Most
 * getters return stored fields or lists directly. A few derive values instead: section and
 * sub-question counts come from list sizes, and a 0/1 flag comes from the question type id.
 * Sub-questions also carry an index and an ownership flag that callers can set after reading.
 */
package com.dravoro.app.dreye.quiz.enterprise.api.bean;

import java.io.Serializable;
import java.util.List;

public class QuestionResp implements Serializable {

    private DataBean data;

    public DataBean getData() {
        return data;
    }


    /**
     * All counters, rates and times here are primitive ints, so a missing value reads as 0.
     */
    public static class DataBean implements Serializable {

        private int count;
        private int code;
        private int answer_rate;
        private int check_correct_rate;
        private int correct_rate;
        private int used_time;
        private int exam_id;
        private int time_required;

        private List<ExerciseDataBean> exercise_data;


        public int getCode() {
            return code;
        }

        /**
         * Returns the count field as sent, not a sum of section sizes; nothing here keeps the two
         * in step.
         */
        public int getQuestionCount() {
            return count;
        }

        public int getExamId() {
            return exam_id;
        }

        public int getTimeRequired() {
            return time_required;
        }

        public int getAnswerRate() {
            return answer_rate;
        }

        public int getCheckCorrectRate() {
            return check_correct_rate;
        }

        public int getCorrectRate() {
            return correct_rate;
        }

        public int getUsedTime() {
            return used_time;
        }

        /**
         * Returns the live list, not a copy, and null when the reply had no sections.
         */
        public List<ExerciseDataBean> getExerciseData() {
            return exercise_data;
        }

        /**
         * Groups the questions of one type with two name strings, a type id and a time allowance.
         */
        public static class ExerciseDataBean implements Serializable {

            private int time_required;
            private int type_id;
            private String name_en;
            private String name_tw;
            private List<QuestionDataBean> question_data;

            public String getEnName() {
                return name_en;
            }

            public String getTwName() {
                return name_tw;
            }

            /**
             * Counts questions by list size and gives 0 instead of throwing when the list is null;
             * for example, a section holding three questions returns 3.
             */
            public int getQuestionCount() {
                if (question_data != null)
                    return question_data.size();
                else
                    return 0;
            }

            public int getTimeRequired() {
                return time_required;
            }

            public int getTypeId() {
                return type_id;
            }

            /**
             * Returns the list itself, which may be null; use getQuestionCount when only the size
             * is needed.
             */
            public List<QuestionDataBean> getQuestionData() {
                return question_data;
            }

            public static class QuestionDataBean implements Serializable {

                private int level_id;
                /**
                 * content is declared as Object, so callers must test its runtime type before
                 * casting it.
                 */
                private Object content;
                private int id;
                private boolean hide_content;
                private boolean is_user_mistake;
                private int type_id;
                private List<String> analysis;
                private List<TagBean> tag;
                private List<?> image;
                /**
                 * special_tag reuses TagBean, so ordinary and special tags share one shape of id
                 * and name.
                 */
                private List<TagBean> special_tag;
                private List<SubQuestionBean> sub_question;
                private List<ListenContentBean> listen_content;

                public Object getContent() {
                    return content;
                }

                public boolean getHideContent() {
                    return hide_content;
                }

                public int getId() {
                    return id;
                }

                public int getLevelId() {
                    return level_id;
                }

                /**
                 * Like the section count, this returns 0 for a null list instead of failing; three
                 * sub-questions give 3.
                 */
                public int getSubQuestionsCount() {
                    if (sub_question != null)
                        return sub_question.size();
                    else
                        return 0;
                }

                public int getTypeId() {
                    return type_id;
                }

                /**
                 * Maps type ids 1 and 2 to 1 and every other id, including a missing one read as
                 * 0, to 0; for example type_id 2 gives 1 and type_id 3 gives 0.
                 */
                public int getTypeIsListen() {
                    if (type_id == 1 || type_id == 2) {
                        return 1;
                    } else {
                        return 0;
                    }
                }

                /**
                 * These list getters return the stored lists directly, and each may be null when
                 * absent.
                 */
                public List<String> getAnalysis() {
                    return analysis;
                }

                public List<?> getImage() {
                    return image;
                }

                public List<TagBean> getSpecialTag() {
                    return special_tag;
                }

                public List<TagBean> getTag() {
                    return tag;
                }

                public List<SubQuestionBean> getSubQuestions() {
                    return sub_question;
                }

                public List<ListenContentBean> getListenContent() {
                    return listen_content;
                }

                /**
                 * Holds sub-question data along with two values that callers may change: idx
                 * through setSubQuestionsIndex and is_user_own through setIsUserOwn.
                 */
                public static class SubQuestionBean implements Serializable {

                    private int sub_id;
                    private int sequence;
                    private String content;
                    private boolean hide_content;
                    private int user_answer_status;
                    private int user_answer_id;
                    private int used_time;
                    private boolean is_user_mistake;
                    private boolean answer_check;
                    private boolean is_user_own;
                    private List<AnswerBean> answer;
                    private List<ListenContentBean> listen_content;
                    /**
                     * Stays 0 until setSubQuestionsIndex is called, and 0 is also a valid index,
                     * so callers that rely on it must set it first.
                     */
                    private int idx;

                    /**
                     * Returns the content field under a different name; it may be null.
                     */
                    public String getQuestionText(){
                        return content;
                    }

                    public boolean getHideContent(){
                        return hide_content;
                    }

                    public int getSubQuestionsIndex(){
                        return idx;
                    }

                    public void setSubQuestionsIndex(int idx){
                        this.idx = idx;
                    }

                    public int getSubId() {
                        return sub_id;
                    }

                    public boolean isAnswerCheck() {
                        return answer_check;
                    }

                    public int getUsedTime() {
                        return used_time;
                    }

                    public int getUserAnswerId(){
                        return user_answer_id;
                    }

                    public int getUserAnswerStatus() {
                        return user_answer_status;
                    }

                    public boolean getIsUserOwn() {
                        return is_user_own;
                    }

                    /**
                     * Overwrites the flag that came with the reply, and later reads of
                     * getIsUserOwn see the new value.
                     */
                    public void setIsUserOwn(boolean check) {
                        is_user_own = check;
                    }

                    public List<AnswerBean> getAnswerData() {
                        return answer;
                    }

                    public List<ListenContentBean> getSubQuestionListenContent() {
                        return listen_content;
                    }

                    /**
                     * One answer option; answer_status is a String rather than a code number, so
                     * callers compare it as text.
                     */
                    public static class AnswerBean implements Serializable {

                        private int answer_id;
                        private String content;
                        private String answer_status;
                        private boolean hide_content;

                        /**
                         * Returns answer_id itself, not a position in the answer list.
                         */
                        public int getAswersIndex() {
                            return answer_id;
                        }

                        public String getAnswerStatus() {
                            return answer_status;
                        }

                        public String getAnswerText() {
                            return content;
                        }

                        public boolean getHideContent() {
                            return hide_content;
                        }
                    }
                }

                /**
                 * Pairs a person string with a content string; both are read-only and may be null.
                 */
                public static class ListenContentBean implements Serializable {

                    private String person;
                    private String content;

                    public String getItemContent() {
                        return content;
                    }

                    public String getPronouncePerson() {
                        return person;
                    }
                }


                /**
                 * Shared by the tag and special_tag lists; the id reads 0 when absent.
                 */
                public static class TagBean implements Serializable {
                    private int id;
                    private String name;

                    public int getId() {
                        return id;
                    }

                    public String getName() {
                        return name;
                    }

                }
            }
        }
    }
}
