// Stand-in for Minecraft's net.minecraft.network.FriendlyByteBuf: a growable byte buffer with separate read and write ends.
package net.minecraft.network;

import java.util.Arrays;

public class FriendlyByteBuf {
    private byte[] bytes = new byte[64];
    private int reader;
    private int writer;

    public FriendlyByteBuf() {
    }

    /** A buffer whose readable bytes are the given ones (what arrived over a connection). */
    public FriendlyByteBuf(byte[] readable) {
        bytes = readable.length == 0 ? new byte[64] : readable.clone();
        writer = readable.length;
    }

    /** The bytes not read yet, as they travel over a connection. */
    public byte[] toByteArray() { return Arrays.copyOfRange(bytes, reader, writer); }

    public boolean isReadable() { return reader < writer; }

    public FriendlyByteBuf writeBoolean(boolean value) { return writeByte(value ? 1 : 0); }

    public boolean readBoolean() { return readByte() != 0; }

    public FriendlyByteBuf writeByte(int value) {
        if (writer == bytes.length) bytes = Arrays.copyOf(bytes, bytes.length * 2);
        bytes[writer++] = (byte) value;
        return this;
    }

    public byte readByte() {
        if (reader >= writer) throw new IndexOutOfBoundsException("No more bytes to read");
        return bytes[reader++];
    }

    /** writeByteArray(array): a var-int length, then the bytes. */
    public FriendlyByteBuf m_130087_(byte[] array) {
        int length = array.length;
        while ((length & ~0x7F) != 0) {
            writeByte((length & 0x7F) | 0x80);
            length >>>= 7;
        }
        writeByte(length);
        for (byte b : array) writeByte(b);
        return this;
    }

    /** readByteArray(maxLength) */
    public byte[] m_130101_(int maxLength) {
        int length = 0;
        for (int shift = 0; ; shift += 7) {
            byte b = readByte();
            length |= (b & 0x7F) << shift;
            if ((b & 0x80) == 0) break;
            if (shift > 28) throw new IllegalArgumentException("VarInt too big");
        }
        if (length > maxLength) throw new IllegalArgumentException("ByteArray with size " + length + " is bigger than allowed " + maxLength);
        byte[] array = new byte[length];
        for (int i = 0; i < length; i++) array[i] = readByte();
        return array;
    }
}
