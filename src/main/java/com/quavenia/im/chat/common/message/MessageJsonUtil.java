/*
 * Converts messages to and from one JSON layout and makes list previews from it. getJson writes
 * type, attributes and burn cycle for every message, then content for text or the file fields for
 * file subclasses; the wire flag leaves out the two local paths. getMessage reverses this: msgType
 * picks the subclass through JXMessageUtil.createMessage and the same keys are read back, with
 * missing keys becoming null, 0 or the no-burn default.
 */
package com.quavenia.im.chat.common.message;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

/**
 * A message's JSON, the same layout as XMPP body and as the message table's content column:
 * {"msgType": Type.value(), "content", "attributes": {key: value}, file fields "remoteUrl", "fileName",
 * "fileSize", "duration", "remoteThumbnailUrl", rich text "title", "url", the burn-after-read cycle
 * "burn"}. Only the stored form has the local paths "localUrl" and "thumbnailUrl". Absent values are
 * left out. Direction, status, from/to and date are not in it.
 */
public class MessageJsonUtil {

    /**
     * With wire true the JSON is the sent form and omits localUrl and thumbnailUrl; false gives
     * the stored form with them.
     */
    public static String getJson(JXMessage message, boolean wire) throws JSONException {
        JSONObject json = new JSONObject();
        json.put("msgType", message.getType().value());
        JSONObject attributes = new JSONObject();
        // Copies each attribute; on Android's JSONObject a null value removes the key, which is
        // how absent values stay out of the output.
        for (Map.Entry<String, Object> attribute : message.getAttributes().entrySet()) {
            attributes.put(attribute.getKey(), attribute.getValue());
        }
        json.put("attributes", attributes);
        // The burn key is written only for burn-after-read messages; getMessage falls back to
        // NO_BURN_AFTER_READ without it.
        if (message.isBurnAfterRead())
            json.put("burn", message.getBarCycle());
        // Text messages stop here with content only, never file fields.
        if (message instanceof TextMessage) {
            json.put("content", ((TextMessage) message).getContent());
            return json.toString();
        }
        // Any other message that is not a FileMessage carries only type, attributes and burn.
        if (!(message instanceof FileMessage)) {
            return json.toString();
        }
        FileMessage file = (FileMessage) message;
        json.put("remoteUrl", file.getRemoteUrl());
        json.put("fileName", file.getFileName());
        // fileSize is always written, 0 included.
        json.put("fileSize", file.getFilesize());
        if (!wire)
            json.put("localUrl", file.getLocalUrl());
        // Stays null for voice, vCard and plain file messages, so their thumbnailUrl key is
        // dropped.
        String thumbnail = null;
        if (message instanceof ImageMessage) {
            json.put("remoteThumbnailUrl", ((ImageMessage) message).getRemoteThumbnailUrl());
            thumbnail = ((ImageMessage) message).getThumbnailUrl();
        } else if (message instanceof VideoMessage) {
            VideoMessage video = (VideoMessage) message;
            json.put("duration", video.getDuration());
            json.put("remoteThumbnailUrl", video.getRemoteThumbnailUrl());
            thumbnail = video.getThumbnailUrl();
        } else if (message instanceof VoiceMessage) {
            json.put("duration", ((VoiceMessage) message).getDuration());
        } else if (message instanceof RichTextMessage) {
            RichTextMessage richText = (RichTextMessage) message;
            json.put("title", richText.getTitle());
            json.put("content", richText.getContent());
            json.put("url", richText.getUrl());
            json.put("remoteThumbnailUrl", richText.getRemoteThumbnailUrl());
            // The rich text thumbnail goes under the shared thumbnailUrl key; getMessage puts it
            // back with setLocalThumbnailUrl.
            thumbnail = richText.getLocalThumbnailUrl();
        }
        if (!wire)
            json.put("thumbnailUrl", thumbnail);
        return json.toString();
    }

