/*
 * Runs group chats on two sides: the MUC rooms through the project's MultiUserChat wrapper, and
 * the REST endpoints from JXUri for what the rooms don't hold. The user's groups, each group's
 * members and each group's blacklist are kept in concurrent maps. groupChats fills lazily through
 * load(), is refetched whenever loaded turns false, and is trimmed as the user leaves, is removed
 * from, or sees a group destroyed. initialize must run on each new connection: it clears the cache
 * and hooks onDecline to MUC user stanzas. onNotice and onSubject are entry points for room
 * notices, and they update the cache before telling the group, subject and member listeners. Any
 * room call goes through muc(), which checks the login first.
 */
package com.quavenia.im.chat.manager;

import com.quavenia.im.JXErrorCode;
import com.quavenia.im.callback.GroupEventListener;
import com.quavenia.im.callback.GroupMemberEventListener;
import com.quavenia.im.callback.GroupSubjectEventListener;
import com.quavenia.im.chat.common.config.ChatConfig;
import com.quavenia.im.chat.common.config.JXUri;
import com.quavenia.im.chat.common.entity.JXGroupChat;
import com.quavenia.im.chat.common.entity.JXMember;
import com.quavenia.im.chat.common.entity.JXRestGroupChat;
import com.quavenia.im.chat.common.factory.JXEntityFactory;
import com.quavenia.im.chat.common.message.JXMessage;
import com.quavenia.im.exception.JXException;
import com.quavenia.im.util.HttpUtil;
import com.quavenia.im.util.IDGenerator;
import com.quavenia.im.util.JIDUtil;
import com.quavenia.im.util.log.JXLog;
import com.quavenia.jivesoftware.smackx.muc.MultiUserChat;
import com.quavenia.jivesoftware.smackx.muc.MultiUserChatManager;

