/*
 * Response wrapper whose data carries one user_level int, read through getUserExamLevel; getData
 * is null if data was never filled.
 */
package com.dravoro.app.dreye.quiz.enterprise.api.bean;

import java.io.Serializable;

public class UserDegreeResp implements Serializable{

    private DataBean data;

    public DataBean getData() {
        return data;
    }

    public static class DataBean implements Serializable{
        private int user_level;

        public int getUserExamLevel() {
            return user_level;
        }
    }

}
