/*
 * Models one chat message: it is held in memory, stored in the message table, and passed between
 * Android components as a Parcel. Subclasses such as TextMessage add content for each message
 * type. The display, burn, delivery and display-receipt flags are ints compared against the class
 * constants. The attributes Hashtable carries extra keyed values, which typed getters read back,
 * falling back to a default when the stored class differs. Several methods cast this object to the
 * subclass matching the type field, so type must agree with the runtime class, and writeToParcel
 * and readFromParcel must keep the same field order, with subclasses appending after the base
 * fields.
 */
package com.quavenia.im.chat.common.message;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Pair;

import com.quavenia.im.chat.common.entity.JXContact;
import com.quavenia.im.chat.common.factory.ConfigChecker;
import com.quavenia.im.chat.common.factory.JXEntityFactory;
import com.quavenia.im.chat.manager.MessageChatManager;
import com.quavenia.im.util.FileUtils;
import com.quavenia.im.util.StoragePaths;
import com.quavenia.im.util.cache.CachedSizeable;
import com.quavenia.im.util.cache.SizeCalculator;
import com.quavenia.im.util.cache.SizeException;
import com.quavenia.im.util.log.JXLog;

import java.io.File;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 消息的基础实体，各种消息对应的JXMessage的子类
 * 消息的实体对象，包括消息的基本信息，如类型，方向，发送接收者。
 * <p>
 * 实体类中有些属性虽然不对外可见，但是可以在数据库直接查询到
 */
public class JXMessage implements Parcelable, CachedSizeable {

    /**
     * Used as the tag of every log call in this class.
     */
    private final String logTag = "message";

    /**
     * 数据库表名
     */
    public static final String TABLE_NAME = "message";

    /**
     * Column names of the message table. BARCYCLE maps to "burn" and BURNED maps to "burned", so
     * the two must not be swapped when building queries.
     */
    public static class Columns {
        public static final String ID = "_id";
        public static final String CONVERSATION_ID = "conversation_id";
        public static final String USERNAME = "username";
        public static final String DIRECTION = "direction";
        public static final String CHAT_TYPE = "chat_type";
        public static final String MESSAGE_TYPE = "msg_type";
        public static final String MESSAGE_ID = "message_id";
        public static final String CONTENT = "content";
        public static final String IS_RECORD = "record";
        public static final String DELIVERY_REQUIRED = "delivery_required";
        public static final String DISPLAY_REQUIRED = "display_required";
        public static final String STATUS = "status";
        public static final String DISPLAYED = "displayed";
        public static final String BURNED = "burned";
        public static final String BARCYCLE = "burn";
        public static final String DATE = "date";
        public static final String SESSION_ID = "session_id";
        public static final String CHANNEL_NO = "channel_no";
    }

    /**
     * 表示消息从哪个用户发出，即消息的发送方
     */
    private JXContact from;

    /**
     * 表示消息发送给哪个用户，即消息的接收方。
     * 根据消息是单聊消息、群组消息、验证消息以不同的方式理解该字段标识的是用户ID还是组ID
     * 1、当发送单聊消息时，该属性标识消息的接收者，可能是当前用户ID，也可能是对端用户ID，
     * 主要取决于消息是发出还是收到
     * 2、当发送群组消息时，该属性标识的是群组ID
     * 3、当发送好友验证消息或好友邀请消息时，该属性表示的是对端用户ID
     */
    private JXContact to;
    /**
     * JXMessage type
     */
    private Type type;
    /**
     * Receive or Send
     */
    private Direction direct;
    /**
     * JXMessage status
     */
    private Status status;
    /**
     * JXMessage Chat type
     */
    private ChatType chatType;
    /**
     * 是否已被查看（语音，阅后即焚） 0表示未查看 1表示已查看
     */
    private int displayedFlag;
    /**
     * 是否已被焚毁（语音，阅后即焚） 0表示否 1表示已
     */
    private int hasBeenBurned;
    /**
     * JXMessage delivery required
     * be true indicate received acknowledgement from receiver
     */
    private int deliveryRequired;
    /**
     * JXMessage display required
     * be true indicate received acknowledgement displayed from receiver
     */
    private int displayRequired;
    /**
     * JXMessage create date
     */
    private long date = System.currentTimeMillis();
    /**
     * if the value is not equal to -1(NO BAC),then it
     * has been launched a read cycle operation
     */
    private int barCycle = JXMessage.NO_BURN_AFTER_READ;
    /**
     * extensive sometimes we need to add some custom attribute.
     */
    Hashtable<String, Object> attributes = new Hashtable<String, Object>();
    private String sessionId;  //响应等待队列匹配标识
    private long conversationId;  //对应的会话id

