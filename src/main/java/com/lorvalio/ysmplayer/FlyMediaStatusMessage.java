/*
 * Carries one status event from an engine to the Handler that receives it. The engine builds it
 * with its fixed sender id, sets the type and values, and puts it in Message.obj. Fields other
 * than the sender id stay 0 or null until set, so a receiver reads 0 for a value that was never
 * set.
 */
package com.lorvalio.ysmplayer;

/**
 * Status message the engines post to their Handler: who sent it (sender id and tag), what happened
 * (message type: 1 start, 2 stop, 3 error, 4 pause, 5 resume, 6 first data, 7 header sent) and its
 * values.
 */
public class FlyMediaStatusMessage {
	/**
	 * Fixed at construction; in this document FlyAudioPlayer uses 12 and FlySoxReceiver uses 13.
	 */
	private final int senderId;
	private int senderTag = 0;
	private int messageType = 0;
	private int intValue = 0;
	private String strValue = null;

	public FlyMediaStatusMessage(int senderId) {
		this.senderId = senderId;
	}

	public int getSenderId() {
		return senderId;
	}

	public int getSenderTag() {
		return senderTag;
	}

	public void setSenderTag(int senderTag) {
		this.senderTag = senderTag;
	}

	public int getMessageType() {
		return messageType;
	}

	public void setMessageType(int messageType) {
		this.messageType = messageType;
	}

	public int getIntValue() {
		return intValue;
	}

	public void setIntValue(int intValue) {
		this.intValue = intValue;
	}

	public String getStrValue() {
		return strValue;
	}

	public void setStrValue(String strValue) {
		this.strValue = strValue;
	}

	@Override
	public String toString() {
		// Text for logs that shows every field, including a null string value.
		return "FlyMediaStatusMessage[sender=" + senderId + ", tag=" + senderTag + ", type=" + messageType
				+ ", int=" + intValue + ", str=" + strValue + "]";
	}
}
