/*
 * Sends a list of group ids, as in the sample; the list passed to setGroup is stored by reference,
 * not copied.
 */
package com.dravoro.app.dreye.quiz.enterprise.api.bean;

import java.io.Serializable;
import java.util.List;

public class SetUserGroupsBean implements Serializable{
    /**
     * "group": [
     {
     "id": 2
     }
     ]
     */
    private List<GroupBean> group;

    public void setGroup(List<GroupBean> b) {
        group = b;
    }
    /**
     * Each entry carries only an int id.
     */
    public static class GroupBean implements Serializable{
        private int id;
        public void setId(int num){
            id = num;
        }
    }
}
