/*
 * Checks fastjson serialization filters and the default-filling done by onConvert, both applied to
 * one order bean with order_no A1, status 1 and an empty shop_code.
 */
package com.calnotor.daemon.general.component;

import static org.junit.Assert.assertEquals;

import com.alibaba.fastjson.JSON;
import com.calnotor.common.entity.RowMap;
import com.calnotor.common.util.SimplePropertyFilter;
import com.dorridex.omni.client.utils.SimpleDropDownFilter;
import com.dorridex.omni.client.utils.SimpleNameFilter;

import example.OrderBean;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class ConvertTest {
    private final OrderBean bean = new OrderBean();

    {
        bean.setOrder_no("A1");
        bean.setStatus("1");
        // The empty string is what onConvert must replace with the default S0; the property filter
        // below leaves it out because it is not listed.
        bean.setShop_code("");
    }

    @Test
    public void serializeFiltersKeepRenameAndLookUp() {
        assertEquals("{\"order_no\":\"A1\",\"status\":\"1\"}",
                JSON.toJSONString(bean, new SimplePropertyFilter("order_no", "status")));
        // The name filter renames order_no to "no" and drops every unlisted property.
        assertEquals("{\"no\":\"A1\"}", JSON.toJSONString(bean, new SimpleNameFilter(Map.of("order_no", "no"), "order_no")));
        Map<String, Map<Object, Object>> dictionaries = new HashMap<>();
        // The dictionary for status maps "1" to "open", so the serialized value is looked up
        // rather than copied.
        dictionaries.put("status", Map.of("1", "open"));
        assertEquals("{\"order_no\":\"A1\",\"status\":\"open\"}",
                JSON.toJSONString(bean, new SimpleDropDownFilter(dictionaries, "order_no", "status")));
    }

    @Test
    public void onConvertFillsEmptyValuesFromTheDefaults() {
        BaseUpdateController<OrderBean> controller = new BaseUpdateController<OrderBean>("/omd/order") {
            @Override
            protected Map<String, Object> initDefaultMap() {
                return new HashMap<>(Map.of("shop_code", "S0", "status", "0"));
            }
        };
        RowMap fromBean = controller.onConvert(bean, "order_no", "shop_code", "status", "id");
        // shop_code "" becomes S0, but status "1" stays because it is not empty, and the unset id
        // comes through as 0.
        assertEquals(Map.of("order_no", "A1", "shop_code", "S0", "status", "1", "id", 0), fromBean);
        // From a map, status "" takes the default "0", while note, which has neither a value nor a
        // default, is present with null.
        RowMap fromMap = controller.onConvert(new HashMap<>(Map.of("status", "")), "status", "note");
        assertEquals("0", fromMap.get("status"));
        assertEquals(true, fromMap.containsKey("note") && fromMap.get("note") == null);
    }
}
