/*
 * Holds state shared by the applet, the commands and the forwarding thread, reached through a
 * lazily created singleton. The public fields are written and read from different threads without
 * locking. The constructor creates the route list, sets a starting adapter version and fills the
 * temp directory, file separator and system directory paths, finding SystemRoot by running cmd.exe
 * /c set.
 */
package ip;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.LinkedList;
import java.util.Properties;
import java.util.concurrent.ExecutorService;

import netscape.javascript.JSObject;

public class DataBase {
    // VPN服务器IP
    public String vpnIp = null;
    
    // VPN服务器端口
    public String vpnPort = null;
    
    // 当前用户ID
    public String userId = null;
    
    // 路由模式full/split
    public String routeIso = null;
    
    // 通知方法函数名
    public String notifyFunc = null;
    
    // 登录成功后服务器返回的cookie
    public String cookie = null;
    
    // 存放JSObject
    public JSObject window = null;
    
    // 线程池
    public ExecutorService threadPool = null;
    
    // 推送路由列表
    public LinkedList<RouteEntry> routeEntrys = null;
    
    // 本地起始监听端口
    public final int listenPortStart = 28060;
    
    // 本地监听地址
    public static final String localIp = "127.0.0.116";
    
    // 读缓冲区大小
    public static final int appReadBufSize = 4096;
    
    // 写缓冲区大小
    public static final int appWriteBufSize = 8192;
    
    // SSL连接读缓冲区大小
    public static final int sslReadBufSize = 8192;
    
    // SSL连接写缓冲区大小
    public static final int sslWriteBufSize = 8192;
    
    // 存放临时文件的目录
    public String tmpDir = null;
    
    // 系统文件分割符
    public String fileSep = null;
        
    // 获取操作系统的system32目录
    public String sysDir = null;
    
    //vnic 版本
    public VnicVersion currentVnicVersion = null;
    
    // 获取单例方法
    public synchronized static DataBase getDataBase() {
    	// Creation happens under the class lock, so all callers of getDataBase share one instance;
    	// calling the public constructor directly gives a separate instance that none of the
    	// others see.
    	if (null == db) {
    		db = new DataBase();
    	}
    	return db;
    }
    
    private static DataBase db = null;
    
    
    public DataBase() {
    	routeEntrys = new LinkedList<RouteEntry>();
    	currentVnicVersion = new VnicVersion(2,0,0,0);
    	//获取系统文件目录
    	Properties props = System.getProperties();
    	tmpDir = props.getProperty("java.io.tmpdir");
    	fileSep = props.getProperty("file.separator");
    	try {
    		String command = "cmd.exe /c set";
    		// Each output line has the form NAME=value.
    		Process process = Runtime.getRuntime().exec(command);
    		BufferedReader br = new BufferedReader(
    				new InputStreamReader(process.getInputStream()));
    		String line;
    		String systemRoot = null;
    		while ((line = br.readLine()) != null) {
    			// substring(11) drops the 11 characters of "SystemRoot=", so
    			// "SystemRoot=C:\Windows" gives "C:\Windows"; if several lines contain the text,
    			// the last one wins.
    			if (line.contains("SystemRoot")) {
    				// 跳过 "SystemRoot=" 前缀
    				systemRoot = line.substring(11);
    			}
    		}
    		br.close();
    		// If no line matched, the path becomes "null\system32"; if exec throws, sysDir stays
    		// null.
    		sysDir = systemRoot + props.getProperty("file.separator") + "system32";
    	} catch (IOException e) {
    		e.printStackTrace();
    	}   	
    }
}
