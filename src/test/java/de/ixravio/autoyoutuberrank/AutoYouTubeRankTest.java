/*
 * Runs the AutoYouTubeRank plug-in end to end. One local HTTP server, started once for the class,
 * answers both the YouTube API calls and the update check from a shared JSON data file. Each test
 * loads the plug-in afresh into a StandInServer in a temporary folder, drives it with player
 * commands, and checks messages, groups and plug-in state. The plugin field holds the instance
 * from the latest enable call. A test that changes the data file's version puts 1.0 back in a
 * finally block.
 */
package de.ixravio.autoyoutuberrank;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import standin.ApiStandIn;
import standin.StandInServer;

/** Enables the plug-in on the stand-in server, with the API stand-in behind the YouTube and update addresses. */
public class AutoYouTubeRankTest {
    /**
     * Appending a channel id, as in CHANNEL + "UCalice", gives the command line that registers
     * that channel.
     */
    private static final String CHANNEL = "youtube-verify https://www.youtube.com/channel/";
    private static HttpServer api;
    /**
     * ApiStandIn reads this file again on every request, so writeData changes its answers without
     * a server restart.
     */
    private static File data;

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private AutoYouTubeRank plugin;

    @BeforeClass
    public static void startApi() throws Exception {
        data = File.createTempFile("api-data", ".json");
        data.deleteOnExit();
        writeData("1.0");
        api = ApiStandIn.start(0, data);
        // Set after start because port 0 lets the system pick the port; plain-http requests then
        // go through the local server as a proxy.
        System.setProperty("http.proxyHost", "localhost");
        System.setProperty("http.proxyPort", String.valueOf(api.getAddress().getPort()));
    }

    @AfterClass
    public static void stopApi() {
        api.stop(0);
    }

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    private static void writeData(String version) throws Exception {
        // Replaces the quoted "1.0", so writeData("1.1") makes the update check report version
        // 1.1.
        String json = read(new File("src/test/resources/api-data.json")).replace("\"1.0\"", "\"" + version + "\"");
        Files.write(data.toPath(), json.getBytes(StandardCharsets.UTF_8));
    }

    private StandInServer enable(File root, String config) throws Exception {
        // With null no config.yml is written, so the plug-in must write its own defaults.
        if (config != null) {
            File folder = new File(root, "plugins/AutoYouTubeRank");
            folder.mkdirs();
            Files.write(new File(folder, "config.yml").toPath(), config.getBytes(StandardCharsets.UTF_8));
        }
        StandInServer server = new StandInServer(root);
        plugin = (AutoYouTubeRank) server.load(new File("target/classes"));
        return server;
    }

    private StandInServer enable(String config) throws Exception {
        // Points the plug-in at the local server with key test-key, video vid and a threshold of
        // 100, and gives it one-word messages. apiFailureGivesError relies on a key repeated in
        // the appended text overriding the earlier one.
        return enable(tmp.newFolder(), "youtubeApiKey: test-key\nverifyVideoUrl: vid\nminAbos: 100\nyoutubeApiUrl: http://localhost:"
                + api.getAddress().getPort() + "/youtube/v3/\nmessages: {verify: {success: '&asuccess', nosuccess: nosuccess, notfound: notfound, error: error}}\n" + config);
    }

    /** What the player is sent for this one command, once its tasks have run. */
    private static List<String> say(StandInServer server, String name, String command) throws Exception {
        server.player(name).messages.clear();
        server.run(name, command);
        // Waits for the asynchronous API lookup and for the main-thread reply that lookup
        // schedules.
        server.awaitTasks();
        // This is the live list, which the next say clears, so a caller that keeps it must copy
        // it.
        return server.player(name).messages;
    }

    @Test
    public void firstEnableWritesDefaultsAndLaterEnableKeepsChanges() throws Exception {
        File root = tmp.newFolder();
        enable(root, null);
        File file = new File(root, "plugins/AutoYouTubeRank/config.yml");
        String written = read(file);
        // Keys are matched as substrings, so "  success:" keeps its indentation to tell the nested
        // message apart from nosuccess:.
        for (String key : Arrays.asList("youtubeApiKey:", "verifyVideoUrl:", "youtubeApiUrl: https://www.googleapis.com/youtube/v3/",
                "minAbos: 10000", "commandProtection: false", "youtuberGroupName: youtuber", "permissionsError:", "noargs:",
                "typeText:", "  success:", "nosuccess:", "notfound:", "error:")) {
            assertTrue(key, written.contains(key));
        }
        // Reloads over a file that holds only two keys: both must be read, and the missing keys
        // must be written back with their defaults.
        enable(root, "minAbos: 5\nyoutuberGroupName: vip\n");
        assertEquals(5, plugin.getMinAbos());
        assertEquals("vip", plugin.getYoutuberGroupName());
        assertTrue(read(file).contains("verifyVideoUrl: YOUR VIDEO ID"));
    }

