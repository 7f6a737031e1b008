/*
 * Parses received video packets in three header layouts into a caller-supplied FrameInfo, reading
 * the payload into that object's existing data array. Unpacker keeps one ByteReader and rewraps it
 * at the start of every unpack call, so all calls on one Unpacker share that reader's state. Each
 * unpack method returns the reader position after the payload, or -1 after logging the input
 * length and error for any exception. PacketBuffer pairs a direct ByteBuffer, created with one
 * byte of capacity, with its own ByteReader.
 */
package com.netease.nrtc.video2.packet;

import com.netease.nrtc.base.Trace;
import com.netease.nrtc.base.buffer.ByteReader;
import com.netease.nrtc.video2.FrameInfo;

import java.nio.ByteBuffer;

/**
 * @ClassName: VideoPacket
 */
public final class VideoPacket {

    public static final class Unpacker {

        private ByteReader reader = new ByteReader();

        /**
         * In this layout the leading int is the payload length itself, and width and height are
         * stored as ints that are narrowed to short.
         */
        public final int unpackVer0(byte[] data, int inLen, FrameInfo frameInfo) {

            try {
                reader.wrap(data);
                frameInfo.dataLen = reader.readInt();

                frameInfo.timestamp = reader.readLong();
                frameInfo.width = (short) reader.readInt();
                frameInfo.height = (short) reader.readInt();

                reader.readBytes(frameInfo.data, frameInfo.dataLen);

                return reader.position;

            } catch (Exception e) {
                Trace.error("VideoPacket_J", "unpackVer0 error, in->" + inLen + ", error->" + e.getMessage());
            }

            return -1;
        }

        /**
         * Here the leading int is the header length, so the payload length is inLen minus it. The
         * payload is read from where the fixed fields end, 24 bytes in, not from the declared
         * header length.
         */
        public final int unpackVer1(byte[] data, int inLen, FrameInfo frameInfo) {

            try {
                reader.wrap(data);

                frameInfo.dataLen = inLen - reader.readInt();

                frameInfo.timestamp = reader.readLong();
                frameInfo.width = reader.readShort();
                frameInfo.height = reader.readShort();
                frameInfo.frameType = reader.readByte();
                frameInfo.profile = reader.readByte();
                frameInfo.layer = reader.readByte();
                // Skips one byte that this layout doesn't use.
                reader.readByte();
                frameInfo.sequence = reader.readInt();

                reader.readBytes(frameInfo.data, frameInfo.dataLen);
                return reader.position;

            } catch (Exception e) {
                Trace.error("VideoPacket_J", "unpackVer1 error, in->" + inLen + ", error->" + e.getMessage());
            }

            return -1;
        }

        /**
         * Same fixed fields as version 1, but the byte after the layer carries rotation, and the
         * payload starts at the declared header length. For example, with a header length of 32
         * and an inLen of 1032, dataLen is 1000 and the payload is read starting at offset 32.
         */
        public final int unpackVer2(byte[] data, int inLen, FrameInfo frameInfo) {
            try {
                reader.wrap(data);

                int hdrLen = reader.readInt();
                frameInfo.dataLen = inLen - hdrLen;

                frameInfo.timestamp = reader.readLong();
                frameInfo.width = reader.readShort();
                frameInfo.height = reader.readShort();
                frameInfo.frameType = reader.readByte();
                frameInfo.profile = reader.readByte();
                frameInfo.layer = reader.readByte();

                // the low two bits carry the rotation
                byte rotate = (byte) (reader.readByte() & 0x03);
                int degree = 0;
                // Because of the mask, rotate is always 0 to 3, so exactly one case sets degree to
                // 0, 90, 180 or 270.
                switch (rotate) {
                    case 0:
                        degree = 0;
                        break;

                    case 1:
                        degree = 90;
                        break;

                    case 2:
                        degree = 180;
                        break;

                    case 3:
                        degree = 270;
                        break;
                }

                frameInfo.rotate = degree;
                frameInfo.sequence = reader.readInt();

                // Jumping to hdrLen skips any header bytes beyond the fixed fields read above.
                reader.position = hdrLen;
                reader.readBytes(frameInfo.data, frameInfo.dataLen);

                return reader.position;
            } catch (Exception e) {
                Trace.error("VideoPacket_J", "unpackVer2 error, in->" + inLen + ", error->" + e.getMessage());
            }

            return -1;
        }

    }

    public static final class PacketBuffer {

        public ByteBuffer buffer = ByteBuffer.allocateDirect(1);
        public ByteReader reader = new ByteReader();

        public PacketBuffer() {
        }
    }

}
