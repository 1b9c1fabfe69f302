/*
 * Receives calls from the web page and turns them into Command objects queued on a MainContrler
 * running on its own thread; the page call returns once the command is queued. init must run
 * first: it sets up logging, stores the page window in DataBase for JavaScript callbacks, extracts
 * and loads the native library, starts the worker thread and calls parent.notifyIf() in the page.
 * destroy queues the exit command and joins the worker, whose run method ends by exiting the JVM.
 * main runs the same sequence with fixed test addresses.
 */
package ip;

import java.io.IOException;
import java.util.logging.ConsoleHandler;
import java.util.logging.FileHandler;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

import javax.swing.JApplet;

import netscape.javascript.JSObject;

public class IfwApplet extends JApplet {
	private MainContrler mainContrler = null;

	private Thread mainThread = null;

	private Logger log = Logger.getLogger("ifw.sslvpn.esap.huawei.www");

	private DataBase db = null;

	private static final long serialVersionUID = -391462597390040884L;
	
	private SslIfwJni jni = null;

	// 打印日志文件大小，单位字节
	private int logSize = 1024 * 1024 * 10;

	/**
	 * web端调用该方法以启动隧道。
	 * 
	 * @param svpnIp
	 *            svpn服务器地址
	 * @param svpnPort
	 *            svpn服务器端口
	 * @param userId
	 *            登录用户的userId
	 * @param cookie
	 *            登录用户的cookie
	 * @param clientIp
	 *            网卡ip
	 * @param clientIpMask
	 *            网卡掩码
	 * @param gatewayIp
	 *            网关
	 * @param firstDns
	 *            主用DNS
	 * @param secondDns
	 *            备用DNS
	 * @param firstNbns
	 *            主用WINS
	 * @param secondNbns
	 *            备用WINS
	 * @param routeIso
	 *            全路由(full)|推送路由(split)
	 * @param notifyFunc
	 *            JS回调方法
	 */
	public void startService(String svpnIp, String svpnPort, String userId, String cookie,
			String clientIp, String clientIpMask, String gatewayIp,
			String firstDns, String secondDns, String firstNbns, String secondNbns, 
			String routeIso, String notifyFunc) {
		
		// The cookie is masked as *** in the log, and all other arguments are logged as given.
		log.info(svpnIp + ',' + svpnPort + "," + userId + "," + "***" + "," + clientIp + "," + clientIpMask + "," + gatewayIp
				+ "," + firstDns + "," + secondDns + "," + firstNbns + "," + secondNbns + "," 
				+ routeIso + "," + notifyFunc);
		
		Command cmd = new StartServiceCommand(svpnIp, svpnPort, userId, cookie, clientIp,
				clientIpMask, gatewayIp, firstDns, secondDns, firstNbns, secondNbns, routeIso,
				notifyFunc);
		
		// Requires init to have created mainContrler, otherwise this throws NullPointerException.
		mainContrler.appendCommand(cmd);
	}

	/**
	 * web端通知停止隧道。
	 * 
	 * @param notifyFunc
	 *            JS回调方法
	 */
	public void stopService(String notifyFunc) {

		log.info(notifyFunc);

		Command cmd = new StopServiceCommand(notifyFunc);
		
		mainContrler.appendCommand(cmd);
	}

	/**
	 * 设置路由
	 * 
	 * @param ip
	 *            路由目标网段
	 * @param mask
	 *            网段掩码
	 */
	public void setRoute(String ip, String mask) {

		log.info(ip + "," + mask);

		// Routes only accumulate in DataBase, and they take effect the next time
		// AppToSvpnFwd.setRoute runs in split mode.
		Command cmd = new SetRouteCommand(ip, mask);

		mainContrler.appendCommand(cmd);

	}

	/**
	 * web启动applet时调用，会执行一些初始化工作。
	 */
	@Override
	public void init() {

		// 初始化日志
		initLogger();

		log.entering("IfwApplet", "init");

		db = DataBase.getDataBase();

		// 初始化JsObjet
		db.window = JSObject.getWindow(this);

		try {
			// 初始化动态库接口
			jni = new SslIfwJni();
			// The return code of init is ignored, so a failed library load only shows up later, as
			// UnsatisfiedLinkError on the first native call.
			jni.init();
			
			// 初始化工作线程
			mainContrler = new MainContrler();
			mainThread = new Thread(mainContrler);
			mainThread.start();

			// This runs only if nothing above threw, which tells the page that the applet is
			// ready.
			String javascript = "parent.notifyIf()";
			db.window.eval(javascript);
		} catch (Exception e) {
			log.log(Level.INFO, "IfwApplet Init exception:", e);
		}
	}

	/**
	 * 停止applet时调用该方法,会执行一些资源回收工作。
	 */
	public void destroy() {
		log.entering("IfwApplet", "destory");
		try {
			// Running this command ends the worker loop, and MainContrler then calls
			// Runtime.exit(0), so the JVM shuts down while join is waiting.
			Command cmd = new StopServiceAndExitCommand();
			mainContrler.appendCommand(cmd);
			
			mainThread.join();
		} catch (Exception e) {
			log.log(Level.INFO, "destory got exception:", e);
		}
	}
	
	/**
	 * 初始化日志
	 */
    private void initLogger() {
    	// If system properties name a logging config class or file, that configuration is left as
    	// it is; otherwise handlers are attached here.
    	if (System.getProperty("java.util.logging.config.class") != null ||
                System.getProperty("java.util.logging.config.file") != null) {
        } else {
            //针对虚拟机设置日志输出
            try {
                Handler fileHandler;
                log.setLevel(Level.ALL);
                int LOG_ROTATION_COUNT = 2;
                // %h is the user home directory; with a 10 MB limit and a count of 2, the log
                // rotates over two generations, and append=true keeps earlier content.
                fileHandler = new FileHandler("%h/sslvpnIpForward.log", logSize, LOG_ROTATION_COUNT, true);
                fileHandler.setFormatter(new SimpleFormatter());
                fileHandler.setLevel(Level.ALL);
                log.addHandler(fileHandler);
            } catch (IOException e) {
                log.log(Level.SEVERE, "Can't create log file handler", e);
            }
            Handler consoleHandler = new ConsoleHandler();
            consoleHandler.setLevel(Level.ALL);
            log.addHandler(consoleHandler);
            // This keeps records from also reaching the root logger's console handler, which would
            // print them twice.
            log.setUseParentHandlers(false);
   
            // 输出日志
            log.log(Level.INFO, "initLogger");
        }
    }
    
	/**
	 * 入口方法，主要用于单元测试。
	 * @param args 命令行参数（未使用）
	 */
	public static void main(String[] args){
		IfwApplet applet = new IfwApplet();
		int i =0;
		applet.init();
		// The route is queued before startService so it is already in the list, though full mode
		// never reads that list.
		applet.setRoute("192.168.1.0", "255.255.255.0");
		applet.startService(System.getProperty("svpnIp", "192.168.2.1"), System.getProperty("svpnPort", "80"), "0", "Auth=0;", "192.168.4.212", "255.255.255.0", "192.168.1.5", 
					"192.168.1.1", "192.168.1.2", "192.168.1.3", "192.168.1.4", "full", "");
		
		// Keeps the process alive for about 30000 seconds, roughly 8.3 hours, while the worker
		// runs.
		for(i =0; i < 30000; i++) {
			try {
				Thread.sleep(1000);

			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		
		}		
		applet.destroy();

	}

}
