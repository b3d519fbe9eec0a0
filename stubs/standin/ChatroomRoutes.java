// Part of the stand-in for the vendor's IM cloud, used by tests (never shipped with the SDK).
package standin;

import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Chatrooms: open, persistent rooms on chatroom. + domain, the node being the chatroom id, that the
 * cloud sets up (ImCloud.createChatroom). GET /rest/{tenant}/{app}/chatrooms?keyword=&start=&size=
 * (X-Token) lists the unlocked ones whose name contains the keyword in any case, in creation order:
 * {"code":200,"chatrooms":[{"id":..,"subject":<name>}]}.
 */
final class ChatroomRoutes {
    private static final String NAME = "muc#roomconfig_roomname";

    static void register(ImCloud cloud, RestServer rest) {
        rest.route("GET", RestServer.APP + "/chatrooms", true, r -> {
            Map<String, String> q = new HashMap<>();
            for (String pair : (r.query == null ? "" : r.query).split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    q.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                }
            }
            String keyword = q.getOrDefault("keyword", "").toLowerCase(Locale.ROOT);
            int skip = Integer.parseInt(q.getOrDefault("start", "0")), size = Integer.parseInt(q.getOrDefault("size", "20"));
            JSONArray list = new JSONArray();
            synchronized (cloud.muc) {
                for (MucService.Room room : cloud.muc.rooms.values()) {
                    String name = room.config.get(NAME);
                    if (room.jid.endsWith("@chatroom." + cloud.domain) && !room.locked
                            && name.toLowerCase(Locale.ROOT).contains(keyword) && skip-- <= 0 && list.length() < size) {
                        list.put(new JSONObject().put("id", room.jid.substring(0, room.jid.indexOf('@'))).put("subject", name));
                    }
                }
            }
            return RestServer.code(200, "ok").put("chatrooms", list);
        });
    }

    /** A new open, persistent chatroom of that id and name, empty. */
    static void create(ImCloud cloud, String id, String name) {
        synchronized (cloud.muc) {
            MucService.Room room = new MucService.Room((id + "@chatroom." + cloud.domain).toLowerCase(Locale.ROOT));
            room.locked = false;
            room.config.put(NAME, name);
            room.config.put("muc#roomconfig_persistentroom", "1");
            cloud.muc.rooms.put(room.jid, room);
        }
    }
}
