/*
 * Drives the SDK step by step against an in-process ImCloud under Robolectric and prints each
 * outcome. The cloud gets a support workgroup with an online agent. amy registers and logs in
 * through the SDK, while ben joins as a plain Smack client that answers every text. amy then swaps
 * texts with ben, lists conversations, queues for customer service, talks to the agent and closes
 * the session. Every callback only appends a line to heard; next() runs the main looper and takes
 * the first matching line, so each step waits for its own outcome.
 */
package com.quavenia.im.example;

import com.quavenia.im.callback.JXEventListner;
import com.quavenia.im.callback.JXLoginCallback;
import com.quavenia.im.callback.JXMessageCallback;
import com.quavenia.im.callback.JXUserSelfQueueListener;
import com.quavenia.im.chat.common.message.JXConversation;
import com.quavenia.im.chat.common.message.JXMessage;
import com.quavenia.im.chat.common.message.JXMessageUtil;
import com.quavenia.im.chat.common.message.TextMessage;
import com.quavenia.im.chat.manager.JXEventNotifier;
import com.quavenia.im.chat.manager.JXImManager;
import com.quavenia.im.exception.JXException;
import com.quavenia.im.util.IDGenerator;

import org.jivesoftware.smack.ConnectionConfiguration.SecurityMode;
import org.jivesoftware.smack.chat.ChatManager;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.json.JSONObject;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.robolectric.Shadows.shadowOf;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import javax.net.ssl.HttpsURLConnection;

import standin.ImCloud;

/**
 * Plays an app against the stand-in for the vendor's IM cloud (stubs/), under Robolectric as the
 * Android host: every step goes through JXImManager and prints what came back. Not a test.
 */
@RunWith(RobolectricTestRunner.class)
public class AppExample {
    static final String APP = "demo#app";
    /**
     * Callbacks on other threads add lines here while the test thread searches and removes them;
     * the concurrent queue lets next() iterate while lines arrive, without a
     * ConcurrentModificationException.
     */
    final Queue<String> heard = new ConcurrentLinkedQueue<>();

    @Test
    public void run() throws Exception {
        ImCloud cloud = ImCloud.start();
        cloud.mcs.addWorkgroup(APP, "support", "Support");
        cloud.mcs.agentOnline(APP, "support", "agent1", "Ann");

        // init comes first, since the login and messaging calls below rely on the app key and
        // server settings it loads.
        JXImManager.getInstance().init(RuntimeEnvironment.getApplication(), APP);
        say("init: app key " + JXImManager.getInstance().getAppKey());
        JXImManager.Login login = JXImManager.Login.getInstance();
        say("register amy: " + register("amy") + ", register ben: " + register("ben"));
        login.login("amy", "secret", new JXLoginCallback() {
            public void onSuccess() { heard.add("logged in"); }
            public void onError(int code, String reason) { heard.add("login failed " + code + " " + reason); }
        });
        // An empty prefix matches any line, so this takes whichever outcome arrives first, success
        // or failure.
        say("login amy: " + next(""));

        // ben bypasses the SDK: a raw Smack TCP connection to the local ImCloud, with TLS
        // required.
        XMPPTCPConnection ben = new XMPPTCPConnection(XMPPTCPConnectionConfiguration.builder().setHost("127.0.0.1")
                .setPort(15222).setServiceName("localhost").setSecurityMode(SecurityMode.required)
                .setHostnameVerifier(HttpsURLConnection.getDefaultHostnameVerifier()).build());
        // Logs in as APP + "_ben" with a token that ImCloud issues for that name, not with a
        // password.
        ben.connect().login(APP + "_ben", cloud.issueToken(APP + "_ben"));
        ChatManager.getInstanceFor(ben).addChatListener((chat, local) -> chat.addMessageListener((c, m) -> {
            // Messages without a body get no reply.
            if (m.getBody() == null) {
                return;
            }
            heard.add("ben got " + m.getBody());
            try {
                // The reply is a JSON body with msgType TEXT and content, which amy's side then
                // awaits as a MESSAGE_NEW event.
                c.sendMessage(new JSONObject().put("msgType", JXMessage.Type.TEXT.value()).put("content", "Hi Amy!").toString());
            } catch (Exception e) {
                // This runs on a Smack listener thread, so a failure becomes a heard line instead
                // of an exception nobody sees.
                heard.add("ben could not answer: " + e);
            }
        }));
        say("ben is online (a plain XMPP client)");

        // Set before the first send, so its "sent" line can be awaited.
        JXImManager.Message.getInstance().setMessageCallback(new JXMessageCallback() {
            public void onSuccess(JXMessage m) { heard.add("sent " + m.getMessageId()); }
            public void onError(JXMessage m, int code, String reason) { heard.add("send failed " + code); }
            public void onProgress(JXMessage m, long total, long progress) { }
        });
        JXImManager.Message.getInstance().registerEventListener(new JXEventListner() {
            public void onEvent(JXEventNotifier n) {
                if (n.getEvent() == JXEventNotifier.Event.MESSAGE_NEW) {
                    heard.add("new message from " + n.getData().getFrom() + ": " + ((TextMessage) n.getData()).getContent());
                }
            }
        }, new JXEventNotifier.Event[] {JXEventNotifier.Event.MESSAGE_NEW});
        // ben is not amy's contact, so without this setting the single-chat text would not be
        // sent.
        JXImManager.Config.getInstance().setAllowSendToStrangers(true);
        send("ben", JXMessage.ChatType.SINGLE_CHAT, "Hello Ben");
        // next searches by prefix, so the order in which "sent" and "ben got" arrive does not
        // matter.
        say("text to ben: " + next("sent") + "; " + next("ben got"));
        say("ben's answer: " + next("new message"));

        for (JXConversation c : JXImManager.Conversation.getInstance().getAllConversations()) {
            say("conversation " + c.getUsername() + ": \"" + c.getBody() + "\", unread " + c.getUnreadCount());
        }

        JXImManager.McsUser mcs = JXImManager.McsUser.getInstance();
        mcs.addUserSelfQueueListeners(new JXUserSelfQueueListener() {
            public void onUserSelfStatus(String skillsId, int status, String extra) { heard.add("status " + status + " " + extra); }
            public void onUserSelfQueueUpdate(String skillsId, int position) { }
            public void onEnded(String skillsId, int code) { heard.add("ended " + code); }
        });
        say("request customer service from support: " + mcs.requestCustomerService("support"));
        say("queue: " + next("status 1") + ", " + next("status 2"));
        // acceptNext returns the room shared by agent1 and the visitor; it is used below to check
        // and post the agent's lines.
        String room = cloud.mcs.acceptNext(APP, "support", "agent1");
        say("agent takes the visitor: " + next("status 4"));
        send("support", JXMessage.ChatType.CUSTOMER_SERVICE, "My parcel is late");
        // Nothing reaches heard when the agent receives a line, so receipt is checked on the cloud
        // side by polling.
        say("line to the agent: " + next("sent") + "; agent got it: " + awaitAgent(cloud, room, "My parcel is late"));
        cloud.mcs.agentSays(room, "Let me look it up.");
        say("agent's line: " + next("new message"));
        mcs.closeSession("support");
        say("close session: " + next("status 6") + ", " + next("ended"));

        // ben disconnects only after amy logs out, and isLogged is printed afterwards to show the
        // logout took effect.
        login.logout();
        ben.disconnect();
        say("logged out: logged in = " + login.isLogged());
    }

