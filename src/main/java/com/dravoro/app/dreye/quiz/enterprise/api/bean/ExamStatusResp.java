/*
 * Reads an exam's status and user status, two int codes nested under data and then exam.
 */
package com.dravoro.app.dreye.quiz.enterprise.api.bean;

import java.io.Serializable;

public class ExamStatusResp implements Serializable {
    /**data[	"status"=>$user_test_status,
     *			"user_status"=>$user_status,
     */


    private DataBean data;

    public DataBean getData() {
        return data;
    }


    public static class DataBean implements Serializable {

        private ExamBean exam;

        public ExamBean getExam() {
            return exam;
        }


        /**
         * Both fields are primitive ints, so a missing code reads as 0, which a caller cannot tell
         * apart from a real 0 status like the one in the sample.
         */
        public static class ExamBean implements Serializable {
            /**
             * user_status : 310
             * status : 0
             */

            private int user_status;
            private int status;

            public int getStatus() {
                return status;
            }

            public int getUserStatus() {
                return user_status;
            }
        }
    }
}
