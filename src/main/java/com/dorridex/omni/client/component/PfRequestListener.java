/*
 * Servlet listener that records the start and end of every HTTP request through
 * LoggerSocketControler, and writes session and context lifecycle events to commons-logging.
 * requestInitialized tags the request with a random globalID and its start time, stored as request
 * attributes. requestDestroyed reads both back, so the two records for one request share a dataid
 * in the "op_request" collection, and the second record carries the elapsed time.
 */
package com.dorridex.omni.client.component;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;
import javax.servlet.ServletRequestEvent;
import javax.servlet.ServletRequestListener;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionEvent;
import javax.servlet.http.HttpSessionListener;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class PfRequestListener implements HttpSessionListener, ServletContextListener, ServletRequestListener  {

    Log log = LogFactory.getLog(this.getClass());


    public void requestInitialized(ServletRequestEvent sre) {
        UUID uuid = UUID.randomUUID();
        HttpServletRequest httpServletRequest = (HttpServletRequest) sre.getServletRequest();
        String requestURL = httpServletRequest.getRequestURI();
        // When a query string is present it is appended after "?", so "/order/list" with "page=2"
        // is logged as "/order/list?page=2".
        requestURL = (httpServletRequest.getQueryString() == null)?requestURL:requestURL+"?"+httpServletRequest.getQueryString();
        String remoteIP = httpServletRequest.getRemoteAddr();
        String globalID = uuid.toString();
        long current = System.currentTimeMillis();
        // Stored as a boxed Long, which requestDestroyed casts back.
        httpServletRequest.setAttribute("dateCreate", current);
        httpServletRequest.setAttribute("globalID", globalID);
        Map<String, Object> params = new HashMap<>();
        params.put("dataid", globalID);
        params.put("collection", "op_request");
        params.put("remoteip", remoteIP);
        params.put("requesturl", requestURL);
        params.put("starttime", new Date(current));
        LoggerSocketControler.getLogger().info(params);


    }

    public void requestDestroyed(ServletRequestEvent sre) {
        HttpServletRequest httpServletRequest = (HttpServletRequest) sre.getServletRequest();
        String requestURL = httpServletRequest.getRequestURI();
        requestURL = (httpServletRequest.getQueryString() == null)?requestURL:requestURL+"?"+httpServletRequest.getQueryString();
        // Concatenating with "" turns a missing attribute into the text "null" rather than a null
        // value.
        String globalID = httpServletRequest.getAttribute("globalID")+"";
        long current = System.currentTimeMillis();
        // Gives elapsed milliseconds: a request started at 1000 and destroyed at 1250 reports 250.
        // This depends on requestInitialized having set "dateCreate" on the same request; if it is
        // missing, unboxing the null fails.
        Long usedTime = current-(Long)httpServletRequest.getAttribute("dateCreate");
        Map<String, Object> params = new HashMap<>();
        params.put("dataid", globalID);
        params.put("collection", "op_request");
        params.put("requesturl", requestURL);
        params.put("endtime", new Date(current));
        params.put("elapsedtime", usedTime);
        LoggerSocketControler.getLogger().info(params);
    }

    public void sessionCreated(HttpSessionEvent se) {
        HttpSession session = se.getSession();
        log.info("新建的session的ID为："+session.getId());
    }
    public void sessionDestroyed(HttpSessionEvent se) {
        HttpSession session = se.getSession();
        log.info("销毁的session的ID为："+session.getId());
    }

    public void contextInitialized(ServletContextEvent sce) {
        ServletContext context = sce.getServletContext();
        log.info("即将开启："+ context.getContextPath());
    }
    public void contextDestroyed(ServletContextEvent sce) {
        ServletContext context = sce.getServletContext();
        log.info("即将关闭："+ context.getContextPath());
    }


}
