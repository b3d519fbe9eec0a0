// Part of the stand-in for the vendor's IM cloud, used by tests (never shipped with the SDK).
package standin;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/**
 * Accounts and tokens: user creation, the token calls of the SDK's logins, and bug reports.
 * A user's XMPP node is appKey + "_" + username; tokens are issued per node.
 */
final class AccountRoutes {
    private static final String LEGAL_NAME = "[a-z0-9]([a-z0-9_]*[a-z0-9])?";

    static void register(ImCloud cloud, RestServer rest) {
        rest.route("POST", RestServer.APP + "/users", false, r -> {
            JSONObject body = r.json();
            String username = body.getString("username");
            if (!username.matches(LEGAL_NAME)) {
                return RestServer.code(400, "illegal username");
            }
            String node = r.appKey() + "_" + username;
            if (cloud.users.putIfAbsent(node, body.getString("password")) != null) {
                return RestServer.code(409, "username exists");
            }
            return RestServer.code(200, "created");
        });
        rest.route("POST", RestServer.APP + "/token", false, r -> {
            JSONObject c = r.json();
            String prefix = r.appKey() + "_";
            String node;
            if (c.has("password")) {
                node = prefix + c.getString("username");
                if (!c.getString("password").equals(cloud.users.get(node))) {
                    node = null;
                }
            } else if (c.has("customId")) {
                node = prefix + md5(c.getString("customId"));
            } else if (c.has("token")) {
                node = prefix + c.getString("username");
                if (!node.equals(cloud.tokens.get(c.getString("token")))) {
                    node = null;
                }
            } else {
                node = cloud.shortTokens.remove(c.getString("shortToken"));
            }
            if (node == null || !cloud.users.containsKey(node)) {
                return RestServer.code(401, "credential refused");
            }
            if (c.has("nickname")) {
                cloud.nicknames.put(node, c.getString("nickname"));
            }
            return RestServer.code(200, "ok").put("username", node.substring(prefix.length()))
                    .put("token", cloud.issueToken(node));
        });
        rest.route("POST", RestServer.APP + "/bugs", false, r -> {
            cloud.bugReports.add(r.json().put("appKey", r.appKey()));
            return RestServer.code(200, "recorded");
        });
    }

    /** The account name the SDK derives from a customer id (MD5 in hex, as registerWithConfig does). */
    static String md5(String text) throws Exception {
        byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
        return String.format("%032x", new BigInteger(1, digest));
    }
}
