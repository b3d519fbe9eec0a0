/*
 * Tests the SDK's single-chat messaging end to end: the SDK user logs in through LoginTest.login,
 * and a second account connects as a raw Smack XMPPTCPConnection, so each test can check both what
 * the peer receives and what the SDK reports. The SDK's message callbacks and event listener all
 * write short strings into one queue, told, which next() drains while idling the Robolectric main
 * looper where callbacks are posted. Stanzas the peer receives go into peerGot and are read
 * through peerGets. Before each test, login() runs init, the stranger flag, the SDK login, the
 * callbacks and then the peer; logout() undoes these afterwards. The two accounts are created once
 * per class in startCloud.
 */
package com.quavenia.im.chat.manager;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.os.Looper;

import com.quavenia.im.callback.JXEventListner;
import com.quavenia.im.callback.JXMessageCallback;
import com.quavenia.im.chat.common.entity.JXSatisfication;
import com.quavenia.im.chat.common.message.DelayTimestampExtension;
import com.quavenia.im.chat.common.message.FileMessage;
import com.quavenia.im.chat.common.message.JXConversation;
import com.quavenia.im.chat.common.message.JXMessage;
import com.quavenia.im.chat.common.message.JXMessageUtil;
import com.quavenia.im.chat.common.message.TextMessage;
import com.quavenia.im.util.IDGenerator;
import com.quavenia.im.util.JIDUtil;

import org.jivesoftware.smack.ConnectionConfiguration.SecurityMode;
import org.jivesoftware.smack.filter.StanzaTypeFilter;
import org.jivesoftware.smack.packet.DefaultExtensionElement;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.XMPPError;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.jivesoftware.smackx.receipts.DeliveryReceipt;
import org.jivesoftware.smackx.xevent.MessageEventManager;
import org.jivesoftware.smackx.xevent.packet.MessageEvent;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;

import javax.net.ssl.HttpsURLConnection;

import standin.ImCloud;

/** Messages between the SDK user (kalice) and a peer (kbob) on a plain Smack connection. */
@RunWith(RobolectricTestRunner.class)
public class MessageTest {
    /**
     * The cloud names accounts APP + "_" + user, for example "t1#app_kalice". The SDK side and
     * message senders use the bare names ME and PEER.
     */
    static final String APP = "t1#app", ME = "kalice", PEER = "kbob";
    /**
     * Shared by every test in the class and started once. Tests also seed or read its files,
     * surveys and ratings maps directly.
     */
    static ImCloud cloud;
    /** What the SDK told: "ok id", "err id code", "progress id", "EVENT id". */
    final BlockingQueue<String> told = new LinkedBlockingQueue<>();
    /**
     * Holds every message stanza the peer receives, in arrival order, including receipts and event
     * notifications that have no body. peerGets consumes entries that don't match what it is
     * looking for.
     */
    final BlockingQueue<Message> peerGot = new LinkedBlockingQueue<>();
    /**
     * Registered without an event filter, so every event kind reaches told as "EVENT id". The same
     * instance is registered in login and removed in logout, so the removal finds it.
     */
    final JXEventListner events = n -> told.add(n.getEvent() + " " + n.getData().getMessageId());
    /**
     * Replaced on each connectPeer call, so after a test reconnects, logout disconnects the newest
     * connection.
     */
    XMPPTCPConnection peer;

    /**
     * Runs once per class, so both accounts already exist for every test and persist across them.
     */
    @BeforeClass
    public static void startCloud() throws Exception {
        cloud = ImCloud.start();
        cloud.createUser(APP + "_" + ME, "pw");
        cloud.createUser(APP + "_" + PEER, "pw");
    }

    /**
     * Each test starts from a freshly logged-in SDK. The test asserts that LoginTest.login returns
     * 0. Sending to strangers is turned on here and set back to false in logout.
     */
    @Before
    public void login() throws Exception {
        JXImManager.getInstance().init(RuntimeEnvironment.getApplication(), APP);
        JXImManager.Config.getInstance().setAllowSendToStrangers(true);
        assertEquals(0, LoginTest.login(ME, "pw"));
        // Callbacks only record outcomes as text, so tests can compare them with strings such as
        // "err <id> 1005".
        JXImManager.Message.getInstance().setMessageCallback(new JXMessageCallback() {
            public void onSuccess(JXMessage m) { told.add("ok " + m.getMessageId()); }
            public void onError(JXMessage m, int code, String reason) { told.add("err " + m.getMessageId() + " " + code); }
            public void onProgress(JXMessage m, long total, long progress) { told.add("progress " + m.getMessageId()); }
        });
        JXImManager.Message.getInstance().registerEventListener(events);
        connectPeer();
    }

