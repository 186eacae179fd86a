/*
 * Gives each log kind a byte code sent in header byte 1, whose high bit carries the fall flag.
 */
package com.qq.opensns.datacollector;

public enum LogType {
	LT_NORMAL((byte) 0), LT_MOD((byte) 1), LT_BASE((byte) 2), LT_MONITOR(
			(byte) 3), LT_SECDATA((byte) 4);

	private byte type;

	private LogType(byte obtype) {
		this.type = obtype;
	}

	public byte getType() {
		return type;
	}

}
