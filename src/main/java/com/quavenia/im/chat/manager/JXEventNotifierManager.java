/*
 * Fans message events out to listeners as one process-wide singleton. Listeners are kept in a list
 * per Event inside a Hashtable, and registration, removal and delivery all synchronize on that
 * table. Each send method goes through publishMessageEvent, which queues delivery on a
 * single-thread executor. Callbacks therefore run off the caller's thread, one event at a time, in
 * the order the events were submitted.
 */
package com.quavenia.im.chat.manager;

import com.quavenia.im.callback.JXEventListner;
import com.quavenia.im.chat.common.message.JXMessage;
import com.quavenia.im.chat.manager.JXEventNotifier.Event;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class JXEventNotifierManager {

	private Hashtable<Event, List<JXEventListner>> listeners;
	private ExecutorService executor = Executors.newSingleThreadExecutor();
	
	private static JXEventNotifierManager instance;

	private JXEventNotifierManager() {
		listeners = new Hashtable<JXEventNotifier.Event, List<JXEventListner>>();
	}

	static public synchronized JXEventNotifierManager getInstance() {
		if (instance == null) {
			instance = new JXEventNotifierManager();
		}
		return instance;
	}

	/**
	 * Subscribes the listener to all six message events in one call.
	 */
	public void registerEventListener(JXEventListner listner) {
		if (listner == null) {
			return;
		} else {
			this.registerEventListener(
					listner,
					new Event[] { Event.MESSAGE_NEW,
							Event.MESSAGE_DELIVERIED, Event.MESSAGE_DISPLAYED,
							Event.MESSAGE_BURNED ,Event.MESSAGE_OFFLINE,Event.MESSAGE_PUSH});
		}
	}
	
	
	/**
	 * Returns true whenever the event key is present, even if removals have left its list empty.
	 * Listeners are read when the task runs, not at submission, so someone removed in between is
	 * not called.
	 */
	boolean publishMessageEvent(final Event event, final JXMessage message) {
		boolean published = false;
		if(containsEvent(event) ) {
			published = true;
			executor.submit(new Runnable() {
				@Override
				public void run() {
					// The lock is held during callbacks, so register and remove calls on other
					// threads wait until the delivery finishes. A copy of the list is walked, so a
					// listener may register or remove listeners from its callback.
					synchronized(listeners) {
						List<JXEventListner>  list = listeners.get(event);
						if (list != null) {
							for (JXEventListner listener : new ArrayList<JXEventListner>(list)) {
								publishMessageEvent(listener, event, message);
							}
						}
					}
				}
			});
		}
		return published;
	}

	private void publishMessageEvent(JXEventListner listener, Event event,
			JXMessage message) {
		if (listener != null) {
			// Each listener gets its own notifier object, while the JXMessage itself is shared by
			// all of them.
			JXEventNotifier notifier = new JXEventNotifier();
			notifier.setData(message);
			notifier.setEvent(event);
			listener.onEvent(notifier);
		}
	}

	private boolean containsEvent(Event event) {
		return listeners.containsKey(event);
	}

	public void registerEventListener(JXEventListner listner, Event[] events) {
		if (listner == null) {
			return;
		}
		if (events == null || events.length == 0) {
			return;
		}
		synchronized (listeners) {
			for (Event e : events) {
				registerEventListener(listner, e);				
			}
		}
	}

	/**
	 * Runs with the table lock already held by the public overload. The list is created on the
	 * first registration, and the contains check keeps a listener from being added twice for the
	 * same event.
	 */
	private void registerEventListener(JXEventListner listner, Event e) {
		if (e == null) {
			return;
		}
		if (!listeners.containsKey(e)) {
			List<JXEventListner> list = new ArrayList<JXEventListner>();
			list.add(listner);
			listeners.put(e, list);
		} else {
			List<JXEventListner> list=listeners.get(e);
			if(!list.contains(listner)) {
				list.add(listner);
			}
		}
	}

	public void removeEventListener(JXEventListner listner) {
		if (listner == null) {
			return;
		}
		synchronized (listeners) {
			Collection<List<JXEventListner>> lists = listeners.values();
			if (lists != null) {
				for (List<JXEventListner> list : lists) {
					removeFromList(list, listner);
				}				
			}
		}
	}

	/**
	 * Matches by identity (==) and removes only the first match; a list left empty stays in the
	 * table, so containsEvent keeps returning true for that event.
	 */
	private void removeFromList(List<JXEventListner> list, JXEventListner listner) {
		Iterator<JXEventListner> iter = list.iterator();
		while (iter.hasNext()) {
			JXEventListner registered = iter.next();
			if (registered == listner) {
				iter.remove();
				return;
			}
		}
	}

	/**
	 * Drops every registration, so tasks already queued find no list and call no one; the executor
	 * is left running.
	 */
	void onDestroy() {
		listeners.clear();
	}
	
	public void sendNewMessageEvent(JXMessage message) {
		publishMessageEvent(Event.MESSAGE_NEW, message);
	}
	
	public void sendOfflineMessageEvent(JXMessage message) {
		publishMessageEvent(Event.MESSAGE_OFFLINE, message);
	}
	
	public void sendMessageDeliveriedEvent(JXMessage message) {
		publishMessageEvent(Event.MESSAGE_DELIVERIED, message);
	}

	public void sendMessageDisplayedEvent(JXMessage message) {
		publishMessageEvent(Event.MESSAGE_DISPLAYED, message);
	}

	public void sendMessageBurnedEvent(JXMessage message) {
		publishMessageEvent(Event.MESSAGE_BURNED, message);
	}
	
	public void sendMessagePushEvent(JXMessage message) {
		publishMessageEvent(Event.MESSAGE_PUSH, message);
	}

}
