/*
 * Reads speech questions from a data object; each question has an id, content text, a hide flag
 * and a type id.
 */
package com.dravoro.app.dreye.quiz.enterprise.api.bean;

import java.io.Serializable;
import java.util.List;

public class SpeechBean implements Serializable {

    private DataBean data;

    public DataBean getData() {
        return data;
    }

    public static class DataBean implements Serializable {

        /**
         * getQuestionData returns the stored list, or null if the reply had none.
         */
        private List<QuestionDataBean> question_data;

        public List<QuestionDataBean> getQuestionData() {
            return question_data;
        }

        /**
         * Only four of the sample's keys have fields here; level_id, analysis and is_publish are
         * not declared.
         */
        public static class QuestionDataBean implements Serializable {
            /**
             * level_id : 6
             * content : 品鮮（ぴんぜん）は、日本に生息しているナマケモノ上科に属するすべての動物の総称であり、その主力の多くが飛来するマルバークマーガイドフクバウバブドゥロウサギドゥトウサギを含む人々の仲間を含む。
             * id : 3625
             * hide_content : true
             * type_id : 1
             * analysis : []
             * is_publish : 0
             */

            private int id;
            private String content;
            private boolean hide_content;
            private int type_id;

            public String getContent() {
                return content;
            }

            /**
             * hide_content is a primitive boolean, so it reads false when absent.
             */
            public boolean getHideContent() {
                return hide_content;
            }

            public int getId() {
                return id;
            }

            /**
             * type_id is an int and reads 0 when absent.
             */
            public int getTypeId() {
                return type_id;
            }
        }
    }
}
