/*
 * The 133 bytes add up as id 64 + password 64 + sessionId 4 + clientType 1.
 */
package com.sytaren.supersaveuserapp;

/**
 * Body of the stream login packet (133 bytes), sent once before the video.
 */
public class MobileCCTVLoginPacket {
	public byte[] id = new byte[64];
	public byte[] password = new byte[64];
	public int sessionId = 0;
	public byte clientType = 0;
}
