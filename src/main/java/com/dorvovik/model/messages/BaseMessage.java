package com.dorvovik.model.messages;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

/**
 * Gives a base class that should be used to dispatch access to different objects
 * to make the method will be called in accordance to the derived class
 */
public class BaseMessage {
	
	/**
	 * Message type, carried in arg1 of the Message
	 */
	private int mType;
	
	/** 
	 * Bundle object that should hold all the data required
	 * 	by the derived class
	 */
	private Bundle mData;

	/**
	 * Creates a message with an empty data bundle
	 * @param type of the message
	 */
	public BaseMessage(int type) {
		mType = type;
		mData = new Bundle();
	}
	/**
	 * Restores a message from a Message object being dispatched or sent
	 * @param msg is a corresponding Message object being dispatched or sent
	 */
	public BaseMessage(Message msg) {
		// The type is read back from arg1, where send and dispatch put it, and the bundle is taken
		// from the Message as it is.
		mType = msg.arg1;
		mData = msg.getData();
	}
	/**
	 * @return type of the concrete message
	 */
	public int getType() {
		return mType;
	}
	/**
	 * @param handler to send a message to
	 */
	public void send(Handler handler) {
		Message msg = handler.obtainMessage();
		// what carries the send time in whole seconds, cast to int; dispatch leaves what unset.
		msg.what = (int)(System.currentTimeMillis()/1000);
		msg.arg1 = mType;
		msg.setData(mData);
		handler.sendMessage(msg);
	}
	/**
	 * Explicit dispatching
	 * @param handler handler which to be called
	 */
	public void dispatch(Handler handler) {
		Message msg = handler.obtainMessage();
		msg.arg1 = mType;
		msg.setData(mData);
		// dispatchMessage runs the handler at once on the calling thread, without going through
		// the queue.
		handler.dispatchMessage(msg);
	}
	/**
	 * Will be used by decendents
	 * @return Bundle that holds data of the message
	 */
	protected Bundle getData() {
		return mData;
	}
}