    private String messageId; //消息ID
    /**
     * Starts at 0. It is neither written to the Parcel nor shown by toString, so it does not
     * survive unparcelling.
     */
    private int progress = 0;   //进度
    /**
     * Sentinel for barCycle. isBurnAfterRead tests barCycle >= 0, so -1 means no burn-after-read
     * and any value from 0 up means it is on.
     */
    public static final int NO_BURN_AFTER_READ = -1;
    public static final int BURN_AFTER_READ = 1;
    /**
     * These pairs are the 1/0 ints held in the flag fields and columns. The is... methods compare
     * against the value 1 only, so any other stored int reads as false.
     */
    public static final int DISPLAYED = 1;
    public static final int NOT_DISPLAYED = 0;
    public static final int HAS_BEEN_BURNED = 1;
    public static final int NOT_HAS_BEEN_BURNED = 0;
    public static final int DELIVERY_REQUIRED = 1;
    public static final int DELIVERY_NOT_REQUIRED = 0;
    public static final int DISPLAY_REQUIRED = 1;
    public static final int DISPLAY_NOT_REQUIRED = 0;
    public static final int RECORDED = 1;
    public static final int NOT_RECORDED = 0;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    /**
     * JXMessage id,valid after insert-database record
     */
    private long id;

    /**
     * Default constructor
     */
    JXMessage() {
    }

    /**
     * Get JXMessage type
     *
     * @return JXMessage type
     */
    public Type getType() {
        return type;
    }

    /**
     * Set JXMessage type
     *
     * @param type JXMessage type
     */
    public void setType(Type type) {
        this.type = type;
    }

    /**
     * return true when it is text message
     */
    public boolean isTextMessage() {
        return (Type.TEXT == type);
    }

    /**
     * Is send message
     *
     * @return
     */
    public boolean isSend() {
        return Direction.SEND == direct;
    }

    /**
     * Is received message
     *
     * @return
     */
    public boolean isReceive() {
        return Direction.RECEIVE == direct;
    }

    /**
     * @return JXMessage Direction
     */
    public Direction getDirect() {
        return direct;
    }

    /**
     * @param direct JXMessage Direction
     */
    public void setDirect(Direction direct) {
        this.direct = direct;
    }

    /**
     * @return JXMessage status, SENDING if not set
     */
    public Status getStatus() {
        // A message whose status was never set reads as SENDING. writeToParcel uses the raw field
        // instead, so this default does not apply there.
        if (status == null)
            return Status.SENDING;

        return status;
    }

    /**
     * @param status JXMessage status
     */
    public void setStatus(Status status) {
        this.status = status;
    }

    /**
     * Get JXMessage Chat type
     * ChatType:[1:Chat,2:GroupChat,3:ChatRoom,4:CustomerService]
     */
    public ChatType getChatType() {
        return chatType;
    }

    /**
     * set JXMessage Chat type
     * ChatType:[1:Chat,2:GroupChat,3:ChatRoom,4:CustomerService]
     */
    public void setChatType(ChatType chatType) {
        this.chatType = chatType;
    }

    /**
     * 是否需要同步到本地（阅后即焚消息录音)
     */
    public boolean isRecord() {

        // A received voice or video message always counts as recorded. A sent one defers to its
        // subclass flag, which requires the runtime class to match the type, and every other type
        // returns false.
        if (Type.VOICE == getType()) {
            if (isReceive()) {
                return true;
            }
            return ((VoiceMessage) this).isRecord();
        }

        if (Type.VIDEO == getType()) {
            if (isReceive()) {
                return true;
            }
            return ((VideoMessage) this).isRecord();
        }

        return false;
    }

    /**
     * 消息是否已读
     *
     * @return ture if it is readed
     */
    public boolean isRead() {
        return DISPLAYED == this.displayedFlag;
    }

    /**
     * Changed JXMessage status as readed status,And update to local database
     * if readed is true,return directly
     */
    public void setAsRead() {
        // The local flag, the database and (for a received message) its conversation's unread
        // count are updated only on the first call, but a received message sends a display
        // receipt on every call. Any exception is logged and swallowed, so the in-memory flag can
        // be set even when the database write fails.
        try {
            if (!isRead()) {
                this.setDisplayed(DISPLAYED);
                JXEntityFactory.getInstance().getMessageDao().markAsRead(getId());
                JXConversation conversation = JXEntityFactory.getInstance().getConversationManager().getConversationById(getConversationId());
                if (isReceive() && conversation != null)
                    conversation.setUnreadCount(conversation.getUnreadCount() - 1);
            }

            if (isReceive()) {
                MessageChatManager.getInstance().sendDisplayReceipt(this);
            }
        } catch (Exception e) {
            JXLog.e(JXLog.Module.message, logTag, "setread", e.getMessage(), e);
        }
    }

