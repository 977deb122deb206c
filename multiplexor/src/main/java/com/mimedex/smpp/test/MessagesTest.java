/*
 * Reads a whole file into memory and prints its bytes read four ways: as big-endian UTF-16, as
 * ISO-8859-1, through GSM7CharSet.decode, and as a hex dump. It then encodes a Cyrillic string
 * with GSM7CharSet.encode and decodes it back. dumpBuffer calls dumpByte once per byte, and both
 * share one StringBuffer.
 */
package com.mimedex.smpp.test;

import com.mimedex.smpp.GSM7CharSet;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class MessagesTest
{

    public static void main(String[] args)
    {
        try
        {
            System.out.println("Привет");
            byte[] data;
            try (FileInputStream fis = new FileInputStream("c:\\Work\\temp\\4"))
            {
                // The buffer is sized from available(), which is the byte count the stream reports
                // it can read without blocking.
                int l = fis.available();
                data = new byte[l];
                fis.read(data);
            }
            System.out.println("UCS2: " + new String(data,"UTF-16BE"));
            System.out.println("LATIN1: " + new String(data,"ISO8859-1"));
            System.out.println("7BIT: " + GSM7CharSet.decode(data));
            System.out.println("Binary: " + dumpBuffer(data, 0, data.length));
            byte[] encoded =  GSM7CharSet.encode("Тестирование");
            System.out.println("Test: " + GSM7CharSet.decode(encoded));
        }
        catch (FileNotFoundException e)
        {
            e.printStackTrace();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
    }

    
	/**
	 * Builds hex for data[start] through data[start+len-1]; len*3 presizes the buffer because each
	 * byte becomes three characters. For example, bytes 0x0A and 0xFF give " 0a ff".
	 */
	protected static String dumpBuffer(byte[] data, int start, int len)
	{
		StringBuffer sb = new StringBuffer(len * 3);
		for (int i = start; i < start + len; i++)
		{
			dumpByte(sb, data[i]);
		}
		return sb.toString();
	}

	protected static void dumpByte(StringBuffer sb, byte b)
	{
		// Masking with 0xff gives the unsigned value, so byte -1 becomes "ff" rather than
		// "ffffffff"; one-digit values are padded with a zero.
		String ss = Integer.toHexString(0xff & b);
		if (ss.length() == 1)
		{
			sb.append(' ').append('0').append(ss);
		}
		else
		{
			sb.append(' ').append(ss);
		}
	}

}
