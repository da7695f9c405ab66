/*
 * Holds the parsed VIP-switch answer as nested beans. Each nested class is Serializable, so the
 * whole tree can be serialized together with the outer object.
 */
package com.ixneren.readerapi.entity;

import java.io.Serializable;

/**
 * The reader's VIP switches: {code, data: {privilege: {price}, vipSubsidy, vipSubsidyMonth}}.
 */
public class PrivilegeVipSwitchBean implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Stays -1 unless the parsed source sets a code.
     */
    private int code = -1;
    private DataBean data;

    public int getCode() { return code; }
    public DataBean getData() { return data; }

    public static class DataBean implements Serializable {
        private static final long serialVersionUID = 1L;

        private PrivilegeBean privilege;
        private VipSubsidyBean vipSubsidy;
        private VipSubsidyMonthBean vipSubsidyMonth;

        public PrivilegeBean getPrivilege() { return privilege; }
        public VipSubsidyBean getVipSubsidy() { return vipSubsidy; }
        public VipSubsidyMonthBean getVipSubsidyMonth() { return vipSubsidyMonth; }

        /** The price of the reading privilege (free VIP chapters for a time). */
        public static class PrivilegeBean implements Serializable {
            private static final long serialVersionUID = 1L;
            /**
             * Stays 0 when the answer carries no price.
             */
            private int price;

            public int getPrice() { return price; }
        }

        /**
         * Has no fields, so all it tells is whether vipSubsidy was present (non-null) in the
         * answer.
         */
        public static class VipSubsidyBean implements Serializable {
            private static final long serialVersionUID = 1L;
        }

        /**
         * Like VipSubsidyBean, it only marks whether vipSubsidyMonth was present.
         */
        public static class VipSubsidyMonthBean implements Serializable {
            private static final long serialVersionUID = 1L;
        }
    }
}
