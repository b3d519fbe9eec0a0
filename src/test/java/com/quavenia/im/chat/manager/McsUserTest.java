/*
 * Drives customer service through JXImManager.McsUser while ImCloud's WorkgroupService plays
 * agents, robots, queues and message boxes. The class setup creates one visitor account and ten
 * workgroups, one per scenario, plus the app's developer config and quick questions. Before each
 * test the visitor logs in and registers the queue and status listeners. Those listeners write
 * text lines into queues, which hear and notHear read in arrival order. Assertions then read the
 * conversation, the workgroup service's records and the room occupants, and waitFor idles the main
 * looper until asynchronous effects show up.
 */
package com.quavenia.im.chat.manager;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.quavenia.im.callback.JXMcsStatusListener;
import com.quavenia.im.callback.JXUserSelfQueueListener;
import com.quavenia.im.chat.common.entity.JXCustomerConfig;
import com.quavenia.im.chat.common.message.JXConversation;
import com.quavenia.im.chat.common.message.JXMessage;
import com.quavenia.im.chat.common.message.JXMessageUtil;
import com.quavenia.im.chat.common.message.TextMessage;
import com.quavenia.im.chat.mcs.entity.JXWorkgroup;
import com.quavenia.im.exception.JXException;
import com.quavenia.im.util.IDGenerator;
import com.quavenia.jivesoftware.smackx.workgroup.user.WorkGroupManager;

import org.jivesoftware.smack.ConnectionConfiguration.SecurityMode;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.net.ssl.HttpsURLConnection;

import standin.ImCloud;
import standin.WorkgroupService;

