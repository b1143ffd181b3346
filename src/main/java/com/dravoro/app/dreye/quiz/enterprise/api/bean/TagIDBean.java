/*
 * Holds one tag id through a getter and setter pair; it reads 0 until set.
 */
package com.dravoro.app.dreye.quiz.enterprise.api.bean;

public class TagIDBean {
    /**
     * tag_id : 1
     */

    private int tag_id;

    public int getTagId() {
        return tag_id;
    }

    public void setTagId(int tag_id) {
        this.tag_id = tag_id;
    }
}
