/*
 * Sends chat messages to an HTTP bot service as fire-and-forget JSON posts, using settings from a
 * bot.properties file in the working directory. Static initialization loads the config once. A
 * single-thread scheduler then reloads it every 60 seconds after a 30-second delay, so enable,
 * baseUrl and token can change while the program runs. Each send method builds a small JSON object
 * and passes it to asyncPost, which drops everything while disabled and otherwise queues the
 * request on OkHttp's own threads.
 */
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.BufferedWriter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Properties;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class bot {
    public static final ScheduledExecutorService configScheduled = Executors.newSingleThreadScheduledExecutor();
    public static boolean enable;
    public static String baseUrl;
    public static String auth;
    public static String token;
    static {
        loadConfig();
        // reload the config file periodically
        configScheduled.scheduleWithFixedDelay(bot::loadConfig, 30, 60, TimeUnit.SECONDS);
    }
    /**
     * Fields are overwritten only after a successful read, so a failed reload keeps the previous
     * values. A missing file gets a disabled default written, which the next scheduled reload
     * picks up; until then enable stays false.
     */
    public static void loadConfig() {
        try(var fis = new FileInputStream("bot.properties")) {
            var properties = new Properties();
            properties.load(fis);
            enable = Boolean.parseBoolean(properties.getProperty("enable"));
            baseUrl = properties.getProperty("baseUrl");
            token = properties.getProperty("token");
            auth = "Bearer " + token;
        } catch (FileNotFoundException e) {
            // no config yet: write a disabled default one
            try(var bw = new BufferedWriter(new FileWriter("bot.properties"))) {
                bw.write("enable=false");
                bw.newLine();
                bw.write("baseUrl=http://localhost:9600");
                bw.newLine();
                bw.write("token=");
            } catch (IOException ioe) {
                ioe.printStackTrace();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static OkHttpClient okhttp = new OkHttpClient();
    public static MediaType applicationJson = MediaType.parse("application/json");
    public static ObjectMapper objectMapper = new ObjectMapper();

    public static void sendGroup(String message) {
        asyncPost(baseUrl + "/bot/api/sendGroup", objectMapper.createObjectNode().put("content", message).toString());
    }

    public static void sendGroup(String message, String group) {
        asyncPost(baseUrl + "/bot/api/sendGroup?auth", objectMapper.createObjectNode().put("groupId", group).put("content", message).toString());
    }

    public static void sendUser(String message, String user) {
        asyncPost(baseUrl + "/bot/api/sendUser", objectMapper.createObjectNode().put("userId", user).put("content", message).toString());
    }

    public static void asyncPost(String url, String body) {
        // This is checked on every call, so toggling enable in the file takes effect after the
        // next reload without a restart.
        if(!enable) {
            return;
        }
        var call = okhttp.newCall(new Request.Builder().url(url).post(RequestBody.create(applicationJson, body)).addHeader("Authorization", auth).build());
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                System.err.println("异步请求失败：" + e.getMessage());
            }
            // Closing the response releases its connection. The status code is never inspected, so
            // error replies from the server go unreported.
            @Override
            public void onResponse(Call call, Response response) { response.close(); }
        });
    }
}
