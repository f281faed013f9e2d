/*
 * Tests the bot client against a local MockWebServer: each test writes bot.properties pointing at
 * the server's port, reloads the config, sends a message and checks the request's path, bearer
 * header and JSON body. The properties file and the bot's static state are shared across tests, so
 * every test rewrites the config first.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.*;
import org.junit.jupiter.api.Test;

public class botTest {
    MockWebServer server = new MockWebServer();
    Path file = Path.of("bot.properties");

    void config(boolean enable, String token) throws Exception {
        // Calling server.getPort() starts the mock server, so the base URL names a live port.
        Files.writeString(file, "enable=" + enable + "\nbaseUrl=http://localhost:" + server.getPort() + "\ntoken=" + token);
        bot.loadConfig();
    }

    void expect(String path, String body) throws Exception {
        // The reply can be queued after the send because the mock server holds an incoming request
        // until a response is available.
        server.enqueue(new MockResponse().setBody("ok"));
        var request = server.takeRequest(5, TimeUnit.SECONDS);
        assertEquals(path, request.getRequestUrl().encodedPath());
        assertEquals("Bearer secret", request.getHeader("Authorization"));
        assertEquals(body, request.getBody().readUtf8());
        var pool = bot.okhttp.connectionPool();
        // Waits up to about 5 seconds (50 polls of 100 ms) until every pooled connection is idle,
        // so the reply has been consumed before the next test starts.
        for (int i = 0; pool.idleConnectionCount() < pool.connectionCount(); i++) { assertTrue(i < 50); Thread.sleep(100); }
    }

    @Test
    void loadConfigRereadsAndWritesMissingFileAsDisabled() throws Exception {
        config(true, "old");
        config(true, "secret");
        assertEquals("Bearer secret", bot.auth);
        Files.delete(file);
        bot.loadConfig();
        // A missing file is recreated with defaults: disabled, port 9600 and an empty token.
        assertEquals("enable=false\nbaseUrl=http://localhost:9600\ntoken=", Files.readString(file));
        bot.loadConfig();
        assertFalse(bot.enable);
    }

    @Test
    void sendGroup() throws Exception {
        config(true, "secret");
        bot.sendGroup("hi");
        expect("/bot/api/sendGroup", "{\"content\":\"hi\"}");
    }

    @Test
    void sendGroupToGroup() throws Exception {
        config(true, "secret");
        bot.sendGroup("hi", "g1");
        expect("/bot/api/sendGroup", "{\"groupId\":\"g1\",\"content\":\"hi\"}");
    }

    @Test
    void sendUser() throws Exception {
        config(true, "secret");
        bot.sendUser("hi", "u1");
        expect("/bot/api/sendUser", "{\"userId\":\"u1\",\"content\":\"hi\"}");
    }

    @Test
    void disabledSendsNothing() throws Exception {
        config(false, "secret");
        bot.sendGroup("hi");
        // takeRequest returns null when the 1-second wait passes with no request.
        assertNull(server.takeRequest(1, TimeUnit.SECONDS));
    }

    @Test
    void unreachableServerPrintsFailure() throws Exception {
        config(true, "secret");
        server.shutdown();
        var err = System.err;
        var out = new ByteArrayOutputStream();
        System.setErr(new PrintStream(out, true, "UTF-8"));
        bot.sendGroup("hi");
        // The failure may be printed after sendGroup returns, so stderr is polled for up to about
        // 5 seconds.
        for (int i = 0; i < 50 && out.size() == 0; i++) Thread.sleep(100);
        System.setErr(err);
        assertTrue(out.toString("UTF-8").startsWith("异步请求失败："));
    }
}
