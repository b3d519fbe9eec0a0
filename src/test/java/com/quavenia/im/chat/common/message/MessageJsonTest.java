/*
 * Builds an image message, serialises it once in wire form and once in stored form, and reads both
 * back with the same id. The wire form must keep the remote URLs and file size but drop both local
 * paths. The stored form also keeps the local paths, and its text summary is "[image]".
 */
package com.quavenia.im.chat.common.message;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The message JSON on the wire and as stored: only the stored one keeps the local paths. */
@RunWith(RobolectricTestRunner.class)
public class MessageJsonTest {

    @Test
    public void imageMessageKeepsLocalPathsOnlyWhenStored() throws Exception {
        ImageMessage image = (ImageMessage) JXMessageUtil.createMessage(JXMessage.Type.IMAGE, "m2");
        image.setRemoteUrl("http://files/a.jpg");
        image.setRemoteThumbnailUrl("http://files/t.jpg");
        image.setFilesize(1234);
        image.setLocalUrl("/data/img/a.jpg");
        image.setThumbnailUrl("/data/thumb/a.jpg");

        // true selects the wire form, so both local paths set above must come back null.
        ImageMessage wire = (ImageMessage) MessageJsonUtil.getMessage("m2", MessageJsonUtil.getJson(image, true));
        assertEquals(JXMessage.Type.IMAGE, wire.getType());
        assertEquals("http://files/a.jpg", wire.getRemoteUrl());
        assertEquals("http://files/t.jpg", wire.getRemoteThumbnailUrl());
        assertEquals(1234, wire.getFilesize());
        assertNull(wire.getLocalUrl());
        assertNull(wire.getThumbnailUrl());

        // false selects the stored form, which must keep the local file and thumbnail paths.
        String storedJson = MessageJsonUtil.getJson(image, false);
        ImageMessage stored = (ImageMessage) MessageJsonUtil.getMessage("m2", storedJson);
        assertEquals("http://files/a.jpg", stored.getRemoteUrl());
        assertEquals(1234, stored.getFilesize());
        assertEquals("/data/img/a.jpg", stored.getLocalUrl());
        assertEquals("/data/thumb/a.jpg", stored.getThumbnailUrl());
        assertEquals("[image]", MessageJsonUtil.getText(storedJson));
    }
}