    /**
     * if message is VoiceMessage or VideoMessage or RichTextMessage
     * you can call this method to burn requested file
     */
    public void burn() {
        // Burning is done by MessageChatManager and is keyed only by messageId, so this instance's
        // own fields are not changed here.
        MessageChatManager.getInstance().burnMessage(messageId);
    }

    /**
     * 是否下载完成（视频，图片）
     */
    public boolean isDownload() {
        // Returns false only when a video or image file is missing or its size differs. Other
        // types, an empty remote URL and any exception all count as downloaded.
        try {

            String downloadDir = "";
            String remoteUrl = "";
            long fileSize = 0;

            switch (type) {
                case VIDEO:
                    downloadDir = StoragePaths.getInstance().getVideoDirectory().getAbsolutePath();
                    remoteUrl = ((VideoMessage) this).getRemoteUrl();
                    fileSize = ((VideoMessage) this).getFilesize();
                    break;
                case IMAGE:
                    downloadDir = StoragePaths.getInstance().getImageDirectory().getAbsolutePath();
                    remoteUrl = ((ImageMessage) this).getRemoteUrl();
                    fileSize = ((ImageMessage) this).getFilesize();
                    break;
                default:
                    return true;

            }
            if (TextUtils.isEmpty(remoteUrl)) {
                JXLog.w(JXLog.Module.message, logTag, "download", "message remote url is empty");
                return true;
            }

            // The local path is the media directory plus "/" plus the remote URL as it stands. For
            // example, directory "/sd/video" and URL "a1.mp4" give "/sd/video/a1.mp4".
            StringBuilder filePath = new StringBuilder();
            filePath.append(downloadDir);
            filePath.append("/");
            filePath.append(remoteUrl);

            File file = new File(filePath.toString());
            if (file.exists()) {
                // The length must equal the expected filesize exactly. A partly written file, for
                // example 500 of 1000 bytes, returns false.
                if (file.length() == fileSize) {
                    JXLog.i(JXLog.Module.message, logTag, "download", "download file success, has download alread.");
                    return true;
                }
            }

            return false;
        } catch (Exception e) {
            JXLog.e(JXLog.Module.message, logTag, "download", "id=" + getMessageId());
            JXLog.e(JXLog.Module.message, logTag, "download", e.getMessage(), e);
        }
        // Reached only after an exception, which is reported as downloaded, the same as a
        // non-media message.
        return true;
    }

    /**
     * 是否查看（用于语音消息，阅后即焚）
     */
    public int getDisplayed() {
        return displayedFlag;
    }

    /**
     * 是否查看（用于语音消息，阅后即焚）
     */
    public boolean isDisplayed() {
        return DISPLAYED == this.displayedFlag;
    }

    /**
     * 是否查看
     */
    public void setDisplayed(int displayed) {
        this.displayedFlag = displayed;
    }

    /**
     * @return JXMessage否是阅后即焚消息
     */
    public boolean isBurnAfterRead() {
        // barCycle 0 (burn on receipt) returns true and -1 returns false.
        return this.barCycle >= 0;
    }

    /**
     * 获取阅后即焚的循环时间
     */
    public int getBarCycle() {
        return barCycle;
    }

    /**
     * 设置阅后即焚的循环时间(0为接受到就焚烧)
     * The value of barCycle should be >=0
     */
    public void setBarCycle(int barCycle) {
        this.barCycle = barCycle;
    }

    /**
     * 设置该消息不是阅后即焚,barCycle will be -1
     */
    public void setNotBurnAfterRead() {
        this.barCycle = JXMessage.NO_BURN_AFTER_READ;
    }

    /**
     * Get JXMessage from user
     *
     */
    public String getFrom() {
        // Returns null when no sender was ever set.
        if (from == null) {
            return null;
        }
        return from.getUsername();
    }

    /**
     * 设置消息发送方
     *
     */
    public void setFrom(String username) {
        // Each call replaces the sender with a new JXContact that holds only the username.
        JXContact contact = new JXContact();
        contact.setUsername(username);
        this.from = contact;
    }

