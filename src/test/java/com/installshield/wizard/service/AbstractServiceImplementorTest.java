/*
 * Checks the asynchronous operation support of AbstractServiceImplementor with a counting
 * implementor. It covers progress reporting, suspend, resume, cancel, a normal end and the error
 * for an unknown key. The static helpers are shared with AbstractServiceTest. percent and ended
 * turn ServiceException into AssertionError so they fit in the lambdas that await polls.
 */
package com.installshield.wizard.service;

import static org.junit.jupiter.api.Assertions.*;

import java.util.function.BooleanSupplier;
import org.junit.jupiter.api.Test;

class AbstractServiceImplementorTest
{
    /** An implementor whose operation counts to its number of steps, one step each 2 ms. */
    static class Counter extends AbstractServiceImplementor
    {
        public int getSystemCompatibility()
        {
            return 1;
        }

        OperationKey count(int steps)
        {
            AsynchronousOperation op = new AsynchronousOperation(this)
            {
                protected void execute() throws Exception
                {
                    // checkpoint is asked before each step and the loop ends early once it returns
                    // false. Progress for step i is i*100/steps, so 2000 steps reach 1% at step
                    // 20, and 5 steps end at 100% with status "step 5".
                    for (int i = 1; i <= steps && checkpoint(); i++)
                    {
                        Thread.sleep(2);
                        setProgress(i * 100 / steps, "step " + i);
                    }
                }
            };
            startOperation(op);
            return op.getKey();
        }
    }

    static Counter counter()
    {
        return TestServices.start(new Counter(), ".");
    }

    static void await(BooleanSupplier condition) throws InterruptedException
    {
        // Polls up to 500 times at 10 ms, about five seconds, then asserts once more so a timeout
        // fails the test.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++)
        {
            Thread.sleep(10);
        }
        assertTrue(condition.getAsBoolean());
    }

    static int percent(Counter c, OperationKey key)
    {
        try
        {
            return c.getOperationProgress(key).getPercentComplete();
        }
        catch (ServiceException e)
        {
            throw new AssertionError(e);
        }
    }

    @Test
    void operationsReportProgressSuspendResumeCancelAndEnd() throws Exception
    {
        Counter c = counter();
        // 2000 steps of at least 2 ms each take about four seconds or more, leaving time to
        // suspend, resume and cancel before the end.
        OperationKey key = c.count(2000);
        await(() -> percent(c, key) > 0);

        c.suspendOperation(key);
        assertTrue(c.isOperationSuspended(key));
        // A step already past its checkpoint can still record progress after the suspend, so the
        // test waits 50 ms before taking the baseline.
        Thread.sleep(50);
        int suspendedAt = percent(c, key);
        Thread.sleep(100);
        assertEquals(suspendedAt, percent(c, key));

        c.resumeOperation(key);
        assertFalse(c.isOperationSuspended(key));
        await(() -> percent(c, key) > suspendedAt);

        c.cancelOperation(key);
        assertTrue(c.isOperationCanceled(key));
        await(() -> ended(c, key));
        // Canceled before all 2000 steps ran, so it ends short of 100.
        assertTrue(percent(c, key) < 100);

        OperationKey done = c.count(5);
        await(() -> ended(c, done));
        assertEquals(100, percent(c, done));
        assertEquals("step 5", c.getOperationProgress(done).getStatusText());
        assertFalse(c.isOperationCanceled(done));

        ServiceException e = assertThrows(ServiceException.class, () -> c.isOperationEnded(new OperationKey()));
        // An unknown key gives 316.
        assertEquals(316, e.getCode());
    }

    static boolean ended(Counter c, OperationKey key)
    {
        try
        {
            return c.isOperationEnded(key);
        }
        catch (ServiceException e)
        {
            throw new AssertionError(e);
        }
    }
}
