/*
 * Holds settings persisted in a private binary file, in this order: the server IPv4 address packed
 * big-endian into an int, a long DB timestamp, an 8-byte zero-padded PIN, and an int mode. Writes
 * also append 16 zero ints. loadConfig resets the fields and then reads them in file order with
 * DataInputStream, while initConfig and saveConfig rewrite the whole file. The setters savePincode
 * and saveServerIp update fields and then save, and getServerAddress rebuilds the dotted string
 * from the packed int.
 */
package com.selvovan.cavsrs;

import android.content.Context;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;

public class CavsConfig {

	public  String	mstrServerAddress;

	public static	String CONFIG_FILE = "cavsbook.conf";
	public	int		miServerIp;
	public	long	mlDbTimeStamp;
	private	Context	mContext;
	/**
	 * The PIN field in the file is always 8 bytes; mbPincode is larger, but only its first 8 bytes
	 * are read or written.
	 */
	private static final int PINCODE_LEN = 8;
	public	byte[]	mbPincode = new byte[32];
	public	String	mstrPincode;
	public	int		mnRcMode;
	
	
	/**
	 * Static, so all instances share it; convIpAddr and saveServerIp both overwrite it.
	 */
	public	static	InetAddress		mServerAddr;

	
	public CavsConfig(Context cxt) {
		mContext = cxt;
	}

	public int loadConfig() 
	{
		// The defaults are set before reading, so a missing file leaves them in place; on a short
		// file, fields read before the failure keep the file's values.
		miServerIp 		= 0;
		mlDbTimeStamp 	= 0;
		mstrPincode		= "0000";
		mnRcMode		= 0;
		try {
    		FileInputStream instream = mContext.openFileInput(CONFIG_FILE);
    		DataInputStream in = new DataInputStream(instream);
    		this.miServerIp = in.readInt();
    		this.mlDbTimeStamp = in.readLong();
    		int	len = -1;
            for(int n = 0; n < PINCODE_LEN; n++) 
            {
                mbPincode[n] = in.readByte();
                // Records the index of the first zero byte as the PIN length; for example, bytes
                // '1','2','3','4',0,0,0,0 give len 4 and the string "1234".
                if ( (mbPincode[n] == 0) && (len < 0) )
                	len = n;
            }
            // A leading zero byte is an empty pin; no zero byte at all gives all 8 bytes.
            if (len < 0)  len = PINCODE_LEN;
            this.mnRcMode = in.readInt();
            in.close();
            mstrPincode = new String(mbPincode, 0, len);
    	}
    	catch (IOException e) {
    		e.printStackTrace();
    		// Returns 0 on any read failure and 1 on success; CavsApplication uses 0 to decide
    		// whether to write a default file.
    		return(0);
    	}
		
		return(1);
	}
	
	
    private void convIpAddr() 
    {
        byte[] ipAddr = new byte[4];

        mstrServerAddress = "0.0.0.0";
        try {
            // Unpacks the int big-endian; for example, 0xC0A80001 gives 192, 168, 0, 1.
            ipAddr[0] = (byte)(miServerIp >> 24);
            ipAddr[1] = (byte)(miServerIp >> 16);
            ipAddr[2] = (byte)(miServerIp >> 8);
            ipAddr[3] = (byte)miServerIp;
            mServerAddr = InetAddress.getByAddress(ipAddr);
            // The & 0xFF masks are needed because bytes are signed: (byte)192 is -64 and would
            // otherwise print as negative.
            mstrServerAddress = String.format("%d.%d.%d.%d", ipAddr[0] & 0xFF, ipAddr[1] & 0xFF, ipAddr[2] & 0xFF, ipAddr[3] & 0xFF);
        } catch (UnknownHostException e) {
            e.printStackTrace();
        }
        
    }

	
	public void initConfig()
	{
		try {
    		FileOutputStream outstream = mContext.openFileOutput(CONFIG_FILE, Context.MODE_PRIVATE);
    		DataOutputStream out = new DataOutputStream(outstream);
    		out.writeInt(miServerIp);
    		out.writeLong(mlDbTimeStamp);
    		
    		// Writes the ASCII PIN "0000" followed by 4 zero bytes, which matches the "0000"
    		// default that loadConfig sets.
    		int	len = 4;
            for(int n = 0; n < len; n++) 
            	out.writeByte('0');
            for(int n = 0; n < PINCODE_LEN - len; n++) 
            	out.write(0);
            
            // The mode is 0, followed by 16 zero ints that loadConfig never reads.
            out.writeInt(0);
            for(int n = 0; n < 16; n++) 
            	out.writeInt(0);
            
    		out.close();
    	} catch (IOException e2) {
    		e2.printStackTrace();
    	}
    }


	
	public void saveConfig()
	{
		try {
    		FileOutputStream outstream = mContext.openFileOutput(CONFIG_FILE, Context.MODE_PRIVATE);
    		DataOutputStream out = new DataOutputStream(outstream);
    		out.writeInt(miServerIp);
    		out.writeLong(mlDbTimeStamp);
    		int len = this.mstrPincode.length();
    		// Limits the PIN to 8 bytes; "123456789" stores only "12345678". Shorter PINs are
    		// padded with zeros, which mbPincode mirrors.
    		if (len > CavsConfig.PINCODE_LEN)  len = CavsConfig.PINCODE_LEN;
    		byte[] pin = mstrPincode.getBytes();
            for(int n = 0; n < len; n++) 
            {
            	out.writeByte(pin[n]);
            	mbPincode[n] = pin[n];
            }
            for(int n = len; n < CavsConfig.PINCODE_LEN; n++) 
            {
            	out.writeByte(0);
            	mbPincode[n] = 0;
            }
            out.writeInt(mnRcMode);
            for(int n = 0; n < 16; n++) 
            	out.writeInt(0);
            out.close();
    	} catch (IOException e2) {
    		e2.printStackTrace();
    	}
	}

    public void savePincode(String strPin)
    {
    	if (strPin.length() > CavsConfig.PINCODE_LEN)
    		mstrPincode = strPin.substring(0, CavsConfig.PINCODE_LEN);
    	else
    		mstrPincode = strPin;
    	
    	saveConfig();
    }

	public String getServerAddress()
    {
    	// Rebuilds the string from miServerIp on every call, replacing any text that saveServerIp
    	// stored.
    	convIpAddr();
    	return( this.mstrServerAddress );
    }

    public void saveServerIp(String strIp)
    {
    	try {
    		// If resolving fails, mstrServerAddress already holds the new text, but miServerIp
    		// stays unchanged and nothing is saved.
    		mstrServerAddress = strIp;
    		mServerAddr = InetAddress.getByName(strIp);
    		byte[] addr = mServerAddr.getAddress();
    		
    		// The masks undo sign extension: addr[1] = (byte)168 is -88, and -88 << 16 is
    		// 0xFFA80000, which the mask turns into 0x00A80000.
    		miServerIp = ((addr[0] << 24) & 0xff000000);
    		miServerIp |= ((addr[1] << 16) & 0x00ff0000);
    		miServerIp |= ((addr[2] << 8) & 0x0000ff00);
    		miServerIp |= ((addr[3]) & 0x000000ff);
    		this.saveConfig();
		} catch (UnknownHostException e) {
			e.printStackTrace();
		}
    }

}
