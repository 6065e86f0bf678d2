/*
 * Runs a JDK HttpServer on a free loopback port and queues each request's path, Authorization
 * header and JSON body for tests to take with next. A CountDownLatch gate, open at the start, lets
 * a test hold every answer until it opens the gate. runHost starts a minimal Spring Boot
 * application pointed at this server with a fixed app id. close opens the gate before stopping, so
 * no handler thread stays blocked.
 */
package cn.calrania.event;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.annotation.Configuration;

/**
 * Records every request; answers 200 to demo:secret, else 401 and closes the connection; holds its
 * answers while the gate is closed.
 */
public class TestEventServer implements AutoCloseable {

    /**
     * The only header value that gets a 200 answer.
     */
    public static final String AUTHORIZATION = "Basic ZGVtbzpzZWNyZXQ=";

    public final BlockingQueue<Received> received = new LinkedBlockingQueue<>();

    /**
     * Volatile so a gate the test thread sets is seen by the handler threads; a count of 0 lets
     * await return at once.
     */
    public volatile CountDownLatch gate = new CountDownLatch(0);

    /**
     * Port 0 lets the system pick a free port, which runHost reads back.
     */
    private final HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);

    public TestEventServer() throws IOException {
        // A cached pool gives each held request its own thread, so requests blocked on the gate do
        // not stop others from being recorded.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", exchange -> {
            Received request = new Received();
            request.path = exchange.getRequestURI().getPath();
            request.authorization = exchange.getRequestHeaders().getFirst("Authorization");
            request.event = new ObjectMapper().readTree(exchange.getRequestBody());
            // The request is queued before waiting on the gate, so tests see it even while its
            // answer is held.
            received.add(request);
            try {
                gate.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            boolean authorized = AUTHORIZATION.equals(request.authorization);
            if (!authorized) {
                // Asks the client to drop the connection after a 401.
                exchange.getResponseHeaders().set("Connection", "close");
            }
            // A length of -1 means the response has no body.
            exchange.sendResponseHeaders(authorized ? 200 : 401, -1);
            exchange.close();
        });
        server.start();
    }

    /**
     * A host app that loads the auto-configuration by itself and posts to this server.
     */
    public ConfigurableApplicationContext runHost(String... properties) {
        // web(false) starts no embedded web server, and JMX is switched off for each context.
        return new SpringApplicationBuilder(Host.class).web(false).properties(properties)
                .properties("spring.jmx.enabled=false", "event-trace-client.app-id=demo",
                        "event-trace-client.server-host=localhost",
                        "event-trace-client.server-port=" + server.getAddress().getPort())
                .run();
    }

    public Received next() throws InterruptedException {
        // Returns null if nothing arrives within five seconds.
        return received.poll(5, TimeUnit.SECONDS);
    }

    @Override
    public void close() {
        // Opens the gate first so handlers blocked on it can finish; stop(0) then does not wait
        // for open exchanges.
        gate.countDown();
        server.stop(0);
    }

    @Configuration
    @EnableAutoConfiguration
    static class Host {
    }

    public static class Received {

        public String path;

        public String authorization;

        public JsonNode event;
    }
}
