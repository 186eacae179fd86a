/*
 * Sends log records and sequence requests to a local collector agent over TCP, with a fixed
 * 16-byte header followed by a UTF-8 payload. init builds one shared client, which also creates
 * the shared ConnectionProvider pool. getNextSeq uses its own dedicated socket, while
 * writeBaseLog, writeContinueLog and commit borrow pooled sockets. A continue log carries a
 * sequence from getNextSeq, and commit later sends that same sequence. When sending a log fails,
 * writeLog can append the record to a local file instead.
 */
package com.qq.opensns.datacollector;

import taltanor.datacollector.socketpool.ConnectionAdapter;
import taltanor.datacollector.socketpool.ConnectionProvider;

import java.io.BufferedWriter;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.net.InetSocketAddress;

public class DatacollectorClient {
	/**
	 * Shared instance, set once by init.
	 */
	private static DatacollectorClient DATACOLLECTORMANAGER = null;

	/**
	 * AppKey
	 */
	private String appName = null;
	public String getAppName() {
		return appName;
	}

	/**
	 * DatacollectorAgent的地址
	 */
	private final String ip = "127.0.0.1";
	/**
	 * DatacollectorAgent的端口
	 */
	private final int port = 20005;
	/**
	 * 使用的编码类型
	 */
	private final String encoding = "UTF-8";
	/**
	 * 错误序列
	 */
	private final long errorseq = -1;

	/**
	 * Dedicated socket used only by getNextSeq and kept apart from the pool; it is reset to null
	 * after any failure so that the next call reconnects.
	 */
	private ConnectionAdapter so = null;

	private final String baseLogname = "/data/dcagent/baselog.dat";
	private final String writeLogname = "/data/dcagent/log.dat";

	private ConnectionProvider connectionProvider;

	/**
	 * 当前客户端的版本号
	 */
	private final String version = "OpenCloud_V1.4.0_ceesdk_java_1.1.0_Build0001";

