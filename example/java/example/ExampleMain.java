/*
 * Runs the order controller end to end. It starts MongoStandIn before the Spring context is built,
 * sends one receive request carrying two orders, then sends one query filtered by shop_code, and
 * prints each ServiceResponse as JSON. Closing the context ends the run.
 */
package example;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.calnotor.common.entity.ServiceSession;

import org.springframework.context.support.ClassPathXmlApplicationContext;

import standin.MongoStandIn;

/**
 * Starts the MongoDB stand-in (port: -Dmongo.port, default 27017), loads the caller's context,
 * receives a good and a rejected order, then queries the stored orders back.
 */
public class ExampleMain {

    public static void main(String[] args) throws Exception {
        MongoStandIn.start(Integer.parseInt(System.getProperty("mongo.port", "27017")));
        try (ClassPathXmlApplicationContext context = new ClassPathXmlApplicationContext("example-context.xml")) {
            OrderController controller = context.getBean("orderController", OrderController.class);
            ServiceSession session = new ServiceSession();
            // onQuery adds a filter on this ent_id, so the query only matches rows saved for
            // enterprise 1.
            session.setEnt_id(1L);

            // A100 passes onValid with 25.5 > 0. A101 fails because 0 > 0 is false, so onAction
            // gives it the message "order A101: amount must be positive" and does not store it.
            String request = "{\"order\":[{\"order_no\":\"A100\",\"shop_code\":\"S1\",\"amount\":25.5,\"order_date\":\"2026-12-01\"},"
                    + "{\"order_no\":\"A101\",\"shop_code\":\"S1\",\"amount\":0}]}";
            System.out.println("receive: " + JSON.toJSONString(controller.receive(session, request)));
            System.out.println("query:   " + JSON.toJSONString(controller.query(session, JSONObject.parseObject(
                    "{\"fields\":\"order_no,shop_code,amount\",\"shop_code\":\"S1\"}"))));
        }
        // Ends the process even if threads started above are still running.
        System.exit(0);
    }
}
