/*
 * Holds the client type and the server address with its control and stream ports. The ports
 * default to 9000 and 9001. Setters store values without any checks.
 */
package com.sytaren.supersaveuserapp;

public class ServerInfo
{
    /**
     * Stays 0 until setClientType is called.
     */
    private byte m_clientType = 0;

    private String m_ip = "192.168.0.154";
    private int m_controlPort = 9000;
    private int m_streamPort = 9001;

    public String ip()
    {
        return m_ip;
    }

    public byte clientType()
    {
        return m_clientType;
    }

    public void setClientType(byte clientType)
    {
        m_clientType = clientType;
    }

    public void setIp(String value)
    {
        m_ip = value;
    }

    public int controlPort()
    {
        return m_controlPort;
    }

    public void setControlPort(int value)
    {
        m_controlPort = value;
    }

    public int streamPort()
    {
        return m_streamPort;
    }

    public void setStreamPort(int value)
    {
        m_streamPort = value;
    }
}
