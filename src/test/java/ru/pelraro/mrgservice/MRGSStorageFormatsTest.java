/*
 * Pins the storage formats: MRGSArchive's binary encoding of maps, lists and scalars, MRGSJson's
 * text form, MRGSMap path lookup, and the encoded files that MRGSList.save writes and
 * MRGSList.open reads. Each test builds a value, passes it through an encode and a decode, and
 * compares what comes back. This includes the cases where a value's type changes on the way, or
 * where decoding gives null.
 */
package ru.pelraro.mrgservice;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.ObjectOutputStream;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MRGSStorageFormatsTest {

    @Test
    public void archiveRoundTripsNestedMap() {
        MRGSList list = new MRGSList();
        list.add("x");
        list.add(7);
        list.add(null);
        MRGSMap inner = new MRGSMap("s", "привет");
        inner.put(3, false);
        MRGSMap root = new MRGSMap();
        // An entry with an empty string key is written but dropped when decoded, which the size
        // check below accounts for.
        root.put("", "skipped on decode");
        root.put("str", "text");
        root.put("int", 42);
        root.put("long", 1234567890123L);
        root.put("double", 2.5);
        root.put("bool", true);
        root.put("char", 'é');
        root.put("bytes", new byte[] {0, 1, (byte) 0xFF});
        root.put("list", list);
        root.put("inner", inner);
        root.put(5, "five");

        // Round trip through bytes; the cast is needed because unarchiveObjectWithData returns
        // Object.
        MRGSMap back = (MRGSMap) MRGSArchive.unarchiveObjectWithData(
                MRGSArchive.archivedDataWithRootObject(root));

        assertEquals("text", back.get("str"));
        assertEquals(42, back.get("int"));
        // A long comes back as a double, so 1234567890123L is read as 1234567890123.0, while an
        // int stays an Integer.
        assertEquals(1234567890123.0, back.get("long"));
        assertEquals(2.5, back.get("double"));
        assertEquals(true, back.get("bool"));
        assertEquals('é', back.get("char"));
        assertArrayEquals(new byte[] {0, 1, (byte) 0xFF}, (byte[]) back.get("bytes"));
        assertEquals(list, back.get("list"));
        assertEquals(inner, back.get("inner"));
        assertEquals("five", back.get(5));
        assertFalse(back.containsKey(""));
        // Eleven entries go in and ten come out, the empty key being the only loss.
        assertEquals(root.size() - 1, back.size());

        byte[] character = MRGSArchive.archivedDataWithRootObject('é');
        // Cutting the last byte from an archived character makes it decode to the character '\0'
        // instead of failing.
        assertEquals('\0', MRGSArchive.unarchiveObjectWithData(Arrays.copyOf(character, character.length - 1)));
    }

    @Test
    public void archiveWithOtherHeaderDecodesToNull() {
        byte[] data = MRGSArchive.archivedDataWithRootObject("value");
        data[4] = 'X'; // first header character, after the 4-byte length
        assertNull(MRGSArchive.unarchiveObjectWithData(data));
    }

    @Test
    public void jsonRoundTripsMapAndList() throws Exception {
        MRGSList list = new MRGSList();
        list.add("a");
        list.add(new MRGSMap("k", 1));
        MRGSMap map = new MRGSMap();
        map.put("n", 3);
        map.put("d", 1.5);
        map.put("b", true);
        map.put("list", list);
        map.put("map", new MRGSMap("deep", "v"));

        // Both the map and the list survive a write to JSON text and a read back, nested values
        // included.
        assertEquals(map, MRGSJson.mapWithString(MRGSJson.stringWithMap(map)));
        assertEquals(list, MRGSJson.listWithString(MRGSJson.stringWithList(list)));

        // toJSON gives org.json objects, so an MRGSMap nested in a list becomes a JSONObject that
        // can be read by index.
        JSONArray json = ((JSONObject) MRGSJson.toJSON(map)).getJSONArray("list");
        assertEquals(1, json.getJSONObject(1).getInt("k"));
    }

    @Test
    public void jsonNullBecomesJavaNullAndMalformedGivesNull() {
        // JSON null becomes a key or slot holding Java null, not a missing key or a shorter list.
        MRGSMap map = MRGSJson.mapWithString("{\"a\":null,\"l\":[null,1]}");
        assertTrue(map.containsKey("a"));
        assertNull(map.get("a"));
        MRGSList l = (MRGSList) map.get("l");
        assertNull(l.get(0));
        assertEquals(1, l.get(1));

        // Cut-off JSON gives null from both readers rather than an exception.
        assertNull(MRGSJson.mapWithString("{\"a\":"));
        assertNull(MRGSJson.listWithString("[1,"));
    }

    @Test
    public void mapPathWalkAndDefault() {
        MRGSMap map = new MRGSMap();
        map.put("one", new MRGSMap("two", new MRGSMap("three", "value")));
        map.put("num", 5);
        map.put("nothing", null);

        assertEquals("value", map.getFromPath("one", "two", "three"));
        // A walk stops at the first value that isn't a map and returns it: num is 5, so the extra
        // "two" step still gives 5, while a missing middle key gives null.
        assertEquals(5, map.getFromPath("num", "two"));
        assertNull(map.getFromPath("one", "missing", "three"));
        // The default is used when the stored value is null, even though the key exists.
        assertEquals("dflt", map.get("nothing", "dflt"));
    }

    @Test
    public void listSavesAndOpensEncodedFile() {
        String path = MRGSFileManager.getWritableAppPath() + "list.bin";
        MRGSList list = new MRGSList();
        list.add("first");
        list.add(2);
        list.add(new MRGSMap("k", "v"));

        list.save(path);

        byte[] raw = MRGSFileManager.readFile(path);
        // 0xAC 0xED opens every Java serialization stream, so a file starting with them would hold
        // the list unencoded.
        assertFalse("stored as plain serialization", (raw[0] & 0xFF) == 0xAC && (raw[1] & 0xFF) == 0xED);
        assertEquals(list, MRGSList.open(path));
    }

    @Test
    public void openOfMissingOrOtherTypeFileGivesNull() throws Exception {
        String dir = MRGSFileManager.getWritableAppPath();
        assertNull(MRGSList.open(dir + "absent.bin"));

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(new MRGSMap("k", "v"));
        }
        String other = dir + "map.bin";
        // The map is serialized and run through MRGS.encode with the ENCRIPT_BUFFER key, so open
        // has to reject the file for holding a map rather than a list, giving null as it does for
        // a missing file.
        assertTrue(MRGSFileManager.writeFile(MRGS.encode(bytes.toByteArray(),
                MRGSDefine.show_encript_string(MRGSDefine.ENCRIPT_BUFFER).getBytes()), other));
        assertNull(MRGSList.open(other));
    }
}
