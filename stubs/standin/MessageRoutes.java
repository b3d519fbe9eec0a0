// Part of the stand-in for the vendor's IM cloud, used by tests (never shipped with the SDK).
package standin;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Files and satisfaction ratings. Upload: POST /files?name=N with X-Token, the raw bytes as body;
 * kept in memory under /files/{id}/N, answered {"code":200,"url":...}; GET of that path gives them
 * back, a 404 once gone. Satisfaction: GET the app's survey, PUT {satisfyOptionId} to rate an agent.
 */
final class MessageRoutes {

    static void register(ImCloud cloud, RestServer rest) {
        String base = cloud.config.getProperty("file.protocol") + "://" + cloud.config.getProperty("file.host")
                + ":" + cloud.config.getProperty("file.port");
        rest.route("POST", "/files", true, r -> {
            String query = r.query == null ? "" : r.query;
            String name = query.startsWith("name=") ? URLDecoder.decode(query.substring(5), "UTF-8") : "file";
            String dir = "/files/" + UUID.randomUUID().toString().replace("-", "") + "/";
            cloud.files.put(dir + name, r.body);
            return RestServer.code(200, "stored").put("url", base + dir + URLEncoder.encode(name, "UTF-8").replace("+", "%20"));
        });
        rest.route("GET", "/files/[^/]+/[^/]+", false, r -> {
            byte[] data = cloud.files.get(r.path.group());
            return data == null ? new RestServer.Reply(404, new byte[0], "text/plain")
                    : new RestServer.Reply(200, data, "application/octet-stream");
        });
        rest.route("GET", RestServer.APP + "/satisfaction", true, r -> {
            JSONObject survey = cloud.surveys.get(r.appKey());
            return survey == null ? RestServer.code(404, "no survey")
                    : new JSONObject(survey.toString()).put("code", 200).put("message", "ok");
        });
        rest.route("PUT", RestServer.APP + "/satisfaction/([^/]+)", true, r -> {
            JSONObject survey = cloud.surveys.get(r.appKey());
            int option = r.json().getInt("satisfyOptionId");
            JSONArray options = survey == null ? new JSONArray() : survey.getJSONArray("satisfyList");
            for (int i = 0; i < options.length(); i++) {
                if (options.getJSONObject(i).getInt("optionId") == option) {
                    cloud.ratings.add(new JSONObject().put("node", r.node).put("agent", r.path.group(3))
                            .put("optionId", option));
                    return RestServer.code(200, "rated");
                }
            }
            return RestServer.code(400, "no such option");
        });
    }
}
