/*
 * Converts an object tree of Integer, Long, Double, Boolean, String, Date, byte[], Character,
 * MRGSList and MRGSMap values to a tagged byte format and back. Encoding writes a length-prefixed
 * header and then the root value. Each value is a one-byte type tag, equal to an MRGSArchiveType
 * ordinal, followed by its payload, and lists and maps recurse through encodeObject. Decoding
 * walks a cursor over the same layout and checks the header before reading the root. Reads past
 * the end give zero bytes instead of failing. One instance handles one direction: the
 * archiveWithData setup for decoding, or archiveWithObject for encoding.
 */
package ru.pelraro.mrgservice;

import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.sql.Date;

@SuppressWarnings("UnusedDeclaration")
public class MRGSArchive {
    /**
     * Written without a type tag as a big-endian int length followed by UTF-8 bytes. decodeObject
     * rejects any archive whose header text differs.
     */
    public final String ARCHIVE_HEADER = "MRGSArchive AKEB 2012";

    /**
     * _bytes and _data are always reassigned together and point to the same array. _position is
     * the read cursor when decoding and the write cursor when encoding.
     */
    private byte[] _bytes;
    private int _position;
    private byte[] _data;
    private Object _object;

    /**
     * One-shot decoding of a complete archive; returns null on a header mismatch.
     */
    static public Object unarchiveObjectWithData(byte[] bytesData) {
        return archiveWithData(bytesData).decodeObject();
    }

    static public byte[] archivedDataWithRootObject(Object customObject) {
        return archiveWithObject(customObject).encodeObject();
    }

    static public MRGSArchive archiveWithData(byte[] bytesData) {
        MRGSArchive archive = new MRGSArchive();
        return archive.initWithData(bytesData);
    }

    static public MRGSArchive archiveWithObject(Object customObject) {
        MRGSArchive archive = new MRGSArchive();
        return archive.initWithObject(customObject);
    }

    public MRGSArchive() {
        _object = null;
    }

    /**
     * Starts reading at offset 0, where the header length is expected.
     */
    MRGSArchive initWithData(byte[] bytesData) {
        _object = null;
        _data = bytesData;
        _bytes = _data;
        _position = 0;
        return this;
    }

    /**
     * Starts with an empty buffer; every encode step grows it and writes at _position, which stays
     * equal to its length.
     */
    MRGSArchive initWithObject(Object customObject) {
        _data = new byte[0];
        _bytes = _data;
        _object = customObject;
        _position = 0;
        return this;
    }

    /**
     * The ordinal is the tag byte stored in archives, so reordering or inserting constants changes
     * how existing data decodes.
     */
    public enum MRGSArchiveType {
        dataTypeUndefined,
        dataTypeNSDictionary,
        dataTypeNSArray,
        dataTypeNSString,
        dataTypeNSDate,
        dataTypeNSNull,
        dataTypeTrue,
        dataTypeFalse,
        dataTypeDouble, dataTypeInt, dataTypeLong,
        dataTypeBytes,
        dataTypeCharacter
    }

    /**
     * dataTypeLong is read by decodeDouble, so a Long that was written comes back as a Double.
     * Null, undefined and unknown tags give null.
     */
    Object _decodeObjectWithType(MRGSArchiveType type) {
        Object value;
        switch (type) {
            case dataTypeLong:
            case dataTypeDouble:
                value = decodeDouble();
                break;
            case dataTypeFalse:
                value = false;
                break;
            case dataTypeTrue:
                value = true;
                break;
            case dataTypeInt:
                value = decodeInt();
                break;
            case dataTypeNSArray:
                value = _decodeArray();
                break;
            case dataTypeNSDate:
                value = _decodeDate();
                break;
            case dataTypeNSDictionary:
                value = _decodeDictionary();
                break;
            case dataTypeNSString:
                value = decodeUTF();
                break;
            case dataTypeBytes:
                value = _decodeData();
                break;
            case dataTypeCharacter:
                value = _decodeCharacter();
                break;
            default:
                return null;
        }
        MRGSLog.v("value = " + value);
        return value;
    }

