package com.installshield.beans;

import java.beans.BeanInfo;
import java.beans.IntrospectionException;
import java.beans.PropertyDescriptor;
import java.lang.reflect.Method;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.Vector;

/**
 * The <code>ObjectArrayDictionary</code> class is used to store the collection
 * of objects in the form of <code>Object[]</code> property arrays.
 */
public class ObjectArrayDictionary extends Dictionary {

	/**
	 * Entries are kept in an array of objectType and located by a linear scan that compares
	 * key-property values; the key comes from each object rather than being stored separately.
	 */
	private Class objectType;
	private PropertyDescriptor keyProperty;
	private Object[] objects;

	/**
	 * Creates an instance of <code>ObjectArrayDictionary</code> to store objects
	 * of the specified class with the specified property used as a unique key
	 * for each object.
	 * <BR>The <code>keyPropertyName</code> argument must be a readable
	 * property of the <code>objectType</code> class.
	 * @param objectType class of objects stored in this dictionary
	 * @param keyPropertyName name of property which uniquely
	 *        identifies objects of the specified <code>objectType</code> class
	 * @exception java.beans.IntrospectionException the
	 *            <code>objectType</code> class could not be introspected.
	 * @exception java.lang.IllegalArgumentException the key property is not
	 *						readable, is an indexed property, or has an invalid write method.
	 */
	public ObjectArrayDictionary(
		Class objectType,
		String keyPropertyName) throws IntrospectionException, java.lang.IllegalArgumentException {
			
		this.objectType = objectType;
		
		BeanInfo beanInfo = ISIntrospector.getBeanInfo(objectType);
		
		PropertyDescriptor[] pdu = beanInfo.getPropertyDescriptors();
		keyProperty = null;
		// Takes the first descriptor with this name that has a read method.
		for (int i = 0; keyProperty == null && i < pdu.length; i++) {
			if (pdu[i].getName().equals(keyPropertyName)) {
				Method m = pdu[i].getReadMethod();
				if (m != null) {
					if (m.getParameterTypes().length > 0)
						throw new IllegalArgumentException("keyProperty " + keyPropertyName + " is indexed");
					m = pdu[i].getWriteMethod();
					// A read-only key is allowed; in that case put checks the key against the
					// value instead of writing it.
					if (m != null && m.getParameterTypes().length != 1)
						throw new IllegalArgumentException("keyProperty " + keyPropertyName + " has invalid write method");
						
					keyProperty = pdu[i];
				}
			}
		}
		
		if (keyProperty == null)
			throw new IllegalArgumentException(keyPropertyName + " is not a readable property of " + objectType);
			
		try {
			// Starts as an empty array of the exact element type, so later Array.newInstance
			// copies keep that type.
			objects = (Object[])java.lang.reflect.Array.newInstance(objectType, 0);
		} catch (Exception e) {
			throw new IllegalArgumentException("cannot create instance of " + objectType + "[]");
		}
	}

	/**
	 * Sets the list of objects in this dictionary.
	 * @param newObjects array of objects
	 */
	public void setObjects(Object[] newObjects) { objects = newObjects; }
	
	/**
	 * Returns all items stored in this dictionary.
	 * @return array of objects
	 */
	public Object[] getObjects() { return objects; }
	
	/**
	 * Returns the object associated with the specified key.
	 * @param key key of object to be returned
	 * @return value contained in the dictionary, <code>null</code>
	 * if the key could not be found
	 */
	public Object get(Object key) {
		if (objects == null)
			return null;
			
		Object retVal = null;
		
		// The lock is the current array instance; put and remove replace that array, so callers
		// holding the old one are not excluded.
		synchronized (objects) {
			for (int i = 0; i < objects.length; i++) {
				try {
					Object keyValue = keyProperty.getReadMethod().invoke(objects[i], new String[0]);
					// An object whose key property is null throws here; the exception is caught
					// and that entry is skipped.
					if (keyValue.equals(key)) {
						retVal = objects[i];
						break;
					}
				} catch (Exception e) {
					// Read failures are printed only when the is.debug system property is set;
					// otherwise the entry is skipped silently.
					if (System.getProperty("is.debug") != null)
						e.printStackTrace();
				}
			}
		}
		return retVal;
	}

