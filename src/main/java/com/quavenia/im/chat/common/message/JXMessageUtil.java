/*
 * Builds empty messages of the right subclass, tests an outgoing message before it is sent, and
 * recognises the robot's chat-end notice in an incoming stanza. checkMessage returns the first
 * failing code, so a message with no recipient and no text reports only 1310.
 * getRobotChatEndMessage uses MessageJsonUtil to parse the body, then fills in the routing fields
 * the JSON does not carry.
 */
package com.quavenia.im.chat.common.message;

import android.text.TextUtils;

import com.quavenia.im.chat.common.config.ChatConfig;
import com.quavenia.im.chat.common.factory.JXEntityFactory;
import com.quavenia.im.chat.manager.MessageChatManager;
import com.quavenia.im.util.JIDUtil;
import com.quavenia.im.util.log.JXLog;

import org.jivesoftware.smack.packet.Message;
import org.json.JSONException;

import java.io.File;

/**
 * Creating, checking and storing messages. The robot's chat-end notice is a chat message carrying
 * the robot extension (robot, jx:mcs:robot) whose JSON body has the attribute type "E".
 */
public class JXMessageUtil {
    /** No recipient or no chat type. */
    public static final int ERROR_NO_RECIPIENT = 1310;
    /** A text message without text. */
    public static final int ERROR_EMPTY_CONTENT = 1311;
    /** The file to send is not on this device. */
    public static final int ERROR_FILE_NOT_FOUND = 1312;
    /** The file to send is larger than ChatConfig allows for its type. */
    public static final int ERROR_FILE_TOO_LARGE = 1315;

    /**
     * The JXMessage subclass for the type (TextMessage for every type without a file), with type
     * and id set.
     */
    public static JXMessage createMessage(JXMessage.Type type, String messageId) {
        // LOCATION, VOICE_CALL, VIDEO_CALL and any other type without a case get a TextMessage; a
        // null type makes the switch throw NullPointerException.
        JXMessage message;
        switch (type) {
            case IMAGE:
                message = new ImageMessage();
                break;
            case VOICE:
                message = new VoiceMessage();
                break;
            case VIDEO:
                message = new VideoMessage();
                break;
            case VCARD:
                message = new VcardMessage();
                break;
            case FILE:
                message = new FileMessage();
                break;
            case RICHTEXT:
                message = new RichTextMessage();
                break;
            default:
                message = new TextMessage();
                break;
        }
        message.setType(type);
        message.setMessageId(messageId);
        return message;
    }

    /**
     * 0 when the message can be sent, else the error code. A file message needs its local file,
     * within the size (bytes) ChatConfig gives its type; a rich text message only when its image
     * is local.
     */
    public static int checkMessage(JXMessage message) {
        if (TextUtils.isEmpty(message.getTo()) || message.getChatType() == null)
            return ERROR_NO_RECIPIENT;
        // The cast holds because createMessage gives the TEXT type a TextMessage.
        if (JXMessage.Type.TEXT == message.getType() && TextUtils.isEmpty(((TextMessage) message).getContent()))
            return ERROR_EMPTY_CONTENT;
        // A message without a file needs nothing further once recipient and text pass.
        if (!(message instanceof FileMessage))
            return 0;
        // A rich text message whose image is already uploaded, or that has no local image, skips
        // the file checks.
        if (message instanceof RichTextMessage && !((RichTextMessage) message).isLocalFile())
            return 0;
        String localUrl = ((FileMessage) message).getLocalUrl();
        // isFile is false both for a missing path and for a directory.
        if (TextUtils.isEmpty(localUrl) || !new File(localUrl).isFile())
            return ERROR_FILE_NOT_FOUND;
        // Example: a 3,000,000-byte image against an image limit of 2,000,000 gives 1315. RICHTEXT
        // and VCARD fall to the default branch of maxSize and are held to the voice limit.
        if (new File(localUrl).length() > maxSize(message.getType()))
            return ERROR_FILE_TOO_LARGE;
        return 0;
    }

    /**
     * The same limits as JXImManager.Config.getFileMsgMaxSize: other types take the voice limit.
     */
    private static long maxSize(JXMessage.Type type) {
        switch (type) {
            case IMAGE:
                return ChatConfig.getInstance().getImageMaxSize();
            case FILE:
                return ChatConfig.getInstance().getFileMaxSize();
            case VIDEO:
                return ChatConfig.getInstance().getVideoMaxSize();
            default:
                return ChatConfig.getInstance().getVoiceMaxSize();
        }
    }

    /**
     * Stores the message in its conversation, as MessageChatManager.saveMessage does.
     */
    public static boolean saveMessage(JXMessage message) {
        return MessageChatManager.saveMessage(message);
    }

    /**
     * The received customer-service message of the stanza when it is the robot's chat-end notice,
     * else null.
     */
    public static JXMessage getRobotChatEndMessage(Message stanza) {
        // Checking the extension first keeps every other stanza from being parsed.
        if (stanza.getExtension("robot", "jx:mcs:robot") == null)
            return null;
        JXMessage message;
        try {
            // The stanza id becomes the message id, and the msgType in the body picks the
            // subclass.
            message = MessageJsonUtil.getMessage(stanza.getStanzaId(), stanza.getBody());
        } catch (JSONException e) {
            // A body that is not message JSON is logged and treated as no notice.
            JXLog.w(JXLog.Module.mcs, "messageutil", "robotend", "robot message body is not a message json: " + stanza.getBody());
            return null;
        }
        // A missing type attribute reads as null, and the constant-first equals then returns false
        // instead of throwing.
        if (!JXMessageAttribute.TYPE_VALUE_ENDED.equals(message.getStringAttribute(JXMessageAttribute.TYPE.value(), null)))
            return null;
        // The JSON carries no direction, status, from or to, so these lines supply them: received,
        // delivered, from the username prefix of the sender's JID, to the current user.
        message.setChatType(JXMessage.ChatType.CUSTOMER_SERVICE);
        message.setDirect(JXMessage.Direction.RECEIVE);
        message.setStatus(JXMessage.Status.DELIVERED);
        message.setFrom(JIDUtil.getPrefixUsernameFromJid(stanza.getFrom()));
        message.setTo(JXEntityFactory.getInstance().getSession().getCurrentUsername());
        // Marks the message as coming from the robot.
        message.setAttributes(JXMessageAttribute.ROBOT.value(), true);
        return message;
    }
}