    /**
     * Big-endian order: bytes 00 00 01 02 give 258. Bytes past the end read as 0.
     */
    int decodeInt() {
        byte[] bytes = new byte[4];
        bytes[0] = decodeUnsignedChar();
        bytes[1] = decodeUnsignedChar();
        bytes[2] = decodeUnsignedChar();
        bytes[3] = decodeUnsignedChar();
        return ByteBuffer.wrap(bytes).getInt();
    }

    Object _decodeObject() {
        // The tag byte indexes the enum values directly.
        MRGSArchiveType type = MRGSArchiveType.values()[decodeUnsignedChar()];
        return _decodeObjectWithType(type);
    }

    Object decodeObject() {
        String header = decodeHeader();
        if (header == null) return null;
        if (!header.equals(ARCHIVE_HEADER)) return null;
        return _decodeObject();
    }

    /**
     * Past the end it returns 0 without moving the cursor.
     */
    byte decodeUnsignedChar() {
        if (_data.length <= _position) return '\0';
        return _bytes[_position++];
    }

    /**
     * Doubles are stored least-significant byte first, so they are copied back in reverse into
     * big-endian order. For example, 1.0 is stored as 00 00 00 00 00 00 F0 3F.
     */
    double decodeDouble() {
        byte[] data = new byte[8];
        data[7] = _data.length <= _position ? (byte) 0 : _bytes[_position++];
        data[6] = _data.length <= _position ? (byte) 0 : _bytes[_position++];
        data[5] = _data.length <= _position ? (byte) 0 : _bytes[_position++];
        data[4] = _data.length <= _position ? (byte) 0 : _bytes[_position++];
        data[3] = _data.length <= _position ? (byte) 0 : _bytes[_position++];
        data[2] = _data.length <= _position ? (byte) 0 : _bytes[_position++];
        data[1] = _data.length <= _position ? (byte) 0 : _bytes[_position++];
        data[0] = _data.length <= _position ? (byte) 0 : _bytes[_position++];
        return ByteBuffer.wrap(data).getDouble();
    }

    /**
     * A zero length gives "", which cannot equal the header, so decodeObject returns null.
     */
    String decodeHeader() {
        int length = decodeInt();
        if (length == 0) return "";
        return decodeUTFBytes(length);
    }

    /**
     * A negative length is treated as an empty string, just like zero.
     */
    String decodeUTF() {
        int length = decodeInt();
        if (length <= 0) return "";
        return decodeUTFBytes(length);
    }

    String decodeUTFBytes(int length) {
        if (length == 0) return "";

        byte[] stringBytes = decodeBytes(length);
        String result = null;
        try {
            if (stringBytes != null) {
                result = new String(stringBytes, "UTF-8");
            }
        } catch (UnsupportedEncodingException e) {
            Log.e(MRGSLog.LOG_TAG, e.getMessage(), e);
        }
        return result;
    }

    /**
     * Returns null and leaves the cursor unmoved if fewer than length bytes remain, for example a
     * length of 10 with 6 bytes left.
     */
    byte[] decodeBytes(int length) {
        if (_data.length < _position + length) return null;
        byte[] subdata = new byte[length];
        System.arraycopy(_data, _position, subdata, 0, length);
        _position += length;
        return subdata;
    }

    Date _decodeDate() {
        double time = decodeDouble();
        return new Date((long) time / 1000);
    }

    /**
     * Each element carries its own type tag, so lists may mix types.
     */
    MRGSList _decodeArray() {
        int length = decodeInt();
        MRGSList array = new MRGSList();
        for (int i = 0; i < length; i++) {
            array.add(_decodeObject());
        }
        return array;
    }

