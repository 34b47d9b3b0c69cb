/*
 * Groups order status codes as string constants, first by order kind (sale or return) and then by
 * side (Channel or Center). The same name can carry different codes in different groups. For
 * example, OUTSTORED is "60" on the sale Channel side but "8" on the sale Center side, so a code
 * only has meaning together with its group.
 */
package com.dorridex.omni.client.constant;

public interface OrderStatusCode {

    public interface SaleOrder{

        public interface Channel{

            /**
             * Codes are strings, so compare them with equals. They do not sort by number: as text,
             * "100" comes before "20".
             */
            String SUBMITTED = "20";
            String PICKING = "40";
            String PICKED = "45";
            String PACKED = "50";
            String OUTSTORED = "60";
            String DELIVERING = "70";
            String NOTREADY = "80";
            String DELIVERED = "100";
            String REJECTION = "81";
            String COMPLETED = "101";

        }

        public interface Center{

            String RECEIVED = "1";
            String CHECKED = "2";
            String APPROVED = "3";
            String RELEASED = "4";
            String PRINTED = "5";
            String PICKED = "6";
            String INSTORED = "7";
            String OUTSTORED = "8";
            String DELIVERING = "9";
            String NOTREADY = "10";
            String SIGNED = "11";
            String REJECTED = "12";
            String COMPLETED = "13";
            String CANCELING = "14";
            String CANCELED = "15";
            String DISPATCHING = "16";
            String DISPATCHED = "17";

        }

    }

    public interface ReturnOrder{

        public interface Channel{

            String SUBMITTED = "0";
            String CANCELED = "10";
            String APPROVED = "20";
            String REFUNDING = "60";
            String COMPLETED = "100";

        }


        public interface Center{

            String CANCELED = "0";
            String NEWBILL = "1";
            String SUBMITTED = "2";
            String APPROVED = "3";
            String REJECTED = "4";
            String RETURNED = "5";
            String REFUNDED = "6";
            String INVOICED = "7";
            String CANREFUND = "8";

        }

    }

}
