/*
 * Drives IfwApplet the way a page would: class setup starts the stub TLS gateway in a child JVM,
 * reads its port from that process's first output line, hooks a handler onto the applet's logger,
 * runs init once and swaps the page window for one that queues every evaluated script. Tests then
 * act on the single shared applet and wait on queued scripts through callback, or on collected log
 * lines through logged, with timeouts instead of fixed sleeps. Destroy is run in a separate JVM
 * because it ends the process.
 */
package ip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.management.ManagementFactory;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import netscape.javascript.JSObject;

/**
 * 像浏览器和页面那样使用 IfwApplet：一个 applet，init 一次，回调记录在测试自己的窗口中。
 */
public class IfwAppletTest {
	/**
	 * A blocking queue so callback can wait on it with a timeout while other threads add scripts.
	 */
	private static final BlockingQueue<String> scripts = new LinkedBlockingQueue<String>();
	/**
	 * Guarded by its own monitor in both publish and logged; each entry is the level, a space,
	 * then the message.
	 */
	private static final List<String> logs = new ArrayList<String>();
	private static IfwApplet applet = null;
	private static Process gateway = null;
	private static String gatewayPort = null;

	@BeforeClass
	public static void startApplet() throws Exception {
		String java = System.getProperty("java.home") + "/bin/java";
		gateway = new ProcessBuilder(java, "-Djavax.net.ssl.keyStore=target/stubs/gateway.p12",
				"-Djavax.net.ssl.keyStorePassword=changeit", "stubs/gateway/Gateway.java", "0")
				.redirectErrorStream(true).start();
		String line = new BufferedReader(new InputStreamReader(gateway.getInputStream())).readLine();
		gatewayPort = line.substring(line.lastIndexOf(':') + 1);

		Logger.getLogger("ifw.sslvpn.esap.huawei.www").addHandler(new Handler() {
			@Override
			public void publish(LogRecord record) {
				synchronized (logs) {
					logs.add(record.getLevel() + " " + record.getMessage());
				}
			}

			@Override
			public void flush() {
			}

			@Override
			public void close() {
			}
		});
		applet = new IfwApplet();
		applet.init();
		// Set after init, so only scripts evaluated from here on reach the queue.
		DataBase.getDataBase().window = new JSObject() {
			@Override
			public Object eval(String s) {
				scripts.add(s);
				return null;
			}
		};
	}

	@AfterClass
	public static void stopGateway() {
		gateway.destroy();
	}

	// 等待页面回调 func(code)，返回 code
	private static String callback(String func) throws InterruptedException {
		long end = System.currentTimeMillis() + 30000;
		// s starts as "" so the first pass does not wait; later passes poll one second at a time
		// for up to 30 seconds, and scripts for other functions are taken and dropped.
		for (String s = ""; System.currentTimeMillis() < end; s = scripts.poll(1, TimeUnit.SECONDS)) {
			if (null != s && s.startsWith(func + "(")) {
				// Strips "func(" and the closing ")": "splitStart(0)" gives "0", "dns(-14)" gives
				// "-14".
				return s.substring(func.length() + 1, s.length() - 1);
			}
		}
		// A value no test expects, so a missing callback shows up as an assertEquals failure.
		return "no callback";
	}

	// 等待日志中出现 message
	private static boolean logged(String message) throws InterruptedException {
		// 150 tries 100 ms apart, about 15 seconds; the whole entry must match exactly.
		for (int i = 0; i < 150; i++) {
			synchronized (logs) {
				if (logs.contains(message)) {
					return true;
				}
			}
			Thread.sleep(100);
		}
		return false;
	}

	private static void start(String svpnIp, String port, String clientIp, String routeIso, String func) {
		// Only the gateway host, port, client address, route mode and callback name vary; the
		// other arguments are fixed for every test.
		applet.startService(svpnIp, port, "7", "Auth=7;", clientIp, "255.255.255.0", "10.8.0.1",
				"10.8.0.53", "10.8.0.54", "10.8.0.55", "10.8.0.56", routeIso, func);
	}

	@Test
	public void initLoadsLibraryAndRunsQueuedCommands() throws Exception {
		assertTrue(logged("INFO LoadLibrary ifwJni ok."));
		// 库已由另一个类加载器载入时 loadLibrary 失败
		try (URLClassLoader other = new URLClassLoader(
				new URL[] { SslIfwJni.class.getProtectionDomain().getCodeSource().getLocation() },
				ClassLoader.getPlatformClassLoader())) {
			// The loader's parent is the platform loader, so ip.SslIfwJni is defined again by this
			// loader instead of being delegated to the one that already holds the library.
			Object jni = other.loadClass("ip.SslIfwJni").getConstructor().newInstance();
			assertEquals(ErrorCode.LOAD_LIBRARY, jni.getClass().getMethod("init").invoke(jni));
		}
		// Nothing was started, yet stopService is still expected to report 0.
		applet.stopService("initStop");
		assertEquals("0", callback("initStop"));
	}

