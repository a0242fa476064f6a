/*
 * Fields only, no methods: cmd 1 byte, reserved 3 and length 4 make 8.
 */
package com.sytaren.supersaveuserapp;

/**
 * Head of every stream packet: command, three reserved bytes and the packet length (8 bytes).
 */
public class MobileCCTVBasePacket {
	public byte cmd = 0;
	public byte[] reserved = new byte[3];
	public int length = 0;
}
