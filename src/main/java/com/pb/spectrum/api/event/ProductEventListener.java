/*
 * Callback that receives a dispatched event payload as a Serializable.
 */
package com.pb.spectrum.api.event;

import java.io.Serializable;

public interface ProductEventListener 
{
    void handleEvent(Serializable event) throws Exception;
}
