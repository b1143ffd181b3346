/*
 * Models a registration reply with two parts: a data part holding account flags, a user id and
 * status text, and a message part holding a result code.
 */
package com.dravoro.app.dreye.quiz.enterprise.api.bean;

import java.io.Serializable;

public class DreyeRegisterResp implements Serializable {
    /**
     * data : {"active":true,"dreye_user_id":"100005","status":"檔案建立成功","new_user":true}
     * message : {"code":"user.mgt.success"}
     */

    private DataBean data;
    private MessageBean message;

    public DataBean getData() {
        return data;
    }


    /**
     * Both flags are primitive booleans, so an absent value reads as false rather than null.
     */
    public static class DataBean implements Serializable {
        /**
         * active : true
         * dreye_user_id : 100005
         * status : 檔案建立成功
         * new_user : true
         */

        private boolean active;
        /**
         * The user id is kept as a String even though the sample shows digits, so callers must
         * parse it before any numeric use.
         */
        private String dreye_user_id;
        private String status;
        private boolean new_user;

        public boolean getActive() {
            return active;
        }

        public String getDreyeUserId() {
            return dreye_user_id;
        }

        public String getStatus() {
            return status;
        }

        public boolean getNewUser() {
            return new_user;
        }

    }

    /**
     * Carries only the result code string, such as the success code in the sample.
     */
    public static class MessageBean implements Serializable {
        /**
         * code : user.mgt.success
         */

        private String code;


        public String getCode() {
            return code;
        }
    }
}
