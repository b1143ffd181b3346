/*
 * Gson-mapped message from a websocket stream. It carries an id, a segment number and a status,
 * plus a result with a final flag and a hypotheses block. That block holds Fluency, GOP, Sound and
 * Stress, each a list of string lists. Only status, result, the final flag and GOP have getters.
 * Gson binds Fluency, Sound and Stress by their exact capitalised field names, while GOP is bound
 * to the lowercase field gop through the annotation.
 */
package com.dravoro.app.dreye.quiz.enterprise.api.bean;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

public class WebsocketResp implements Serializable{

    private String id;
    private int segment;

    private int status;
    private ResultBean result;

    public int getStatus() {
        return status;
    }

    public ResultBean getResult() {
        return result;
    }

    public static class ResultBean implements Serializable{
        // "final" is a Java keyword, so the JSON key is mapped explicitly
        @SerializedName("final")
        private boolean finalX;
        private HypothesesBean hypotheses;

        public HypothesesBean getHypotheses() {
            return hypotheses;
        }

        /**
         * Reads the value of the JSON final key; it is false if that key was absent, since a
         * boolean field defaults to false.
         */
        public boolean getFinal() {
            return finalX;
        }

        public static class HypothesesBean implements Serializable{
            // json
            // Fluency:[],
            // GOP:[],
            // Sound:[],
            // Stress:[]

            private List<List<String>> Fluency;
            private List<List<String>> Sound;
            private List<List<String>> Stress;
            @SerializedName("GOP")
            private List<List<String>> gop;

            /**
             * Null if GOP was absent from the message.
             */
            public List<List<String>> getGop() {
                return gop;
            }
        }

    }
}
