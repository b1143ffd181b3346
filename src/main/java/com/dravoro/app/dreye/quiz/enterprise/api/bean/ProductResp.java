/*
 * Lists products grouped by name. Each outer entry has a name and a list of product records, and
 * each record holds a license, a product name and an expiry date.
 */
package com.dravoro.app.dreye.quiz.enterprise.api.bean;

import java.io.Serializable;
import java.util.List;

public class ProductResp implements Serializable {

    private List<DataBeanX> data;
    private MessageBean message;

    public List<DataBeanX> getData() {
        return data;
    }

    /**
     * The outer and inner types both use the name data, so getData on the response yields groups
     * and getData on a group yields records.
     */
    public static class DataBeanX implements Serializable {

        private String name;
        private List<DataBean> data;

        public String getName() {
            return name;
        }

        public List<DataBean> getData() {
            return data;
        }

        /**
         * Records can also be built or changed through setters; the expiry date stays a raw String
         * and is never parsed.
         */
        public static class DataBean implements Serializable {
            private String expire_date;
            private String product_license;
            private String product_name;

            public void setProductName(String s) {
                product_name = s;
            }

            public void setProductLicense(String s) {
                product_license = s;
            }

            public void setExpireDate(String s) {
                expire_date = s;
            }

            public String getExpireDate() {
                return this.expire_date;
            }

            public String getProductLicense() {
                return product_license;
            }

            public String getProductName() {
                return product_name;
            }

        }
    }

    /**
     * Holds a result code that no method of this class exposes.
     */
    public static class MessageBean implements Serializable {
        /**
         * code : success.data.query
         */

        private String code;


    }
}