    /** The peer logs in, hearing its messages from the start. */
    void connectPeer() throws Exception {
        peer = new XMPPTCPConnection(XMPPTCPConnectionConfiguration.builder().setHost("127.0.0.1").setPort(15222)
                .setServiceName("localhost").setSecurityMode(SecurityMode.required)
                .setHostnameVerifier(HttpsURLConnection.getDefaultHostnameVerifier()).setResource("phone").build());
        // The listener is added before connect and login so that stanzas delivered right at login,
        // such as messages kept while the peer was away, are not missed. The cast holds because
        // the MESSAGE filter passes only Message stanzas.
        peer.addAsyncStanzaListener(s -> peerGot.add((Message) s), StanzaTypeFilter.MESSAGE);
        peer.connect();
        // Logs in with a token the cloud issues for the full node name, not with the password.
        peer.login(APP + "_" + PEER, cloud.issueToken(APP + "_" + PEER));
    }

    /**
     * The event listener is removed before the SDK logs out, and the stranger flag is reset, so no
     * state carries into the next test.
     */
    @After
    public void logout() {
        JXImManager.Message.getInstance().removeEventListener(events);
        peer.disconnect();
        JXImManager.Login.getInstance().logout();
        JXImManager.Config.getInstance().setAllowSendToStrangers(false);
    }

