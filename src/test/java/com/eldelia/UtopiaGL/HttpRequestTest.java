/*
 * Exercises utNativeHTTPRequest against a LoopbackServer and checks the sequence of engine
 * callbacks it produces. The server handler records the method and the X-Game header it saw,
 * replies with an X-Reply header, status 201 for POST and 200 otherwise, and a fixed 10000-byte
 * body sent either with a declared length or chunked. Each request is set up with Init and a
 * handle, then BeginRequest; every engine callback for it is tagged with that handle, and received
 * rebuilds the body from the data callbacks in arrival order. The failure and cancellation tests
 * check which terminal callback appears, if any.
 */
package com.eldelia.UtopiaGL;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.util.List;

import org.junit.Test;

import standin.Engine;

public class HttpRequestTest extends AppTest {
    /**
     * Filled with the repeating alphabet in server(), so a dropped or reordered chunk changes the
     * bytes that received rebuilds.
     */
    private final byte[] body = new byte[10000];
    /**
     * Written by the server handler and read by the test after completion is awaited, hence
     * volatile.
     */
    private volatile String seenHeader;
    private volatile String seenMethod;
    /** Sent chunked, with no Content-Length, as most dynamic servers answer. */
    private volatile boolean chunked;

    private LoopbackServer server() throws Exception {
        for (int i = 0; i < body.length; i++) {
            body[i] = (byte) ('a' + i % 26);
        }
        return new LoopbackServer(exchange -> {
            seenMethod = exchange.getRequestMethod();
            seenHeader = exchange.getRequestHeaders().getFirst("X-Game");
            exchange.getResponseHeaders().add("X-Reply", "pong");
            // With the JDK HttpExchange API, a response length of 0 sends the body chunked;
            // otherwise the exact 10000-byte length is declared.
            exchange.sendResponseHeaders(seenMethod.equals("POST") ? 201 : 200, chunked ? 0 : body.length);
            // Closing the body stream ends the exchange; try-with-resources closes it even if
            // write throws.
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
    }

    @Test
    public void getWithAHeaderGivesTheEngineCodeHeadersBodyAndCompletion() throws Exception {
        try (LoopbackServer server = server()) {
            utNativeHTTPRequest request = new utNativeHTTPRequest();
            // Init reports success as true; handle 7 comes back as the first argument of every
            // engine callback for this request.
            assertTrue(request.Init(7, server.url("/data"), "GET"));
            assertTrue(request.SetRequestHeader("X-Game", "eldelia"));
            assertTrue(request.BeginRequest());

            await("utopiaCompleteHTTPRequest", 1);
            assertEquals("eldelia", seenHeader);
            assertArrayEquals(new Object[] { 7, 200 }, Engine.calls("utopiaSetHTTPResponseCode").get(0));
            boolean replyHeader = false;
            for (Object[] header : Engine.calls("utopiaSetResponseHTTPHeader")) {
                // Each header callback carries handle, name and value; the name is compared
                // ignoring case so the check holds whatever case the client reports it in.
                replyHeader |= "X-reply".equalsIgnoreCase((String) header[1]) && "pong".equals(header[2]);
            }
            assertTrue(replyHeader);
            // More than one data callback shows the 10000-byte body reached the engine in several
            // chunks, not one.
            assertTrue(Engine.calls("utopiaHTTPRequestDidReceiveData").size() > 1);
            assertArrayEquals(body, received(7));
            assertTrue(Engine.calls("utopiaSetHTTPRequestStateFailed").isEmpty());
        }
    }

    /** The body the engine was given for that request, chunk after chunk. */
    private static byte[] received(int handle) {
        ByteArrayOutputStream received = new ByteArrayOutputStream();
        for (Object[] chunk : Engine.calls("utopiaHTTPRequestDidReceiveData")) {
            // Every chunk must carry this request's handle.
            assertEquals(handle, chunk[0]);
            // The third argument is the count of valid bytes in the buffer, so only that many are
            // appended.
            received.write((byte[]) chunk[1], 0, (Integer) chunk[2]);
        }
        return received.toByteArray();
    }

    @Test
    public void chunkedBodyWithoutALengthReachesTheEngineWhole() throws Exception {
        chunked = true;
        try (LoopbackServer server = server()) {
            utNativeHTTPRequest request = new utNativeHTTPRequest();
            request.Init(11, server.url("/data"), "GET");
            request.BeginRequest();

            await("utopiaCompleteHTTPRequest", 1);
            assertArrayEquals(body, received(11));
            List<Engine.Call> calls = Engine.calls();
            // Completion is expected as the very last engine call, after every data callback, even
            // when no length was declared.
            assertEquals("utopiaCompleteHTTPRequest", calls.get(calls.size() - 1).name);
        }
    }

    @Test
    public void postIsSentAsAPost() throws Exception {
        try (LoopbackServer server = server()) {
            utNativeHTTPRequest request = new utNativeHTTPRequest();
            request.Init(8, server.url("/submit"), "POST");
            request.BeginRequest();

            assertArrayEquals(new Object[] { 8 }, await("utopiaCompleteHTTPRequest", 1).get(0));
            assertEquals("POST", seenMethod);
            assertArrayEquals(new Object[] { 8, 201 }, Engine.calls("utopiaSetHTTPResponseCode").get(0));
        }
    }

    @Test
    public void unreachableServerGivesFailure() {
        utNativeHTTPRequest request = new utNativeHTTPRequest();
        // Port 1 on localhost refuses the connection, so the request reports failure with its
        // handle and never completes.
        request.Init(9, "http://localhost:1/none", "GET");
        request.BeginRequest();

        assertArrayEquals(new Object[] { 9 }, await("utopiaSetHTTPRequestStateFailed", 1).get(0));
        assertTrue(Engine.calls("utopiaCompleteHTTPRequest").isEmpty());
    }

    @Test
    public void cancelledRequestGivesNeitherCompletionNorFailure() throws Exception {
        try (LoopbackServer server = server()) {
            utNativeHTTPRequest request = new utNativeHTTPRequest();
            request.Init(10, server.url("/data"), "GET");
            // Cancel comes before run, which is called directly on the test thread; the engine
            // must then get no call at all, not even a failure.
            request.Cancel();
            request.run();

            assertTrue(Engine.calls().isEmpty());
        }
    }
}
