/*
 * One order row as the template stores it. OrderController reads amount to accept or reject the
 * row, sets id and the request id, and sets status when the row is worked.
 */
package example;

import com.dorridex.omni.client.entity.BaseDaemonBean;

import java.util.Date;

/**
 * A caller's row: one order, unique by its order_no within an enterprise.
 */
public class OrderBean extends BaseDaemonBean {
    /**
     * getUniqueKeys reads this static String[] by its name through reflection, so the name and
     * type must stay. Each entry is one key of comma-separated fields; here it is a single field.
     */
    public static final String[] UNIQUE_KEYS = {"order_no"};

    /**
     * Spring Data maps a field named id to _id. The default 0 counts as no id where ids are
     * checked with <= 0.
     */
    private long id;
    private String order_no;
    private String shop_code;
    private double amount;
    private String status;
    private Date order_date;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getOrder_no() {
        return order_no;
    }

    public void setOrder_no(String order_no) {
        this.order_no = order_no;
    }

    public String getShop_code() {
        return shop_code;
    }

    public void setShop_code(String shop_code) {
        this.shop_code = shop_code;
    }

    public double getAmount() {
        return amount;
    }

    public void setAmount(double amount) {
        this.amount = amount;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public Date getOrder_date() {
        return order_date;
    }

    public void setOrder_date(Date order_date) {
        this.order_date = order_date;
    }
}
