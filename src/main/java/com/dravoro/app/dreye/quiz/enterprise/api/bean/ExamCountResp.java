/*
 * Returns one exam count inside a data object; count is a primitive int, so a missing value reads
 * as 0.
 */
package com.dravoro.app.dreye.quiz.enterprise.api.bean;

import java.io.Serializable;

public class ExamCountResp implements Serializable {
    /**
     * data : {"count":11}
     */

    private DataBean data;

    public DataBean getData() {
        return data;
    }


    public static class DataBean implements Serializable {
        private int count;

        public int getCount() {
            return count;
        }

    }
}
