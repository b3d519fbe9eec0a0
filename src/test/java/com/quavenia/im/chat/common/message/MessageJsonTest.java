package com.quavenia.im.chat.common.message;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.quavenia.im.chat.common.config.ChatConfig;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.RandomAccessFile;

/** Message JSON both ways, previews, and the checks made before a message is sent. */
@RunWith(RobolectricTestRunner.class)
public class MessageJsonTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void textMessageSurvivesJson() throws Exception {
        TextMessage text = (TextMessage) JXMessageUtil.createMessage(JXMessage.Type.TEXT, "m1");
        text.setContent("hello");
        text.setAttributes(JXMessageAttribute.SENDER_NICKNAME.value(), "Bob");
        text.setAttributes(JXMessageAttribute.ROBOT.value(), true);

        String wire = MessageJsonUtil.getJson(text, true);
        JXMessage back = MessageJsonUtil.getMessage("m1", wire);
        assertTrue(back instanceof TextMessage);
        assertEquals(JXMessage.Type.TEXT, back.getType());
        assertEquals("m1", back.getMessageId());
        assertEquals("hello", ((TextMessage) back).getContent());
        assertEquals("Bob", back.getStringAttribute(JXMessageAttribute.SENDER_NICKNAME.value(), null));
        assertTrue(back.getBooleanAttribute(JXMessageAttribute.ROBOT.value(), false));
        assertEquals("hello", MessageJsonUtil.getText(wire));
    }

    @Test
    public void imageMessageKeepsLocalPathsOnlyWhenStored() throws Exception {
        ImageMessage image = (ImageMessage) JXMessageUtil.createMessage(JXMessage.Type.IMAGE, "m2");
        image.setRemoteUrl("http://files/a.jpg");
        image.setRemoteThumbnailUrl("http://files/t.jpg");
        image.setFilesize(1234);
        image.setLocalUrl("/data/img/a.jpg");
        image.setThumbnailUrl("/data/thumb/a.jpg");

        ImageMessage wire = (ImageMessage) MessageJsonUtil.getMessage("m2", MessageJsonUtil.getJson(image, true));
        assertEquals(JXMessage.Type.IMAGE, wire.getType());
        assertEquals("http://files/a.jpg", wire.getRemoteUrl());
        assertEquals("http://files/t.jpg", wire.getRemoteThumbnailUrl());
        assertEquals(1234, wire.getFilesize());
        assertNull(wire.getLocalUrl());
        assertNull(wire.getThumbnailUrl());

        String storedJson = MessageJsonUtil.getJson(image, false);
        ImageMessage stored = (ImageMessage) MessageJsonUtil.getMessage("m2", storedJson);
        assertEquals("http://files/a.jpg", stored.getRemoteUrl());
        assertEquals(1234, stored.getFilesize());
        assertEquals("/data/img/a.jpg", stored.getLocalUrl());
        assertEquals("/data/thumb/a.jpg", stored.getThumbnailUrl());
        assertEquals("[image]", MessageJsonUtil.getText(storedJson));
    }

    @Test
    public void checkMessageRefusesWhatCannotBeSent() throws Exception {
        TextMessage text = (TextMessage) JXMessageUtil.createMessage(JXMessage.Type.TEXT, "m3");
        text.setChatType(JXMessage.ChatType.SINGLE_CHAT);
        text.setContent("hi");
        assertEquals(JXMessageUtil.ERROR_NO_RECIPIENT, JXMessageUtil.checkMessage(text));
        text.setTo("bob");
        assertEquals(0, JXMessageUtil.checkMessage(text));
        text.setContent("");
        assertEquals(JXMessageUtil.ERROR_EMPTY_CONTENT, JXMessageUtil.checkMessage(text));

        ImageMessage image = (ImageMessage) JXMessageUtil.createMessage(JXMessage.Type.IMAGE, "m4");
        image.setChatType(JXMessage.ChatType.SINGLE_CHAT);
        image.setTo("bob");
        image.setLocalUrl(new File(folder.getRoot(), "missing.jpg").getPath());
        assertEquals(JXMessageUtil.ERROR_FILE_NOT_FOUND, JXMessageUtil.checkMessage(image));

        File big = folder.newFile("big.jpg");
        try (RandomAccessFile raf = new RandomAccessFile(big, "rw")) {
            raf.setLength(ChatConfig.getInstance().getImageMaxSize() + 1L);
        }
        image.setLocalUrl(big.getPath());
        assertEquals(JXMessageUtil.ERROR_FILE_TOO_LARGE, JXMessageUtil.checkMessage(image));

        File small = folder.newFile("small.jpg");
        try (RandomAccessFile raf = new RandomAccessFile(small, "rw")) {
            raf.setLength(100);
        }
        image.setLocalUrl(small.getPath());
        assertEquals(0, JXMessageUtil.checkMessage(image));
    }
}