    /**
     * The message of that JSON with the given id: the subclass for its type, content, attributes and
     * file fields filled in.
     */
    public static JXMessage getMessage(String messageId, String json) throws JSONException {
        JSONObject o = new JSONObject(json);
        // getInt throws JSONException when msgType is missing or cannot be read as an int.
        JXMessage message = JXMessageUtil.createMessage(JXMessage.Type.valueOf(o.getInt("msgType")), messageId);
        // optInt returns the fallback when burn is absent.
        message.setBarCycle(o.optInt("burn", JXMessage.NO_BURN_AFTER_READ));
        JSONObject attributes = o.optJSONObject("attributes");
        if (attributes != null) {
            Iterator<String> keys = attributes.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                Object value = attributes.get(key);
                // JSON nulls are skipped, so the attribute map never receives JSONObject.NULL from
                // here.
                if (value != JSONObject.NULL)
                    message.getAttributes().put(key, value);
            }
        }
        if (message instanceof TextMessage) {
            ((TextMessage) message).setContent(string(o, "content"));
            return message;
        }
        // Every non-text result of createMessage is read as a FileMessage: urls, name and size
        // first, then the fields of its subclass.
        FileMessage file = (FileMessage) message;
        file.setRemoteUrl(string(o, "remoteUrl"));
        file.setFileName(string(o, "fileName"));
        // optLong gives 0 for a missing size.
        file.setFilesize(o.optLong("fileSize"));
        file.setLocalUrl(string(o, "localUrl"));
        // Both thumbnails are read once for all subclasses; only image, video and rich text use
        // them.
        String thumbnail = string(o, "thumbnailUrl");
        String remoteThumbnail = string(o, "remoteThumbnailUrl");
        if (message instanceof ImageMessage) {
            ((ImageMessage) message).setThumbnailUrl(thumbnail);
            ((ImageMessage) message).setRemoteThumbnailUrl(remoteThumbnail);
        } else if (message instanceof VideoMessage) {
            VideoMessage video = (VideoMessage) message;
            // A missing duration reads as 0.
            video.setDuration(o.optInt("duration"));
            video.setThumbnailUrl(thumbnail);
            video.setRemoteThumbnailUrl(remoteThumbnail);
        } else if (message instanceof VoiceMessage) {
            ((VoiceMessage) message).setDuration(o.optInt("duration"));
        } else if (message instanceof RichTextMessage) {
            RichTextMessage richText = (RichTextMessage) message;
            richText.setTitle(string(o, "title"));
            richText.setContent(string(o, "content"));
            richText.setUrl(string(o, "url"));
            richText.setLocalThumbnailUrl(thumbnail);
            richText.setRemoteThumbnailUrl(remoteThumbnail);
        }
        return message;
    }

    /**
     * Preview of a message JSON: the text for text-like types, a tag such as "[image]" for the
     * others.
     */
    public static String getText(String json) throws JSONException {
        JSONObject o = new JSONObject(json);
        JXMessage.Type type = JXMessage.Type.valueOf(o.getInt("msgType"));
        switch (type) {
            case IMAGE:
            case VOICE:
            case VIDEO:
            case LOCATION:
            case VCARD:
            case FILE:
            case RICHTEXT:
            case VOICE_CALL:
            case VIDEO_CALL:
                // Locale.ROOT keeps the tag the same under every device locale; VOICE_CALL, for
                // example, becomes "[voice_call]".
                return "[" + type.name().toLowerCase(Locale.ROOT) + "]";
            default:
                String content = string(o, "content");
                // A text-like message without content previews as an empty string.
                return content == null ? "" : content;
        }
    }

    private static String string(JSONObject o, String key) throws JSONException {
        // isNull is true for a missing key and for JSON null, so both become Java null instead of
        // the string "null" that getString gives for JSON null.
        return o.isNull(key) ? null : o.getString(key);
    }
}
