// Part of the stand-in for the vendor's IM cloud, used by tests (never shipped with the SDK).
package standin;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The customer-service REST side, all with X-Token, from WorkgroupService's state: the app's
 * workgroups, its developer config and quick questions, the visitor's customer data, and the user's
 * message box (unread count, a page of messages, mark all read).
 */
final class McsRoutes {

    static void register(ImCloud cloud, RestServer rest) {
        WorkgroupService mcs = cloud.mcs;
        rest.route("GET", RestServer.APP + "/workgroups", true, r -> {
            JSONArray list = new JSONArray();
            synchronized (mcs) {
                for (Map.Entry<String, WorkgroupService.Workgroup> e : mcs.workgroups.entrySet()) {
                    String node = e.getKey().substring(0, e.getKey().indexOf('@'));
                    if (node.startsWith(r.appKey() + "_")) {
                        list.put(new JSONObject().put("workgroupName", node.substring(r.appKey().length() + 1))
                                .put("displayName", e.getValue().displayName));
                    }
                }
            }
            return RestServer.code(200, "ok").put("workgroups", list);
        });
        rest.route("GET", RestServer.APP + "/developerConfig", true, r -> {
            JSONObject config = mcs.developerConfigs.get(r.appKey());
            return config == null ? RestServer.code(404, "no developer config")
                    : RestServer.code(200, "ok").put("developerConfig", config);
        });
        rest.route("GET", RestServer.APP + "/quickQuestions", true, r -> {
            JSONArray list = new JSONArray();
            for (String q : mcs.quickQuestions.getOrDefault(r.appKey(), new ArrayList<>())) {
                list.put(new JSONObject().put("question", q));
            }
            return RestServer.code(200, "ok").put("questionList", list);
        });
        rest.route("POST", RestServer.APP + "/visitorInfo", true, r -> {
            mcs.visitorInfo.put(r.node, r.json());
            return RestServer.code(200, "stored");
        });
        rest.route("GET", RestServer.APP + "/messagebox/unread", true, r -> {
            int unread = 0;
            for (JSONObject m : box(mcs, r.node)) {
                unread += m.getBoolean("read") ? 0 : 1;
            }
            return RestServer.code(200, "ok").put("count", unread);
        });
        rest.route("GET", RestServer.APP + "/messagebox", true, r -> {
            int start = 0, size = 20;
            for (String p : (r.query == null ? "" : r.query).split("&")) {
                start = p.startsWith("start=") ? Integer.parseInt(p.substring(6)) : start;
                size = p.startsWith("size=") ? Integer.parseInt(p.substring(5)) : size;
            }
            List<JSONObject> box = box(mcs, r.node);
            return RestServer.code(200, "ok").put("messages", new JSONArray(box.subList(Math.min(start, box.size()),
                    Math.min(start + size, box.size()))));
        });
        rest.route("PUT", RestServer.APP + "/messagebox/read", true, r -> {
            for (JSONObject m : box(mcs, r.appKey() + "_" + r.json().getString("username"))) {
                m.put("read", true);
            }
            return RestServer.code(200, "read");
        });
    }

    private static List<JSONObject> box(WorkgroupService mcs, String node) {
        return mcs.messageBoxes.getOrDefault(node, new ArrayList<>());
    }
}