	/**
	 * Inserts or replaces the value for the specified key.
	 * @param key unique object key
	 * @param value object associated with the key
	 * @return previous value associated with the key, <code>null</code>
	 *								if the specified key did not exist in this dictionary
	 * @exception java.lang.NullPointerException if the value is
	 * 											<code>null</code>
	 */
	public Object put(Object key, Object value) {
		// After setObjects(null), put stores nothing and returns null.
		if (objects == null)
			return null;
			
		if (!objectType.isAssignableFrom(value.getClass()))
			throw new IllegalArgumentException("value must be a " + objectType);
		// With no setter, the key must already equal the value's property, since it cannot be
		// written.
		if (keyProperty.getWriteMethod() == null) {
			try {
				Object keyValue = keyProperty.getReadMethod().invoke(value, new String[0]);
				if (!keyValue.equals(key))
					throw new IllegalArgumentException("key must equal value's " + keyProperty.getName() + " property");
			} catch (Exception e) {
				throw new IllegalArgumentException("cannot confirm valid key: " + e);
			}
		}
		
		// Removes any entry under the same key first, so keys stay unique and the new value goes
		// to the end.
		Object retVal = remove(key);
			
		synchronized (objects) {
				Object[] newObjects = (Object[])java.lang.reflect.Array.newInstance(objectType, objects.length + 1);
				System.arraycopy(objects, 0, newObjects, 0, objects.length);
					
				/* put item in last slot of array */
				newObjects[objects.length] = value;
				
				if (keyProperty.getWriteMethod() != null) {
					try {
						// With a setter, the key is written into the value, making the stored
						// object report the key it was stored under.
						keyProperty.getWriteMethod().invoke(value, new Object[] { key });
					} catch (Exception e) {
						if (System.getProperty("is.debug") != null)
							e.printStackTrace();
					}
				}
				
				objects = newObjects;
		}
			
		return retVal;
	}

	/**
	 * Returns an enumeration of the values in this dictionary.
	 * @return an enumeration of the values in this dictionary
	 * @see java.util.Dictionary#keys
	 */
	public Enumeration elements() {
		Vector vector = new Vector();

		if (objects == null)
			return vector.elements();
			
		synchronized (objects) {
			for (int i = 0; i < objects.length; i++) {
				vector.addElement(objects[i]);
			}
		}
		
		return vector.elements();
	}

	/**
	 * Returns the number of elements contained in this dictionary.
	 * @return the number of elements contained in this dictionary
	 */
	public int size() {
		if (objects == null)
			return 0;
			
		return objects.length;
	}

	/**
	 * Returns an enumeration of the keys in this dictionary.
	 * @return an enumeration of the keys in this dictionary
	 * @see java.util.Dictionary#elements
	 */
	public Enumeration keys() {
		Vector vector = new Vector();

		if (objects == null)
			return vector.elements();
			
		synchronized (objects) {
			for (int i = 0; i < objects.length; i++) {
				Object keyValue = null;
				try {
					// Entries whose key cannot be read are left out, so this may return fewer
					// elements than size().
					keyValue = keyProperty.getReadMethod().invoke(objects[i], new String[0]);
					vector.addElement(keyValue);
				} catch (Exception e) {
					if (System.getProperty("is.debug") != null)
						e.printStackTrace();
				}
			}
		}
		
		return vector.elements();
	}

	/**
	 * Determines whether the dictionary is empty.
	 * @return <code>true</code> if the dictionary is empty,
	 * <code>false</code> otherwise
	 */
	public boolean isEmpty() {
		if (objects == null)
			return true;
			
		return objects.length == 0;
	}

	/**
	 * Removes an item from the dictionary using the specified key.
	 * @param key unique object key
	 * @return removed item
	 */
	public Object remove(Object key) {
		if (objects == null)
			return null;
			
		Object retVal = null;
		
		synchronized (objects) {
			// Only the first match is removed; the loop stops once retVal is set. Each removal
			// copies the array into one shorter by one.
			for (int i = 0; retVal == null && i < objects.length; i++) {
				try {
					Object keyValue = keyProperty.getReadMethod().invoke(objects[i], new String[0]);
					if (keyValue.equals(key)) {
						Object[] newObjects = (Object[])java.lang.reflect.Array.newInstance(objectType, objects.length - 1);
						
						retVal = objects[i];
						
						/* copy data before matching object */
						System.arraycopy(objects, 0, newObjects, 0, i);
						
						/* copy data after matching object */
						System.arraycopy(objects, i + 1, newObjects, i, objects.length - i - 1);
					
						objects = newObjects;
					}
				} catch (Exception e) {
					if (System.getProperty("is.debug") != null)
						e.printStackTrace();
				}
			}
		}
		
		return retVal;
	}

}
