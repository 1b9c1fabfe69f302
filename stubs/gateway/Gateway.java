/*
 * 替身：VPN 网关（这里无法获得）。只在 127.0.0.1 上以 TLS 监听，密钥来自
 * javax.net.ssl.keyStore / javax.net.ssl.keyStorePassword。
 * 按转发线程的协议应答：每个请求（请求头、12 字节帧头、IP 包）打印一行，
 * 再以版本 0x00010000、类型 2 的帧把同一个包发回：替身的网络原样返回所收到的包。
 * 用法：java stubs/gateway/Gateway.java PORT（PORT 为 0 时自选空闲端口），第一行打印所监听的地址。
 */
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import javax.net.ssl.SSLServerSocketFactory;

public class Gateway {
	public static void main(String[] args) throws IOException {
		ServerSocket server = SSLServerSocketFactory.getDefault().createServerSocket(
				Integer.parseInt(args[0]), 50, InetAddress.getLoopbackAddress());
		System.out.println("gateway: listening on 127.0.0.1:" + server.getLocalPort());
		while (true) {
			Socket sock = server.accept();
			new Thread(() -> serve(sock)).start();
		}
	}

	// 逐个处理一个连接上的请求，直到对端关闭
	private static void serve(Socket sock) {
		try (sock) {
			DataInputStream in = new DataInputStream(new BufferedInputStream(sock.getInputStream()));
			DataOutputStream out = new DataOutputStream(new BufferedOutputStream(sock.getOutputStream()));
			String requestLine;
			while (null != (requestLine = readLine(in))) {
				String cookie = null;
				int contentLength = -1;
				for (String line = readLine(in); null != line && !line.isEmpty(); line = readLine(in)) {
					int colon = line.indexOf(':');
					String name = (0 > colon) ? line : line.substring(0, colon).trim();
					String value = (0 > colon) ? "" : line.substring(colon + 1).trim();
					if (name.equalsIgnoreCase("Content-Length")) {
						contentLength = Integer.parseInt(value);
					} else if (name.equalsIgnoreCase("Cookie")) {
						cookie = value;
					}
				}
				int version = in.readInt();
				int type = in.readInt();
				int length = in.readInt();
				if (0x00010000 != version || 1 != type || length != contentLength - 12) {
					System.out.println("gateway: bad frame (version " + version + ", type " + type
							+ ", length " + length + ", Content-Length " + contentLength + "), closing");
					return;
				}
				byte[] pkt = new byte[length];
				in.readFully(pkt);
				System.out.println("gateway: " + requestLine + " cookie " + cookie + " packet " + length + " bytes");
				out.write(("HTTP/1.1 200 OK\r\nContent-Length: " + (length + 12) + "\r\n\r\n")
						.getBytes(StandardCharsets.US_ASCII));
				out.writeInt(0x00010000);
				out.writeInt(2);
				out.writeInt(length);
				out.write(pkt);
				out.flush();
			}
		} catch (IOException e) {
			System.out.println("gateway: connection closed: " + e);
		}
	}

	// 读一行（去掉 CRLF），连接结束返回 null
	private static String readLine(DataInputStream in) throws IOException {
		StringBuilder line = new StringBuilder();
		int c;
		while ('\n' != (c = in.read())) {
			if (-1 == c) {
				return (0 == line.length()) ? null : line.toString();
			}
			if ('\r' != c) {
				line.append((char) c);
			}
		}
		return line.toString();
	}
}
