/*
 * Holds one level id through a getter and setter pair; it reads 0 until set.
 */
package com.dravoro.app.dreye.quiz.enterprise.api.bean;

public class LevelIDBean {
    /**
     * level_id : 1
     */

    private int level_id;

    public int getLevelId() {
        return level_id;
    }

    public void setLevelId(int level_id) {
        this.level_id = level_id;
    }
}
