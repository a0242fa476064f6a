/*
 * The 141 bytes are id 64, dateTime 17, timeZone 8, latitude 16 and longitude 16 (121 in all),
 * then eight shorts (16) and eventId (4).
 */
package com.sytaren.supersaveuserapp;

/**
 * Header of one encoded video frame (141 bytes after the base packet); the frame follows it.
 */
public class MobileCCTVVideoDataPacket {
	public byte[] id = new byte[64];
	public byte[] dateTime = new byte[17];
	public byte[] timeZone = new byte[8];
	public byte[] latitude = new byte[16];
	public byte[] longitude = new byte[16];
	public short x = 0;
	public short y = 0;
	public short width = 0;
	public short height = 0;
	public short bpp = 0;
	public short codec = 0;
	public short type = 0;
	public short frameIndex = 0;
	public int eventId = 0;
}