	@Test
	public void splitModeCarriesPacketsAndStopDeletesPushedRoute() throws Exception {
		// Added before start so that stop has a pushed route to delete and routeEntrys ends empty.
		applet.setRoute("10.9.0.0", "255.255.0.0");
		start("localhost", gatewayPort, "10.8.0.2", "split", "splitStart");
		assertEquals("0", callback("splitStart"));

		try (DatagramSocket app = new DatagramSocket()) {
			app.setSoTimeout(10000);
			byte[] pkt = "an IP packet".getBytes();
			// VNIC_PORT must be set in the environment; the gateway stub echoes each packet, so
			// the same bytes are expected back.
			app.send(new DatagramPacket(pkt, pkt.length, InetAddress.getLoopbackAddress(),
					Integer.parseInt(System.getenv("VNIC_PORT"))));
			DatagramPacket back = new DatagramPacket(new byte[2048], 2048);
			app.receive(back);
			assertEquals("an IP packet", new String(back.getData(), 0, back.getLength()));
		}

		applet.stopService("splitStop");
		assertEquals("0", callback("splitStop"));
		assertTrue(logged("INFO deleteAddedRoute(10.9.0.0, 255.255.0.0) OK"));
		assertTrue(DataBase.getDataBase().routeEntrys.isEmpty());
	}

	@Test
	public void fullModeRefusesSecondInstanceAndStops() throws Exception {
		start("localhost", gatewayPort, "10.8.0.2", "full", "fullStart");
		assertEquals("0", callback("fullStart"));
		start("localhost", gatewayPort, "10.8.0.2", "full", "fullAgain");
		// A start while the full-mode service is already running must answer -1.
		assertEquals("-1", callback("fullAgain"));
		assertTrue(logged("INFO setRoute0"));

		applet.stopService("fullStop");
		assertEquals("0", callback("fullStop"));
		assertTrue(logged("INFO deleteFullRoute(127.0.0.1 OK"));
		assertTrue(logged("INFO deleteAddedRoute(0.0.0.0, 0.0.0.0, 1) OK"));
		assertTrue(logged("INFO RestoreDftRoute ok"));
	}

	@Test
	public void startErrorsReachThePage() throws Exception {
		// The .invalid top-level domain never resolves, which the applet reports as -14.
		start("no-such-host.invalid", gatewayPort, "10.8.0.2", "split", "dns");
		assertEquals("-14", callback("dns"));

		String closedPort;
		// Binding port 0 and closing the socket leaves a port with no listener, so the TLS
		// connection cannot be set up.
		try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			closedPort = String.valueOf(s.getLocalPort());
		}
		start("127.0.0.1", closedPort, "10.8.0.2", "split", "noTls");
		assertEquals("-6", callback("noTls"));

		// 网关的证书只写了 localhost
		start("127.0.0.1", gatewayPort, "10.8.0.2", "split", "otherName");
		assertEquals("-6", callback("otherName"));

		start("localhost", gatewayPort, "not-an-address", "split", "badDhcp");
		assertEquals("-7", callback("badDhcp"));
	}

	@Test
	public void tunnelRefusesBadFrames() throws Exception {
		// Each row is version, type, frame length and expected code; a good reply is 0x00010000,
		// type 2, length 4 (Content-Length 16 = 12 + 4), and each row breaks one field: the
		// version, the type, or a length of 5 against 4 bytes of body.
		int[][] frames = { { 0x00020000, 2, 4, -401 }, { 0x00010000, 1, 4, -402 }, { 0x00010000, 2, 5, -403 } };
		for (int[] f : frames) {
			try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
					Socket client = new Socket(InetAddress.getLoopbackAddress(), server.getLocalPort());
					Socket svpn = server.accept()) {
				DataOutputStream out = new DataOutputStream(svpn.getOutputStream());
				out.writeBytes("HTTP/1.1 200 OK\r\nContent-Length: 16\r\n\r\n");
				out.writeInt(f[0]);
				out.writeInt(f[1]);
				out.writeInt(f[2]);
				// The 4-byte body after the 12-byte frame header, matching Content-Length 16.
				out.writeInt(0x45000000);
				out.flush();
				Thread fwd = new Thread(new SvpnToAppFwd(client, null));
				fwd.start();
				// Bounded wait; the outcome is judged by the logged code, not by the thread having
				// ended.
				fwd.join(10000);
				assertTrue(logged("INFO processSvpnData(" + f[3] + ")"));
			}
		}
	}

	@Test
	public void versionsCompareByEachPart() {
		VnicVersion v = new VnicVersion(2, 1, 1, 1);
		assertTrue(0 < v.compare(new VnicVersion(1, 9, 9, 9)));
		assertTrue(0 < v.compare(new VnicVersion(2, 0, 9, 9)));
		assertTrue(0 < v.compare(new VnicVersion(2, 1, 0, 9)));
		assertTrue(0 > v.compare(new VnicVersion(2, 1, 1, 2)));
		assertEquals(0, v.compare(new VnicVersion(2, 1, 1, 1)));
	}

	/** destroy 会退出 JVM，所以在另一个 JVM 中运行 init 和 destroy。 */
	@Test
	public void destroyStopsAndExitsJvm() throws Exception {
		List<String> cmd = new ArrayList<String>();
		cmd.add(System.getProperty("java.home") + "/bin/java");
		// Passes this JVM's own start-up options to the child, so it runs with the same settings.
		cmd.addAll(ManagementFactory.getRuntimeMXBean().getInputArguments());
		cmd.add("-cp");
		cmd.add(System.getProperty("java.class.path"));
		cmd.add(DestroyRun.class.getName());
		Process p = new ProcessBuilder(cmd).redirectOutput(new File("target/destroy.out")).redirectErrorStream(true).start();
		assertTrue(p.waitFor(60, TimeUnit.SECONDS));
		// destroy is expected to end the child with exit status 0 within the 60 seconds.
		assertEquals(0, p.exitValue());
	}

	public static class DestroyRun {
		public static void main(String[] args) {
			IfwApplet applet = new IfwApplet();
			applet.init();
			applet.destroy();
		}
	}
}
