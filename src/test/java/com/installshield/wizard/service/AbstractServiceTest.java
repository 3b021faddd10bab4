/*
 * Checks that AbstractService forwards operation calls through its ImplementorProxy and checks the
 * type of each result. With no proxy, a call fails at once. With a proxy around a finished Counter
 * operation, its answers match the implementor's. With a proxy that returns a fixed String, the
 * progress call is rejected with a message naming the method, the expected type and the received
 * type.
 */
package com.installshield.wizard.service;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class AbstractServiceTest
{
    /** A proxy that calls the implementor's method by reflection, or returns a fixed result. */
    static ImplementorProxy proxy(Object implementor, Object fixed)
    {
        return new ImplementorProxy()
        {
            public Object invoke(String name, Class[] types, Object[] args) throws ServiceException
            {
                try
                {
                    // A non-null fixed value replaces the reflective call. Otherwise the public
                    // method is looked up by name and parameter types, and any reflective failure,
                    // including an exception thrown by the method itself, becomes a
                    // ServiceException.
                    return fixed != null ? fixed : implementor.getClass().getMethod(name, types).invoke(implementor, args);
                }
                catch (ReflectiveOperationException e)
                {
                    throw new ServiceException(e);
                }
            }

            public String getImplementorType()
            {
                return implementor.getClass().getName();
            }
        };
    }

    @Test
    void callsAreForwardedThroughTheProxyAndTheirResultTypeChecked() throws Exception
    {
        AbstractService service = new AbstractService() {};
        OperationKey unknown = new OperationKey();
        // Before any proxy is set, the call fails with 302.
        assertEquals(302, assertThrows(ServiceException.class, () -> service.isOperationEnded(unknown)).getCode());

        AbstractServiceImplementorTest.Counter impl = AbstractServiceImplementorTest.counter();
        OperationKey key = impl.count(1);
        service.setImplementorProxy(proxy(impl, null));
        // Waiting on the implementor directly keeps the checks below independent of timing.
        AbstractServiceImplementorTest.await(() -> AbstractServiceImplementorTest.ended(impl, key));
        assertTrue(service.isOperationEnded(key));
        assertEquals(100, service.getOperationProgress(key).getPercentComplete());

        service.setImplementorProxy(proxy(impl, "text"));
        ServiceException e = assertThrows(ServiceException.class, () -> service.getOperationProgress(key));
        // A String where a Progress is expected gives 308.
        assertEquals(308, e.getCode());
        assertTrue(e.getMessage().contains("getOperationProgress(com.installshield.wizard.service.OperationKey): expected "
                + "com.installshield.util.Progress but received java.lang.String"), e.getMessage());
    }
}
