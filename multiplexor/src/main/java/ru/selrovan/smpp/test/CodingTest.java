package ru.selrovan.smpp.test;

import com.mimedex.smpp.GSM7CharSet;

import java.io.UnsupportedEncodingException;

public class CodingTest
{

    public static void main(String[] args)
    {
        // Run without arguments, this throws ArrayIndexOutOfBoundsException before anything is
        // printed.
        String str = args[0];
        try
        {
            byte[] b7 = GSM7CharSet.encode(str);
            String backstr = GSM7CharSet.decode(b7);
            System.out.println("src: " + str);
            System.out.println("dst:");
            for (int i = 0; i < b7.length; i++)
            {
                // The 0xff mask yields the unsigned value, so byte -3 prints as "fd" and 7 is
                // padded to "07".
                String h = Integer.toHexString(0xff & b7[i]);
                if (h.length() == 1)
                {
                    System.out.print("0");
                }
                System.out.print(h);
                System.out.print(' ');
                // Counting from 1, a line ends after every 16th byte, with a gap after its 8th.
                if ((i + 1) % 16 == 0)
                {
                    System.out.println("");
                }
                else if ((i + 1) % 8 == 0)
                {
                    System.out.print("  ");
                }
            }
            System.out.println();
            System.out.println("bck: " + backstr);
        }
        catch (UnsupportedEncodingException e)
        {
            e.printStackTrace();
        }
    }

}
