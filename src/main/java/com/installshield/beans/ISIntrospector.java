package com.installshield.beans;

import java.beans.BeanInfo;
import java.beans.IntrospectionException;
import java.beans.Introspector;

/**
 * Bean introspection, handed on to the JDK's <code>Introspector</code>.
 */
public class ISIntrospector {

	/**
	 * Adds nothing of its own, so the result is whatever the JDK's Introspector returns.
	 */
	public static BeanInfo getBeanInfo(Class beanClass) throws IntrospectionException {
		return Introspector.getBeanInfo(beanClass);
	}
}
