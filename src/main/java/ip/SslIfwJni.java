/*
 * Declares the static native functions for the virtual adapter, packet I/O and routing, all
 * provided by the ifwJni library. init must run before any of them is called: it copies the
 * library, a helper library and the driver files from resources next to this class into the system
 * directory held in DataBase, overwriting any existing copies, and then loads the library. Missing
 * resources and copy errors are only logged, and loading is attempted anyway. init returns
 * LOAD_LIBRARY only when loading itself fails.
 */
package ip;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SslIfwJni {
	private Logger log = Logger.getLogger("ifw.sslvpn.esap.huawei.www");
	private DataBase db = DataBase.getDataBase();
	/*载入VNIC数字驱动证书和DLL库*/
	private static native int loadVnicApi(String vnicDllPath);
			
	/*设置进程运行标记，只能有一个进程允许安装VNIC*/
	public static native int setRunningInstanceFlag();
	
	/*清除进程运行标记*/
	public static native int clearRunningInstanceFlag();
	
	/*获得VNIC版本，如果失败则版本为0*/
	public static native int getVnicVersion(byte[] ver);
	
	/*安装VNIC驱动*/
	public static native int installVnic(String driver);
	
	/*更新VNIC驱动*/
	public static native int updateVnic(String driver);
	
	/*卸载VNIC驱动*/
	public static native int removeVnic();
	
	/*打开VNIC设备*/
	public static native int openVnic();
	
	/*关闭VNIC设备*/
	public static native int closeVnic();
	
	/*插入虚拟网卡*/
	public static native int plugCable();
	
	/*删除windows路由表中已添加的路由项*/
	public static native int deleteAddedRoute(String dstIp, String dstMask, int metric);
	
	public static native int deleteFullRoute(String ip);
		
	
	/*拔出虚拟网卡*/
	public static native int removeCable();
	
	/*读取VNIC发过来的的数据包*/
	public static native int readPkt(byte[] pkt);
	
	/*向VNIC发送数据包*/
	public static native int writePkt(byte[] pkt, int pktLen);
	
	/*设置网卡属性和DNS*/
	public static native int setDhcpInfo(String ip, String mask, String gateway, 
            final String dnsServer1, final String dnsServer2, 
            final String winsServer1, final String winsServer2);
	
	/*添加路由*/
	public static native int addRouteToIntranet(String dstIp, String dstMask, int metric);
	
	/*为保护VNIC作为外网数据通道，必须添加的一个到SVPN的微指向外网的网关的路由表，这个必须在设置添加内网路由表之前设置。*/
	public static native int addRouteToVpn(String svpnIp);
	
	/*保存路由表*/
	public static native int SaveRoute(String svpnIp);  
	
	/*删除默认网关，防止通信数据经物理网卡流出路由分流无效。现阶段取消本地内网网关的默认路由，统一使用SVPN网关*/
	public static native int DelDftRoute();

	/*恢复原来的路由表*/
	public static native int restoreDftRoute();
	
	/**
	 * Returns ErrorCode.OK or ErrorCode.LOAD_LIBRARY, and failures while copying files never
	 * change the result.
	 */
	public int init(){
		/*将dll和驱动文件写出到系统目录*/
		try
		{
			FileOutputStream out = null;
			// All four files go to db.sysDir, so if DataBase could not find SystemRoot, the
			// destination path starts with "null" and the copies fail.
			List<FileInfo> fileList = new LinkedList<FileInfo>();
			// 需要写出到system32目录的文件：dll库文件、驱动文件和设备描述文件
			fileList.add(new FileInfo("ifwJni.dll", db.sysDir));
			fileList.add(new FileInfo("iApi.dll", db.sysDir));
			fileList.add(new FileInfo("huaweiSvpnVnic.sys", db.sysDir));
			fileList.add(new FileInfo("huaweiSvpnVnic.inf", db.sysDir));
			
            for(Iterator<FileInfo> fileListIterator = fileList.iterator(); fileListIterator.hasNext();){
            	FileInfo fileInfo = fileListIterator.next();
            	
            	//文件输入流    
            	URL resource = SslIfwJni.class.getResource(fileInfo.getFileName());
            	// A missing resource skips only that one file.
            	if(null == resource) {
            		log.info("File: " + fileInfo.getFileName() + " lost.");
            		continue;   		
            	}
            	    
            	//文件输出流    
            	File fout = new File(fileInfo.getFileDestLocation() +
            			db.fileSep + fileInfo.getFileName());
            	
				// 文件已存在则直接覆盖
                if( true == fout.exists() ) {
                	log.info("File: " + fileInfo.getFileName() + " already exsists, OVERWIRTE it.");
                }

				// The copy runs one byte at a time, and an IOException stops all the remaining
				// files because the catch sits outside the loop.
				InputStream in = resource.openStream();
				out = new FileOutputStream(fout);        
				int c = in.read();        	
				while (-1 != c) {    
					out.write(c);    
					c = in.read();            
				}    
				out.close();    
				in.close();    
            	
	            log.info("File: " + fileInfo.getFileName() + " wirte ok.");
			}
		}    
		catch (IOException e)  
		{    
			log.log(Level.SEVERE, "init fail.", e);
		}    
		try {
			// On Windows, loadLibrary maps "ifwJni" to ifwJni.dll and searches java.library.path.
			System.loadLibrary("ifwJni");
		} 
		catch(Exception | UnsatisfiedLinkError e) {
			log.log(Level.SEVERE, "loadLibrary ifwJni fail.", e);
		    return ErrorCode.LOAD_LIBRARY;
		}
		log.info("LoadLibrary ifwJni ok.");
		
		return ErrorCode.OK;
	
	}
}