import org.jivesoftware.smack.StanzaListener;
import org.jivesoftware.smack.filter.StanzaExtensionFilter;
import org.jivesoftware.smack.packet.Stanza;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smackx.muc.Affiliate;
import org.jivesoftware.smackx.muc.packet.MUCUser;
import org.jivesoftware.smackx.xdata.Form;
import org.json.JSONArray;
import org.json.JSONObject;
import org.jxmpp.util.XmppStringUtils;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Group chats. A group is a persistent, members-only MUC room "groupId@groupchat.&lt;domain&gt;" (the
 * project's MultiUserChat wrapper) entered as "&lt;appKey&gt;_&lt;username&gt;"; its creator owns it.
 * The REST side (JXUri) keeps what MUC does not: the user's groups, details with members, the public
 * search, joining without approval, applications, each member's nickname and message policy, quitting.
 * Members hear of changes through the room's notices (GroupChatStanzaListener: onNotice, onSubject)
 * and the inviter of a refusal through the MUC decline. The loadFromLocal getters read what the last
 * server call kept; clear() makes the next lookup of the user's groups ask the server again.
 */
public final class GroupChatManager {

    private static final String tag = "JXGroupChatManager";

    private static final GroupChatManager instance = new GroupChatManager();

    /** The user's groups by group id. */
    private final Map<String, JXGroupChat> groupChats = new ConcurrentHashMap<String, JXGroupChat>();
    /**
     * Members per group as the last details call returned them, kept even for groups the user is
     * not in.
     */
    private final Map<String, List<JXMember>> members = new ConcurrentHashMap<String, List<JXMember>>();
    /**
     * Outcasts per group, filled by fetchBlacklist and changed by the user's own bans and unbans.
     */
    private final Map<String, List<JXMember>> blacklists = new ConcurrentHashMap<String, List<JXMember>>();
    /** groupChats holds the server's list. */
    private volatile boolean loaded;
    private volatile XMPPTCPConnection connection;
    private final List<GroupEventListener> groupEventListeners = new CopyOnWriteArrayList<GroupEventListener>();
    private final List<GroupSubjectEventListener> subjectEventListeners = new CopyOnWriteArrayList<GroupSubjectEventListener>();
    private final List<GroupMemberEventListener> memberEventListeners = new CopyOnWriteArrayList<GroupMemberEventListener>();

    private GroupChatManager() {
    }

    public static GroupChatManager getInstance() {
        return instance;
    }

    /** Called for each new connection before login. */
    void initialize(XMPPTCPConnection connection) {
        this.connection = connection;
        // Cleared on each connection so a new login never sees the previous user's groups.
        clear();
        // The filter passes every stanza with a muc#user extension, invitations included;
        // onDecline keeps only declines from group rooms.
        connection.addSyncStanzaListener(new StanzaListener() {
            @Override
            public void processPacket(Stanza stanza) {
                onDecline(stanza);
            }
        }, new StanzaExtensionFilter(MUCUser.ELEMENT, MUCUser.NAMESPACE));
    }

    /** Forgets what the server said. */
    void clear() {
        loaded = false;
        groupChats.clear();
        members.clear();
        blacklists.clear();
    }

    JXGroupChat getGroupChat(String groupId) {
        // May fetch from the server first; if that fails the error is only logged, so the result
        // can be null even for a real group.
        load();
        return groupChats.get(groupId);
    }

    boolean hasGroupChat(String groupId) {
        load();
        return groupChats.containsKey(groupId);
    }

    boolean isMember(String groupId) {
        // Membership means being in the user's group list, so this can fetch that list too.
        return hasGroupChat(groupId);
    }

    void addGroupEventListener(GroupEventListener listener) {
        groupEventListeners.add(listener);
    }

    void removeGroupEventListener(GroupEventListener listener) {
        groupEventListeners.remove(listener);
    }

    void addGroupSubjectEventListener(GroupSubjectEventListener listener) {
        subjectEventListeners.add(listener);
    }

    void removeGroupSubjectEventListener(GroupSubjectEventListener listener) {
        subjectEventListeners.remove(listener);
    }

    void addMemberEventListener(GroupMemberEventListener listener) {
        memberEventListeners.add(listener);
    }

    void removeMemberEventListener(GroupMemberEventListener listener) {
        memberEventListeners.remove(listener);
    }

    String createPublicGroup(String subject, String description, List<String> invitees, boolean needApproval, boolean addToContacts, int messagePolicy) throws JXException {
        return create(true, subject, description, invitees, needApproval, addToContacts, messagePolicy);
    }

    String createPrivateGroup(String subject, String description, List<String> invitees, boolean needApproval, boolean addToContacts, int messagePolicy) throws JXException {
        return create(false, subject, description, invitees, needApproval, addToContacts, messagePolicy);
    }

    /** Creates and configures the room, gives the server the rest of the settings, then invites. */
    private String create(boolean isPublic, String subject, String description, List<String> invitees,
            boolean needApproval, boolean addToContacts, int messagePolicy) throws JXException {
        // The group id comes from the message-id generator and becomes the room's localpart.
        String groupId = IDGenerator.createMessageId();
        MultiUserChat muc = muc(groupId);
        try {
            // Creating enters the room as its owner; only then can the configuration form be
            // fetched and answered.
            muc.create(nickname());
            Form form = muc.getConfigurationForm().createAnswerForm();
            form.setAnswer("muc#roomconfig_roomname", subject);
            form.setAnswer("muc#roomconfig_roomdesc", description);
            // Persistent, so the room survives when no occupant is present.
            form.setAnswer("muc#roomconfig_persistentroom", true);
            form.setAnswer("muc#roomconfig_publicroom", isPublic);
            // Members-only, so entering needs membership, which invitations and the REST join
            // give.
            form.setAnswer("muc#roomconfig_membersonly", true);
            muc.sendConfigurationForm(form);
        } catch (Exception e) {
            throw error("create", e);
        }
        // The settings MUC has no field for go to the server, with the same group id as the room.
        rest(uri().getGroupPath(groupId), "POST", "needApproval", needApproval, "addToContacts", addToContacts,
                "messagePolicy", messagePolicy);
        // Refreshes the group and its members; the creator is among the members, so the group is
        // added to groupChats.
        fetchGroupChatDetails(groupId);
        // A null or empty invitee list sends no invitations.
        if (invitees != null && !invitees.isEmpty()) {
            inviteMembers(groupId, invitees);
        }
        return groupId;
    }

    /** Mediated invitations; the server makes the invitees members and tells them. */
    void inviteMembers(String groupId, List<String> invitees) throws JXException {
        MultiUserChat muc = muc(groupId);
        try {
            for (String invitee : invitees) {
                // The first failing invitation stops the loop; the ones before it have already
                // been sent.
                muc.invite(JIDUtil.getJidFromUsername(invitee), null);
            }
        } catch (Exception e) {
            throw error("invite", e);
        }
    }

    void acceptInvitation(String groupId) throws JXException {
        joinGroup(groupId);
    }

    /** The MUC decline goes to the inviter; the server takes the membership back. */
    void refuseInvitation(String groupId, String inviter, String reason) throws JXException {
        try {
            // The decline is sent for the room's address to the inviter's JID, with the reason as
            // given, possibly null.
            MultiUserChatManager.getInstanceFor(ConnectionManager.checkLogged(connection)).decline(muc(groupId).getRoom(), JIDUtil.getJidFromUsername(inviter), reason);
        } catch (JXException e) {
            throw e;
        } catch (Exception e) {
            throw error("refuse", e);
        }
        // Dropped locally only after the decline was sent.
        groupChats.remove(groupId);
    }

    List<JXRestGroupChat.SearchGroupChatResult> searchPublicGroups(String keyword, int start, int pageSize) throws JXException {
        String query;
        try {
            // Keyword "a b", start 0, size 10 gives "?keyword=a+b&start=0&size=10"; a null keyword
            // makes the encoder throw, which goes through error().
            query = "?keyword=" + URLEncoder.encode(keyword, "UTF-8") + "&start=" + start + "&size=" + pageSize;
        } catch (Exception e) {
            throw error("search", e);
        }
        JSONArray groups = rest(uri().getGroupSearchPath() + query, "GET").optJSONArray("groups");
        List<JXRestGroupChat.SearchGroupChatResult> found = new ArrayList<JXRestGroupChat.SearchGroupChatResult>();
        for (int i = 0; i < groups.length(); i++) {
            JSONObject g = groups.optJSONObject(i);
            // Missing fields become "" or false through the opt getters instead of throwing.
            found.add(new JXRestGroupChat.SearchGroupChatResult(g.optString("groupId"), g.optString("subject"),
                    g.optString("description"), g.optBoolean("needApproval")));
        }
        return found;
    }

    /** A non-member becomes one first (public groups without approval only), then the room is entered. */
    void joinGroup(String groupId) throws JXException {
        MultiUserChat muc = muc(groupId);
        // A non-member joins through REST first; clearing loaded makes the next lookup refetch the
        // list and find the new group.
        if (!isMember(groupId)) {
            rest(uri().getGroupJoinPath(groupId), "POST");
            loaded = false;
        }
        try {
            // An already-entered room is not entered again.
            if (!muc.isJoined()) {
                muc.join(nickname());
            }
        } catch (Exception e) {
            throw error("join", e);
        }
    }

    void applyJoin(String groupId, String reason) throws JXException {
        rest(uri().getGroupApplicationPath(groupId, null), "POST", "reason", reason);
    }

    /** The applicant becomes a member and is told as if invited. */
    void acceptApplication(String groupId, String username) throws JXException {
        // The username goes in the path, so the same endpoint serves acceptance and refusal
        // through the "accept" field.
        rest(uri().getGroupApplicationPath(groupId, username), "PUT", "accept", true);
    }

    void refuseApplication(String groupId, String username, String reason) throws JXException {
        // A null reason is left out of the body by rest.
        rest(uri().getGroupApplicationPath(groupId, username), "PUT", "accept", false, "reason", reason);
    }

    /** The owner destroys the room; the server tells every member. */
    void disband(String groupId) throws JXException {
        MultiUserChat muc = muc(groupId);
        try {
            // Destroyed with no alternate room and no reason.
            muc.destroy(null, null);
        } catch (Exception e) {
            throw error("disband", e);
        }
        groupChats.remove(groupId);
    }

    void quit(String groupId) throws JXException {
        MultiUserChat muc = muc(groupId);
        // The REST quit comes first and the group is dropped locally before leaving the room, so a
        // failed leave still leaves the user out of the group on both sides.
        rest(uri().getGroupMemberPath(groupId), "DELETE");
        groupChats.remove(groupId);
        try {
            muc.leave();
        } catch (Exception e) {
            throw error("quit", e);
        }
    }

    /** The member's membership is revoked (the server puts them out of the room). */
    void kickOut(String groupId, String username) throws JXException {
        MultiUserChat muc = muc(groupId);
        try {
            // Revoking sets the user's affiliation to none, which takes the member out of a
            // members-only room.
            muc.revokeMembership(JIDUtil.getJidFromUsername(username));
        } catch (Exception e) {
            throw error("kick", e);
        }
    }

    /** A MUC subject change, made from inside the room. */
    void setSubject(String groupId, String subject) throws JXException {
        MultiUserChat muc = muc(groupId);
        try {
            // A subject can only be changed by an occupant, so the room is entered first if
            // needed.
            if (!muc.isJoined()) {
                muc.join(nickname());
            }
            muc.changeSubject(subject);
        } catch (Exception e) {
            throw error("subject", e);
        }
    }

    void setNickname(String groupId, String nickname) throws JXException {
        rest(uri().getGroupMemberPath(groupId), "PUT", "nickname", nickname);
    }

    /** The user's own settings in the group: the nickname (when given) and the message policy. */
    void setMessagePolicy(String groupId, String nickname, int messagePolicy) throws JXException {
        // With a null nickname only the policy is sent, since rest leaves out null fields.
        rest(uri().getGroupMemberPath(groupId), "PUT", "nickname", nickname, "messagePolicy", messagePolicy);
    }

    /** The blacklist is the room's outcast list; the kept list follows the user's own changes. */
    void addToBlacklist(String groupId, String username) throws JXException {
        MultiUserChat muc = muc(groupId);
        try {
            // Banning gives the user the outcast affiliation.
            muc.banUser(JIDUtil.getJidFromUsername(username), null);
        } catch (Exception e) {
            throw error("ban", e);
        }
        // The list is copied, changed and put back, so lists handed out earlier stay as they were;
        // an already-listed user is not added twice.
        List<JXMember> list = new ArrayList<JXMember>(getCachedBlacklist(groupId));
        if (find(list, username) == null) {
            list.add(new JXMember(username, null, "outcast", 0));
        }
        blacklists.put(groupId, list);
    }

    List<JXMember> getCachedBlacklist(String groupId) throws JXException {
        List<JXMember> list = blacklists.get(groupId);
        // An unknown group gets a fresh empty list, which is not stored.
        return list == null ? new ArrayList<JXMember>() : list;
    }

    List<JXMember> fetchBlacklist(String groupId) throws JXException {
        MultiUserChat muc = muc(groupId);
        List<JXMember> list = new ArrayList<JXMember>();
        try {
            // Asks the room for its outcasts and turns each JID into a username, with role
            // "outcast" and policy 0.
            for (Affiliate outcast : muc.getOutcasts()) {
                list.add(new JXMember(JIDUtil.getUsernameFromJid(outcast.getJid()), null, "outcast", 0));
            }
        } catch (Exception e) {
            throw error("blacklist", e);
        }
        blacklists.put(groupId, list);
        return list;
    }

    void removeBlacklist(String groupId, String username) throws JXException {
        MultiUserChat muc = muc(groupId);
        try {
            // Revoking membership sets the affiliation to none, which lifts the ban without making
            // the user a member again.
            muc.revokeMembership(JIDUtil.getJidFromUsername(username));
        } catch (Exception e) {
            throw error("unban", e);
        }
        List<JXMember> list = new ArrayList<JXMember>(getCachedBlacklist(groupId));
        // When the user is not in the list, find returns null and remove(null) changes nothing.
        list.remove(find(list, username));
        blacklists.put(groupId, list);
    }

    List<JXGroupChat> getCachedGroupChats() throws JXException {
        load();
        // A copy, so callers can't change the map through it.
        return new ArrayList<JXGroupChat>(groupChats.values());
    }

    /** The user's groups from the server, kept. */
    List<JXGroupChat> fetchGroupChats() throws JXException {
        JSONArray list = rest(uri().getMyGroupsPath(), "GET").optJSONArray("groups");
        Map<String, JXGroupChat> found = new HashMap<String, JXGroupChat>();
        for (int i = 0; i < list.length(); i++) {
            JXGroupChat group = group(list.optJSONObject(i));
            found.put(group.getId(), group);
        }
        // Updated in place rather than swapped: kept {A, B} with server {B, C} first keeps {B},
        // then putAll gives {B, C}, with C and B taken from the server.
        groupChats.keySet().retainAll(found.keySet());
        groupChats.putAll(found);
        // From here on, lookups use the map until clear or a join resets the flag.
        loaded = true;
        return new ArrayList<JXGroupChat>(found.values());
    }

    /** The group with its members from the server; both kept (the group only when the user is a member). */
    JXGroupChat fetchGroupChatDetails(String groupId) throws JXException {
        // The details reply includes the members, which are kept by group id whether or not the
        // user belongs.
        JXGroupChat group = group(rest(uri().getGroupPath(groupId), "GET"));
        members.put(groupId, group.getMembers());
        // The group enters the user's list only when the user appears among its members.
        if (find(group.getMembers(), JXEntityFactory.getInstance().getSession().getCurrentUsername()) != null) {
            groupChats.put(groupId, group);
        }
        return group;
    }

    JXGroupChat getGroupChatDetails(String groupId, boolean loadFromLocal) throws JXException {
        // The local path may fetch the whole group list, but never this group's details.
        return loadFromLocal ? getGroupChat(groupId) : fetchGroupChatDetails(groupId);
    }

    List<JXMember> getCachedMembers(String groupId) throws JXException {
        List<JXMember> list = members.get(groupId);
        return list == null ? new ArrayList<JXMember>() : list;
    }

    List<JXMember> fetchMembers(String groupId) throws JXException {
        return fetchGroupChatDetails(groupId).getMembers();
    }

    JXMember getCachedMember(String groupId, String username) {
        // Null when the group's members were never fetched or the user is not among them.
        return find(members.get(groupId), username);
    }

    MultiUserChat getMultiUserChat(String groupId) {
        // The room address is the group id at the group-chat domain, e.g. "g1" becomes "g1@" +
        // groupChatDomain.
        return MultiUserChatManager.getInstanceFor(connection).getMultiUserChat(groupId + "@" + JXConfigManager.groupChatDomain);
    }

    /**
     * A notice from a group's room; kind is its ts namespace, body {"user", "actor", "nickname"} with
     * bare JIDs. An invitation of the user is joined at once when Config.isJoinGroupAutoByInvite.
     */
    public void onNotice(final String groupId, String kind, String body) {
        JSONObject json;
        try {
            // A body that is not JSON is logged with its kind and the notice is dropped.
            json = new JSONObject(body);
        } catch (Exception e) {
            JXLog.e(JXLog.Module.groupchat, tag, "notice", kind + " body=" + body, e);
            return;
        }
        String user = JIDUtil.getUsernameFromJid(json.optString("user"));
        String actor = JIDUtil.getUsernameFromJid(json.optString("actor"));
        // Tells notices about the user from notices about other members.
        boolean me = user.equals(JXEntityFactory.getInstance().getSession().getCurrentUsername());
        switch (kind) {
        // Another's invitation is a member event; the user's own invitation is joined
        // automatically or offered to the listeners, and either way the group list is refetched on
        // the next lookup.
        case "urn:xmpp:xInvite":
            if (!me) {
                for (GroupMemberEventListener l : memberEventListeners) {
                    l.onMemberInvited(groupId, user, actor);
                }
            } else if (ChatConfig.getInstance().isJoinGroupAutoByInvite()) {
                loaded = false;
                // joinGroup makes network calls, so it runs on the async service instead of in the
                // notice handler.
                JXAsyncService.getInstance().asyncExecute(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            joinGroup(groupId);
                        } catch (JXException e) {
                            JXLog.e(JXLog.Module.groupchat, tag, "autojoin", e.getMessage(), e);
                        }
                    }
                });
            } else {
                loaded = false;
                for (GroupEventListener l : groupEventListeners) {
                    l.onInvitation(groupId, actor);
                }
            }
            break;
        case "urn:xmpp:xLeave":
            for (GroupMemberEventListener l : memberEventListeners) {
                l.onMemberLeft(groupId, user);
            }
            break;
        case "urn:xmpp:xKick":
        case "urn:xmpp:xOutCast":
            // Kick and outcast are handled alike; the flag only picks which callback is used.
            boolean kick = kind.equals("urn:xmpp:xKick");
            if (me) {
                // The user was removed, so the group leaves the local list before the listeners
                // hear of it.
                groupChats.remove(groupId);
                for (GroupEventListener l : groupEventListeners) {
                    if (kick) l.onKicked(groupId, actor); else l.onBlacklisted(groupId, actor);
                }
            } else {
                for (GroupMemberEventListener l : memberEventListeners) {
                    if (kick) l.onMemberKicked(groupId, user, actor); else l.onMemberBlacklisted(groupId, user, actor);
                }
            }
            break;
        case "urn:xmpp:xDestory":
            // A destroyed group is dropped locally for every member before onDisbanded.
            groupChats.remove(groupId);
            for (GroupEventListener l : groupEventListeners) {
                l.onDisbanded(groupId);
            }
            break;
        case "urn:xmpp:xNickname":
            for (GroupMemberEventListener l : memberEventListeners) {
                l.onNicknameChanged(groupId, user, json.optString("nickname"));
            }
            break;
        default:
            // Unknown kinds are only logged and change nothing.
            JXLog.w(JXLog.Module.groupchat, tag, "notice", "unknown notice " + kind);
        }
    }

    /** A member changed the subject: kept for the group and its conversation, then told. */
    public void onSubject(String groupId, String subject, String username) {
        // Only a group already kept gets the new subject; the conversation is updated and the
        // listeners are told either way.
        JXGroupChat group = groupChats.get(groupId);
        if (group != null) {
            group.setSubject(subject);
        }
        JXEntityFactory.getInstance().getConversationManager().updateSubject(JXMessage.ChatType.GROUP_CHAT, groupId, subject);
        for (GroupSubjectEventListener l : subjectEventListeners) {
            l.onSubjectChanged(groupId, subject, username);
        }
    }

    /** A MUC decline from a group's room: someone the user invited refused. */
    private void onDecline(Stanza stanza) {
        // The filter ensures the muc#user extension is present; it is a decline only when that
        // child exists.
        MUCUser.Decline decline = MUCUser.from(stanza).getDecline();
        String room = stanza.getFrom();
        // Only declines from the group-chat domain count: from "g1@" + groupChatDomain the
        // localpart "g1" is the group id, and chatroom declines are ignored.
        if (decline == null || !JXConfigManager.groupChatDomain.equals(XmppStringUtils.parseDomain(room))) {
            return;
        }
        for (GroupEventListener l : groupEventListeners) {
            l.onInvitationDeclined(XmppStringUtils.parseLocalpart(room), JIDUtil.getUsernameFromJid(decline.getFrom()), decline.getReason());
        }
    }

    private void load() {
        // Fetches only while nothing is loaded; a failure is logged and the next call tries again.
        if (!loaded) {
            try {
                fetchGroupChats();
            } catch (JXException e) {
                JXLog.e(JXLog.Module.groupchat, tag, "load", e.getMessage(), e);
            }
        }
    }

    /** {groupId, subject, description, owner, public, needApproval, members?: [{username, nickname?, role, messagePolicy}]}. */
    private static JXGroupChat group(JSONObject g) {
        // Replies without "members" give a null member list rather than an empty one.
        JSONArray list = g.optJSONArray("members");
        List<JXMember> found = null;
        if (list != null) {
            found = new ArrayList<JXMember>();
            for (int i = 0; i < list.length(); i++) {
                JSONObject m = list.optJSONObject(i);
                // A missing nickname stays null, because the default is null rather than "", and a
                // missing policy becomes 0.
                found.add(new JXMember(m.optString("username"), m.optString("nickname", null), m.optString("role"), m.optInt("messagePolicy")));
            }
        }
        return new JXGroupChat(g.optString("groupId"), g.optString("subject"), g.optString("description"),
                g.optString("owner"), g.optBoolean("public"), g.optBoolean("needApproval"), found);
    }

    private static JXMember find(List<JXMember> list, String username) {
        if (list != null) {
            for (JXMember member : list) {
                // Exact, case-sensitive match on the username; null list or no match gives null.
                if (member.getUsername().equals(username)) {
                    return member;
                }
            }
        }
        return null;
    }

    /** A REST call as the user with the given body fields (null ones left out). */
    private static JSONObject rest(String path, String method, Object... pairs) throws JXException {
        Map<String, Object> fields = new HashMap<String, Object>();
        // Pairs run name, value: ("nickname", null, "messagePolicy", 2) gives the body
        // {"messagePolicy":2}.
        for (int i = 0; i < pairs.length; i += 2) {
            if (pairs[i + 1] != null) {
                fields.put((String) pairs[i], pairs[i + 1]);
            }
        }
        // GET sends no body; every other method sends a JSON object, "{}" when there are no
        // fields, as for a DELETE.
        String body = method.equals("GET") ? null : new JSONObject(fields).toString();
        return HttpUtil.requestJson(JXConfigManager.getInstance().getRequestUrl(path), body, method);
    }

    private static JXUri uri() {
        return JXEntityFactory.getInstance().getUri();
    }

    private static String nickname() {
        // The same app-key-prefixed nickname used for chatrooms, so the user appears the same way
        // in both kinds of room.
        return JXConfigManager.getInstance().prefixAppKey(JXEntityFactory.getInstance().getSession().getCurrentXmppUsername());
    }

    private MultiUserChat muc(String groupId) throws JXException {
        // The returned connection is not used; the call runs for its login check before the room
        // is looked up.
        ConnectionManager.checkLogged(connection);
        return getMultiUserChat(groupId);
    }

    /**
     * Logs, then returns the wrapped exception for the caller to throw, with the code from
     * parseException.
     */
    private static JXException error(String method, Exception e) {
        JXLog.e(JXLog.Module.groupchat, tag, method, e.getMessage(), e);
        return new JXException(JXErrorCode.parseException(e), e.getMessage());
    }
}
