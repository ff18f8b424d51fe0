/*
 * STAND-IN for IBM MQ's com.ibm.mq.MQMessage (see README): the message descriptor fields
 * that mqutils uses and a body with a read position.
 */
package com.ibm.mq;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.Arrays;

public class MQMessage
{
    public byte[] messageId = MQC.MQMI_NONE.clone();
    public byte[] correlationId = MQC.MQCI_NONE.clone();
    public String format = "        ";
    public int messageFlags = 0;
    public int messageType = 8;
    public String replyToQueueName = "";
    /** Tenths of a second; -1 is unlimited. */
    public int expiry = -1;
    public int characterSet = 1208;

    private byte[] data = new byte[0];
    private int position = 0;

    /** Writes the text at the end of the body, encoded by characterSet. */
    public void writeString(String text) throws IOException
    {
        byte[] bytes = text.getBytes(characterSet == 1208 ? "UTF-8" : "ISO-8859-1");
        byte[] grown = Arrays.copyOf(data, data.length + bytes.length);
        System.arraycopy(bytes, 0, grown, data.length, bytes.length);
        data = grown;
    }

    /** Bytes of the body not read yet. */
    public int getDataLength() throws IOException
    {
        return data.length - position;
    }

    public void readFully(byte[] buffer) throws IOException
    {
        if (buffer.length > getDataLength())
            throw new EOFException("El mensaje tiene " + getDataLength() + " bytes por leer");
        System.arraycopy(data, position, buffer, 0, buffer.length);
        position += buffer.length;
    }

    public void clearMessage() throws IOException
    {
        data = new byte[0];
        position = 0;
    }

    /** Ids travel and are kept at MQ's fixed length of 24 bytes, padded with zeros or cut. */
    static byte[] fixId(byte[] id)
    {
        return Arrays.copyOf(id == null ? new byte[0] : id, 24);
    }

    void write(DataOutputStream out) throws IOException
    {
        out.write(fixId(messageId));
        out.write(fixId(correlationId));
        out.writeUTF(format == null ? "" : format);
        out.writeInt(messageFlags);
        out.writeInt(messageType);
        out.writeUTF(replyToQueueName == null ? "" : replyToQueueName);
        out.writeInt(expiry);
        out.writeInt(characterSet);
        out.writeInt(data.length);
        out.write(data);
    }

    /** Fills this message in place with one read from the stream; the body is unread. */
    void read(DataInputStream in) throws IOException
    {
        messageId = new byte[24];
        in.readFully(messageId);
        correlationId = new byte[24];
        in.readFully(correlationId);
        format = in.readUTF();
        messageFlags = in.readInt();
        messageType = in.readInt();
        replyToQueueName = in.readUTF();
        expiry = in.readInt();
        characterSet = in.readInt();
        data = new byte[in.readInt()];
        in.readFully(data);
        position = 0;
    }
}
