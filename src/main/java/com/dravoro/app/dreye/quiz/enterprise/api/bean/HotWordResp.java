/*
 * Response holding a list of entries, each carrying one word under the JSON key di_word, which the
 * snake_case field name matches.
 */
package com.dravoro.app.dreye.quiz.enterprise.api.bean;

import java.io.Serializable;
import java.util.List;

public class HotWordResp implements Serializable {
    /**
     * data : [{"di_word":"schedule"}]
     */

    private List<DataBean> data;

    public List<DataBean> getData() {
        return data;
    }

    public static class DataBean implements Serializable {
        private String di_word;

        public String getDiWord() {
            return di_word;
        }
    }
}
