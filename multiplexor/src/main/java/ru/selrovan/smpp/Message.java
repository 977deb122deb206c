package ru.selrovan.smpp;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import com.mimedex.smpp.GSM7CharSet;

/**
 * A submit_sm or deliver_sm. Its text goes in short_message (setMessageString) or, when longer
 * than that holds, in the message_payload TLV (setMessageText).
 */
public class Message extends PDU
{
    /**
     * Tag of the message_payload TLV.
     */
    private static final short MESSAGE_PAYLOAD = 0x0424;

    private String sourceAddress = "";
    private String destinationAddress = "";
    private int dataCoding = 0;
    private byte[] shortMessage = new byte[0];
    private byte[] payload = null;

    public Message()
    {
        // Type, status and sequence number start at zero. The caller or the Multiplexor sets them
        // before sending.
        super(0, 0, 0, null);
    }

    /**
     * A received message, read from the PDU's body.
     */
    Message(com.mimedex.smpp.pdu.PDU pdu)
    {
        super(pdu.getType(), pdu.getStatus(), pdu.getSequenceNumber(), pdu.getBody());
        // Fields are read in submit_sm/deliver_sm order. Each skip must match that field's width,
        // or every later field is read from the wrong place.
        ByteBuffer body = ByteBuffer.wrap(pdu.getBody());
        getCString(body); // service_type
        body.position(body.position() + 2); // source_addr_ton, source_addr_npi
        sourceAddress = getCString(body);
        body.position(body.position() + 2); // dest_addr_ton, dest_addr_npi
        destinationAddress = getCString(body);
        body.position(body.position() + 3); // esm_class, protocol_id, priority_flag
        getCString(body); // schedule_delivery_time
        getCString(body); // validity_period
        body.position(body.position() + 2); // registered_delivery, replace_if_present_flag
        dataCoding = body.get() & 0xFF;
        body.get(); // sm_default_msg_id
        // sm_length is one unsigned byte, so short_message holds 0 to 255 bytes. Without the mask,
        // lengths above 127 would be negative.
        shortMessage = new byte[body.get() & 0xFF];
        body.get(shortMessage);
        // Each TLV is a 2-byte tag and a 2-byte length, then the value. Tags other than
        // message_payload are read and dropped. Fewer than 4 trailing bytes are ignored.
        while (body.remaining() >= 4)
        {
            short tag = body.getShort();
            byte[] value = new byte[body.getShort() & 0xFFFF];
            body.get(value);
            if (tag == MESSAGE_PAYLOAD)
            {
                payload = value;
            }
        }
    }

    public byte[] getBody()
    {
        // Fixed fields take 3+1+2+1+7+4 = 18 bytes, short_message up to 255 and the TLV header 4.
        // That leaves 43 bytes of the 320 for both addresses; beyond that, put throws
        // BufferOverflowException.
        ByteBuffer body = ByteBuffer.allocate(320 + (payload == null ? 0 : payload.length));
        // An empty C-string is just its zero byte, so each empty string field costs one byte here
        // and in the seven below.
        body.put(new byte[3]); // service_type, source_addr_ton, source_addr_npi
        putCString(body, sourceAddress);
        body.put(new byte[2]); // dest_addr_ton, dest_addr_npi
        putCString(body, destinationAddress);
        // esm_class, protocol_id, priority_flag, schedule_delivery_time, validity_period,
        // registered_delivery, replace_if_present_flag
        body.put(new byte[7]);
        // The (byte) cast keeps only the low 8 bits of the length, so short_message must stay
        // within 255 bytes.
        body.put((byte)dataCoding).put((byte)0).put((byte)shortMessage.length).put(shortMessage);
        if (payload != null)
        {
            body.putShort(MESSAGE_PAYLOAD).putShort((short)payload.length).put(payload);
        }
        // Trims the buffer to the bytes actually written.
        return Arrays.copyOf(body.array(), body.position());
    }

    public String getSourceAddress()
    {
        return sourceAddress;
    }

    public void setSourceAddress(String sourceAddress)
    {
        this.sourceAddress = sourceAddress;
    }

    public String getDestinationAddress()
    {
        return destinationAddress;
    }

    public void setDestinationAddress(String destinationAddress)
    {
        this.destinationAddress = destinationAddress;
    }

    /**
     * Puts the text in short_message.
     */
    public void setMessageString(String text)
    {
        // encode also sets dataCoding. Clearing payload keeps getMessageString from reading stale
        // text.
        shortMessage = encode(text);
        payload = null;
    }

    /**
     * Puts the text in the message_payload TLV, for text longer than short_message holds.
     */
    public void setMessageText(String text)
    {
        // short_message is emptied, because a non-null payload is read in preference to it.
        payload = encode(text);
        shortMessage = new byte[0];
    }

    /**
     * The text, from message_payload when there is one, else from short_message, decoded by
     * data_coding: 3 Latin-1, 8 UCS2, else GSM 7-bit.
     */
    public String getMessageString()
    {
        // A non-null payload wins even when it is empty.
        byte[] data = payload != null ? payload : shortMessage;
        try
        {
            switch (dataCoding)
            {
                case 3:
                    return new String(data, StandardCharsets.ISO_8859_1);
                case 8:
                    return new String(data, StandardCharsets.UTF_16BE);
                default:
                    return GSM7CharSet.decode(data);
            }
        }
        catch (UnsupportedEncodingException e)
        {
            throw new IllegalStateException(e);
        }
    }

    /**
     * GSM 7-bit (data_coding 0) where it gives the text back whole, else UCS2 (data_coding 8).
     */
    private byte[] encode(String text)
    {
        try
        {
            byte[] gsm = GSM7CharSet.encode(text);
            // Text that does not decode back to itself is sent as UCS2, so no characters are lost.
            if (GSM7CharSet.decode(gsm).equals(text))
            {
                dataCoding = 0;
                return gsm;
            }
            dataCoding = 8;
            // Characters outside the BMP become surrogate pairs of 4 bytes each.
            return text.getBytes(StandardCharsets.UTF_16BE);
        }
        catch (UnsupportedEncodingException e)
        {
            throw new IllegalStateException(e);
        }
    }

    static void putCString(ByteBuffer buffer, String value)
    {
        // Characters outside Latin-1 are written as '?'.
        buffer.put(value.getBytes(StandardCharsets.ISO_8859_1)).put((byte)0);
    }

    private static String getCString(ByteBuffer buffer)
    {
        int start = buffer.position();
        // Reads up to and past the zero terminator. With no terminator, get throws
        // BufferUnderflowException.
        while (buffer.get() != 0)
        {
        }
        // buffer.array() is indexed from the buffer's start, so the buffer must wrap a whole
        // array.
        return new String(buffer.array(), start, buffer.position() - start - 1, StandardCharsets.ISO_8859_1);
    }
}
