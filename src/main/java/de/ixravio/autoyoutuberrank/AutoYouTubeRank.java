/*
 * Bukkit plugin entry point that, when enabled, makes sure config.yml exists, fills in defaults
 * for any missing keys, saves the file and copies every value into fields. It then registers the
 * youtube-verify command executor with a reference to itself, asks a remote update service for the
 * current version, and looks up the Vault permission service. The command executor reads all
 * settings and messages through the getters below. It also shares the pending-verification map
 * held here, adding an entry when a player submits a channel URL and removing it after a rank is
 * granted.
 */
package de.ixravio.autoyoutuberrank;

import de.ixravio.autoyoutuberrank.command.COMMAND_youtube_verify;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.UUID;

import net.milkbowl.vault.permission.Permission;

import org.bukkit.Bukkit;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.plugin.RegisteredServiceProvider;
import org.bukkit.plugin.java.JavaPlugin;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

public class AutoYouTubeRank extends JavaPlugin {
    // Google YouTube Stuff
    private String youtubeApiKey;
    /**
     * Holds a bare video ID rather than a full URL: the command appends it to a watch URL shown to
     * players and passes it as the videoId parameter of the comment lookup.
     */
    private String verifyVideoUrl;
    /**
     * Base URL of the YouTube Data API. Endpoint names such as commentThreads and channels are
     * appended to it directly, so it has to end with a slash, as the default does.
     */
    private String youtubeApiUrl;

    private String permissionsError;

    /**
     * Vault group that a player is added to after passing verification.
     */
    private String youtuberGroupName;

    /**
     * Minimum subscriber count, inclusive: with the default 10000, a channel with exactly 10000
     * subscribers qualifies.
     */
    private int minAbos;

    /**
     * Chat messages in which & marks colour codes, translated only when sent; typeText carries the
     * %movieUrl% and %commentText% placeholders that the command fills in.
     */
    private String message_usage_noargs;
    private String message_typeText;
    private String message_verify_success;
    private String message_verify_nosuccess;
    private String message_verify_notfound;
    private String message_verify_error;

    /**
     * Both stay null until checkUpdate has read the update service's reply.
     */
    private String updateUrl;
    private String version;

    /**
     * When true, the command is refused to any sender lacking its fixed permission node;
     * overwritten from config on enable.
     */
    private boolean commandProtection = false;

    /**
     * Pending verifications keyed by player UUID. An entry is written when a player submits a
     * channel URL and removed only after a successful rank grant, so a failed check can be retried
     * with /youtube-verify success.
     */
    private HashMap<UUID, YouTubeCommentInfo> ytci = new HashMap<>();

    private Permission permissionProvider;

