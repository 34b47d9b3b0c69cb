/*
 * Code strings for the two order bill types: sale and return.
 */
package com.dorridex.omni.client.constant;

public interface OrderBillTypeCode {

    String ORDERSALE = "1";

    String ORDERRETURN = "2";

}