    /**
     * Get JXMessage username to display.
     * For single chats with nicknames enabled, returns the sender nickname attribute;
     * otherwise returns the sender username.
     *
     * @return
     * @see #getFrom()
     */
    public String getFromDisplay() {
        // For a single chat with nicknames on, this returns the nickname attribute even when it is
        // absent, which gives null rather than falling back to getFrom().
        if (ConfigChecker.isNicknameEnabled() && ChatType.SINGLE_CHAT.equals(chatType)) {
            return (String) this.getAttributes().get(JXMessageAttribute.SENDER_NICKNAME.value());
        }
        return this.getFrom();
    }

    /**
     * Get JXMessage to user
     *
     */
    public String getTo() {
        if (to == null) {
            return null;
        }
        return to.getUsername();
    }

    /**
     * 设置消息接收方
     *
     */
    public void setTo(String username) {
        JXContact contact = new JXContact();
        contact.setUsername(username);
        this.to = contact;
    }

    /**
     * 设置单聊消息接收方
     *
     */
    public void setReceiver(String username) {
        // Same as setTo. The receiver is kept in the same to field.
        this.setTo(username);
    }

    /**
     * Get JXMessage messageId
     *
     */
    public String getMessageId() {
        return messageId;
    }

    /**
     * Set JXMessage messageId
     *
     */
    void setMessageId(String messageId) {
        // equals and hashCode depend on messageId, so changing it while the message is in a
        // hash-based set or used as a map key makes that entry unreachable.
        this.messageId = messageId;
    }

    /**
     * JXMessage是否需要delivery确认回执
     *
     */
    public boolean isDeliveryRequired() {
        return DELIVERY_REQUIRED == this.deliveryRequired;
    }

    /**
     * get JXMessage delivery request required
     *
     * @return 1 if JXMessage delivery required
     */
    public int getDeliveryRequired() {
        return deliveryRequired;
    }

    /**
     * set JXMessage delivery required(internal use)
     *
     * @param deliveryRequired
     */
    public void setDeliveryRequired(int deliveryRequired) {
        this.deliveryRequired = deliveryRequired;
    }

    /**
     * is JXMessage need display receipt
     *
     * @return true if display receipt required
     */
    public boolean isDisplayRequired() {
        return DISPLAY_REQUIRED == this.displayRequired;
    }

    /**
     * get JXMessage display request required
     */
    public int getDisplayRequired() {
        return displayRequired;
    }

    /**
     * set JXMessage display request required(internal use)
     *
     * @param displayRequired
     */
    public void setDisplayRequired(int displayRequired) {
        this.displayRequired = displayRequired;
    }

    /**
     * get JXMessage create date
     *
     */
    public long getDate() {
        return date;
    }

    /**
     * set JXMessage create date
     */
    public void setDate(long date) {
        // Without a call here, date keeps the time the object was created.
        this.date = date;
    }

    public long getConversationId() {
        return conversationId;
    }

    /**
     * set JXMessage conversationId
     *
     */
    public void setConversationId(long conversationId) {
        this.conversationId = conversationId;
    }

    /**
     * 判断是否已经阅后即焚
     *
     * @return
     */
    public boolean hasBeenBurned() {
        // The same flag also marks an evaluation message as evaluated, see hasEvaluated.
        return HAS_BEEN_BURNED == this.hasBeenBurned;
    }

    public int getBurned() {
        return hasBeenBurned;
    }