    /**
     * Layout: a count of string-keyed entries, each a tagless length-prefixed key followed by a
     * tagged value. Then a count of Integer-keyed entries, each a 4-byte key followed by a tagged
     * value.
     */
    MRGSMap _decodeDictionary() {
        int lengthStringKeys = decodeInt();
        MRGSMap array = new MRGSMap();
        for (int i = 0; i < lengthStringKeys; i++) {
            String name = decodeUTF();
            // The value is read even for an empty name, so the entries after it stay in step.
            Object value = _decodeObject();
            if (name == null || name.length() == 0) continue;
            array.put(name, value);
        }
        int lengthNumericKeys = decodeInt();
        for (int i = 0; i < lengthNumericKeys; i++) {
            int k = decodeInt();
            array.put(k, _decodeObject());
        }
        return array;
    }

    /**
     * Reads one byte per element, so any missing trailing bytes become 0.
     */
    byte[] _decodeData() {
        int length = decodeInt();
        byte[] data = new byte[length];
        for (int i = 0; i < length; i++) {
            data[i] = decodeUnsignedChar();
        }
        return data;
    }

    /**
     * The mask turns a signed byte back into 0 to 255, for example -23 becomes 233 ('é').
     */
    char _decodeCharacter() {
        return (char) (decodeUnsignedChar() & 0xFF);
    }

    /**
     * ENCODE METHODS
     */

    byte[] appendBytes(byte[] byte1, byte[] byte2) {
        byte[] data = new byte[byte1.length + byte2.length];
        System.arraycopy(byte1, 0, data, 0, byte1.length);
        System.arraycopy(byte2, 0, data, byte1.length, byte2.length);
        return data;
    }

    /**
     * Appends zeros at the end. Because _position equals the old length while encoding, the new
     * space begins exactly at the cursor.
     */
    void _ensureLength(long length) {
        _data = appendBytes(_data, new byte[(int) length]);
        _bytes = _data;
    }

    void encodeUnsignedChar(byte value) {
        _ensureLength(1);
        _bytes[_position++] = value;
    }

    /**
     * Big-endian order: 258 is written as 00 00 01 02, matching decodeInt.
     */
    void encodeInt(int value) {
        _ensureLength(4);
        byte[] bytes = ByteBuffer.allocate(4).putInt(value).array();
        _bytes[_position++] = bytes[0];
        _bytes[_position++] = bytes[1];
        _bytes[_position++] = bytes[2];
        _bytes[_position++] = bytes[3];
    }

    /**
     * Written in reverse byte order, matching decodeDouble.
     */
    void encodeDouble(double value) {
        byte[] ptr = new byte[8]; // sizeof(double) = 8
        ByteBuffer.wrap(ptr).putDouble(value);

        _ensureLength(8);
        _bytes[_position++] = ptr[7];
        _bytes[_position++] = ptr[6];
        _bytes[_position++] = ptr[5];
        _bytes[_position++] = ptr[4];
        _bytes[_position++] = ptr[3];
        _bytes[_position++] = ptr[2];
        _bytes[_position++] = ptr[1];
        _bytes[_position++] = ptr[0];
    }

    /**
     * Moving the cursor to the end keeps _position equal to the buffer length for the next write.
     */
    void encodeDataObject(byte[] value) {
        _data = appendBytes(_data, value);
        _bytes = _data;
        _position = _data.length;
    }

    /**
     * The tag is omitted for the header and for dictionary keys, because their readers expect no
     * tag at those positions. A null or empty value is written as length 0 and reads back as "".
     */
    void _encodeStringWithOmitType(String value, boolean omitType) {

        if (!omitType) {
            encodeUnsignedChar((byte) MRGSArchiveType.dataTypeNSString.ordinal());
        }

        if (value == null || value.length() == 0) {
            encodeInt(0);
        } else {
            try {
                // The length is the UTF-8 byte count, not the character count, so "é" is written
                // with length 2.
                byte[] data = value.getBytes("UTF-8");
                encodeInt(data.length);
                encodeDataObject(data);
            } catch (UnsupportedEncodingException e) {
                Log.e(MRGSLog.LOG_TAG, e.getMessage(), e);
            }
        }
    }

    void _encodeDate(java.util.Date value) {
        encodeUnsignedChar((byte) MRGSArchiveType.dataTypeNSDate.ordinal());
        encodeDouble(value.getTime() * 1000L);
    }

