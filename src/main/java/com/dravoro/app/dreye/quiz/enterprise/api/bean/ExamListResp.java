/*
 * Carries a list of exams. Each exam gives a description, id, name, two start times, two status
 * codes, a time allowance and a list of groups, and each group has an id and a name.
 */
package com.dravoro.app.dreye.quiz.enterprise.api.bean;

import java.io.Serializable;
import java.util.List;

public class ExamListResp implements Serializable {

    private DataBean data;

    public DataBean getData() {
        return data;
    }

    public static class DataBean implements Serializable {
        /**
         * getExam returns the stored list itself, not a copy, so changes made by callers affect
         * this object; it is null if the reply had no exam list.
         */
        private List<ExamBean> exam;

        public List<ExamBean> getExam() {
            return exam;
        }


        public static class ExamBean implements Serializable {

            private String description;
            /**
             * user_status and status are separate int codes, and absent values read as 0.
             */
            private int user_status;
            private int exam_id;
            /**
             * Both start times stay raw Strings; nothing here parses them or checks their format.
             */
            private String latest_start_at;
            private String name;
            private String start_at;
            private int status;
            private int time_required;
            private List<GroupBean> group;

            public String getDescription() {
                return description;
            }

            public int getExamId() {
                return exam_id;
            }

            public String getLatestStartAt() {
                return latest_start_at;
            }

            public String getName() {
                return name;
            }

            public String getStartAt() {
                return start_at;
            }

            public int getStatus() {
                return status;
            }

            public int getTimeRequired() {
                return time_required;
            }

            public int getUserStatus() {
                return user_status;
            }

            public List<GroupBean> getGroup() {
                return group;
            }


            /**
             * Read-only pair of an int id and a name; the id reads 0 when absent.
             */
            public static class GroupBean implements Serializable {

                private int id;
                private String name;

                public int getId() {
                    return id;
                }

                public String getName() {
                    return name;
                }

            }
        }
    }
}
