/*
 * Brings up the VPN tunnel. The constructor resolves the gateway host and stores the client
 * network settings. execute then runs a fixed sequence of native SslIfwJni steps: claim the
 * running-instance flag, save routes, install or update the virtual NIC, open a TLS socket to the
 * gateway, push DHCP data, open the NIC and plug its cable, and finally start two forwarding tasks
 * on that socket. Each step-specific failure path reports through notifyWeb, releases the flag and
 * returns, and once the socket exists it closes that too. The values copied into db, and the
 * thread pool, are what StopServiceCommand later reads to undo this work.
 */
package ip;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Level;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

public class StartServiceCommand extends Command
{
	private String	svpnIp		= null;
	private String	svpnPort	= null;
	private String	userId		= null;
	private String	cookie		= null;
	private String	clientIp	= null;
	private String	clientIpMask	= null;
	private String	gatewayIp	= null;
	private String	firstDns	= null;
	private String	secondDns	= null;
	private String	firstNbns	= null;
	private String	secondNbns	= null;
	private String	routeIso	= null;
	/**
	 * Resolved gateway address that createSslSocket connects to; it stays null when resolution
	 * fails.
	 */
	private InetAddress	svpnAddr	= null;
	
	public StartServiceCommand(String ip, String port, String userid, String cookie, 
						String cIP, String cIPmask, String gwIP, String dns1, String dns2, 
						String nbns1, String nbns2, String routeIso, String notifyFunc)
	{
		this.notifyFunc	= notifyFunc;
		try
		{
			// getByName accepts either a host name or a literal address; svpnIp keeps the numeric
			// form, which reaches SaveRoute and the stop-time route deletion through db.vpnIp.
			svpnAddr = InetAddress.getByName(ip);
			svpnIp = svpnAddr.getHostAddress();
		}
		catch (Exception e)
		{
			log.log(Level.SEVERE, "DNS analyse failed!");
			notifyWeb(MsgCode.DNS_ANALYSE_FAILED);
			// Returning here leaves every field except notifyFunc null.
			return ;
		}
		log.info("DNS analyse ok : " + svpnAddr);
		this.svpnPort	= port;
		this.userId		= userid;
		this.cookie		= cookie;
		this.clientIp	= cIP;
		this.clientIpMask	= cIPmask;
		this.gatewayIp 	= gwIP;
		this.firstDns 	= dns1;
		this.secondDns 	= dns2;
		this.firstNbns	= nbns1;
		this.secondNbns	= nbns2;
		this.routeIso	= routeIso;
	}
	