    void _encodeArray(MRGSList value) {
        encodeUnsignedChar((byte) MRGSArchiveType.dataTypeNSArray.ordinal());
        encodeInt(value.size());
        for (Object obj : value) {
            encodeObject(obj);
        }
    }

    /**
     * Only String and Integer keys are written. A key of any other type is logged and dropped
     * together with its value.
     */
    void _encodeDictionary(MRGSMap value) {
        encodeUnsignedChar((byte) MRGSArchiveType.dataTypeNSDictionary.ordinal());
        MRGSList numericKeys = new MRGSList();
        MRGSList stringKeys = new MRGSList();

        for (Object key : value.keySet()) {
            if (key instanceof String) {
                stringKeys.add(key);
            } else if (key instanceof Integer) {
                numericKeys.add(key);
            } else {
                MRGSLog.v("Unknow Key Type!");
            }
        }

        // All string-keyed entries are written before Integer-keyed ones, the order
        // _decodeDictionary reads them in.
        encodeInt(stringKeys.size());
        for (Object key : stringKeys) {
            _encodeStringWithOmitType(key.toString(), true);
            encodeObject(value.get(key));
        }
        encodeInt(numericKeys.size());
        for (Object key : numericKeys) {
            encodeInt((Integer) key);
            encodeObject(value.get(key));
        }
    }

    void _encodeData(byte[] value) {
        encodeUnsignedChar((byte) MRGSArchiveType.dataTypeBytes.ordinal());
        encodeInt(value.length);
        for (int i = 0; i < value.length; i++) {
            encodeUnsignedChar(value[i]);
        }
    }

    /**
     * Only the low 8 bits are kept, so characters from U+0000 to U+00FF read back unchanged.
     */
    void _encodeCharacter(Character ch) {
        encodeUnsignedChar((byte) MRGSArchiveType.dataTypeCharacter.ordinal());
        _ensureLength(1);
        _bytes[_position++] = (byte) ch.charValue();
    }

    /**
     * Null is written as the null tag, which decodes back to null. A value of any unlisted type is
     * logged and writes no bytes.
     */
    void encodeObject(Object value) {
        if (value == null) {
            encodeUnsignedChar((byte) MRGSArchiveType.dataTypeNSNull.ordinal());
        } else if (value instanceof Integer) {
            encodeUnsignedChar((byte) MRGSArchiveType.dataTypeInt.ordinal());
            encodeInt((Integer) value);
        } else if (value instanceof Long) {
            encodeUnsignedChar((byte) MRGSArchiveType.dataTypeLong.ordinal());
            encodeDouble(((Long) value).doubleValue());
        } else if (value instanceof Double) {
            encodeUnsignedChar((byte) MRGSArchiveType.dataTypeDouble.ordinal());
            encodeDouble((Double) value);
        } else if (value instanceof Boolean) {
            boolean b = ((Boolean) value).booleanValue();
            if (b) {
                encodeUnsignedChar((byte) MRGSArchiveType.dataTypeTrue.ordinal());
            } else {
                encodeUnsignedChar((byte) MRGSArchiveType.dataTypeFalse.ordinal());
            }
        } else if (value instanceof String) {
            _encodeStringWithOmitType(value.toString(), false);
        } else if (value instanceof java.util.Date) {
            _encodeDate((java.util.Date) value);
        } else if (value instanceof MRGSList) {
            _encodeArray((MRGSList) value);
        } else if (value instanceof MRGSMap) {
            _encodeDictionary((MRGSMap) value);
        } else if (value instanceof byte[]) {
            _encodeData((byte[]) value);
        }else if (value instanceof Character) {
            _encodeCharacter((Character) value);
        } else {
            MRGSLog.v("encodeObject unknow type = " + value.getClass().getName());
        }
    }

    void encodeHeader() {
        _encodeStringWithOmitType(ARCHIVE_HEADER, true);
    }

    /**
     * Meant to be called once per archive. A second call appends another header and another copy
     * of the root.
     */
    byte[] encodeObject() {
        encodeHeader();
        encodeObject(_object);
        return _data;
    }
}
