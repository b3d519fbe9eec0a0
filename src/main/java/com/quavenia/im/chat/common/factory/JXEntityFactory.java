/*
 * Lazily creates the SDK's shared singletons: getInstance locks on the class, and getSession,
 * getUri and getConversationManager lock on the factory, so concurrent first calls build each
 * object once and later calls return it. The DAOs and ConnectionEventListener come back as new
 * objects on every call, so each caller has its own. MessageDao reaches the login user's name
 * through this factory's session.
 */
package com.quavenia.im.chat.common.factory;

import com.quavenia.im.chat.common.config.JXUri;
import com.quavenia.im.chat.common.dao.ConversationDao;
import com.quavenia.im.chat.common.dao.MessageDao;
import com.quavenia.im.chat.database.MyConversationDao;
import com.quavenia.im.chat.manager.ConnectionEventListener;
import com.quavenia.im.chat.manager.ConversationManager;
import com.quavenia.im.chat.manager.JXCall;
import com.quavenia.im.chat.manager.JXConversationManagerImpl;
import com.quavenia.im.chat.manager.JXSession;

/**
 * Hands out the SDK's shared objects (session, URIs, conversation manager), created on first use,
 * and its DAOs, which keep no state of their own and are made per call.
 */
public class JXEntityFactory {
    private static JXEntityFactory instance;

    private JXSession session;
    private JXUri uri;
    private ConversationManager conversationManager;

    private JXEntityFactory() {
    }

    /**
     * Locked on the class, since instance is not volatile and is read and written only here.
     */
    public static synchronized JXEntityFactory getInstance() {
        if (instance == null) {
            instance = new JXEntityFactory();
        }
        return instance;
    }

    /**
     * These three accessors share the factory's lock, so they wait on one another while any first
     * creation runs.
     */
    public synchronized JXSession getSession() {
        if (session == null) {
            session = new JXSession();
        }
        return session;
    }

    public synchronized JXUri getUri() {
        if (uri == null) {
            uri = new JXUri();
        }
        return uri;
    }

    public synchronized ConversationManager getConversationManager() {
        if (conversationManager == null) {
            conversationManager = new JXConversationManagerImpl();
        }
        return conversationManager;
    }

    public ConversationDao getConversationDao() {
        // Returns the concrete chat.database subclass behind the abstract ConversationDao type.
        return new MyConversationDao();
    }

    public MessageDao getMessageDao() {
        return new MessageDao();
    }

    /** One listener per ConnectionManager. */
    public ConnectionEventListener getConnectionListener() {
        return new ConnectionEventListener();
    }

    /** No audio/video call module is installed, so there is none. */
    public JXCall getCall() {
        return null;
    }
}
