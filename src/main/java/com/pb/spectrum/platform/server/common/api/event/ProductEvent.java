/*
 * Mutable holder of a payload's fully qualified class name and a byte array; both start null, and
 * the getters return the stored references themselves.
 */
package com.pb.spectrum.platform.server.common.api.event;

public class ProductEvent 
{
    private String classname;
    private byte[] bytes;

    public String getClassname()
    {
        return classname;
    }

    public void setClassname(String classname)
    {
        this.classname = classname;
    }

    public byte[] getBytes()
    {
        return bytes;
    }

    public void setBytes(byte[] bytes)
    {
        this.bytes = bytes;
    }
}
