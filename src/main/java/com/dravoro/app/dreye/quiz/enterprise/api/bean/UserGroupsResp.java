/*
 * Response whose data object wraps a list of groups, each with an integer id and a name. The three
 * nested levels mirror the JSON, so a group is reached through getData().getGroups().get(i).
 */
package com.dravoro.app.dreye.quiz.enterprise.api.bean;

import java.io.Serializable;
import java.util.List;

public class UserGroupsResp implements Serializable {
    /**
     * data : {"groups":[{"id":2,"name":"Sales"}]}
     */

    private DataBean data;

    public DataBean getData() {
        return data;
    }

    public static class DataBean implements Serializable {
        private List<GroupBean> groups;

        public List<GroupBean> getGroups() {
            return groups;
        }

        /**
         * Field names match the JSON keys id and name, as the sample in the comment shows.
         */
        public static class GroupBean implements Serializable {
            /**
             * id : 2
             * name : Sales
             */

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
