/*
 * An ArrayList of arbitrary objects that can be persisted to a file. save serialises the list with
 * Java object serialisation, encodes the bytes with MRGS.encode using a buffer from
 * MRGSDefine.show_encript_string, and hands them to MRGSFileManager. open reverses those steps: it
 * reads, decodes, then deserialises. Elements must be Serializable for save to succeed. open
 * returns null when the read yields no data, decoding yields nothing, or deserialising throws
 * anything.
 */
package ru.pelraro.mrgservice;

import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OptionalDataException;
import java.io.StreamCorruptedException;
import java.util.ArrayList;

public class MRGSList extends ArrayList<Object> {
	/**
	 * Deserialisation succeeds only if this value matches the one recorded in the stored bytes.
	 * Changing it makes previously saved lists unreadable.
	 */
	private static final long serialVersionUID = 1L;

	public MRGSList() {
		super();
	}

	public MRGSList(int size) {
		super(size);
	}

	// open
	public static MRGSList open(String fileName) {
		MRGSList array = null;
        byte[] data = MRGSFileManager.readFile(fileName);
        boolean fail = true;
        
        if (data != null) {
        	// The same buffer must be used here as in save, or the decoded bytes will not
        	// deserialise.
        	byte[] decodeData = MRGS.decode(data, MRGSDefine.show_encript_string(MRGSDefine.ENCRIPT_BUFFER).getBytes());
        	
            if (decodeData != null) {
                ByteArrayInputStream bytein = new ByteArrayInputStream(decodeData);
                
                try {
					ObjectInputStream objectIn = new ObjectInputStream(bytein);
					// If the file holds some other type, the cast throws ClassCastException. The
					// Exception branch catches it, so open returns null.
					array = (MRGSList)objectIn.readObject();
					fail = false;
				} catch (StreamCorruptedException se) {
		            Log.e(MRGSLog.LOG_TAG, se.getMessage(), se);
				} catch (OptionalDataException oe) {
		            Log.e(MRGSLog.LOG_TAG, oe.getMessage(), oe);
				} catch (ClassNotFoundException ce) {
		            Log.e(MRGSLog.LOG_TAG, ce.getMessage(), ce);
				} catch (IOException ioe) {
		            Log.e(MRGSLog.LOG_TAG, ioe.getMessage(), ioe);
				} catch (Exception ex) {
		            Log.e(MRGSLog.LOG_TAG, ex.getMessage(), ex);
				} catch (Throwable th) {
		            Log.e(MRGSLog.LOG_TAG, th.getMessage(), th);
				}
            }

            // fail is cleared only after a successful read and cast. Every caught throwable
            // therefore ends in a null result.
            if (fail) {
            	array = null;
            }
        }
        
		return array;
	}
	
	public void save(String fileName) {
		ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
		ObjectOutputStream outStream = null;
		
        try {
        	outStream = new ObjectOutputStream(byteOut);
		} catch (IOException ioe) {
            Log.e(MRGSLog.LOG_TAG, ioe.getMessage(), ioe);
		}
        
        try {
        	if (outStream != null) {
        		// Writes the whole list, including nested elements, into the in-memory buffer.
        		outStream.writeObject(this);
        	}
        } catch (IOException ioe) {
            Log.e(MRGSLog.LOG_TAG, ioe.getMessage(), ioe);
            // A partly written list is not saved, so the file keeps its last whole copy.
            return;
        }
        
        // encrypt data
        byte[] encodeData = MRGS.encode(byteOut.toByteArray(),
        									MRGSDefine.show_encript_string(MRGSDefine.ENCRIPT_BUFFER).getBytes());
        
        // Writes the encoded form of whatever the buffer holds by this point.
        MRGSFileManager.writeFile(encodeData, fileName);
	}
}
