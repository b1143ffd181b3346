/*
 * Request body with a count and an offset, both filled through setters, with no getters.
 */
package com.dravoro.app.dreye.quiz.enterprise.api.bean;

public class ExamListBean {
    /**
     * count : 50
     * offset : 0
     */

    private int count;
    private int offset;

    public void setCount(int count) {
        this.count = count;
    }

    public void setOffset(int offset) {
        this.offset = offset;
    }
}
