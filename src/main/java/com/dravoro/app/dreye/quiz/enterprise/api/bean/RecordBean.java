/*
 * Records one answer on the client: the correct and chosen indexes, an answer status, a check
 * value stored as an int, and the time used as a double. Each value has a getter and a setter.
 */
package com.dravoro.app.dreye.quiz.enterprise.api.bean;

public class RecordBean {
    private int test_correct_index;
    private int user_answer_index;
    private int user_answer_status;
    private int user_answer_check;
    /**
     * Kept as a double, unlike the int timing fields in the responses, so fractional values
     * survive.
     */
    private double user_used_time;

    public void setTestCorrectIndex(int id) {
        test_correct_index = id;
    }

    public int getTestCorrectIndex() {
        return test_correct_index;
    }
    public void setUserAnswerIndex(int id) {
        user_answer_index = id;
    }
    public int getUserAnswerIndex() {
        return user_answer_index;
    }
    public void setUserAnswerStatus(int id) {
        user_answer_status = id;
    }
    public int getUserAnswerStatus() {
        return user_answer_status;
    }
    public void setUserAnswerCheck(int id) {
        user_answer_check = id;
    }
    public int getUserAnswerCheck() {
        return user_answer_check;
    }
    public void setUserUsedTime(double id) {
        user_used_time = id;
    }
    public double getUserUsedTime() {
        return user_used_time;
    }
}
