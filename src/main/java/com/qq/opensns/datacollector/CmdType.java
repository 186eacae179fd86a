/*
 * Gives each request kind the one-byte command code written into byte 0 of the 16-byte request
 * header.
 */
package com.qq.opensns.datacollector;

//命令类型
public enum CmdType {
	API_REQ_GET_SEQ((byte) 0x01), API_REQ_WRITE_LOG((byte) 0x02), API_REQ_WRITE_BASE_LOG(
			(byte) 0x03), API_REQ_COMMIT((byte) 0x04), API_REQ_RESTORE(
			(byte) 0x05);

	private byte type;

	private CmdType(byte obtype) {
		this.type = obtype;
	}

	public byte getType() {
		return type;
	}
}
