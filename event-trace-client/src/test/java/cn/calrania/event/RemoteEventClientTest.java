/*
 * Runs the client against a new test event server for each test, and checks pool behavior through
 * captured log output and the client's metrics. The first test covers one connection held, a
 * second post queued and then timed out, recovery once the server answers, and failure after the
 * context closes. The second checks that an error status still gives its connection back. Checks
 * that depend on background work poll the output rather than sleep for a fixed time.
 */
package cn.calrania.event;

import cn.calrania.event.client.EventManager;
import cn.calrania.event.exception.AcquireConnTimeoutException;
import cn.calrania.event.impl.RemoteEventClient;

import java.util.concurrent.CountDownLatch;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.springframework.boot.test.rule.OutputCapture;
import org.springframework.context.ConfigurableApplicationContext;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class RemoteEventClientTest {

    private final TestEventServer server = new TestEventServer();

    @Rule
    public OutputCapture output = new OutputCapture();

    public RemoteEventClientTest() throws Exception {
    }

    @After
    public void stop() {
        server.close();
    }

    private void awaitOutput(String text) throws InterruptedException {
        // Polls up to 50 times, 100 ms apart, so it waits at most about five seconds before the
        // final assertion.
        for (int i = 0; i < 50 && !output.toString().contains(text); i++) {
            Thread.sleep(100);
        }
        assertTrue(output.toString().contains(text));
    }

    private static Number metric(RemoteEventClient client, String name) {
        // Optional.get throws NoSuchElementException when no metric has this name.
        return client.metrics().stream().filter(metric -> metric.getName().equals(name)).findFirst().get().getValue();
    }

    @Test
    public void poolHoldsMaxConnectionsTimesOutWaitingPostsAndClosesWithTheClient() throws Exception {
        // A closed gate holds the server's answers, so the first post keeps the only connection.
        server.gate = new CountDownLatch(1);
        try (ConfigurableApplicationContext context = server.runHost("event-trace-client.app-secret=secret",
                "event-trace-client.max-connections=1", "event-trace-client.acquire-timeout-in-ms=1000",
                "event-trace-client.log.enabled=false")) {
            EventManager eventManager = context.getBean(EventManager.class);
            RemoteEventClient client = context.getBean(RemoteEventClient.class);

            eventManager.trace(this, "held");
            // The server has recorded the first post but not answered it, so its channel stays
            // acquired.
            server.next();
            assertEquals(1, metric(client, "reactorEvent.acquiredChannelCount"));
            eventManager.trace(this, "waiting");
            // Gives the second post time to reach the pool and queue behind the held channel.
            Thread.sleep(300);
            assertEquals(1, metric(client, "reactorEvent.pendingAcquireCount"));
            // After the 1000 ms acquire timeout, the queued post fails and its exception class
            // name is logged.
            awaitOutput(AcquireConnTimeoutException.class.getName());
            assertEquals(0, metric(client, "reactorEvent.pendingAcquireCount"));
            // The timed-out post never reached the server.
            assertTrue(server.received.isEmpty());

            server.gate.countDown();
            // Opening the gate lets the held post end with 200, which frees the channel for the
            // next post.
            awaitOutput("post event return code:200");
            eventManager.trace(this, "next");
            assertEquals("next", server.next().event.get("name").asText());
            // log.enabled=false keeps the event JSON, which would contain phaseType, out of the
            // output.
            assertFalse(output.toString().contains("\"phaseType\""));

            // After the context closes, the test expects netty's closed-pool error in the log for
            // the next post.
            context.close();
            eventManager.trace(this, "closed");
            awaitOutput("FixedChannelPool was closed");
        }
    }

    @Test
    public void errorStatusIsLoggedWithItsCodeAndFreesTheConnection() throws Exception {
        // One connection and a wrong secret: the server answers 401 and closes the connection.
        try (ConfigurableApplicationContext context = server.runHost("event-trace-client.app-secret=wrong",
                "event-trace-client.max-connections=1", "event-trace-client.acquire-timeout-in-ms=1000")) {
            EventManager eventManager = context.getBean(EventManager.class);
            eventManager.trace(this, "denied");
            awaitOutput("code:401");
            // Clears the captured output, so the second wait sees only the new post's 401, which
            // it can get only if the first connection was given back.
            output.reset();
            eventManager.trace(this, "denied again");
            awaitOutput("code:401");
        }
    }
}