    @Test
    public void updateNoticeOnlyWhenRemoteVersionDiffers() throws Exception {
        PrintStream console = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        System.setOut(new PrintStream(out, true));
        try {
            enable("");
            assertFalse(out.toString().contains("Update found"));
            writeData("1.1");
            enable("");
        } finally {
            // Restored even on failure, because later tests share System.out and the data file.
            System.setOut(console);
            writeData("1.0");
        }
        assertTrue(out.toString().contains("Update found - !!!!" + System.lineSeparator() + "Download new version: https://example.org/update"));
    }

    @Test
    public void noOrUnknownArgumentGivesUsage() throws Exception {
        StandInServer server = enable("");
        List<String> usage = new ArrayList<>(say(server, "alice", "youtube-verify"));
        assertEquals(usage, say(server, "alice", "youtube-verify help"));
        assertEquals(1, usage.size());
        assertTrue(usage.get(0).startsWith("\u00A77[\u00A7eAutoYouTubeRank\u00A77] \u00A72/youtube-verify <your youtube channel url>."));
    }

    @Test
    public void channelUrlGivesTypeTextAndReplacesEntry() throws Exception {
        StandInServer server = enable("");
        server.run("alice", CHANNEL + "UCold");
        StandInServer.StandInPlayer alice = server.run("alice", CHANNEL + "UCalice");
        assertTrue(alice.messages.get(0).contains("Open https://www.youtube.com/watch?v=vid and write a comment with your minecraft name: alice "));
        // Entries are keyed by the player's UUID, so the second registration replaced the first.
        YouTubeCommentInfo info = plugin.getYtci().get(alice.getUniqueId());
        assertEquals("https://www.youtube.com/channel/UCalice", info.channelUrl);
        assertEquals("alice", info.commentText);
    }

    @Test
    public void successChecksCommentAndSubscribers() throws Exception {
        StandInServer server = enable("");
        // The outcomes below follow the entries in api-data.json: alice qualifies, bob's check
        // fails and carol's check gets the notfound answer.
        for (String name : Arrays.asList("alice", "bob", "carol")) {
            server.run(name, CHANNEL + "UC" + name);
        }
        // A pass sends the success text with &a turned into a colour code, and adds the configured
        // group, youtuber by default.
        assertEquals(Collections.singletonList("\u00A7asuccess"), say(server, "alice", "youtube-verify success"));
        assertEquals(Collections.singletonList("youtuber"), server.groups.get("alice"));
        // After a success, no pending entry is left.
        assertEquals("notfound", say(server, "alice", "youtube-verify success").get(0));
        assertEquals(Collections.singletonList("nosuccess"), say(server, "bob", "youtube-verify success"));
        // Repeated because a failed check keeps bob's entry for another try.
        assertEquals(Collections.singletonList("nosuccess"), say(server, "bob", "youtube-verify success"));
        // The uncoloured second line is the plugin.yml usage, which Command.execute sends when the
        // executor returns false.
        assertEquals(Arrays.asList("notfound", "/youtube-verify <https://www.youtube.com/channel/...|success>"),
                say(server, "carol", "youtube-verify success"));
        assertNull(server.groups.get("bob"));
        assertNull(server.groups.get("carol"));
    }

    @Test(timeout = 20000)
    public void apiFailureGivesError() throws Exception {
        // A wrong key makes the API answer 400 and an unknown video makes it answer 404; both must
        // end in the error message.
        for (String config : Arrays.asList("youtubeApiKey: wrong", "verifyVideoUrl: unknown")) {
            StandInServer server = enable(config);
            server.run("alice", CHANNEL + "UCalice");
            assertEquals("error", say(server, "alice", "youtube-verify success").get(0));
        }
        // While the API does not answer, the server goes on serving others; the dropped connection gives the error.
        StandInServer server;
        StandInServer.StandInPlayer alice;
        // Connections complete in this socket's backlog but are never answered, so alice's lookup
        // blocks until closing the socket at the end of the block drops it.
        try (ServerSocket silent = new ServerSocket(0)) {
            server = enable("youtubeApiUrl: http://localhost:" + silent.getLocalPort() + "/");
            alice = server.run("alice", CHANNEL + "UCalice");
            alice.messages.clear();
            server.run("alice", "youtube-verify success");
            // bob is answered while alice's lookup still waits, so the lookup runs off the main
            // thread.
            assertTrue(server.run("bob", CHANNEL + "UCbob").messages.get(0).contains("Open"));
        }
        server.awaitTasks();
        assertEquals("error", alice.messages.get(0));
    }

    @Test
    public void commandProtectionLetsOnlyHoldersThrough() throws Exception {
        // No player is op yet, and StandInPlayer grants permissions only to ops.
        StandInServer server = enable("commandProtection: true");
        assertEquals(Collections.singletonList("\u00A77[\u00A7eAutoYouTubeRank\u00A77] \u00A7cYou don't have permission to use this command."),
                say(server, "alice", CHANNEL + "UCalice"));
        // A refused command must not record a pending channel.
        assertTrue(plugin.getYtci().isEmpty());
        server.player("bob").op = true;
        assertTrue(server.run("bob", CHANNEL + "UCbob").messages.get(0).contains("Open"));
    }
}
