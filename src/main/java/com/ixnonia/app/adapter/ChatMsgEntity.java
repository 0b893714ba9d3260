package com.ixnonia.app.adapter;

/**
 * One chat message. isComMeg is true for a message from the other user (drawn on the left) and
 * false for the current user's own (drawn on the right). timeline is the message time, which the
 * date accessors read and write.
 */
public class ChatMsgEntity {
	public String name;
	public String realname;
	public String avatar_normal;
	public String timeline;
	public String message;
	public int from_uid;
	public int to_uid;
	public boolean isComMeg = true;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDate() {
		return timeline;
	}

	public void setDate(String date) {
		this.timeline = date;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public boolean getMsgType() {
		return isComMeg;
	}

	public void setMsgType(boolean isComMsg) {
		this.isComMeg = isComMsg;
	}
}
