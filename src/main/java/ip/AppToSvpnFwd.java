/*
 * Runs a forwarding loop that reads packets from the virtual adapter through native readPkt and
 * writes each one to the given socket as an HTTP POST. A positive readPkt result is a packet
 * length, while zero or negative results are status codes: most are ignored, and the DHCP ACK code
 * triggers a one-second pause followed by route setup in the shared routeIso mode. The user ID,
 * server address, cookie and route list come from the DataBase singleton. An IOException ends the
 * loop and reports SSL_CONNECTION_CLOSED to the page, and finally closes the socket on every exit.
 */
package ip;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.ListIterator;
import java.util.logging.Level;
import java.util.logging.Logger;

public class AppToSvpnFwd implements Runnable {

	private Logger log = Logger.getLogger("ifw.sslvpn.esap.huawei.www");
	private DataBase db = DataBase.getDataBase();
	private Socket sslSocket = null;
	/**
	 * Name of the page JavaScript function used by notifyWeb; null or empty turns notifications
	 * off.
	 */
	private String notifyFunc;

	// SSL连接的写缓冲区
	private ByteBuffer writeBuffer = ByteBuffer.allocate(DataBase.sslWriteBufSize);

	public AppToSvpnFwd(Socket sslSocket, String notifyFunc) {
		this.sslSocket = sslSocket;
		this.notifyFunc = notifyFunc;
	}
	
	@Override
	public void run() {
		// This replaces the JVM-wide default handler, so it covers every thread that has no
		// handler of its own, not just this one.
		setDefaultUncaughtExceptionHandle();

		// Each packet is copied from this 2048-byte array into readBuffer, whose 4096-byte
		// capacity always holds it.
		byte[] pkt = new byte[2048];
		int bytes = 0;
		
		try {
			// The stream is buffered so the HTTP header, the 12-byte frame header and the payload
			// of one packet all leave in a single flush.
			DataOutputStream out = new DataOutputStream(new BufferedOutputStream(sslSocket.getOutputStream()));
			ByteBuffer readBuffer = ByteBuffer.allocate(DataBase.appReadBufSize);
			
			while (!Thread.interrupted()) {
				bytes = SslIfwJni.readPkt(pkt);
				if (0 < bytes) {				
					// clear resets the position to 0 so put starts fresh, and sendTcpData later
					// flips the buffer so exactly bytes bytes are written.
					readBuffer.clear();
					
					readBuffer.put(pkt,0,bytes);
					
					// In full mode the default route is deleted again before every packet is sent,
					// not only once in setRoute.
					if (db.routeIso.equals("full")) {
						SslIfwJni.DelDftRoute();
					}
					sendTcpData(out, readBuffer, bytes);
				} else {
					switch (bytes) {
					// These statuses are normal drops, timeouts or locally answered requests, so
					// the loop simply reads again.
					case ErrorCode.NOT_IP_ARP_DROP_OK:
						break;
					case ErrorCode.GROUP_IP_DROP_OK:
						break;
					case ErrorCode.LOCAL_ARP_DROP_OK:
						break;
					case ErrorCode.LOCAL_IP_DROP_OK:
						break;
					case ErrorCode.DHCP_NACK_OK:
						break;
					case ErrorCode.RD_TIME_OUT:
						break;
					case ErrorCode.FREE_DROP_OK:
						break;
					case ErrorCode.ARP_REQ_REPLY_OK:
						break;
					case ErrorCode.DHCP_OFFER_OK:
						break;
					// Routes are set up each time this status arrives, and setRoute does not check
					// for routes it already added.
					case ErrorCode.DHCP_ACK_OK:
						log.info("DHCP finish");
						try {
							Thread.sleep(1000);
						} catch (InterruptedException e1) {
							e1.printStackTrace();
							// This restores the interrupt flag that the exception cleared, so the
							// while condition sees it and the loop ends after setRoute.
							Thread.currentThread().interrupt();
						}
					
						int ret = setRoute();
						log.info("setRoute" + ret);
						break;
					// Unknown codes are only logged, and reading continues.
					default:
						log.info("readPkt error, ret = " + bytes);
					}
				}
			}
		} catch ( IOException e ) {
			// Only an IOException, such as a failed socket write, reaches here; a RuntimeException
			// skips the notification, but the socket is still closed.
			notifyWeb(MsgCode.SSL_CONNECTION_CLOSED);
		} finally {
			try {
				// Errors while closing are ignored.
				sslSocket.close();
			} catch (IOException e) {
				
			}			
		}
	}