/** Customer service through JXImManager.McsUser; agents, robots and queues played by the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class McsUserTest {
    /**
     * NODE is the visitor's name on the server, made of the app key, "_" and the user; the
     * workgroup service keys rooms and visitor data by it.
     */
    static final String APP = "t1#app", ME = "mvisitor", NODE = APP + "_" + ME;
    static ImCloud cloud;
    static WorkgroupService wg;
    final JXImManager.McsUser mcs = JXImManager.McsUser.getInstance();
    /** What the listeners heard: "status skill n extra", "ended skill code", "offline skill"; queue positions apart. */
    final BlockingQueue<String> heard = new LinkedBlockingQueue<>(), positions = new LinkedBlockingQueue<>();
    final JXUserSelfQueueListener queueListener = new JXUserSelfQueueListener() {
        public void onUserSelfStatus(String skillsId, int status, String extra) { heard.add("status " + skillsId + " " + status + " " + extra); }
        public void onUserSelfQueueUpdate(String skillsId, int position) { positions.add(skillsId + " " + position); }
        public void onEnded(String skillsId, int code) { heard.add("ended " + skillsId + " " + code); }
    };
    final JXMcsStatusListener statusListener = skillsId -> heard.add("offline " + skillsId);

    @BeforeClass
    public static void startCloud() throws Exception {
        cloud = ImCloud.start();
        wg = cloud.mcs;
        cloud.createUser(NODE, "pw");
        // The display name is the skill in upper case, so requestChatAndClose expects "MSALES" for
        // "msales".
        for (String skill : new String[] {"msales", "mcancel", "mnone", "mrobot", "moffline", "mfull", "mbot", "mone", "mtwo", "mrecall"}) {
            wg.addWorkgroup(APP, skill, skill.toUpperCase());
        }
        // Read back in configEvaluationMessageBoxAndVisitorInfo: the string flags in
        // visitorSendLimit2 decide the emoticon, file, audio and video checks.
        wg.developerConfigs.put(APP, new JSONObject().put("agentHeadImg", "http://img/agent.png").put("visitorSatisfyFlag", 1)
                .put("prepareFlag", 1).put("visitorSendLimit2", new JSONObject().put("canEmotion", "true").put("canCut", "false")
                        .put("canFile", "false").put("canAudio", "true").put("canVideo", "false")));
        wg.quickQuestions.put(APP, Arrays.asList("Where is my order?", "How to pay?"));
    }

    @Before
    public void login() throws Exception {
        JXImManager.getInstance().init(RuntimeEnvironment.getApplication(), APP);
        assertEquals(0, LoginTest.login(ME, "pw"));
        // Registered after login and removed before logout in the @After method, so no test's
        // listener outlives it.
        mcs.addUserSelfQueueListeners(queueListener);
        mcs.addMcsStatusListener(statusListener);
    }

    @After
    public void logout() {
        mcs.removeUserSelfQueueListeners(queueListener);
        mcs.removeMcsStatusListener(statusListener);
        JXImManager.Login.getInstance().logout();
    }

    /** Waits for a line that starts so, dropping the others before it. */
    void hear(String line) throws InterruptedException {
        // Each poll may wait 20 s and non-matching lines are thrown away, so successive hear calls
        // must follow the order in which events arrive.
        for (String s; (s = heard.poll(20, TimeUnit.SECONDS)) != null; ) {
            if (s.startsWith(line)) {
                return;
            }
        }
        fail("not heard: " + line);
    }

    /** Nothing starting so is heard for a while. */
    void notHear(String prefix) throws InterruptedException {
        // Keeps reading until 1.5 s pass with nothing new; everything read is consumed, so later
        // hear calls cannot see it.
        for (String s; (s = heard.poll(1500, TimeUnit.MILLISECONDS)) != null; ) {
            assertFalse(s, s.startsWith(prefix));
        }
    }

    static void waitFor(String what, BooleanSupplier done) throws InterruptedException {
        // Idling the main looper each round lets callbacks posted to it run under Robolectric; the
        // 20 s deadline is checked after every idle, with 50 ms sleeps between rounds.
        for (long end = System.currentTimeMillis() + 20000; !done.getAsBoolean(); Thread.sleep(50)) {
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue("waited for " + what, System.currentTimeMillis() < end);
        }
    }

    static JXConversation conversation() {
        return JXImManager.Conversation.getInstance().getCustomerServiceConversation();
    }

    static boolean conversationHas(String content) {
        for (JXMessage m : conversation().getMessageList()) {
            // Only text messages whose content matches exactly count.
            if (m instanceof TextMessage && content.equals(((TextMessage) m).getContent())) {
                return true;
            }
        }
        return false;
    }

    static void send(String skill, String content) {
        // Addressed to the skill id with chat type CUSTOMER_SERVICE; sending is asynchronous, so
        // callers confirm delivery with waitFor on the agent side.
        TextMessage m = (TextMessage) JXMessageUtil.createMessage(JXMessage.Type.TEXT, IDGenerator.createMessageId());
        m.setContent(content);
        m.setTo(skill);
        m.setChatType(JXMessage.ChatType.CUSTOMER_SERVICE);
        m.setDirect(JXMessage.Direction.SEND);
        JXImManager.Message.getInstance().sendMessage(m);
    }

    /** Requests the skill and waits until the user waits in its room (status 2), which is returned. */
    String request(String skill) throws Exception {
        assertTrue(mcs.requestCustomerService(skill));
        // The trailing space matches status 2 whatever its extra text is, without also matching a
        // longer number that begins with 2.
        hear("status " + skill + " 2 ");
        return wg.room(NODE);
    }

    /**
     * Returns 0 when nothing is thrown, so a call that wrongly succeeds fails an assertEquals
     * against an error code.
     */
    int code(ThrowingRunnable call) {
        try {
            call.run();
        } catch (JXException e) {
            return e.getErrorCode();
        }
        return 0;
    }

    interface ThrowingRunnable {
        void run() throws JXException;
    }

    @Test
    public void requestChatAndClose() throws Exception {
        wg.agentOnline(APP, "msales", "agent1", "Alice");
        // The visitor's tokens are expired first, so the listing that follows must still succeed
        // after that.
        cloud.expireTokens(NODE);
        List<JXWorkgroup> groups = mcs.getCustomerServices();
        boolean listed = false;
        for (JXWorkgroup g : groups) {
            listed |= g.getMcsId().equals("msales") && g.getDisplayName().equals("MSALES");
        }
        assertTrue(listed);

        // The second argument reaches the service as the room's user info, which is checked below.
        assertTrue(mcs.requestCustomerService("msales", "vip customer"));
        hear("status msales 1 null");
        hear("status msales 2 MSALES");
        // Queue positions go to their own queue, so this poll is not disturbed by the status lines
        // that hear has consumed.
        assertEquals("msales 1", positions.poll(20, TimeUnit.SECONDS));
        String room = wg.room(NODE);
        assertEquals("vip customer", wg.userInfo(room));
        wg.acceptNext(APP, "msales", "agent1");
        hear("status msales 4 Alice");
        // While a session is active isNeedRequest names its workgroup; after closeSession it is
        // null.
        assertEquals("msales", mcs.isNeedRequest().getMcsId());
        assertEquals(JXConversation.SessionStatus.Actived, conversation().getSessionStatus());

        wg.agentSays(room, "How can I help?");
        waitFor("agent's line", () -> conversationHas("How can I help?"));
        send("msales", "Where is my parcel?");
        waitFor("user's line at the agent", () -> wg.agentGot(room).contains("Where is my parcel?"));
        mcs.sendChatStateMessage("Where is my par", "composing");
        waitFor("typing at the agent", () -> wg.agentGot(room).contains("Where is my par"));

        mcs.closeSession("msales");
        hear("status msales 6 null");
        hear("ended msales 1833");
        waitFor("room closed by the service", () -> cloud.roomOccupants(room) == null);
        assertNull(mcs.isNeedRequest());
        // With the session closed, cancelling the wait throws 1811.
        assertEquals(1811, code(() -> mcs.cancelWait("msales")));
    }

    @Test
    public void cancelAndServerSideEnds() throws Exception {
        wg.agentOnline(APP, "mcancel", "agent2", "Bob");
        String room = request("mcancel");
        // Cancelling while waiting gives status 6 and then "ended 1822", and the waiting room is
        // removed.
        mcs.cancelWait("mcancel");
        hear("status mcancel 6 null");
        hear("ended mcancel 1822");
        waitFor("waiting room left", () -> cloud.roomOccupants(room) == null);

        // The first depart-queue of a request is consumed silently, the next one ends it.
        request("mcancel");
        wg.endRequest(APP, "mcancel", NODE);
        notHear("ended");
        wg.endRequest(APP, "mcancel", NODE);
        hear("status mcancel 6 null");
        hear("ended mcancel 1823");

        // An agent-side end is run twice, once plain and once as a timeout; each gives status 6
        // with the agent's name, a different end code, and a Deactived conversation.
        for (boolean timeout : new boolean[] {false, true}) {
            String served = request("mcancel");
            wg.acceptNext(APP, "mcancel", "agent2");
            hear("status mcancel 4 Bob");
            wg.endSession(served, timeout);
            hear("status mcancel 6 Bob");
            hear("ended mcancel " + (timeout ? 1834 : 1821));
            assertEquals(JXConversation.SessionStatus.Deactived, conversation().getSessionStatus());
        }
    }

    @Test
    public void refusals() throws Exception {
        wg.setRobot(APP, "mrobot", "Robo");
        wg.setOfflineReception(APP, "moffline", "Please leave a message");
        wg.agentOnline(APP, "mfull", "agent3", "Cid");
        wg.setQueueLimit(APP, "mfull", 1);
        cloud.createUser(APP + "_mpeer", "pw");
        // A second client logs in directly and joins mfull's queue, filling its limit of one, so
        // the SDK's own request is refused with 1840.
        XMPPTCPConnection peer = new XMPPTCPConnection(XMPPTCPConnectionConfiguration.builder().setHost("127.0.0.1")
                .setPort(15222).setServiceName("localhost").setSecurityMode(SecurityMode.required)
                .setHostnameVerifier(HttpsURLConnection.getDefaultHostnameVerifier()).setResource("phone").build());
        peer.connect();
        peer.login(APP + "_mpeer", cloud.issueToken(APP + "_mpeer"));
        WorkGroupManager.getInstanceFor(peer).getWorkgroup(APP + "_mfull@workgroup.localhost")
                .joinQueue(Collections.singletonMap("username", peer.getUser()), null, 2, null, null);

        // Each refusal comes from how its workgroup was set up: no agent gives 1700, a robot only
        // gives 1812, and offline reception gives 1832 with the reception text as the exception
        // message.
        assertEquals(1700, code(() -> mcs.requestCustomerService("mnone")));
        assertEquals(1812, code(() -> mcs.requestCustomerService("mrobot")));
        try {
            mcs.requestCustomerService("moffline");
            fail("offline reception not told");
        } catch (JXException e) {
            assertEquals(1832, e.getErrorCode());
            assertEquals("Please leave a message", e.getMessage());
        }
        assertEquals(1840, code(() -> mcs.requestCustomerService("mfull")));
        peer.disconnect();
        JXImManager.Login.getInstance().logout();
        // Once logged out, a request throws 1009 instead of reaching the queue check.
        assertEquals(1009, code(() -> mcs.requestCustomerService("mfull")));
    }

    @Test
    public void robotThenAgent() throws Exception {
        wg.setRobot(APP, "mbot", "Robo");
        wg.agentOnline(APP, "mbot", "agent4", "Dee");
        // Switching to the robot gives status 3 with the robot's name; the robot answers a text
        // with its name, ": " and that text.
        mcs.transferRobot("mbot");
        hear("status mbot 3 Robo");
        assertEquals(JXConversation.SessionStatus.ROBOT_Service, conversation().getSessionStatus());
        send("mbot", "opening hours?");
        waitFor("robot's answer", () -> conversationHas("Robo: opening hours?"));
        // The robot passing the visitor to the queue ends the robot session with 1832, and
        // transferCustomerService then starts a normal wait that carries the given user info.
        wg.robotToQueue(APP, "mbot", NODE);
        hear("ended mbot 1832");

        mcs.transferCustomerService("mbot", "asked the robot first");
        hear("status mbot 2 ");
        assertEquals("asked the robot first", wg.userInfo(wg.room(NODE)));
    }

    @Test
    public void sessionBranches() throws Exception {
        wg.agentOnline(APP, "mone", "agent5", "Eve");
        wg.agentOnline(APP, "mtwo", "agent6", "Fay");
        String first = request("mone");
        wg.acceptNext(APP, "mone", "agent5");
        hear("status mone 4 Eve");

        // The same workgroup again: the running room is kept and a new wait begins.
        String second = request("mone");
        assertNotEquals(first, second);
        assertTrue(cloud.roomOccupants(first).contains(NODE));
        // The old room destroyed while waiting in the new one: not an end.
        wg.endSession(first, false);
        notHear("ended");
        assertEquals(JXConversation.SessionStatus.Waiting, conversation().getSessionStatus());
        wg.acceptNext(APP, "mone", "agent5");
        hear("status mone 4 Eve");

        // Another workgroup while in a session: the old room is left.
        String third = request("mtwo");
        assertFalse(cloud.roomOccupants(second).contains(NODE));
        wg.acceptNext(APP, "mtwo", "agent6");
        hear("status mtwo 4 Fay");
        // The agent going offline fires the status listener and sets Agent_Offline, but the
        // visitor stays in the room.
        wg.agentOffline(APP, "mtwo", "agent6");
        hear("offline mtwo");
        assertEquals(JXConversation.SessionStatus.Agent_Offline, conversation().getSessionStatus());
        assertTrue(cloud.roomOccupants(third).contains(NODE));
    }

    @Test
    public void recallAfterNewLogin() throws Exception {
        wg.agentOnline(APP, "mrecall", "agent7", "Gus");
        String room = request("mrecall");
        wg.acceptNext(APP, "mrecall", "agent7");
        hear("status mrecall 4 Gus");
        JXImManager.Login.getInstance().logout();
        assertEquals(0, LoginTest.login(ME, "pw"));
        // After logging in again the conversation still reads Actived even though the visitor has
        // left the room; the agent's recall gives status 5 and brings the visitor back into the
        // room.
        assertEquals(JXConversation.SessionStatus.Actived, conversation().getSessionStatus());
        assertFalse(cloud.roomOccupants(room).contains(NODE));
        wg.recall(room);
        hear("status mrecall 5 ");
        assertTrue(cloud.roomOccupants(room).contains(NODE));
        assertEquals("mrecall", mcs.isNeedRequest().getMcsId());
    }

    @Test
    public void configEvaluationMessageBoxAndVisitorInfo() throws Exception {
        assertEquals(Arrays.asList("Where is my order?", "How to pay?"), mcs.getQuickQuestions());
        assertEquals("http://img/agent.png", mcs.getAgentHeadImg());
        // All of these come from the developer config put in place in startCloud.
        assertTrue(mcs.isVisitorSatisfyOpen() && mcs.isPrepareMsgFlagOpen() && mcs.isCustomerSendEmoticonEnable() && mcs.canSendAudio());
        assertFalse(mcs.isCustomerSendFileEnable() || mcs.canSendVideo());
        String url = mcs.getLeaveMsgWebUrl("msales");
        // The leave-message URL carries the plain user name, not NODE, together with the workgroup
        // id.
        assertTrue(url, url.contains("&username=" + ME) && url.contains("&currentWorkgroup=msales"));

        mcs.saveEvaluateFeedbackMessage("Five stars", "evaluation");
        // Checked at once with no waitFor, so the evaluation text is already in the conversation
        // when the save returns.
        assertTrue(conversationHas("Five stars"));

        wg.toMessageBox(NODE, "agent1", "We answered your note");
        wg.toMessageBox(NODE, "agent1", "Anything else?");
        // Tokens are expired before the box calls and again before setMessagesAsRead, so those
        // calls are made only after an expiry.
        cloud.expireTokens(NODE);
        assertEquals(2, mcs.getMessageBoxUnReadCount());
        List<JXMessage> box = mcs.getMessagesInBox(1, 5);
        assertEquals(1, box.size());
        assertEquals("Anything else?", ((TextMessage) box.get(0)).getContent());
        assertEquals("agent1", box.get(0).getFrom());
        cloud.expireTokens(NODE);
        mcs.setMessagesAsRead();
        assertEquals(0, mcs.getMessageBoxUnReadCount());

        JXCustomerConfig customer = new JXCustomerConfig();
        customer.setCid("cid-7");
        customer.setName("Vera");
        JXImManager.Config.getInstance().setCustomerConfig(customer);
        // The customer's cid is sent at top level and the name inside a "crm" object, stored by
        // the service under NODE.
        JXConfigManager.getInstance().sendVisitorInfo();
        JSONObject info = wg.visitorInfo.get(NODE);
        assertEquals("cid-7", info.getString("cid"));
        assertEquals("Vera", info.getJSONObject("crm").getString("name"));
    }
}
