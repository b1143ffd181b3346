/*
 * Request body pairing a word with a count, both filled through setters, with no getters.
 */
package com.dravoro.app.dreye.quiz.enterprise.api.bean;

public class RelatedTestBean {
    /**
     * word : schedule
     * count : 1
     */

    private String word;
    private int count;

    public void setWord(String word) {
        this.word = word;
    }

    public void setCount(int count) {
        this.count = count;
    }
}
