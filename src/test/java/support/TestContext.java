package support;

import com.calnotor.common.entity.ServiceSession;

import java.io.IOException;
import java.net.ServerSocket;

import org.springframework.context.support.ClassPathXmlApplicationContext;
import org.springframework.data.mongodb.core.MongoTemplate;

import standin.MongoStandIn;

/**
 * The example's Spring context over an in-process MongoDB stand-in on a free port, shared by
 * all tests.
 */
public final class TestContext {
    private static ClassPathXmlApplicationContext context;

    /**
     * Synchronized, so concurrent first calls start only one server and one context.
     */
    public static synchronized ClassPathXmlApplicationContext get() {
        if (context == null) {
            int port = freePort();
            MongoStandIn.start(port);
            System.setProperty("mongo.port", String.valueOf(port));
            context = new ClassPathXmlApplicationContext("example-context.xml");
        }
        return context;
    }

    public static MongoTemplate template(String name) {
        return get().getBean(name, MongoTemplate.class);
    }

    /** Empties the services', logger and master databases. */
    public static void reset() {
        // Each name is a MongoTemplate bean, and its whole database is dropped.
        for (String name : new String[]{"mongoTemplate", "LoggerOperation", "omdOperation"}) {
            template(name).getDb().dropDatabase();
        }
    }

    public static ServiceSession session(long entId) {
        ServiceSession session = new ServiceSession();
        session.setEnt_id(entId);
        return session;
    }

    public static int freePort() {
        // Binding to port 0 lets the OS pick an unused port, which is read and then released when
        // the socket closes.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