	/**
	 * 
	 * 设置路由
	 * @return 成功返回0，路由模式错误返回ErrorCode.ROUTE_MODE
	 */
	private int setRoute() {
		int iRet = 0;
		int flag = 0;
		// 下发全路由
		if (db.routeIso.equals("full")) {
			// Each step below only logs its failure, so the later steps still run and the method
			// still returns 0.
			iRet = SslIfwJni.addRouteToVpn(db.vpnIp);
			if (0 != iRet) {
				log.warning("addRouteToVpn(" + db.vpnIp + ") failed (" + iRet + ")");
			}
			
			iRet = SslIfwJni.DelDftRoute();
			if (0 != iRet) {
				log.warning("DelDftRoute() failed (" + iRet + ")");
			}
			
			iRet = SslIfwJni.addRouteToIntranet("0.0.0.0", "0.0.0.0", 1);
			if (0 != iRet) {
				log.warning("addRouteToIntranet(0.0.0.0, 0.0.0.0, 1) failed (" + iRet + ")");
			}
		} else if (db.routeIso.equals("split")) {
			// 下发推送路由
			RouteEntry re = null;
			// Every route queued by SetRouteCommand is added with metric 20; a failure is logged
			// and the remaining routes are still tried.
			ListIterator<RouteEntry> iter = db.routeEntrys.listIterator();
			while (iter.hasNext()) {
				re = iter.next();
				iRet = SslIfwJni.addRouteToIntranet(re.ip, re.mask, 20);
				if (0 != iRet) {
					log.warning("addRouteToIntranet(" + re.ip + ", " + re.mask + ") failed (" + iRet + ")");
				}
			}
		} else {
			// routeIso must be non-null, because equals is called on it; any value other than full
			// or split ends up here.
			log.warning("route mode error (" + db.routeIso + ")");
			return ErrorCode.ROUTE_MODE;
		}
		return 0;
	}
	
	/**
	 * Builds a call such as cb(-10) when notifyFunc is "cb" and msgCode is SSL_CONNECTION_CLOSED,
	 * then evaluates it through the window that IfwApplet.init stored.
	 */
	protected void notifyWeb(int msgCode) {
		if ( (null == notifyFunc) || ( true == notifyFunc.isEmpty() ) ) {
			return;
		}
		String javascript = notifyFunc + "(" + msgCode + ")";
		db.window.eval(javascript);
	}
	
	/**
	 * Frames one packet as an HTTP POST whose body is a 12-byte header plus the payload. For
	 * example, a 60-byte packet gives Content-Length 72 and a body of bytes 0,1,0,0, then
	 * big-endian int 1, then int 60, then the 60 packet bytes.
	 */
	private void sendTcpData(DataOutputStream out,
			ByteBuffer readBuffer, int readByteCnt) throws IOException {
		StringBuilder head = new StringBuilder();
		head.append("POST /sslvpn/dynamic/");
		head.append(db.userId);
		head.append("/4/");
		head.append(1);
		head.append("/11/ HTTP/1.1\r\n");
		head.append("Host: ");
		head.append(db.vpnIp + ":" + db.vpnPort);
		head.append("\r\nCookie: ");
		head.append(db.cookie);
		head.append("\r\nContent-Length: ");
		head.append(readByteCnt + 12);	// 需要包括发送数据头部12字节长度，服务器要用
		head.append("\r\nConnection: Keep-Alive\r\n\r\n");

		String request = head.toString();

		// 将请求填写到SSL连接的写缓冲区，然后flip，通过out写出去
		writeBuffer.clear();
		// getBytes uses the platform default charset, and the header must fit in the 8192-byte
		// writeBuffer or put throws BufferOverflowException.
		writeBuffer.put(request.getBytes());
		writeBuffer.flip();
		// After flip, remaining equals the header length, so only the header part of the backing
		// array is written.
		out.write(writeBuffer.array(), 0, writeBuffer.remaining());
		out.writeByte(0);
		out.writeByte(1);
		out.writeByte(0);
		out.writeByte(0);
		out.writeInt(1);
		out.writeInt(readByteCnt);
		// 复杂数据--开始
		readBuffer.flip();
		// flip sets the limit to readByteCnt, and offset 0 of array() is correct because
		// ByteBuffer.allocate gives a heap buffer starting at index 0.
		out.write(readBuffer.array(), 0, readBuffer.remaining());
		// 复杂数据--结束
		out.flush();
	}

	/**
	 * 
	 * 设置未捕获异常处理，防止有未预料的异常，导致程序异常退出
	 */
	private void setDefaultUncaughtExceptionHandle() {
		Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {

			@Override
			public void uncaughtException(Thread t, Throwable e) {
				log.log(Level.SEVERE, "uncaughtException", e);
			}
		});
	}
}
