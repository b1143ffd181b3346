/*
 * Holds a quiz test as a nested, read-mostly tree. A data node carries test-wide totals and a list
 * of exercises. Each exercise has two name variants, a type and its questions. Each question
 * carries text, image and voice strings, analysis and listening entries, and sub-questions, which
 * in turn hold answer options. Fields are snake_case and read through camelCase getters, and
 * nothing here writes them apart from one flag, so a field-based mapper such as Gson binds by the
 * field names.
 */
package com.dravoro.app.dreye.quiz.enterprise.api.bean;

import java.io.Serializable;
import java.util.List;

/**
 * Root object: data holds the test, and message holds a single code string.
 */
public class TestBean implements Serializable{

    /**
     * Test-wide block. The getters hand back the stored references, so a list changed through
     * getExerciseData changes this bean. A field that was never filled reads as null for lists and
     * 0 for ints.
     */
    public static class DataBean implements Serializable{
        /**
         * Totals for the whole test; no code here derives them from the exercises' own counts or
         * times.
         */
        private int question_count;
        private int time_required;
        private List<ExerciseDataBean> exercise_data;

        public int getQuestionCount() {
            return question_count;
        }

        public int getTimeRequired() {
            return time_required;
        }

        public List<ExerciseDataBean> getExerciseData() {
            return exercise_data;
        }

        /**
         * One exercise section. Its question_count and time_required are stored separately from
         * DataBean's totals, and nothing here checks that the sections add up to them.
         */
        public static class ExerciseDataBean implements Serializable{
            private String name_en;
            private String name_tw;
            private int question_count;
            private int time_required;
            private int type_id;
            private List<QuestionDataBean> question_data;

            public String getEnName() {
                return name_en;
            }

            public String getTwName() {
                return name_tw;
            }

            public int getQuestionCount() {
                return question_count;
            }

            public int getTimeRequired() {
                return time_required;
            }

            public int getTypeId() {
                return type_id;
            }

            public List<QuestionDataBean> getQuestionData() {
                return question_data;
            }

            /**
             * One question. The type_* values and the is_user_* flags are kept as ints, not
             * booleans, and are returned exactly as received.
             */
            public static class QuestionDataBean implements Serializable{

                private int type_id;
                private int type_is_group;
                private int type_is_listen;
                private String type_answer_format;
                private int type_answer_display;
                private int question_level;
                private String question_no;
                private int sub_questions_count;
                private int quez_type_id;
                private String quez_type_name;
                private List<String> voice;
                private String content_question_text;
                private List<String> image;
                private List<QuestionAnalysisBean> question_analysis;
                private List<SubQuestionsBean> sub_questions;
                private List<ListenContentBean> listen_content;
                private int is_user_mistake;
                private int is_user_own;

                public String getContentQuestionText() {
                    return content_question_text;
                }

                /**
                 * Declared as List<?> even though the field holds strings, so callers must cast
                 * each element to String themselves.
                 */
                public List<?> getImage() {
                    return image;
                }

                public int getQuestionLevel() {
                    return question_level;
                }

                public String getQuezTypeName() {
                    return quez_type_name;
                }

                public int getQuezTypeId() {
                    return quez_type_id;
                }

                public String getQuestionNo() {
                    return question_no;
                }

                public int getSubQuestionsCount() {
                    return sub_questions_count;
                }

                public int getTypeAnswerDisplay() {
                    return type_answer_display;
                }

                public String getTypeAnswerFormat() {
                    return type_answer_format;
                }

                public int getTypeId() {
                    return type_id;
                }

                public int getTypeIsGroup() {
                    return type_is_group;
                }

                public int getTypeIsListen() {
                    return type_is_listen;
                }

                public List<String> getVoice() {
                    return voice;
                }

                /**
                 * sub_questions_count is a separate field; nothing here ties it to the size of
                 * this list, which may also be null.
                 */
                public List<SubQuestionsBean> getSubQuestions() {
                    return sub_questions;
                }

                public List<ListenContentBean> getListenContent() {
                    return listen_content;
                }

                public List<QuestionAnalysisBean> getQuestionAnalysis() {
                    return question_analysis;
                }

                /**
                 * A single analysis text. It is reused for both the question-level and the
                 * sub-question-level analysis lists.
                 */
                public static class QuestionAnalysisBean implements Serializable{
                    private String item_content;

                    public String getItemContent() {
                        return item_content;
                    }
                }

                /**
                 * A listening item: its text plus the pronouce_person value. It is shared by the
                 * question and sub-question listen lists.
                 */
                public static class ListenContentBean implements Serializable{
                    private String item_content;
                    private String pronouce_person;

                    public String getItemContent() {
                        return item_content;
                    }

                    public String getPronouncePerson() {
                        return pronouce_person;
                    }
                }

                /**
                 * A sub-question nested in a question, with its own text, time, index, answer
                 * options, listening content and analysis.
                 */
                public static class SubQuestionsBean implements Serializable{
                    private int question_sequence;
                    private int time_required;
                    private String question_text;
                    private int sub_questions_index;
                    private List<AnswerBean> answer;
                    private List<ListenContentBean> sub_question_listen_content;
                    private List<QuestionAnalysisBean> sub_question_analysis;
                    private int is_user_mistake;
                    private int is_user_own;

                    public String getQuestionText() {
                        return question_text;
                    }

                    public int getTimeRequired() {
                        return time_required;
                    }

                    public int getSubQuestionsIndex() {
                        return sub_questions_index;
                    }

                    /**
                     * Returns the field named answer; the getter name differs from the field, so a
                     * rename must keep the field name for the mapper.
                     */
                    public List<AnswerBean> getAnswerData() {
                        return answer;
                    }

                    public List<ListenContentBean> getSubQuestionListenContent() {
                        return sub_question_listen_content;
                    }

                    public List<QuestionAnalysisBean> getSubQuestionAnalysis() {
                        return sub_question_analysis;
                    }

                    public int getIsUserOwn() {
                        return is_user_own;
                    }

                    /**
                     * The only setter in the whole tree, so this flag can be changed after
                     * loading. It affects only this object, and getIsUserOwn reads the new value
                     * back.
                     */
                    public void setIsUserOwn(int is_user_own) {
                        this.is_user_own = is_user_own;
                    }

                    /**
                     * One answer option: its index, a status string and the display text.
                     */
                    public static class AnswerBean implements Serializable{
                        private int answers_index;
                        private String status;
                        private String text;

                        public int getAswersIndex() {
                            return answers_index;
                        }

                        public String getAnswerStatus() {
                            return status;
                        }

                        public String getAnswerText() {
                            return text;
                        }
                    }
                }
            }
        }
    }

    /**
     * Holds a code string that has no accessor, so nothing outside the class can read it.
     */
    public static class MessageBean implements Serializable{
        private String code;
    }

    private DataBean data;
    private MessageBean message;

    /**
     * Null if the data node was never filled.
     */
    public DataBean getData() {
        return data;
    }
}