	private DatacollectorClient(String value) {
		try {

			// Each '/' in the key becomes '$', so "a/b" becomes "a$b". If
			// ConnectionProvider.newInstance throws IOException, the error is printed and
			// connectionProvider stays null.
			appName = value.replaceAll("\\/", "\\$");
			connectionProvider = ConnectionProvider.newInstance(ip, port);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private void getConnection() throws Exception {
		// On first use this opens the socket and marks it busy; afterwards it waits in 100 ms
		// steps until close has marked it free.
		if (so == null) {

			so = new ConnectionAdapter();
			so.setSoTimeout(1000);
			so.connect(new InetSocketAddress(ip, port), 2000);
			so.setBusy();
			return;
		}
		while (so == null || !so.isFree()) {
			Thread.sleep(100);
		}
		return;
	}

	/**
	 * 初始化Datacollector, 申请并建立与datacollector-agent的连接, key是上报业务的业务名, 一个app只需要执行一次
	 * SDK初始化, 接下来可以通过getNextSeq获取序列或者直接以日志的方式进行上报 * <br>
	 * <font color="#ff0000">注意:操作类型为日志的格式中'='和'&'符号需用{@link #encode(String)} 编码</font>
	 * <font color="#ff0000">
	 * 注意:key可传递目录结构(以/分级)例如哈哈/呵呵，警告:同一服务器只允许一个appkey上报，否则将产生未知错误</font>
	 * 
	 * @return
	 */
	public static DatacollectorClient init(String key) {
		// Only the first call's key is used; later calls return the same client whatever key they
		// pass.
		if (DATACOLLECTORMANAGER == null) {
			synchronized (DatacollectorClient.class) {
				if (DATACOLLECTORMANAGER == null) {
					DATACOLLECTORMANAGER = new DatacollectorClient(key);
				}
			}
		}
		return DATACOLLECTORMANAGER;
	}

	/**
	 * 1. log格式中的封包结构的值（也就是key=value中的value值）只能出现一次"="符号。
	 * 2. 因此如果value值中出现"="符号，请使用该函数进行encode。
	 * 3. 对于srcvalue为null的情况，该函数不进行校验并将抛出异常。因而建议调用方自行判空。 <br>
	 * <font color="#ff0000">注意：连接操作类型为日志的格式时,使用"&"对'为本SDK内部使用， 请勿对此字符"&"进行encode，
	 * 格式规范为'a=b&c=d',再此注意'&'和'='两个字符 请勿进行encode操作</font>
	 * 
	 * @param srcvalue
	 * @return
	 */
	public String encode(String srcvalue) {
		// '%' must be replaced first, or the '%' inside "%26" and "%3D" would be encoded again;
		// for example "a=b%" becomes "a%3Db%25".
		srcvalue = srcvalue.replaceAll("%", "%25");
		srcvalue = srcvalue.replaceAll("&", "%26");
		srcvalue = srcvalue.replaceAll("=", "%3D");

		return srcvalue;
	}

	/**
	 * 自动对sdk做的换行进行encode
	 * 
	 * @param srcvalue
	 * @return
	 */
	private String innerencode(String srcvalue) {
		// Replacing each newline with "%0D" keeps a record on one line in the payload and in the
		// fallback file, which writes one record per line.
		srcvalue = srcvalue.replaceAll("\n", "%0D");
		return srcvalue;
	}

	/**
	 * 序列化一个short，当存入到存储设备的时候，存和取要使用大（小）端模式
	 * 
	 * @param sNum
	 * @return
	 */
	private byte[] shortToBytesToHigh(short sNum) {
		byte[] bytesRet = new byte[2];
		// Big-endian: 300 gives {0x01, 0x2C}.
		bytesRet[0] = (byte) ((sNum >> 8) & 0xFF);
		bytesRet[1] = (byte) (sNum & 0xFF);
		return bytesRet;
	}

	private byte[] putLongToHigh(long x) {
		byte[] bb = new byte[8];
		// Big-endian: byte 0 holds the most significant 8 bits.
		bb[0] = (byte) (x >> 56);
		bb[1] = (byte) (x >> 48);
		bb[2] = (byte) (x >> 40);
		bb[3] = (byte) (x >> 32);
		bb[4] = (byte) (x >> 24);
		bb[5] = (byte) (x >> 16);
		bb[6] = (byte) (x >> 8);
		bb[7] = (byte) (x >> 0);
		return bb;
	}

	/**
	 * GetNextSeq 如果返回-1，表示获取失败； 该序列用户提交的时候将区别增量日志
	 * 
	 * @return
	 */
	public synchronized long getNextSeq() {
		try {
			getConnection();
			DataOutputStream os = new DataOutputStream(so.getOutputStream());
			DataInputStream da = new DataInputStream(so.getInputStream());
			// The request is a bare header with only the command byte set.
			byte[] message = new byte[16];
			message[0] = CmdType.API_REQ_GET_SEQ.getType();
			os.write(message);

			os.flush();

			// The reply is two big-endian longs, the sequence and then a status; any non-zero
			// status counts as failure.
			long seq = da.readLong();

			long res = da.readLong();
			if (res != 0) {
				throw new Exception("Error Response Seq Error");
			}

			return seq;
		} catch (Exception e) {
			// On any failure the socket is really closed and cleared, and errorseq (-1) is
			// returned.
			try {
				so.trueClose();
			} catch (Exception e1) {
			} finally {
				so = null;
			}
			return errorseq;
		} finally {

			// After success, close only marks the socket free, so it stays open for the next call.
			if (so != null) {
				so.close();
			}
		}

	}

	/**
	 * 写入源日志流水， 该函数是同步函数，请不要在主线程中调用 '<br>
	 * <font color="#ff0000">注意：连接操作类型为日志的格式时,使用"&"对'为本子方法内部使用， 请勿对此字符"&"进行encode，
	 * 格式规范为'a=b&c=d',再此注意'&'和'='两个字符 <br>
	 * 请勿进行encode操作</font>
	 * 
	 * @param logType
	 *            需要上报日志的LogType
	 * @param data
	 *            上报数据
	 * @param fallFlag
	 *            true表示上报失败时落地到文件, false表示上报失败不落地
	 * @throws Exception
	 */
	public void writeBaseLog(LogType logType, String data, Boolean fallFlag)
			throws Exception {
		this.writeLog(CmdType.API_REQ_WRITE_BASE_LOG, logType, data, fallFlag,
				null);
	}

	/**
	 * 写入源日志流水数据流 <br>
	 * <font color="#ff0000">注意：连接操作类型为日志的格式时,使用"&"对'为本子方法内部使用， 请勿对此字符"&"进行encode，
	 * 格式规范为'a=b&c=d',再此注意'&'和'='两个字符 <br>
	 * 请勿进行encode操作</font>
	 * 
	 * @param logType
	 *            数据类型
	 * @param data
	 *            上报的数据
	 * @param seq
	 *            日志上报序列号
	 * @throws Exception
	 */
	public void writeContinueLog(LogType logType, String data, Long seq)
			throws Exception {
		this.writeLog(CmdType.API_REQ_WRITE_LOG, logType, data, false, seq);
	}

	/**
	 * 提交序列写入记录
	 * 
	 * @param seq
	 * @param fallFlag
	 *            true 表示在提交命令中设置落地标志
	 */
	public void commit(long seq, boolean fallFlag) {
		// Passing -1, the failure value from getNextSeq, sends nothing.
		if (seq != errorseq) {

			ConnectionAdapter socket = null;
			try {

				socket = connectionProvider.getConnection();
				DataOutputStream os = new DataOutputStream(
						socket.getOutputStream());
				byte[] message = new byte[16];
				// Byte 1 gets 0x80 when fallFlag is set, and the sequence goes big-endian into
				// bytes 8-15; no reply is read.
				message[0] = CmdType.API_REQ_COMMIT.getType();
				if (fallFlag) {
					message[1] = (byte) (0x80);
				}
				System.arraycopy(putLongToHigh(seq), 0, message, 8, 8);
				os.write(message);
				os.flush();
				// The pooled socket is really closed after each commit but stays in the list until
				// the next getConnection scan drops it as closed.
				socket.trueClose();
			} catch (Exception e) {
				// Failures are swallowed, so the caller is never told that a commit was lost.
				try {
					socket.trueClose();
					socket = null;
				} catch (Exception e1) {
					socket = null;
				}
			} finally {
				if (socket != null) {
					socket.close();
				}
				seq = errorseq;
			}
		}
	}

	private void writeFile(CmdType cmdtype, String encodeData) throws Exception {

		File file = null;
		BufferedWriter bw = null;
		if (cmdtype.getType() == CmdType.API_REQ_WRITE_BASE_LOG.getType()) {
			file = new File(baseLogname);
			if (!file.exists()) {
				file.createNewFile();
			}
		} else if (cmdtype.getType() == CmdType.API_REQ_WRITE_LOG.getType()) {
			file = new File(writeLogname);
			if (!file.exists()) {
				file.createNewFile();
			}
		}

		try {
			bw = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(
					file, true)));
			// Each record is appended as one line, with the Unix time in seconds added as a
			// _timestamp field.
			bw.write(encodeData + "&_timestamp="
					+ System.currentTimeMillis() / 1000);
			bw.newLine();
			bw.flush();

		} finally {
			if (bw != null) {
				bw.close();
			}
		}
	}