	@Override
	public void execute()
	{
		int ret = 0;		
		
		// These db fields are shared state: StopServiceCommand reads vpnIp and routeIso to choose
		// which routes to remove, and createSslSocket checks vpnPort.
		db.vpnIp = svpnIp;
		db.vpnPort = svpnPort;
		db.userId = userId;
		db.cookie = cookie;
		db.routeIso = routeIso;
		db.notifyFunc = notifyFunc;
		
		String infFileName = db.sysDir + db.fileSep +"huaweiSvpnVnic.inf";
		try
		{
			// A nonzero result is treated as another instance already running; each failure branch
			// after this point clears the flag again so a later start can set it.
			ret = SslIfwJni.setRunningInstanceFlag();
			if (0 != ret)
			{
				log.info("Ip forwarding plugin has already running");
				notifyWeb(MsgCode.SET_RUNNING_FLAGS_FAILED);
				return;
			}
			log.info("Check other plugin ok");
			
			// Routes are saved before any NIC change, so a failure here only needs the flag
			// released.
			ret = SslIfwJni.SaveRoute(db.vpnIp);
			if( 0 != ret)
			{
				SslIfwJni.clearRunningInstanceFlag();
				log.severe("SaveRoute() failed ("+ret+")");
				notifyWeb(MsgCode.SAVE_ROUTE_FAILED);
				return;
			}
			log.info("SaveRoute ok");
	
	
			byte[] verArray		= new byte[128];
			ByteBuffer verBuf	= ByteBuffer.allocate(128);
			VnicVersion ver		= null;
			ret = SslIfwJni.getVnicVersion(verArray);
			// -217 means the vnic is not installed yet
			if ((0 != ret) && (-217 != ret))
			{
				SslIfwJni.clearRunningInstanceFlag();
				log.log(Level.SEVERE, "getVnicVersion error(" + ret + ")");
				notifyWeb(MsgCode.GET_VNIC_VERSION_FAILED);
				return;
			}
			// The raw bytes are copied and flipped so VnicVersion reads from position 0; it uses
			// only the first 8 bytes, as four 2-byte fields.
			verBuf.put(verArray);
			verBuf.flip();
			if (0 == ret)
			{
				ver = new VnicVersion(verBuf);
			}
	
			if (-217 == ret)
			{
				ret = SslIfwJni.installVnic(infFileName);
				if (0 != ret)
				{
					SslIfwJni.clearRunningInstanceFlag();
					log.log(Level.SEVERE, "installVnic error(" + ret + ")");
					notifyWeb(MsgCode.INSTALL_VNIC_FAILED);
					return;
				}
				log.info("installVnic ok");
			}
			else if (0 > ver.compare(db.currentVnicVersion))
			{
				ret = SslIfwJni.updateVnic(infFileName);
				if (0 != ret)
				{
					SslIfwJni.clearRunningInstanceFlag();
					log.log(Level.SEVERE, "updateVnic error(" + ret + ")");
					notifyWeb(MsgCode.UPDATE_VNIC_DRIVER_FAILED);
					return;
				}
			}
			else if (0 < ver.compare(db.currentVnicVersion))
			{
				// An installed driver newer than the expected version is refused rather than
				// replaced.
				SslIfwJni.clearRunningInstanceFlag();
				log.log(Level.SEVERE, "plugin version and system vnic versoin not match");
				notifyWeb(MsgCode.PLUG_VER_AND_SYS_VER_MATCH_FAILED);
				return;
			}
	
			Socket sslSock = null;
			try
			{
				// The socket is made before the NIC is configured, so an unreachable gateway
				// leaves no NIC state behind. A non-numeric port string also fails here, through
				// parseInt.
				sslSock = createSslSocket();
				log.info("createSslSocket ok");
			}
			catch (Exception e)
			{
				SslIfwJni.clearRunningInstanceFlag();
				log.log(Level.SEVERE, "createSslSocket fail", e);
				notifyWeb(MsgCode.CREATE_SSL_SOCKET_FAILED);
				return;
			}
			
			ret = SslIfwJni.setDhcpInfo(clientIp, clientIpMask, gatewayIp, firstDns, secondDns, firstNbns, secondNbns);
			if (0 != ret)
			{
				try
				{
					// From here on, each failure closes the socket as well, since no forwarding
					// task owns it yet.
					sslSock.close();
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
				SslIfwJni.clearRunningInstanceFlag();
				log.log(Level.SEVERE, "setDhcpInfo error(" + ret + ")");
				notifyWeb(MsgCode.SET_DHCP_INFO_FAILED);
				return;
			}
			log.info("setDHCPinfo ok");
	
			ret = SslIfwJni.openVnic();
			if (0 != ret)
			{
				try
				{
					sslSock.close();
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
				SslIfwJni.clearRunningInstanceFlag();
				log.log(Level.SEVERE, "openVnic error(" + ret + ")");
				notifyWeb(MsgCode.OPEN_VNIC_FAILED);
				return;
			}
			log.info("openVnic ok");
			
			ret = SslIfwJni.plugCable();
			if (0 != ret)
			{
				try
				{
					sslSock.close();
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
				SslIfwJni.clearRunningInstanceFlag();
				log.log(Level.SEVERE, "plugCable error(" + ret + ")");
				notifyWeb(MsgCode.PLUG_CABLE_FAILED);
				return;
			}
			log.info("plugCable ok");
	
			//start two thread
			ExecutorService threadPool = Executors.newCachedThreadPool();
	
			// AppToSvpn
			Runnable ra = new AppToSvpnFwd(sslSock, notifyFunc);
			// SvpnToApp
			Runnable rs = new SvpnToAppFwd(sslSock, notifyFunc);
	
			// The cached pool gives each task its own thread, so both run at once on the same
			// socket; SvpnToAppFwd closes it when its read loop ends.
			threadPool.submit(ra);
			threadPool.submit(rs);
	
			// Stored so StopServiceCommand can shutdownNow this pool and interrupt both tasks.
			db.threadPool = threadPool;		
			
			notifyWeb(MsgCode.OPERATION_OK);
		}
		catch (Exception e)
		{
			// Any exception not handled by a specific step is reported as a general start failure.
			log.severe("start service command got exception :"+ e);
			notifyWeb(MsgCode.START_SERVICE_FAILED);
		}
	}

	
	/**
	 * Returns null without connecting when db.vpnPort is null; otherwise returns a connected
	 * socket whose TLS handshake has completed.
	 */
	private Socket createSslSocket() throws NoSuchAlgorithmException, KeyManagementException, IOException
	{
		Socket sslSock						= null;
		if (null != db.vpnPort)
		{
			SSLSocket localSslSocket	= null;
	
			SSLContext ctx = SSLContext.getInstance("SSL");
			// Null arguments select the default key managers, trust managers and random source.
			ctx.init(null, null, null);
	
			SSLSocketFactory factory = ctx.getSocketFactory();
	
			localSslSocket = (SSLSocket)factory.createSocket();
			// Disabling Nagle batching sends small tunneled packets at once.
			localSslSocket.setTcpNoDelay(true);
			// 网关证书须为页面给出的网关名所有
			SSLParameters params = localSslSocket.getSSLParameters();
			params.setEndpointIdentificationAlgorithm("HTTPS");
			localSslSocket.setSSLParameters(params);
	
			// Connecting waits at most 5000 ms; parseInt throws on a non-numeric port.
			localSslSocket.connect(new InetSocketAddress(svpnAddr, Integer.parseInt(svpnPort)), 5000);
			// Running the handshake here makes certificate or host-name failures surface in
			// execute's catch rather than on the first read in a forwarding task.
			localSslSocket.startHandshake();
	
			sslSock = localSslSocket;
		}
		return sslSock;
	}

}
