/*
 * Checks ObjectArrayDictionary, which keys stored beans by one bean property. With a writable key
 * property, put writes the key into the value; with a read-only one, the key must equal the
 * value's property. Property names that are missing or have only an indexed getter are refused by
 * the constructor.
 */
package com.installshield.beans;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Collections;
import java.util.List;
import org.junit.jupiter.api.Test;

class ObjectArrayDictionaryTest
{
    /**
     * A bean with a writable key property.
     */
    public static class Item
    {
        private String name;

        public String getName()
        {
            return name;
        }

        public void setName(String name)
        {
            this.name = name;
        }
    }

    /**
     * A bean with only getters, one of them indexed, so id can be read but never written.
     */
    public static class Fixed
    {
        private final String id;

        public Fixed(String id)
        {
            this.id = id;
        }

        public String getId()
        {
            return id;
        }

        public String getTag(int i)
        {
            return id;
        }
    }

    @Test
    void writableKeyIsWrittenIntoTheValue() throws Exception
    {
        ObjectArrayDictionary d = new ObjectArrayDictionary(Item.class, "name");
        Item a = new Item(), b = new Item(), a2 = new Item();
        assertNull(d.put("a", a));
        d.put("b", b);
        // Putting under "a" set the value's name property to "a".
        assertEquals("a", a.getName());
        assertSame(a, d.get("a"));
        // A repeated key returns the replaced value and keeps the size at 2.
        assertSame(a, d.put("a", a2));
        assertEquals(2, d.size());
        // The replaced key now comes after b, so replacing moves an entry to the end, and elements
        // follow the same order.
        assertEquals(List.of("b", "a"), Collections.list(d.keys()));
        assertEquals(List.of(b, a2), Collections.list(d.elements()));
        assertSame(b, d.remove("b"));
        assertNull(d.get("b"));
        assertEquals(1, d.size());
    }

    @Test
    void readOnlyKeyMustMatchAndBadKeyPropertiesAreRefused() throws Exception
    {
        ObjectArrayDictionary d = new ObjectArrayDictionary(Fixed.class, "id");
        Fixed x = new Fixed("x");
        d.put("x", x);
        assertSame(x, d.get("x"));
        // The key y differs from the read-only id z, so the put is refused and the size stays 1.
        assertThrows(IllegalArgumentException.class, () -> d.put("y", new Fixed("z")));
        assertEquals(1, d.size());

        assertThrows(IllegalArgumentException.class, () -> new ObjectArrayDictionary(Fixed.class, "missing"));
        // Only getTag(int) exists for tag, and an indexed getter does not count as a key property.
        assertThrows(IllegalArgumentException.class, () -> new ObjectArrayDictionary(Fixed.class, "tag"));
    }
}