    public void setBurned(int burned) {
        this.hasBeenBurned = burned;
    }

    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }

    /**
     * The way to get the properties of the message extension
     */
    public Hashtable<String, Object> getAttributes() {
        // Returns the live table itself, so callers' changes affect this message and what gets
        // parcelled.
        return attributes;
    }

    /**
     * 通过key获取消息属性，value类型为String
     *
     * @param key          属性的key值
     * @param defaultValue default value
     * @return default value if key not found
     */
    public String getStringAttribute(String key, String defaultValue) {
        // The stored value must be exactly a String instance, otherwise the default is returned.
        Object obj = getAttributes().get(key);
        if (obj != null && obj instanceof String)
            return (String) obj;
        return defaultValue;
    }

    /**
     * 通过key获取消息属性，value类型为int
     *
     * @param key          属性的key值
     * @param defaultValue default value
     * @return default value if key not found
     */
    public int getIntAttribute(String key, int defaultValue) {
        // The match is by boxed class. A value stored as long 5 is a Long, so getIntAttribute for
        // that key returns the default.
        Object obj = getAttributes().get(key);
        if (obj != null && obj instanceof Integer)
            return (int) obj;
        return defaultValue;
    }

    /**
     * 通过key获取消息属性，value的类型为bool
     *
     * @param key          属性的key值
     * @param defaultValue default value
     * @return default value if key not found
     */
    public boolean getBooleanAttribute(String key, boolean defaultValue) {
        Object obj = getAttributes().get(key);
        if (obj != null && obj instanceof Boolean)
            return (Boolean) obj;
        return defaultValue;
    }

    /**
     * 通过key获取消息属性，value的类型为double
     *
     * @param key          属性的key值
     * @param defaultValue default value
     * @return default value if key not found
     */
    public double getDoubleAttribute(String key, double defaultValue) {
        Object obj = getAttributes().get(key);
        if (obj != null && obj instanceof Double)
            return (Double) obj;
        return defaultValue;
    }

    /**
     * 通过key获取消息属性，value的类型为long
     *
     * @param key          属性的key值
     * @param defaultValue default value
     * @return default value if key not found
     */
    public long getLongAttribute(String key, long defaultValue) {
        Object obj = getAttributes().get(key);
        if (obj != null && obj instanceof Long)
            return (Long) obj;
        return defaultValue;
    }

    /**
     * 通过key获取消息属性，value的类型为short
     *
     * @param key          属性的key值
     * @param defaultValue default value
     * @return default value if key not found
     */
    public short getShortAttribute(String key, short defaultValue) {
        Object obj = getAttributes().get(key);
        if (obj != null && obj instanceof Short)
            return (Short) obj;
        return defaultValue;
    }

    /**
     * 设置消息属性，value的类型为String
     * internal use method to set attributes
     *
     * @param key
     * @param value
     */
    public void setAttributes(String key, String value) {
        if (attributes == null)
            attributes = new Hashtable<String, Object>();
        // Hashtable throws NullPointerException on null values, so null is stored as the text
        // "null". getStringAttribute then returns "null", not the default.
        if (value == null) {
            value = "null";
        }
        attributes.put(key, value);
    }

    /**
     * 设置消息属性，value的类型为int
     * internal use method to set attributes
     *
     * @param key
     * @param value
     */
    public void setAttributes(String key, int value) {
        if (attributes == null)
            attributes = new Hashtable<String, Object>();
        // Stored as Integer, so only getIntAttribute reads it back with its value.
        attributes.put(key, Integer.valueOf(value));
    }

    /**
     * 设置消息属性，value的类型为long
     * internal use method to set attributes
     *
     * @param key
     * @param value
     */
    public void setAttributes(String key, long value) {
        if (attributes == null)
            attributes = new Hashtable<String, Object>();
        attributes.put(key, Long.valueOf(value));
    }

    /**
     * 设置消息属性，value的类型为bool
     * internal use method to set attributes
     *
     * @param key
     * @param value
     */
    public void setAttributes(String key, boolean value) {
        if (attributes == null)
            attributes = new Hashtable<String, Object>();
        attributes.put(key, Boolean.valueOf(value));
    }

    /**
     * 设置消息属性，value的类型为short
     * internal use method to set attributes
     *
     * @param key
     * @param value
     */
    public void setAttributes(String key, short value) {
        if (attributes == null)
            attributes = new Hashtable<String, Object>();
        attributes.put(key, Short.valueOf(value));
    }

    /**
     * 设置消息属性，value的类型为double
     * internal use method to set attributes
     *
     * @param key
     * @param value
     */
    public void setAttributes(String key, double value) {
        if (attributes == null)
            attributes = new Hashtable<String, Object>();
        attributes.put(key, Double.valueOf(value));
    }

    /**
     * internal use method to get SessionId
     *
     * @return
     */
    public String getSessionId() {
        return sessionId;
    }

    /**
     * set SessionId
     *
     * @param sessionId
     */
    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order here must match readFromParcel field for field. type, direct, status and
        // chatType are written by name() and must be non-null at this point.
        dest.writeLong(id);
        dest.writeLong(conversationId);
        dest.writeString(type.name());
        dest.writeString(direct.name());
        dest.writeString(status.name());
        dest.writeString(chatType.name());
        dest.writeInt(displayedFlag);
        dest.writeInt(hasBeenBurned);
        dest.writeInt(barCycle);
        dest.writeString(messageId);
        dest.writeInt(deliveryRequired);
        dest.writeInt(displayRequired);
        dest.writeLong(date);
        dest.writeParcelable(from, flags);
        dest.writeParcelable(to, flags);

        // Attributes are split into three groups. JSONObject and JSONArray values are written as
        // JSON text, and all other values go through writeMap.
        Hashtable<String, Object> otherAttributes = new Hashtable<String, Object>();

        Iterator<Map.Entry<String, Object>> it = attributes.entrySet().iterator();
        ArrayList<Pair<String, JSONObject>> jsonObjectArrayList = new ArrayList<Pair<String, JSONObject>>();
        ArrayList<Pair<String, JSONArray>> jsonArrayArrayList = new ArrayList<Pair<String, JSONArray>>();
        while (it.hasNext()) {
            Map.Entry<String, Object> item = it.next();
            if (item.getValue() == null) {
                continue;
            }
            if (item.getValue() instanceof JSONObject) {
                jsonObjectArrayList.add(Pair.create(item.getKey(), (JSONObject) item.getValue()));
            } else if (item.getValue() instanceof JSONArray) {
                jsonArrayArrayList.add(Pair.create(item.getKey(), (JSONArray) item.getValue()));
            } else {
                otherAttributes.put(item.getKey(), item.getValue());
            }
        }

        // Each JSON group is a count followed by key/text pairs. Two JSONObjects k1 and k2 give 2,
        // k1, text1, k2, text2.
        dest.writeInt(jsonObjectArrayList.size());
        for (Pair<String, JSONObject> item : jsonObjectArrayList) {
            dest.writeString(item.first);
            dest.writeString(item.second.toString());
        }

        dest.writeInt(jsonArrayArrayList.size());
        for (Pair<String, JSONArray> item : jsonArrayArrayList) {
            dest.writeString(item.first);
            dest.writeString(item.second.toString());
        }

        // The remaining values are written by Parcel.writeMap, so they must be types a Parcel can
        // write.
        dest.writeMap(otherAttributes);
    }

    public void readFromParcel(Parcel parcel) {
        id = parcel.readLong();
        conversationId = parcel.readLong();
        type = Type.valueOf(parcel.readString());
        direct = Direction.valueOf(parcel.readString());
        status = Status.valueOf(parcel.readString());
        chatType = ChatType.valueOf(parcel.readString());
        displayedFlag = parcel.readInt();
        hasBeenBurned = parcel.readInt();
        barCycle = parcel.readInt();
        messageId = parcel.readString();
        deliveryRequired = parcel.readInt();
        displayRequired = parcel.readInt();
        date = parcel.readLong();
        from = parcel.readParcelable(JXContact.class.getClassLoader());
        to = parcel.readParcelable(JXContact.class.getClassLoader());

        // Starts from a fresh table, so any attributes already present are replaced, not merged.
        attributes = new Hashtable<String, Object>();
        int jsonObjectSize = parcel.readInt();
        // Reads the counts and pairs in the order writeToParcel wrote them: JSONObjects first,
        // then JSONArrays, then the plain map.
        for (int i = 0; i < jsonObjectSize; i++) {
            String key = parcel.readString();
            JSONObject jsonObject = null;
            try {
                jsonObject = new JSONObject(parcel.readString());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            attributes.put(key, jsonObject);
        }

        int jsonArraySize = parcel.readInt();
        for (int i = 0; i < jsonArraySize; i++) {
            String key = parcel.readString();
            JSONArray jsonArray = null;
            try {
                jsonArray = new JSONArray(parcel.readString());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            attributes.put(key, jsonArray);
        }

        Hashtable<String, Object> otherAttributes = new Hashtable<String, Object>();
        // A null class loader is passed, so the map is read with the default loader.
        parcel.readMap(otherAttributes, null);
        attributes.putAll(otherAttributes);
    }

    /**
     * readFromParcel can be overridden, so a subclass calling this constructor would run its
     * override before its own field initializers.
     */
    protected JXMessage(Parcel in) {
        readFromParcel(in);
    }

    @SuppressWarnings("UnusedDeclaration")
    public static final Creator<JXMessage> CREATOR = new Creator<JXMessage>() {
        @Override
        public JXMessage createFromParcel(Parcel in) {
            return new JXMessage(in);
        }

        @Override
        public JXMessage[] newArray(int size) {
            return new JXMessage[size];
        }
    };

    @Override
    public int getCachedSize() throws SizeException {
        // Estimate made of fixed constants plus SizeCalculator sizes for attributes, sessionId,
        // messageId and both contacts. Subclass fields are not counted here.
        int allsize = 4 + 4 + 8 + SizeCalculator.sizeOf(attributes);
        allsize += SizeCalculator.sizeOf(sessionId);
        allsize += SizeCalculator.sizeOf(messageId);
        allsize += 44 + SizeCalculator.sizeOf(from) + SizeCalculator.sizeOf(to);
        return allsize;
    }

    @Override
    public String toString() {
        // Prints identity, routing, type and state fields. Attributes, date and the receipt flags
        // are left out.
        StringBuffer strbuff = new StringBuffer();
        strbuff.append("JXMessage{");
        strbuff.append("id:");
        strbuff.append(id);
        strbuff.append(",conversationId:");
        strbuff.append(conversationId);
        strbuff.append(",from:");
        strbuff.append(from == null ? "null" : from.getUsername());
        strbuff.append(",to:");
        strbuff.append(to == null ? "null" : to.getUsername());
        strbuff.append(",type:");
        strbuff.append(type == null ? "null" : type.name());
        strbuff.append(",direct:");
        strbuff.append(direct == null ? "null" : direct.name());
        strbuff.append(",status:");
        strbuff.append(status == null ? "null" : status.name());
        strbuff.append(",displayed:");
        strbuff.append(displayedFlag);
        strbuff.append(",chatType:");
        strbuff.append(chatType == null ? "null" : chatType.name());
        strbuff.append(",messageId:");
        strbuff.append(messageId);
        strbuff.append(",barCycle:");
        strbuff.append(barCycle);
        strbuff.append(",sessionId:");
        strbuff.append(sessionId);
        strbuff.append("}");
        return strbuff.toString();
    }

    public void deleteAttachment() {
        // Image, video and rich-text messages delete a thumbnail and then the file. Voice, file
        // and vCard messages delete only the file, and every other type does nothing.
        switch (type) {
            case IMAGE:
            case VIDEO:
            case RICHTEXT:
                deleteImage();
                break;
            case VOICE:
            case FILE:
            case VCARD:
                deleteFile();
                break;
        }
    }

    /**
     * Rich text uses its local thumbnail path, while image and video use getThumbnailUrl. The
     * thumbnail is deleted before deleteFile runs.
     */
    void deleteImage() {
        String thumbnailUrl = null;
        switch (type) {
            case IMAGE:
                thumbnailUrl = ((ImageMessage) this).getThumbnailUrl();
                break;
            case VIDEO:
                thumbnailUrl = ((VideoMessage) this).getThumbnailUrl();
                break;
            case RICHTEXT:
                thumbnailUrl = ((RichTextMessage) this).getLocalThumbnailUrl();
                break;
        }
        FileUtils.delete(thumbnailUrl);
        deleteFile();
    }

    void deleteFile() {
        // Every type routed here must be a FileMessage at runtime for this cast. A received
        // message always has its local file deleted.
        String localUrl = ((FileMessage) this).getLocalUrl();
        if (this.isReceive()) {
            FileUtils.delete(localUrl);
            return;
        }

        // A sent message loses its local file only if it is a recorded voice or video message.
        // Sent file, vCard, image and rich-text files are kept.
        switch (type) {
            case VIDEO:
                boolean isRecord = ((VideoMessage) this).isRecord();
                if (isRecord) {
                    FileUtils.delete(localUrl);
                }
                break;
            case VOICE:
                isRecord = ((VoiceMessage) this).isRecord();
                if (isRecord) {
                    FileUtils.delete(localUrl);
                }
                break;
        }
    }

    /**
     * Message type
     */
    public enum Type {
        TEXT(1),
        IMAGE(2),
        VOICE(3),
        VIDEO(4),
        LOCATION(5),
        VCARD(6),
        FILE(7),  // common file
        RICHTEXT(8),
        NOTIFICATION(9),
        VOICE_CALL(10),
        VIDEO_CALL(11),
        EVALUATION(12),
        CHATSTATE(13);

        private int value = 0;

        private Type(int value) {
            this.value = value;
        }

        public final int value() {
            return value;
        }

        /**
         * Maps the stored int code back to a Type. Unknown codes fall back to TEXT (for example 99
         * gives TEXT), unlike the other enums here, which return null.
         */
        public static Type valueOf(int value) {

            switch (value) {
                case 1:
                    return TEXT;
                case 2:
                    return IMAGE;
                case 3:
                    return VOICE;
                case 4:
                    return VIDEO;
                case 5:
                    return LOCATION;
                case 6:
                    return VCARD;
                case 7:
                    return FILE;
                case 8:
                    return RICHTEXT;
                case 9:
                    return NOTIFICATION;
                case 10:
                    return VOICE_CALL;
                case 11:
                    return VIDEO_CALL;
                case 12:
                    return EVALUATION;
                case 13:
                    return CHATSTATE;
                default:
                    //if you add a new type, please modify this.
                    return TEXT;
            }
        }
    }

    /**
     * Message direction
     */
    public enum Direction {
        RECEIVE(1),
        SEND(2),
        DRAFT(3),
        PREPARE(4);

        private int value = 0;

        private Direction(int value) {
            this.value = value;
        }

        public final int value() {
            return value;
        }

        /**
         * Unknown codes return null, so callers must handle a missing direction.
         */
        public static Direction valueOf(int value) {
            switch (value) {
                case 1:
                    return RECEIVE;
                case 2:
                    return SEND;
                case 3:
                    return DRAFT;
                case 4:
                    return PREPARE;
                default:
                    return null;
            }
        }
    }

    /**
     * Message status
     */
    public enum Status {
        SENDING(1),
        SENDED(2),
        DELIVERED(3),
        FAILED(4),
        REJECTED(5),
        DOWNLOADING(6),
        EXPIRED(7);

        private int value = 0;

        private Status(int value) {
            this.value = value;
        }

        public final int value() {
            return value;
        }

        /**
         * Codes outside 1..7 return null.
         */
        public static Status valueOf(int value) {
            switch (value) {
                case 1:
                    return SENDING;
                case 2:
                    return SENDED;
                case 3:
                    return DELIVERED;
                case 4:
                    return FAILED;
                case 5:
                    return REJECTED;
                case 6:
                    return DOWNLOADING;
                case 7:
                    return EXPIRED;
            }
            return null;
        }
    }

    /**
     * Chat type
     */
    public enum ChatType {
        SINGLE_CHAT(1),
        GROUP_CHAT(2),
        CHATROOM(3),
        CUSTOMER_SERVICE(4);

        private int value = 0;

        private ChatType(int type) {
            this.value = type;
        }

        public final int value() {
            return value;
        }

        /**
         * Codes outside 1..4 return null.
         */
        public static ChatType valueOf(int value) {
            switch (value) {
                case 1:
                    return SINGLE_CHAT;
                case 2:
                    return GROUP_CHAT;
                case 3:
                    return CHATROOM;
                case 4:
                    return CUSTOMER_SERVICE;
                default:
                    return null;
            }
        }

    }

    /**
     * 是否是mcs座席发送的消息
     * @return
     */
    public boolean isFromMcsAgent() {
        // True only when the "app" attribute is the String "mcs". A missing or non-String value
        // becomes "" and gives false.
        return "mcs".equals(getStringAttribute(JXMessageAttribute.APP_NAME.value(), ""));
    }

    /**
     * 是否是机器人回复
     * @return
     */
    public boolean fromRobot() {
        // Needs both a customer-service chat and a Boolean true robot attribute. A non-Boolean
        // value counts as false.
        if (ChatType.CUSTOMER_SERVICE.equals(this.getChatType())
                && this.getBooleanAttribute(JXMessageAttribute.ROBOT.value(), false)) {
            return true;
        }
        return false;
    }

    /**
     * 该消息是否为评价
     *
     * @return
     */
    public boolean isEvaluation() {
        return Type.EVALUATION == this.getType();
    }

    /**
     * 是否已评价
     *
     * @return
     */
    public boolean hasEvaluated() {
        // Evaluation state reuses the burned flag, so only EVALUATION messages can report being
        // evaluated.
        if (isEvaluation()) {
            return this.hasBeenBurned();
        }
        return false;
    }

    /**
     * 评价本条消息
     */
    public void setEvaluated() {
        if (!this.isEvaluation()) {
            return;
        }
        if (this.hasEvaluated()) {
            return;
        }
        // Sets the flag in memory and then writes the whole message through the DAO. Later calls
        // return early, so the write happens once.
        this.hasBeenBurned = HAS_BEEN_BURNED;
        JXEntityFactory.getInstance().getMessageDao().update(this);
    }

    /**
     * 有messageId时按messageId比较
     */
    @Override
    public boolean equals(Object o) {
        // With a messageId, two messages are equal when their ids match, whatever else differs.
        // Without one, only the same instance is equal. Other objects never are.
        if (!(o instanceof JXMessage)) {
            return false;
        }
        if (messageId != null) {
            return messageId.equals(((JXMessage) o).messageId);
        }
        return super.equals(o);
    }

    @Override
    public int hashCode() {
        // Matches equals: with a messageId, equal ids give equal hashes, and without one the
        // identity hash is used.
        return messageId != null ? messageId.hashCode() : super.hashCode();
    }

}
