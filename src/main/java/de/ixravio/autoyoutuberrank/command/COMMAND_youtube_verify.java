/*
 * Handles /youtube-verify in two steps. Given a channel URL, it stores the player's name as the
 * required comment text, together with that URL, in the plugin's pending map and tells the player
 * which video to comment on. Given success, it searches the configured video's comment threads off
 * the main thread for a top-level comment from that channel whose text equals the stored name. It
 * then fetches the channel's subscriber count, and if that reaches the configured minimum, adds
 * the player to the YouTuber group on the main thread and clears the entry.
 */
package de.ixravio.autoyoutuberrank.command;

import de.ixravio.autoyoutuberrank.AutoYouTubeRank;
import de.ixravio.autoyoutuberrank.YouTubeCommentInfo;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;

import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.json.simple.JSONObject;
import org.json.simple.parser.ParseException;

public class COMMAND_youtube_verify implements CommandExecutor {
    private AutoYouTubeRank aytr;
    public COMMAND_youtube_verify(AutoYouTubeRank aytr) {
        this.aytr = aytr;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command cmd, String lbl, String[] args) {
        // The protection check comes first, so a sender without the permission node does not even
        // get the usage text.
        if((aytr.isCommandProtection() && (!sender.hasPermission("sammydev.development.autoyoutuberank")))){
            sender.sendMessage(ChatColor.translateAlternateColorCodes('&', aytr.getPermissionsError()));
            return true;
        }
        if(args.length==0){
            sender.sendMessage(ChatColor.translateAlternateColorCodes('&', aytr.getMessage_usage_noargs()));
            return true;
        }else{
            // The console gets the usage text when no arguments are given, but is rejected once
            // one is, because the flow is keyed by player UUID.
            if(!(sender instanceof Player)){
                sender.sendMessage("Only players can verify a YouTube channel.");
                return true;
            }
            // Only URLs in the /channel/ form are accepted, and that same form is later compared
            // with the comment author's URL. A new URL replaces any pending entry for this player.
            if(args[0].startsWith("https://www.youtube.com/channel/")){
                String commentText = ((Player) sender).getName();
                aytr.getYtci().put(((Player) sender).getUniqueId(), new YouTubeCommentInfo(commentText, args[0]));
                // Fills %commentText% with the player name and %movieUrl% with the watch URL built
                // from the configured video ID.
                sender.sendMessage(ChatColor.translateAlternateColorCodes('&', aytr.getMessage_typeText()
                        .replaceAll("%commentText%", commentText)
                        .replaceAll("%movieUrl%", "https://www.youtube.com/watch?v="
                                + aytr.getVerifyVideoUrl())));
            }else{
                if(args[0].equalsIgnoreCase("success")){
                    if(aytr.getYtci().containsKey(((Player) sender).getUniqueId())){
                        // Entry values and the usage string are read here on the main thread and
                        // captured by the task below.
                        String ytChannelUrl = aytr.getYtci().get(((Player) sender).getUniqueId()).channelUrl;
                        String ytCommentText = aytr.getYtci().get(((Player) sender).getUniqueId()).commentText;
                        // Example: with a usage of /<command> <url> and the alias ytv, the player
                        // sees /ytv <url>.
                        String usage = cmd.getUsage().replace("<command>", lbl);
                        // The API requests block, so they run on a worker thread; the rank is given
                        // on the main thread.
                        aytr.getServer().getScheduler().runTaskAsynchronously(aytr, () -> {
                        try {
                            // A single commentThreads request is made, and its items are searched
                            // in the order returned.
                            JSONObject result = ((JSONObject) new org.json.simple.parser.JSONParser().parse(getCommentsResult()));
                            ArrayList<JSONObject> array = (ArrayList<JSONObject>)result.get("items");
                            boolean found = false;
                            for(JSONObject jo : array) {
                                JSONObject snippet = (JSONObject) jo.get("snippet");
                                snippet = (JSONObject) snippet.get("topLevelComment");
                                snippet = (JSONObject) snippet.get("snippet");
                                // Author URLs are normalised to https so they can equal the stored
                                // URL, which always starts with https because of the check above.
                                String authorChannelUrl = ((String) snippet.get("authorChannelUrl")).replaceAll("http://", "https://");
                                String authorChannelId = (String) ((JSONObject) snippet.get("authorChannelId")).get("value");
                                String textOriginal = (String) snippet.get("textOriginal");
                                // The comment must match exactly apart from letter case: for
                                // player Steve, a comment reading steve matches but Steve! does
                                // not. The first match decides the outcome and ends the loop.
                                if(authorChannelUrl.equals(ytChannelUrl) && textOriginal.equalsIgnoreCase(ytCommentText)){
                                    found=true;
                                    // The comparison is inclusive: with minAbos at 10000, a count
                                    // of 12500 grants the rank, while 9999 sends the nosuccess
                                    // message and keeps the entry so the player can try again.
                                    if(aytr.getMinAbos()<=getSubscriberCount(authorChannelId)){
                                        // The Vault call and the map removal are handed to the
                                        // main thread via runTask. Once the entry is removed, a
                                        // later success needs a fresh channel URL.
                                        aytr.getServer().getScheduler().runTask(aytr, () -> {
                                        sender.sendMessage(ChatColor.translateAlternateColorCodes('&', aytr.getMessage_verify_success()));
                                        givePermissions(((Player) sender));
                                        aytr.getYtci().remove(((Player) sender).getUniqueId());
                                        });
                                    }else{
                                        sender.sendMessage(ChatColor.translateAlternateColorCodes('&', aytr.getMessage_verify_nosuccess()));
                                    }
                                    break;
                                }
                            }
                            if(!found){
                                sender.sendMessage(ChatColor.translateAlternateColorCodes('&', aytr.getMessage_verify_notfound()));
                                // The usage text from plugin.yml follows, as Bukkit prints it when
                                // a command returns false.
                                sender.sendMessage(usage);
                            }
                        } catch (ParseException e) {
                            sender.sendMessage(ChatColor.translateAlternateColorCodes('&', aytr.getMessage_verify_error()));
                            e.printStackTrace();
                            sender.sendMessage(usage);
                        }catch (Exception e) {
                            sender.sendMessage(ChatColor.translateAlternateColorCodes('&', aytr.getMessage_verify_error()));
                            e.printStackTrace();
                            sender.sendMessage(usage);
                        }
                        });
                        // Returns true right after scheduling; the outcome reaches the player
                        // later, from the task.
                        return true;
                    }else{
                        // No pending entry: after this message, execution falls through to return
                        // false, so Bukkit adds the usage text itself.
                        sender.sendMessage(ChatColor.translateAlternateColorCodes('&', aytr.getMessage_verify_notfound()));
                    }
                }else{
                    // Any other first argument shows the usage message.
                    sender.sendMessage(ChatColor.translateAlternateColorCodes('&', aytr.getMessage_usage_noargs()));
                    return true;
                }
            }
        }
        return false;
    }
    /**
     * Adds the player to the group named in config through the Vault permission provider that the
     * plugin stored on enable.
     */
    private void givePermissions(Player p){
        aytr.getPermissionProvider().playerAddGroup(p, aytr.getYoutuberGroupName());
    }
    /**
     * Builds the commentThreads request from the base URL, API key and video ID, newest first, and
     * returns the body with its lines joined. No page token is sent, so only the threads in this
     * one response are searched.
     */
    private String getCommentsResult() throws Exception{
        String result = "";
        URL url = new URL(aytr.getYoutubeApiUrl() + "commentThreads?" +
                "key=" + aytr.getYoutubeApiKey() + "&videoId=" + aytr.getVerifyVideoUrl() +
                "&order=time&safeSearch=none&part=snippet&textFormat=plainText");
        BufferedReader in = new BufferedReader(
                new InputStreamReader(url.openStream())
        );
        String inputLine;
        while ((inputLine = in.readLine()) != null) {
            result = result + inputLine;
        }
        in.close();
        return result;
    }
    /**
     * Requests the channel's statistics, takes the first item and parses subscriberCount, which
     * arrives as a JSON string, so "12500" becomes 12500. An empty items list or an unparsable
     * count throws, and the caller's catch turns that into the error message.
     */
    private int getSubscriberCount(String channelId) throws Exception{
        String result = "";
        URL url = new URL(aytr.getYoutubeApiUrl() + "channels?part=statistics&id="+channelId+"&key=" + aytr.getYoutubeApiKey());
        BufferedReader in = new BufferedReader(
                new InputStreamReader(url.openStream())
        );
        String inputLine;
        while ((inputLine = in.readLine()) != null) {
            result = result + inputLine;
        }
        in.close();
        JSONObject resultToJson = (JSONObject) new org.json.simple.parser.JSONParser().parse(result);
        ArrayList<JSONObject> array = (ArrayList<JSONObject>)resultToJson.get("items");
        JSONObject myResult = array.get(0);
        myResult = (JSONObject) myResult.get("statistics");
        return Integer.parseInt((String)myResult.get("subscriberCount"));
    }
}
