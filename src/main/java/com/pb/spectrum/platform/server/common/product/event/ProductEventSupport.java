/*
 * Keeps listeners keyed by event class name, turns a serializable event into a ProductEvent that
 * carries its class name and Java-serialized bytes, and delivers such a ProductEvent to the
 * listeners registered under that name. A listener only receives events dispatched after it is
 * registered. The bytes are deserialized again for each listener through that listener's class
 * loader, so each listener gets its own copy built from its own classes.
 */
package com.pb.spectrum.platform.server.common.product.event;

import com.pb.spectrum.api.event.ProductEventListener;
import com.pb.spectrum.platform.server.common.api.event.ProductEvent;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.Serializable;
import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class ProductEventSupport 
{
    /**
     * Keys are fully qualified class names, matched against ProductEvent.getClassname;
     * copy-on-write lists let dispatch iterate without the lock while registrations change.
     */
    private Map<String,Collection<ProductEventListener>> listeners;
    
    public ProductEventSupport()
    {
        this.listeners = new ConcurrentHashMap<String,Collection<ProductEventListener>>();
    }
    
    public synchronized void registerListener(Class<? extends Serializable> eventClass, ProductEventListener listener)
    {
        // The list is created on first registration; duplicates are kept, so a listener registered
        // twice is called twice per event.
        Collection<ProductEventListener> eventListeners = this.listeners.computeIfAbsent(eventClass.getName(),k -> new CopyOnWriteArrayList<ProductEventListener>());
        eventListeners.add(listener);
    }
    
    public synchronized void unregisterListener(Class<? extends Serializable> eventClass, ProductEventListener listener)
    {
        // An unknown class or listener is ignored, and an emptied list stays in the map.
        Collection<ProductEventListener> eventListeners = this.listeners.get(eventClass.getName());
        if(eventListeners != null)
        {
            eventListeners.remove(listener);
        }
    }

    public ProductEvent newProductEvent(Serializable event) throws IOException 
    {
        // A null event yields null rather than an exception.
        ProductEvent productEvent = null;
        if(event != null) 
        {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            ObjectOutputStream output = new ObjectOutputStream(baos);
            
            output.writeObject(event);
            
            productEvent = new ProductEvent();
            productEvent.setClassname(event.getClass().getName());
            productEvent.setBytes(baos.toByteArray());
        }

        return productEvent;
    }

    public void dispatch(ProductEvent productEvent) throws Exception
    {
        String classname = productEvent.getClassname();
        // A class name with no listeners is dropped without error.
        Collection<ProductEventListener> eventListeners = this.listeners.get(classname);
        if(eventListeners != null) {
            for(ProductEventListener listener : eventListeners) {
                // deserialize the event with the listener's class loader so its classes resolve
                ClassLoader currentContextCL = Thread.currentThread().getContextClassLoader();
                Thread.currentThread().setContextClassLoader(listener.getClass().getClassLoader());
                try(ObjectInputStream input = new ClassLoaderAwareObjectInputStream(listener.getClass().getClassLoader(), new ByteArrayInputStream(productEvent.getBytes()))) {
                    listener.handleEvent((Serializable) input.readObject());
                } finally {
                    Thread.currentThread().setContextClassLoader(currentContextCL);
                }
            }
        }
    }
    
    private static class ClassLoaderAwareObjectInputStream extends ObjectInputStream {
        private ClassLoader cl;
        
        ClassLoaderAwareObjectInputStream(ClassLoader cl, InputStream in) throws IOException {
            super(in);
            this.cl = cl;
        }
        
        @Override
        protected Class<?> resolveClass(ObjectStreamClass desc) throws ClassNotFoundException  {
            // Passing false loads the class without initializing it.
            return Class.forName(desc.getName(), false, cl);
        }
    }
}