    @Override
    public void onEnable() {
        // Create the config file if it does not exist yet
        if(!new File(getDataFolder().getAbsolutePath() + "/config.yml").exists()){
            try {
                // An empty file is enough here, because every key gets a default further down
                // before the file is saved.
                getDataFolder().mkdir();
                new File(getDataFolder().getAbsolutePath() + "/config.yml").createNewFile();
            } catch (IOException e1) {
                e1.printStackTrace();
            }
        }
        // Load failures are only printed, so enabling continues and the checks below still set
        // defaults for any key that is not present.
        try {
            getConfig().load(getDataFolder().getAbsolutePath() + "/config.yml");
        } catch (FileNotFoundException e1) {
            e1.printStackTrace();
        } catch (IOException e1) {
            e1.printStackTrace();
        } catch (InvalidConfigurationException e1) {
            e1.printStackTrace();
        }
        // Each default is set only when its key is absent, so values an admin has edited are kept;
        // the save below then writes the completed set back, so every key appears in the file.
        if(!getConfig().contains("youtubeApiKey")){
            getConfig().set("youtubeApiKey", "YOUR GOOGLE API KEY");
        }
        if(!getConfig().contains("verifyVideoUrl")){
            getConfig().set("verifyVideoUrl", "YOUR VIDEO ID");
        }
        if(!getConfig().contains("youtubeApiUrl")){
            getConfig().set("youtubeApiUrl", "https://www.googleapis.com/youtube/v3/");
        }
        if(!getConfig().contains("minAbos")){
            getConfig().set("minAbos", 10000);
        }
        if(!getConfig().contains("commandProtection")){
            getConfig().set("commandProtection", false);
        }
        if(!getConfig().contains("youtuberGroupName")){
            getConfig().set("youtuberGroupName", "youtuber");
        }
        if(!getConfig().contains("messages.permissionsError")){
            getConfig().set("messages.permissionsError", "&7[&eAutoYouTubeRank&7] &cYou don't have permission to use this command.");
        }
        if(!getConfig().contains("messages.usage.noargs")){
            getConfig().set("messages.usage.noargs", "&7[&eAutoYouTubeRank&7] &2/youtube-verify <your youtube channel url>.\n&7[&eAutoYouTubeRank&7] &7Example: /youtube-verify https://www.youtube.com/channel/UCexampleChannelId000000");
        }
        if(!getConfig().contains("messages.typeText")){
            getConfig().set("messages.typeText", "&7[&eAutoYouTubeRank&7] &2Open %movieUrl% and write a comment with your minecraft name: %commentText% \n&7[&eAutoYouTubeRank&7] &2After this use /youtube-verify success\n&7[&eAutoYouTubeRank&7] &7But wait after writing comment 10 Seconds.");
        }
        if(!getConfig().contains("messages.verify.success")){
            getConfig().set("messages.verify.success", "&7[&eAutoYouTubeRank&7] &2You are qualified for the youtuber rank, now you have the rank. Have fun.");
        }
        if(!getConfig().contains("messages.verify.nosuccess")){
            getConfig().set("messages.verify.nosuccess", "&7[&eAutoYouTubeRank&7] &cYou are not qualified for the youtuber rank");
        }
        if(!getConfig().contains("messages.verify.notfound")){
            getConfig().set("messages.verify.notfound", "&7[&eAutoYouTubeRank&7] &cYour comment not found please wait 10 seconds and try again. Or checkt your channel url and comment text");
        }
        if(!getConfig().contains("messages.verify.error")){
            getConfig().set("messages.verify.error", "&7[&eAutoYouTubeRank&7] &cSomething went wrong! Please contact the admin or try again later.");
        }
        try {
            getConfig().save(getDataFolder().getAbsolutePath() + "/config.yml");
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Init Config data
        youtubeApiKey = getConfig().getString("youtubeApiKey");
        verifyVideoUrl = getConfig().getString("verifyVideoUrl");
        youtubeApiUrl = getConfig().getString("youtubeApiUrl");
        minAbos = getConfig().getInt("minAbos");
        commandProtection = getConfig().getBoolean("commandProtection");
        youtuberGroupName = getConfig().getString("youtuberGroupName");
        permissionsError = getConfig().getString("messages.permissionsError");
        message_usage_noargs = getConfig().getString("messages.usage.noargs");
        message_typeText = getConfig().getString("messages.typeText");
        message_verify_success = getConfig().getString("messages.verify.success");
        message_verify_nosuccess = getConfig().getString("messages.verify.nosuccess");
        message_verify_notfound = getConfig().getString("messages.verify.notfound");
        message_verify_error = getConfig().getString("messages.verify.error");
        Bukkit.getLogger().info("YouTuber AutoRank System by Sammy aka BlueFoxDev");
        Bukkit.getLogger().info("BlueFoxDev aber auch nur weil spigotmc.org meinen Benutzernamen nicht anpassen will.");
        // The executor gets this plugin instance so it can read the fields through the getters and
        // share the pending map.
        getCommand("youtube-verify").setExecutor(new COMMAND_youtube_verify(this));
        // Any exception from the update check is caught and printed here, so the permission lookup
        // below still runs.
        try {
            checkUpdate();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Looks up the Vault permission service that the command's givePermissions uses to add the
        // YouTuber group.
        RegisteredServiceProvider<Permission> rsp = getServer().getServicesManager().getRegistration(net.milkbowl.vault.permission.Permission.class);
        permissionProvider = rsp.getProvider();
    }
    /**
     * Fetches a JSON object from the update service, stores its updateUrl and version fields, and
     * prints a notice when the version differs from the one in plugin.yml. Any difference counts,
     * whether the remote version is newer or not. Network and parse errors propagate to onEnable.
     */
    private void checkUpdate() throws Exception{

        String result = "";
        // Sets the JVM-wide default agent string; this connection also sends its own User-Agent
        // header below.
        System.setProperty("http.agent", "Chrome");
        HttpURLConnection con = (HttpURLConnection) new URL("http://api.plugin-updates.example/v2/?service=update&software=autoyoutuberank").openConnection();
        con.addRequestProperty("User-Agent", "Mozilla/4.76");
        BufferedReader br = new BufferedReader(new InputStreamReader(con.getInputStream()));
        String line;
        // Lines are joined without separators; the JSON parser treats line breaks between tokens
        // only as whitespace.
        while ((line = br.readLine()) != null) {
            result = result + line;
        }
        br.close();
        JSONObject resultToJson = (JSONObject) new JSONParser().parse(result);
        updateUrl = (String)resultToJson.get("updateUrl");
        version = (String)resultToJson.get("version");
        // If plugin.yml and the service report different version strings, the three notice lines
        // are printed along with the download URL.
        if(!getDescription().getVersion().equals(version)){
            System.out.println("!!!! - AutoYouTubeRank - Update found - !!!!");
            System.out.println("Download new version: " + updateUrl);
            System.out.println("!!!! - AutoYouTubeRank - Update found - !!!!");
        }
    }

    public String getYoutubeApiKey() {
        return youtubeApiKey;
    }

    public String getVerifyVideoUrl() {
        return verifyVideoUrl;
    }

    public String getYoutubeApiUrl() {
        return youtubeApiUrl;
    }

    public String getPermissionsError() {
        return permissionsError;
    }

    public String getYoutuberGroupName() {
        return youtuberGroupName;
    }

    public String getMessage_usage_noargs() {
        return message_usage_noargs;
    }

    public String getMessage_typeText() {
        return message_typeText;
    }

    public String getMessage_verify_success() {
        return message_verify_success;
    }

    public String getMessage_verify_nosuccess() {
        return message_verify_nosuccess;
    }

    public String getMessage_verify_notfound() {
        return message_verify_notfound;
    }

    public String getMessage_verify_error() {
        return message_verify_error;
    }

    public String getUpdateUrl() {
        return updateUrl;
    }

    public String getVersion() {
        return version;
    }

    public int getMinAbos() {
        return minAbos;
    }

    public boolean isCommandProtection() {
        return commandProtection;
    }

    /**
     * Returns the live map rather than a copy, so the command's put and remove calls change the
     * plugin's own state.
     */
    public HashMap<UUID, YouTubeCommentInfo> getYtci() {
        return ytci;
    }

    /**
     * Null until onEnable has looked up the Vault service.
     */
    public Permission getPermissionProvider() {
        return permissionProvider;
    }
}