	/**
	 * 
	 * @param cmdtype
	 * @param logType
	 * @param data
	 * @param fallFlag
	 * @param seq
	 * @throws Exception
	 */
	private void writeLog(CmdType cmdtype, LogType logType, String data,
			Boolean fallFlag, Long seq) throws Exception {
		ConnectionAdapter socket = null;
		// The payload always begins with the app name field, for example "_appname=app&a=b".
		String encodeData = innerencode("_appname=" + appName + "&" + data);

		byte[] encodeDataByte = encodeData.getBytes(encoding);

		// 日志长度的上限检查

		if (cmdtype.getType() == CmdType.API_REQ_WRITE_BASE_LOG.getType()) {
			// These limits are checked on the UTF-8 bytes outside the try, so data that is too
			// long is thrown to the caller and never saved to a file. Both limits fit in the
			// 16-bit length field.
			if (encodeDataByte.length > 30720) {
				throw new Exception("Too Long Data,Max Length Is 30720");
			}
		} else {
			if (encodeDataByte.length > 2000) {
				throw new Exception("Too Long Data,Max Length Is 2000");
			}
		}

		try {

			// A continue log with a null or -1 sequence throws into the catch below, so it ends up
			// in the log file.
			if (cmdtype.getType() != CmdType.API_REQ_WRITE_BASE_LOG.getType()
					&& (seq == null || seq == errorseq)) {

				throw new Exception("Error seq");
			}
			// Frame layout: byte 0 is the command, byte 1 the log type, bytes 2-3 the payload
			// length, bytes 8-15 the sequence, and the payload starts at byte 16.
			byte[] message = new byte[16 + encodeDataByte.length];
			socket = connectionProvider.getConnection();
			DataOutputStream os = new DataOutputStream(
					socket.getOutputStream());

			message[0] = cmdtype.getType();
			if (fallFlag) {
				// The high bit carries the fall flag; LT_BASE (2) becomes 0x82.
				message[1] = (byte) (logType.getType() | 0x80);
			} else {

				message[1] = logType.getType();
			}

			System.arraycopy(
					shortToBytesToHigh((short) encodeDataByte.length), 0,
					message, 2, 2);
			if (seq != null) {
				System.arraycopy(putLongToHigh(seq), 0, message, 8, 8);
			}
			System.arraycopy(encodeDataByte, 0, message, 16,
					encodeDataByte.length);
			os.write(message);

			os.flush();

		} catch (Exception e) {
			e.printStackTrace();
			try {
				// Base logs are saved to file only when fallFlag is set, while continue logs are
				// always saved. The socket is then closed and removed from the pool, so it is not
				// handed out again.
				if (cmdtype.getType() == CmdType.API_REQ_WRITE_BASE_LOG
						.getType()
						&& fallFlag && encodeData != null) {
					writeFile(cmdtype, encodeData);
				}
				if (cmdtype.getType() == CmdType.API_REQ_WRITE_LOG.getType()
						&& encodeData != null) {
					writeFile(cmdtype, encodeData);
				}
				// 删除socket如果不正常
				socket.trueClose();

			} catch (Exception innere) {
			} finally {
				connectionProvider.remove(socket);
				socket = null;
			}

		} finally {

			// After a send failure the socket is already null here, so only a successful send
			// returns it to the pool.
			if (socket != null) {
				socket.close();
			}
		}

	}

	/**
	 * 获取当前客户端版本
	 * 
	 * @return string
	 */
	public String getVersion() {
		return version;
	}

}
