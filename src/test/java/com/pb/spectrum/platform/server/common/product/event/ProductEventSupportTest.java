/*
 * Tests ProductEventSupport's wrap-and-dispatch cycle. Wrapping records the payload's class name,
 * and dispatch reaches only the listeners registered for that class. Each listener gets its own
 * rebuilt copy, and unregistering stops delivery. Listeners run with their own class loader as the
 * thread context loader, and the caller's loader is put back even when a listener throws. JUnit
 * builds a new instance per test method, so each test starts with an empty support.
 */
package com.pb.spectrum.platform.server.common.product.event;

import static org.junit.Assert.*;

import com.pb.spectrum.api.event.ProductEventListener;
import com.pb.spectrum.platform.server.common.api.event.ProductEvent;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;

public class ProductEventSupportTest
{
    /**
     * The array field checks that nested data survives the round trip with equal contents.
     */
    static class Order implements Serializable
    {
        String id = "A-17";
        String[] items = {"pen", "ink"};
    }

    private ProductEventSupport support = new ProductEventSupport();

    @Test
    public void newProductEventWrapsTheEvent() throws Exception
    {
        List<Serializable> received = new ArrayList<>();
        support.registerListener(String.class, received::add);
        ProductEvent productEvent = support.newProductEvent("hello");
        assertEquals("java.lang.String", productEvent.getClassname());
        support.dispatch(productEvent);
        assertEquals("hello", received.get(0));
        // A null payload yields null rather than a wrapper.
        assertNull(support.newProductEvent(null));
    }

    @Test
    public void dispatchGivesEachListenerOfTheClassItsOwnCopy() throws Exception
    {
        List<Serializable> first = new ArrayList<>(), second = new ArrayList<>(), other = new ArrayList<>();
        support.registerListener(Order.class, first::add);
        support.registerListener(Order.class, second::add);
        support.registerListener(String.class, other::add);
        Order order = new Order();
        support.dispatch(support.newProductEvent(order));
        // An Integer payload matches neither registered class, so no listener may receive it.
        support.dispatch(support.newProductEvent(42));
        Order copy = (Order) first.get(0);
        assertEquals("A-17", copy.id);
        assertArrayEquals(order.items, copy.items);
        assertNotSame(order, copy);
        // Two listeners of the same class must not share one instance either.
        assertNotSame(copy, second.get(0));
        assertTrue(other.isEmpty());
    }

    @Test
    public void unregisteredListenerGetsNoMoreEvents() throws Exception
    {
        List<Serializable> received = new ArrayList<>();
        // kept registers another String listener while it is being called. The size of 1 shows
        // that a listener added during a dispatch is not called by that same dispatch.
        ProductEventListener gone = event -> fail(), kept = event -> {
            received.add(event);
            support.registerListener(String.class, received::add);
        };
        support.registerListener(String.class, gone);
        support.registerListener(String.class, kept);
        support.unregisterListener(String.class, gone);
        support.dispatch(support.newProductEvent("hello"));
        assertEquals(1, received.size());
    }

    @Test
    public void dispatchRunsListenerUnderItsClassLoaderAndRestoresTheCallers() throws Exception
    {
        // The anonymous subclass gives a loader distinct from any other, so assertSame can
        // identify it.
        ClassLoader callers = new ClassLoader() {};
        Thread.currentThread().setContextClassLoader(callers);
        List<ClassLoader> seen = new ArrayList<>();
        IllegalStateException failure = new IllegalStateException();
        ProductEventListener listener = event -> {
            seen.add(Thread.currentThread().getContextClassLoader());
            throw failure;
        };
        support.registerListener(String.class, listener);
        try {
            support.dispatch(support.newProductEvent("hello"));
            fail();
        } catch(IllegalStateException e) {
            assertSame(failure, e);
        }
        // The lambda's defining loader is the loader the listener must run under.
        assertSame(listener.getClass().getClassLoader(), seen.get(0));
        // The caller's loader is restored even though the listener threw.
        assertSame(callers, Thread.currentThread().getContextClassLoader());
    }
}
