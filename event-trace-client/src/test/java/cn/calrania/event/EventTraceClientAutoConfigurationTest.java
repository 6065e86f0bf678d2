/*
 * Starts one test event server and one host context for the whole class. It checks that each
 * EventManager call posts its event as JSON, with the right path and credentials, logs it, and
 * opens or closes the thread's operation context. receive keys events by phase, so the checks do
 * not depend on the order in which they arrive. The last test starts a second context with the
 * client switched off and expects no client beans.
 */
package cn.calrania.event;

import cn.calrania.event.TestEventServer.Received;
import cn.calrania.event.client.EventManager;
import cn.calrania.event.impl.RemoteEventClient;
import cn.calrania.event.model.EventLevel;
import cn.calrania.event.model.TraceableEvent;
import cn.calrania.event.util.EventContextHolder;

import com.fasterxml.jackson.databind.JsonNode;

import java.io.IOException;
import java.net.InetAddress;
import java.util.HashMap;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.springframework.boot.test.rule.OutputCapture;
import org.springframework.context.ConfigurableApplicationContext;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class EventTraceClientAutoConfigurationTest {

    private static TestEventServer server;

    private static ConfigurableApplicationContext context;

    private static EventManager eventManager;

    @Rule
    public OutputCapture output = new OutputCapture();

    @BeforeClass
    public static void start() throws IOException {
        server = new TestEventServer();
        // Only the secret is given here; runHost adds the app id, the host and the port.
        context = server.runHost("event-trace-client.app-secret=secret");
        eventManager = context.getBean(EventManager.class);
    }

    @AfterClass
    public static void stop() {
        context.close();
        server.close();
    }

    /**
     * The next count events by phase, each checked for its path and credentials.
     */
    private Map<String, JsonNode> receive(int count) throws Exception {
        Map<String, JsonNode> events = new HashMap<>();
        for (int i = 0; i < count; i++) {
            Received received = server.next();
            // The path ends with this machine's host name, found by the same InetAddress lookup
            // NetworkHelper makes.
            assertEquals("/event/demo/" + InetAddress.getLocalHost().getHostName(), received.path);
            assertEquals(TestEventServer.AUTHORIZATION, received.authorization);
            // If a phase shows up twice, only the last event of that phase is kept.
            events.put(received.event.get("phaseType").asText(), received.event);
        }
        return events;
    }

    @Test
    public void beginPostsAndLogsItsEventAndOpensTheContext() throws Exception {
        TraceableEvent begin = eventManager.begin(this, "order", "created");

        JsonNode event = receive(1).get("BEGIN");
        assertEquals(begin.getId(), event.get("id").asText());
        assertEquals("order", event.get("name").asText());
        assertEquals("created", event.get("msg").asText());
        assertEquals("INFO", event.get("eventLevel").asText());
        assertFalse(event.has("source"));
        assertEquals(begin.getId(), EventContextHolder.get().getEventId());
        // The captured log holds the same JSON, found here by its id field.
        assertTrue(output.toString().contains("\"id\":\"" + begin.getId() + "\""));
    }

    @Test
    public void traceIsCorrelatedToTheOpenOperation() throws Exception {
        TraceableEvent begin = eventManager.begin(this, "order");
        eventManager.trace(this, "step");

        // The PROCESSING event gets no id passed in, yet carries the open BEGIN event's id as its
        // correlate id.
        assertEquals(begin.getId(), receive(2).get("PROCESSING").get("correlateId").asText());
    }

    @Test
    public void endClosesTheOpenOperation() throws Exception {
        TraceableEvent begin = eventManager.begin(this, "order");
        // The level passed to end replaces the INFO that a TraceableEvent starts with.
        eventManager.end(this, "done", EventLevel.WARNING);

        JsonNode event = receive(2).get("END");
        assertEquals(begin.getId(), event.get("correlateId").asText());
        assertEquals("WARNING", event.get("eventLevel").asText());
        assertNull(EventContextHolder.get());
    }

    @Test
    public void abortSendsTheWholeStackTraceAsError() throws Exception {
        TraceableEvent begin = eventManager.begin(this, "order");
        // No level is passed; the test expects ERROR, and the cause must be kept in throwable.
        eventManager.abort(this, new IllegalStateException("boom", new IOException("disk full")));

        JsonNode event = receive(2).get("ABORT");
        assertEquals(begin.getId(), event.get("correlateId").asText());
        assertEquals("ERROR", event.get("eventLevel").asText());
        // Only the full printed trace has the cause line, so this shows that causes are kept.
        assertTrue(event.get("throwable").asText().contains("Caused by: java.io.IOException: disk full"));
        assertNull(EventContextHolder.get());
    }

    @Test
    public void disabledLeavesNoClient() {
        // A separate context closed by try-with-resources; the class-wide context keeps running.
        try (ConfigurableApplicationContext disabled = server.runHost("event-trace-client.enabled=false")) {
            assertTrue(disabled.getBeansOfType(EventManager.class).isEmpty());
            assertTrue(disabled.getBeansOfType(RemoteEventClient.class).isEmpty());
        }
    }
}
