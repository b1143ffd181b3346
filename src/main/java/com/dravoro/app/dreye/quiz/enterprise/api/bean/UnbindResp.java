/*
 * Response wrapper whose data holds a single status string; neither field has an accessor.
 */
package com.dravoro.app.dreye.quiz.enterprise.api.bean;

import java.io.Serializable;

public class UnbindResp implements Serializable{

    private DataBean data;

    public static class DataBean implements Serializable{
        private String status;
    }
}
