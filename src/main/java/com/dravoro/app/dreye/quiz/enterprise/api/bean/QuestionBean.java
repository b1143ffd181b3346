/*
 * Sends a code and a group number as a request body; both are ints that default to 0 until set.
 */
package com.dravoro.app.dreye.quiz.enterprise.api.bean;

import java.io.Serializable;

public class QuestionBean implements Serializable {

    private int code;
    private int group;

    public void setCode(int num) {
        this.code = num;
    }

    public void setGroup(int num) {
        this.group = num;
    }
}