    static String register(String user) {
        try {
            // A failed registration prints its error code instead of stopping the run.
            return String.valueOf(JXImManager.Login.getInstance().createAccountFromServer(user, "secret"));
        } catch (JXException e) {
            return "error " + e.getErrorCode();
        }
    }

    static void send(String to, JXMessage.ChatType type, String text) {
        // Each message gets a fresh id; its outcome arrives through the message callback set in
        // run, not here.
        TextMessage m = (TextMessage) JXMessageUtil.createMessage(JXMessage.Type.TEXT, IDGenerator.createMessageId());
        m.setContent(text);
        m.setTo(to);
        m.setChatType(type);
        m.setDirect(JXMessage.Direction.SEND);
        JXImManager.Message.getInstance().sendMessage(m);
    }

    /**
     * Takes the first line heard that starts so, waiting for it. The main looper is run meanwhile, as an
     * app's would be: the SDK hands its callbacks to it.
     */
    String next(String prefix) throws InterruptedException {
        // Polls for up to 20000 ms with a 50 ms sleep after each pass, so at most about 400
        // passes. Each pass first runs the tasks queued on the main looper, where the SDK posts
        // its callbacks, so their lines exist before the search.
        for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; Thread.sleep(50)) {
            shadowOf(Looper.getMainLooper()).idle();
            for (String line : heard) {
                // Only a line this call actually removed is returned, so one heard line is never
                // handed out twice; remove drops the first equal string.
                if (line.startsWith(prefix) && heard.remove(line)) {
                    return line;
                }
            }
        }
        // A timeout returns a marker instead of throwing, so the remaining steps still run and
        // print.
        return "(nothing within 20 s)";
    }

    static boolean awaitAgent(ImCloud cloud, String room, String text) throws InterruptedException {
        // Up to 200 checks 100 ms apart, about 20 s, like next's limit; the check after the loop
        // gives the result.
        for (int i = 0; i < 200 && !cloud.mcs.agentGot(room).contains(text); i++) {
            Thread.sleep(100);
        }
        return cloud.mcs.agentGot(room).contains(text);
    }

    static void say(String line) {
        System.out.println("[example] " + line);
    }
}
