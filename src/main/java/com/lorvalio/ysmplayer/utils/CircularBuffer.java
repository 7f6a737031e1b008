/*
 * Stores bytes in a fixed-size ring. Writes go in at writeIndex and reads come out at readIndex,
 * and both wrap to zero at the end of the array, while dataBufferSize counts the unread bytes. A
 * write larger than the free space is silently cut down, and a read returns at most what is
 * stored. A copy that crosses the array end is split in two.
 */
package com.lorvalio.ysmplayer.utils;

import java.nio.ByteBuffer;

public class CircularBuffer {
	private int dataLimit;
	private int readIndex;
	private int writeIndex;
	private int dataBufferSize;
	private byte[] dataBuffer;
	
	/**
	 * With a non-positive size no array is allocated and the capacity stays 0.
	 */
	public CircularBuffer(int bufferSize) {
		clear();
		if (bufferSize > 0) {
			dataLimit = bufferSize;
			dataBuffer = new byte[dataLimit];
		}
	}
	
	public void clear() {
		writeIndex = 0;
		readIndex = 0;
		dataBufferSize = 0;
	}
	
	public int getFreeSize() {
		return dataLimit - dataBufferSize;
	}
	
	public int getDataSize() {
		return dataBufferSize;
	}
	
	public int getBufferSize() {
		return dataLimit;
	}
	
	public void putData(ByteBuffer buffer, int size) {
		int spaceSize = getFreeSize();
		if (size > spaceSize) {
			size = spaceSize;
		}
		
		// Bytes left before the array end. With capacity 8, writeIndex 6 and size 4, two bytes
		// fill indexes 6–7 and two go to 0–1, leaving writeIndex at 2.
		int endSpaceSize = dataLimit - writeIndex;
		if (size > endSpaceSize) {
			buffer.get(dataBuffer, writeIndex, endSpaceSize);
			size = size - endSpaceSize;
			writeIndex = 0;
			dataBufferSize = dataBufferSize + endSpaceSize;
		}
		
		// The ByteBuffer's position advances with each get, so unlike the array overload no offset
		// is tracked.
		buffer.get(dataBuffer, writeIndex, size);
		writeIndex = writeIndex + size;
		// Wraps when a write ends exactly at the array end.
		if (writeIndex >= dataLimit) {
			writeIndex = 0;
		}
		dataBufferSize = dataBufferSize + size;
	}
	
	public void putData(byte[] data, int offset, int size) {
		int spaceSize = getFreeSize();
		if (size > spaceSize) {
			size = spaceSize;
		}
		
		int endSpaceSize = dataLimit - writeIndex;
		if (size > endSpaceSize) {
			System.arraycopy(data, offset, dataBuffer, writeIndex, endSpaceSize);
			size = size - endSpaceSize;
			writeIndex = 0;
			dataBufferSize = dataBufferSize + endSpaceSize;
			offset = offset + endSpaceSize;
		}
		
		System.arraycopy(data, offset, dataBuffer, writeIndex, size);
		writeIndex = writeIndex + size;
		if (writeIndex >= dataLimit) {
			writeIndex = 0;
		}
		dataBufferSize = dataBufferSize + size;
	}
	
	/**
	 * Returns the count copied, the smaller of size and the stored byte count.
	 */
	public int getData(byte[] data, int offset, int size) {
		int realSize = 0;
		if (size > dataBufferSize) {
			realSize = dataBufferSize;
			size = dataBufferSize;
		} else {
			realSize = size;
		}
		
		int endDataSize = dataLimit - readIndex;
		if (size > endDataSize) {
			System.arraycopy(dataBuffer, readIndex, data, offset, endDataSize);
			size = size - endDataSize;
			readIndex = 0;
			dataBufferSize = dataBufferSize - endDataSize;
			offset = offset + endDataSize;
		}
		
		System.arraycopy(dataBuffer, readIndex, data, offset, size);
		readIndex = readIndex + size;
		if (readIndex >= dataLimit) {
			readIndex = 0;
		}
		dataBufferSize = dataBufferSize - size;
		
		return realSize;
	}
}
