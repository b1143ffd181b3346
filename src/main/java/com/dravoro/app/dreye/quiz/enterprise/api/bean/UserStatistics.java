/*
 * Response wrapper for user statistics: a day count, answer and correct rates as doubles, and
 * average and total answer times as ints. Only getters exist, and getData returns null if data was
 * never filled.
 */
package com.dravoro.app.dreye.quiz.enterprise.api.bean;

import java.io.Serializable;

public class UserStatistics implements Serializable {

    private DataBean data;

    public DataBean getData() {
        return data;
    }

    public static class DataBean implements Serializable {
        private int date_count;
        private double answer_rate;
        private int average_answer_time;
        private double correct_rate;
        private int total_answer_time;

        public int getDateCount() {
            return date_count;
        }

        public double getAnswerRate() {
            return answer_rate;
        }

        public int getAverageAnswerTime() {
            return average_answer_time;
        }

        public double getCorrectRate() {
            return correct_rate;
        }

        public int getTotal_answer_time() {
            return total_answer_time;
        }
    }
}
