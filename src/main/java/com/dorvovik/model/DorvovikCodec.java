/*
 * Applies a chained XOR stream transform to byte buffers in place, with separate counters and
 * feedback bytes for the receive and send directions. Each keystream byte is the key byte at
 * position count mod 32 plus the previous plaintext byte, so the key must hold at least 32 bytes.
 * Both sides must also start from fresh codecs with the same key and process bytes in the same
 * order.
 */
package com.dorvovik.model;

public class DorvovikCodec {

    private byte[] mKey;
    private int mBytesReceived;
    private byte mLastByteReceived;
    private int mBytesSent;
    private byte mLastByteSent;

    public DorvovikCodec(byte[] key) {
        mKey = key;
        mBytesReceived = 0;
        mLastByteReceived = 0;
        mBytesSent = 0;
        mLastByteSent = 0;
    }

    public void decryptData(byte[] src, int len) {
        int c;
        for (int i=0; i < len; i++) {
            c = mBytesReceived & 0x1F;
            mLastByteReceived = (byte) ((mKey[c] + mLastByteReceived) % 256);
            mLastByteReceived = (byte) (src[i] ^ mLastByteReceived);
            src[i] = mLastByteReceived;
            ++mBytesReceived;
        }
    }

    public byte decryptChar(byte src) {
        int c;
        byte res;
        c = mBytesReceived & 0x1F;
        mLastByteReceived = (byte) ((mKey[c] + mLastByteReceived) % 256);
        mLastByteReceived = (byte) (src ^ mLastByteReceived);
        res = mLastByteReceived;
        ++mBytesReceived;
        return res;
    }

    /**
     * Mirrors decryptData: feeding its output, in order, to a fresh codec's decryptData restores
     * the original bytes.
     */
    public void encryptData(byte []src, int len) {
        int c;
        for (int i=0; i < len; i++) {
            c = mBytesSent & 0x1F;
            // keystream byte depends on the previous plaintext byte
            byte keyByte = (byte) ((mKey[c] + mLastByteSent) % 256);
            mLastByteSent = src[i];
            src[i] ^= keyByte;
            ++mBytesSent;
        }
    }
}
