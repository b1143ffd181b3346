/*
 * Response whose data object holds two lists of tags, special_tag and hot_tag, each tag with an
 * integer id and a name. The nesting mirrors the JSON, so the first hot tag is reached through
 * getData().getHotTag().get(0).
 */
package com.dravoro.app.dreye.quiz.enterprise.api.bean;

import java.io.Serializable;
import java.util.List;

public class TagListResp implements Serializable {
    /**
     * data : {"special_tag":[{"id":1,"name":"TOEIC"}],"hot_tag":[{"id":5,"name":"travel"}]}
     */

    private DataBean data;

    public DataBean getData() {
        return data;
    }

    public static class DataBean implements Serializable {
        private List<TagBean> special_tag;
        private List<TagBean> hot_tag;

        public List<TagBean> getSpecialTag() {
            return special_tag;
        }

        public List<TagBean> getHotTag() {
            return hot_tag;
        }

        public static class TagBean implements Serializable {
            private int id;
            private String name;

            public int getId() {
                return id;
            }

            public String getName() {
                return name;
            }

            /**
             * The only setter in the file: it lets a caller relabel a parsed tag while its id
             * stays as received.
             */
            public void setName(String name) {
                this.name = name;
            }
        }
    }
}
