/*
 * Plain session holder, filled by ReportActivity from launch extras.
 */
package com.sytaren.supersaveuserapp;

public class SessionInfo
{
    public String id = "";
    public String password = "";
    public int sessionId = 0;
    public byte clientType = 0;
    public int eventId = 0;

}