    /** The next thing the SDK told, running the main looper (where callbacks are posted) meanwhile. */
    String next() throws InterruptedException {
        // Waits up to 20 s in 20 ms slices. Each slice first idles the main looper so that
        // callbacks posted there run and can add to told.
        for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            String s = told.poll(20, TimeUnit.MILLISECONDS);
            if (s != null) {
                return s;
            }
        }
        // Reached only when 20 s pass with nothing told.
        throw new AssertionError("SDK told nothing");
    }

    /** The next message the peer got that carries a body. */
    Message peerNext() throws InterruptedException {
        // Stanzas without a body, such as receipts and event notifications, are consumed and
        // skipped.
        return peerGets(m -> m.getBody() == null ? null : m);
    }

    /** A single-chat message to send. */
    static JXMessage to(String to, JXMessage.Type type) {
        // TEXT messages are cast to TextMessage in text(), and file types are cast to FileMessage
        // in the tests. Direction SEND and SINGLE_CHAT mark the message as an outgoing one-to-one
        // message for sendMessage.
        JXMessage m = JXMessageUtil.createMessage(type, IDGenerator.createMessageId());
        m.setTo(to);
        m.setChatType(JXMessage.ChatType.SINGLE_CHAT);
        m.setDirect(JXMessage.Direction.SEND);
        return m;
    }

    static TextMessage text(String to, String content) {
        TextMessage m = (TextMessage) to(to, JXMessage.Type.TEXT);
        m.setContent(content);
        return m;
    }

    /** The next thing of that kind the peer got. */
    <T> T peerGets(Function<Message, T> kind) throws InterruptedException {
        // Each poll waits up to 20 s. Stanzas the function maps to null are discarded for good, so
        // later calls cannot see them. The loop ends, and the call fails, when a poll times out
        // and returns null.
        for (Message m; (m = peerGot.poll(20, TimeUnit.SECONDS)) != null; ) {
            T t = kind.apply(m);
            if (t != null) {
                return t;
            }
        }
        throw new AssertionError("peer got nothing of that kind");
    }

    /**
     * Returns only event notifications. It gives null for stanzas without the extension and for
     * event requests, so peerGets skips both.
     */
    static MessageEvent event(Message m) {
        MessageEvent e = m.getExtension(MessageEvent.ELEMENT, MessageEvent.NAMESPACE);
        return e == null || e.isMessageEventRequest() ? null : e;
    }

    @Test
    public void textBothWaysWithReceiptsAndEvents() throws Exception {
        BlockingQueue<String> onlyNew = new LinkedBlockingQueue<>();
        JXEventListner newListener = n -> onlyNew.add(n.getData().getMessageId());
        // Removes itself from inside its own first MESSAGE_NEW callback. The test still expects
        // newListener to receive that first event.
        JXEventListner once = new JXEventListner() {
            public void onEvent(JXEventNotifier n) { JXImManager.Message.getInstance().removeEventListener(this); }
        };
        // Both listeners are limited to MESSAGE_NEW, so the success and delivery events of the
        // outgoing message never reach onlyNew.
        JXImManager.Message.getInstance().registerEventListener(once, new JXEventNotifier.Event[]{JXEventNotifier.Event.MESSAGE_NEW});
        JXImManager.Message.getInstance().registerEventListener(newListener, new JXEventNotifier.Event[]{JXEventNotifier.Event.MESSAGE_NEW});
        TextMessage sent = text(PEER, "hello bob");
        JXImManager.Message.getInstance().sendMessage(sent);
        Message got = peerNext();
        assertEquals("hello bob", new JSONObject(got.getBody()).getString("content"));
        // The SDK attaches a MessageEvent request asking the receiver for both delivered and
        // displayed notifications.
        MessageEvent request = got.getExtension(MessageEvent.ELEMENT, MessageEvent.NAMESPACE);
        assertTrue(request.isDelivered() && request.isDisplayed());
        assertEquals("ok " + sent.getMessageId(), next());
        assertEquals(JXMessage.Status.SENDED, sent.getStatus());

        // The peer answers through the Smack MessageEventManager, using the stanza id it received.
        // The SDK reports the notifications under sent's message id, so the stanza id and the
        // message id are the same.
        MessageEventManager peerEvents = MessageEventManager.getInstanceFor(peer);
        peerEvents.sendDeliveredNotification(got.getFrom(), got.getStanzaId());
        assertEquals("MESSAGE_DELIVERIED " + sent.getMessageId(), next());
        assertEquals(JXMessage.Status.DELIVERED, sent.getStatus());
        peerEvents.sendDisplayedNotification(got.getFrom(), got.getStanzaId());
        assertEquals("MESSAGE_DISPLAYED " + sent.getMessageId(), next());
        assertTrue(sent.isRead());

        // The incoming message's from is the bare username PEER, not the node "t1#app_kbob".
        JXMessage in = peerSends("{\"msgType\":1,\"content\":\"hi alice\"}");
        assertEquals("hi alice", ((TextMessage) in).getContent());
        assertEquals(PEER, in.getFrom());
        assertEquals("hi alice", JXImManager.Conversation.getInstance().getConversation(PEER, JXMessage.ChatType.SINGLE_CHAT).getBody());
        // On receipt, the SDK sends a DeliveryReceipt and a delivered event, both carrying the
        // message id, without any call from the test. The displayed event follows only after
        // setAsRead.
        assertEquals(in.getMessageId(), peerGets(DeliveryReceipt::from).getId());
        MessageEvent delivered = peerGets(MessageTest::event);
        assertEquals(in.getMessageId() + " true", delivered.getStanzaId() + " " + delivered.isDelivered());
        in.setAsRead();
        MessageEvent displayed = peerGets(MessageTest::event);
        assertEquals(in.getMessageId() + " true", displayed.getStanzaId() + " " + displayed.isDisplayed());

        // newListener saw the first MESSAGE_NEW. After its removal, the second message must add
        // nothing to onlyNew. peerSends waits until told reports that message, so the event has
        // been dispatched by then.
        assertEquals(in.getMessageId(), onlyNew.poll(10, TimeUnit.SECONDS));
        JXImManager.Message.getInstance().removeEventListener(newListener);
        peerSends("{\"msgType\":1,\"content\":\"more\"}");
        assertTrue(onlyNew.isEmpty());
    }

    @Test
    public void messagesKeptWhileAwayArriveAtTheNextLogin() throws Exception {
        // With the peer offline, the SDK still gets a success callback, because the server keeps
        // the message.
        peer.disconnect();
        TextMessage toPeer = text(PEER, "while you were out");
        JXImManager.Message.getInstance().sendMessage(toPeer);
        assertEquals("ok " + toPeer.getMessageId(), next());
        long sent = System.currentTimeMillis();
        connectPeer();
        Message kept = peerNext();
        assertEquals(toPeer.getMessageId(), kept.getStanzaId());
        // The kept message carries a "ts" DelayTimestampExtension holding milliseconds, and it
        // must be within 5 s of the time the send succeeded.
        DelayTimestampExtension ts = kept.getExtension("ts", DelayTimestampExtension.NAMESPACE);
        assertTrue(Math.abs(Long.parseLong(ts.getTimestamp()) - sent) < 5000);

        JXImManager.Login.getInstance().logout();
        // Waits until the cloud sees ME offline, so the next message has to be stored rather than
        // delivered live.
        while (cloud.online(APP + "_" + ME)) {
            Thread.sleep(10);
        }
        Message toMe = new Message(JIDUtil.getJidFromUsername(ME), "{\"msgType\":1,\"content\":\"missed you\"}");
        toMe.setType(Message.Type.chat);
        peer.sendStanza(toMe);
        // The cloud confirms storage to the sender with a "delivery-notification" element in
        // namespace "jx:message:receipt", whose id is the stanza id. Waiting for it ensures the
        // message is stored before the SDK logs back in.
        assertEquals(toMe.getStanzaId(), peerGets(m -> (DefaultExtensionElement) m.getExtension("delivery-notification", "jx:message:receipt")).getValue("id"));
        assertEquals(0, LoginTest.login(ME, "pw"));
        // A message stored while away is reported as MESSAGE_OFFLINE, not MESSAGE_NEW, but it is
        // still added to the conversation.
        assertEquals("MESSAGE_OFFLINE " + toMe.getStanzaId(), next());
        List<JXMessage> list = JXImManager.Conversation.getInstance().getConversation(PEER, JXMessage.ChatType.SINGLE_CHAT).getMessageList();
        assertEquals("missed you", ((TextMessage) list.get(list.size() - 1)).getContent());

        LoginTest.dropLink(cloud, APP + "_" + ME);
        // After LoginTest.dropLink on ME's node, resending the earlier message is expected to fail
        // with 1001 and leave it FAILED.
        JXImManager.Message.getInstance().resendMessage(toPeer);
        assertEquals("err " + toPeer.getMessageId() + " 1001", next());
        assertEquals(JXMessage.Status.FAILED, toPeer.getStatus());
        JXImManager.Login.getInstance().setAutoLogin(true);
    }

    /**
     * Reads the whole response body at the URL. Used to compare uploaded files with their local
     * copies.
     */
    static byte[] fetch(String url) throws Exception {
        try (InputStream in = new URL(url).openStream()) {
            return in.readAllBytes();
        }
    }

    @Test
    public void filesAreUploadedAndThePeerGetsTheirUrls() throws Exception {
        File dir = RuntimeEnvironment.getApplication().getCacheDir();
        File png = new File(dir, "pic.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // A real 64×48 PNG, so image decoding and thumbnailing have valid input.
            Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        File mp4 = new File(dir, "clip.mp4");
        // The clip is 30000 zero bytes. A frame registered with ShadowMediaMetadataRetriever for
        // this path at time 1 lets the SDK extract a video thumbnail without a real decoder.
        Files.write(mp4.toPath(), new byte[30000]);
        ShadowMediaMetadataRetriever.addFrame(mp4.getPath(), 1, Bitmap.createBitmap(32, 32, Bitmap.Config.ARGB_8888));
        JXMessage.Type[] types = {JXMessage.Type.IMAGE, JXMessage.Type.VIDEO, JXMessage.Type.RICHTEXT,
                JXMessage.Type.VOICE, JXMessage.Type.FILE, JXMessage.Type.VCARD};
        for (JXMessage.Type type : types) {
            FileMessage m = (FileMessage) to(PEER, type);
            // VIDEO uses the clip, and IMAGE and RICHTEXT use the PNG. Every type whose value is
            // above VIDEO's, except RICHTEXT, gets a small file "f<value>.bin" containing "data of
            // <type>".
            File local = type == JXMessage.Type.VIDEO ? mp4 : png;
            if (type.value() > JXMessage.Type.VIDEO.value() && type != JXMessage.Type.RICHTEXT) {
                local = new File(dir, "f" + type.value() + ".bin");
                Files.write(local.toPath(), ("data of " + type).getBytes());
            }
            m.setLocalUrl(local.getPath());
            m.setFileName(local.getName());
            JXImManager.Message.getInstance().sendMessage(m);
            // At least one progress report comes first. afterProgress skips any further ones up to
            // the success callback.
            assertEquals("progress " + m.getMessageId(), next());
            assertEquals("ok " + m.getMessageId(), afterProgress());
            JSONObject got = new JSONObject(peerNext().getBody());
            assertEquals(type.name(), type.value(), got.getInt("msgType"));
            assertArrayEquals(type.name(), Files.readAllBytes(local.toPath()), fetch(got.getString("remoteUrl")));
            // Only IMAGE, VIDEO and RICHTEXT must carry remoteThumbnailUrl. For the other types
            // its absence is asserted too.
            boolean thumbnail = type == JXMessage.Type.IMAGE || type == JXMessage.Type.VIDEO || type == JXMessage.Type.RICHTEXT;
            assertEquals(type.name(), thumbnail, got.has("remoteThumbnailUrl"));
            if (thumbnail) {
                assertTrue(fetch(got.getString("remoteThumbnailUrl")).length > 0);
            }
            assertEquals(JXMessage.Status.SENDED, m.getStatus());
        }
    }

    @Test
    public void errorsSetTheStatusAndAFailedMessageIsResent() throws Exception {
        File dir = RuntimeEnvironment.getApplication().getCacheDir(), big = new File(dir, "big.jpg");
        try (RandomAccessFile raf = new RandomAccessFile(big, "rw")) {
            // setLength makes the file exactly one byte over the IMAGE size limit without writing
            // data.
            raf.setLength(JXImManager.Config.getInstance().getFileMsgMaxSize(JXMessage.Type.IMAGE) + 1L);
        }
        FileMessage missing = (FileMessage) to(PEER, JXMessage.Type.IMAGE), tooLarge = (FileMessage) to(PEER, JXMessage.Type.IMAGE);
        missing.setLocalUrl(new File(dir, "missing.jpg").getPath());
        tooLarge.setLocalUrl(big.getPath());
        // Each message is refused before sending, and codes gives the expected error at the same
        // index: empty recipient 1310, empty text 1311, nonexistent local file 1312, file over the
        // limit 1315.
        JXMessage[] refusedHere = {text("", "hi"), text(PEER, ""), missing, tooLarge};
        int[] codes = {1310, 1311, 1312, 1315};
        for (int i = 0; i < codes.length; i++) {
            JXImManager.Message.getInstance().sendMessage(refusedHere[i]);
            assertEquals("err " + refusedHere[i].getMessageId() + " " + codes[i], next());
        }

        // "nobody" was never created in startCloud, and the test expects error 1005 and FAILED.
        TextMessage lost = text("nobody", "anyone?");
        JXImManager.Message.getInstance().sendMessage(lost);
        assertEquals("err " + lost.getMessageId() + " 1005", next());
        assertEquals(JXMessage.Status.FAILED, lost.getStatus());

        // The server accepts the message (success callback first). The peer then bounces it with
        // an error stanza of the same id and condition not_acceptable, which the SDK reports as
        // 1321 and REJECTED.
        TextMessage refused = text(PEER, "spam");
        JXImManager.Message.getInstance().sendMessage(refused);
        Message got = peerNext();
        assertEquals("ok " + refused.getMessageId(), next());
        Message error = new Message(got.getFrom());
        error.setStanzaId(got.getStanzaId());
        error.setType(Message.Type.error);
        error.setError(new XMPPError(XMPPError.Condition.not_acceptable));
        peer.sendStanza(error);
        assertEquals("err " + refused.getMessageId() + " 1321", next());
        assertEquals(JXMessage.Status.REJECTED, refused.getStatus());
        // A delivery receipt for the rejected message must neither trigger a callback nor change
        // REJECTED. The receipt is sent before the ping on the same connection, so it has reached
        // the SDK by the time peerSends has seen the ping. peerSends also consumes the ping's
        // MESSAGE_NEW, so told must be empty afterwards.
        Message receipt = new Message(got.getFrom());
        receipt.addExtension(new DeliveryReceipt(got.getStanzaId()));
        peer.sendStanza(receipt);
        peerSends("{\"msgType\":1,\"content\":\"ping\"}");
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(told.isEmpty());
        assertEquals(JXMessage.Status.REJECTED, refused.getStatus());

        // While logged out, sending fails with 1001. The message is still stored with status
        // FAILED, and it is found again after login as the conversation's last message.
        JXImManager.Login.getInstance().logout();
        TextMessage offline = text(PEER, "later");
        JXImManager.Message.getInstance().sendMessage(offline);
        assertEquals("err " + offline.getMessageId() + " 1001", next());
        assertEquals(JXMessage.Status.FAILED, offline.getStatus());
        assertEquals(0, LoginTest.login(ME, "pw"));
        List<JXMessage> list = JXImManager.Conversation.getInstance().getConversation(PEER, JXMessage.ChatType.SINGLE_CHAT).getMessageList();
        JXMessage stored = list.get(list.size() - 1);
        assertEquals(offline.getMessageId() + " FAILED", stored.getMessageId() + " " + stored.getStatus());
        // Resending the stored copy delivers the original message id to the peer and sets that
        // copy to SENDED.
        JXImManager.Message.getInstance().resendMessage(stored);
        assertEquals(offline.getMessageId(), peerNext().getStanzaId());
        assertEquals("ok " + offline.getMessageId(), next());
        assertEquals(JXMessage.Status.SENDED, stored.getStatus());
    }

    /** The peer sends a message of that JSON; returns it as the SDK stored it. */
    JXMessage peerSends(String json) throws Exception {
        Message m = new Message(JIDUtil.getJidFromUsername(ME), json);
        m.setType(Message.Type.chat);
        // Requests delivered and displayed notifications, which the SDK answers in
        // textBothWaysWithReceiptsAndEvents.
        MessageEventManager.addNotificationsRequests(m, false, true, true, false);
        peer.sendStanza(m);
        // Smack assigns the stanza id, and the SDK keeps it as the message id. The returned
        // message is the conversation's last one, the one just stored.
        assertEquals("MESSAGE_NEW " + m.getStanzaId(), next());
        List<JXMessage> list = JXImManager.Conversation.getInstance().getConversation(PEER, JXMessage.ChatType.SINGLE_CHAT).getMessageList();
        return list.get(list.size() - 1);
    }

    /** A file the peer put on the file server, as its message JSON. */
    static String fileJson(int type, String name, byte[] data, int burn) {
        // The peer's "upload" just places the bytes in the cloud's file map, which is served at
        // port 18080 under the same path.
        cloud.files.put("/files/k/" + name, data);
        // burn is written as given. The tests pass -1 for a plain file and 10 for burn after read.
        return "{\"msgType\":" + type + ",\"remoteUrl\":\"http://127.0.0.1:18080/files/k/" + name + "\",\"fileName\":\""
                + name + "\",\"fileSize\":" + data.length + ",\"burn\":" + burn + "}";
    }

    /** What the SDK told after the progress lines. */
    String afterProgress() throws Exception {
        String s;
        // Empty loop body: it only consumes progress lines.
        while ((s = next()).startsWith("progress")) {
        }
        return s;
    }

    /**
     * Starts a download and returns its first non-progress outcome.
     */
    String download(JXMessage m) throws Exception {
        JXImManager.Message.getInstance().download(m.getMessageId());
        return afterProgress();
    }

    @Test
    public void downloadFetchesThePeersFileUnlessHeldOrGone() throws Exception {
        // 300000 random bytes from a fixed seed.
        byte[] data = new byte[300000];
        new Random(5).nextBytes(data);
        // Type 7 comes back as a FileMessage. A file message leaves the conversation body empty.
        FileMessage m = (FileMessage) peerSends(fileJson(7, "doc.pdf", data, -1));
        assertEquals("", JXImManager.Conversation.getInstance().getConversation(PEER, JXMessage.ChatType.SINGLE_CHAT).getBody());
        assertEquals("ok " + m.getMessageId(), download(m));
        assertArrayEquals(data, Files.readAllBytes(new File(m.getLocalUrl()).toPath()));
        // A finished download sets the incoming message to DELIVERED.
        assertEquals(JXMessage.Status.DELIVERED, m.getStatus());

        cloud.files.remove("/files/k/doc.pdf");
        // The server copy is gone, but the test expects an immediate success with no progress,
        // because the intact local copy is used.
        JXImManager.Message.getInstance().download(m.getMessageId());
        assertEquals("ok " + m.getMessageId(), next());
        // A 10-byte local file no longer matches fileSize 300000. The download then has to go to
        // the server, where the file is gone: 1316 and EXPIRED.
        Files.write(new File(m.getLocalUrl()).toPath(), new byte[10]);
        assertEquals("err " + m.getMessageId() + " 1316", download(m));
        assertEquals(JXMessage.Status.EXPIRED, m.getStatus());

        // 40 << 20 = 41943040 bytes (40 MiB), large enough that the download can be cancelled
        // after its first progress report.
        FileMessage big = (FileMessage) peerSends(fileJson(7, "big.bin", new byte[40 << 20], -1));
        JXImManager.Message.getInstance().download(big.getMessageId());
        assertEquals("progress " + big.getMessageId(), next());
        JXImManager.Message.getInstance().cancelDownload(big);
        // A cancelled download is reported as 1316, but leaves FAILED rather than EXPIRED, and its
        // partial local file is deleted.
        assertEquals("err " + big.getMessageId() + " 1316", afterProgress());
        assertEquals(JXMessage.Status.FAILED, big.getStatus());
        assertFalse(new File(big.getLocalUrl()).exists());
        cloud.files.remove("/files/k/big.bin");
    }

    @Test
    public void burnAfterReadDeletesTheAttachment() throws Exception {
        // A positive burn value makes the incoming message burn after read.
        JXMessage voice = peerSends(fileJson(3, "v.amr", "voice".getBytes(), 10));
        assertTrue(voice.isBurnAfterRead());
        assertEquals("", JXImManager.Conversation.getInstance().getConversation(PEER, JXMessage.ChatType.SINGLE_CHAT).getBody());
        assertEquals("ok " + voice.getMessageId(), download(voice));
        // burn() deletes the downloaded attachment and reports MESSAGE_BURNED.
        voice.burn();
        assertEquals("MESSAGE_BURNED " + voice.getMessageId(), next());
        assertTrue(voice.hasBeenBurned());
        assertFalse(new File(((FileMessage) voice).getLocalUrl()).exists());

        TextMessage secret = text(PEER, "secret");
        // The value set with setBarCycle is sent as "burn" in the JSON. After the send succeeds,
        // the test expects MESSAGE_BURNED for the sender's copy with no further call.
        secret.setBarCycle(5);
        JXImManager.Message.getInstance().sendMessage(secret);
        assertEquals(5, new JSONObject(peerNext().getBody()).getInt("burn"));
        assertEquals("ok " + secret.getMessageId(), next());
        assertEquals("MESSAGE_BURNED " + secret.getMessageId(), next());
        assertTrue(secret.hasBeenBurned());
    }

    @Test
    public void satisfactionSurveyAndRating() throws Exception {
        cloud.surveys.put(APP, new JSONObject("{title:'Rate us',thanksMsg:'Thanks',satisfyType:1,satisfyThanks:{appFlag:0},"
                + "satisfyList:[{optionId:5,optionText:'good'},{optionId:1,optionText:'bad'}]}"));
        // Reads the survey seeded for APP: title becomes the hint, and satisfyList becomes the
        // options in the same order. The test expects satisfyType 1 to show the hint and appFlag 0
        // to hide the thanks message.
        JXSatisfication survey = MessageChatManager.getInstance().getSatisfaction();
        assertEquals("Rate us", survey.getHint());
        assertEquals(2, survey.getOptions().size());
        assertEquals("good", survey.getOptions().get(0).getText());
        assertTrue(survey.isShowHint());
        assertFalse(survey.isShowThanksMsg());
        // The cloud records the rating with the agent, the option id and the full node of the
        // rater.
        assertTrue(MessageChatManager.updateConfig("agent7", 5));
        JSONObject rating = cloud.ratings.get(cloud.ratings.size() - 1);
        assertEquals("agent7 5 " + APP + "_" + ME, rating.get("agent") + " " + rating.get("optionId") + " " + rating.get("node"));
        // 9 is not among the survey's option ids, and the call returns false.
        assertFalse(MessageChatManager.updateConfig("agent7", 9));
    }

    @Test
    public void conversationsAreSortedCountedRemovedAndKeptAcrossLogins() throws Exception {
        JXImManager.Conversation conversations = JXImManager.Conversation.getInstance();
        // Starts from no conversations, since earlier tests in the class leave some behind.
        conversations.removeAllConversation();
        // The send to "nobody" fails, but the conversation and message are still stored; next()
        // consumes the error.
        JXImManager.Message.getInstance().sendMessage(text("nobody", "first"));
        next();
        peerSends("{\"msgType\":1,\"content\":\"one\"}");
        peerSends("{\"msgType\":1,\"content\":\"two\"}");
        List<JXConversation> all = conversations.getAllConversations();
        // Newest first, each shown as "username body". Only the two incoming messages count as
        // unread.
        assertEquals(PEER + " two, nobody first", names(all));
        assertEquals(2, conversations.getAllUnreadCount());
        JXConversation bob = all.get(0);
        assertSame(bob, conversations.getConversationById(bob.getId()));
        assertSame(bob, conversations.getConversation(PEER, JXMessage.ChatType.SINGLE_CHAT));
        assertEquals(JXMessage.ChatType.CUSTOMER_SERVICE, conversations.getCustomerServiceConversation().getChatType());
        // Marking the same message read twice lowers the count once. Marking the outgoing message
        // to "nobody" changes nothing, so the total goes from 2 to 1.
        bob.getMessageList().get(0).setAsRead();
        bob.getMessageList().get(0).setAsRead();
        all.get(1).getMessageList().get(0).setAsRead();
        assertEquals(1, bob.getUnreadCount());
        assertEquals(1, conversations.getAllUnreadCount());

        JXImManager.Login.getInstance().logout();
        assertEquals(0, LoginTest.login(ME, "pw"));
        // After logging in again, loading restores the order, unread count and messages from
        // storage.
        conversations.loadAllConversations();
        all = conversations.getAllConversations();
        assertEquals(PEER + " two, nobody first", names(all));
        assertEquals(1, conversations.getAllUnreadCount());
        assertEquals(2, all.get(0).getMessageList().size());
        JXMessage reread = all.get(0).getMessageList().get(0);
        // A message is not equal to its own id string. Yet the reloaded message and the instance
        // from before logout are equal and hash alike, so the set holds one.
        assertFalse(reread.equals(reread.getMessageId()));
        assertEquals(1, new HashSet<>(Arrays.asList(reread, bob.getMessageList().get(0))).size());
        // Sending again updates the "nobody" conversation, but the list returned earlier keeps its
        // order until sort() is called.
        JXImManager.Message.getInstance().sendMessage(text("nobody", "again"));
        next();
        assertEquals(PEER, all.get(0).getUsername());
        conversations.sort();
        assertEquals("nobody", all.get(0).getUsername());

        // removeConversation and removeAllConversation return how many conversations they removed.
        // Both removals persist across a new login.
        assertEquals(1, conversations.removeConversation(all.get(1).getId()));
        assertEquals("nobody again", names(conversations.getAllConversations()));
        JXImManager.Login.getInstance().logout();
        assertEquals(0, LoginTest.login(ME, "pw"));
        assertEquals("nobody again", names(conversations.getAllConversations()));
        assertEquals(1, conversations.removeAllConversation());
        JXImManager.Login.getInstance().logout();
        assertEquals(0, LoginTest.login(ME, "pw"));
        assertTrue(conversations.getAllConversations().isEmpty());

        peerSends("{\"msgType\":1,\"content\":\"three\"}");
        // setDeleteLocalData(true) applies at logout, wiping stored conversations, including the
        // one with "three". The flag is cleared before logging in again.
        JXImManager.Config.getInstance().setDeleteLocalData(true);
        JXImManager.Login.getInstance().logout();
        JXImManager.Config.getInstance().setDeleteLocalData(false);
        assertEquals(0, LoginTest.login(ME, "pw"));
        assertEquals("", names(conversations.getAllConversations()));
    }

    static String names(List<JXConversation> list) {
        StringBuilder sb = new StringBuilder();
        for (JXConversation c : list) {
            // The separator is added only after the first entry, giving "kbob two, nobody first".
            // An empty list gives "".
            sb.append(sb.length() == 0 ? "" : ", ").append(c.getUsername()).append(' ').append(c.getBody());
        }
        return sb.toString();
    }
}
