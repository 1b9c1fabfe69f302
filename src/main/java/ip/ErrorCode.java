package ip;

public class ErrorCode {
    public static final int      OK                   = 0;//ok
    
    public static final int 	 LOAD_LIBRARY		          =  -400;//LoadLibrary fail
    
    public static final int 	 MSG_VRESION		          =  -401;//MSG version wrong
    
    public static final int 	 MSG_TYPE		          =  -402;//MSG type wrong

    public static final int 	 MSG_LENGTH		          =  -403;//MSG length wrong

    public static final int 	 INTERRUPTED		          =  -404;//Interrupted

    public static final int 	 CLOSED		          =  -405;//Closed

    public static final int 	 BUFFER_OVERFLOW		          =  -406;//buffer Overflow
    
    public static final int 	 ROUTE_MODE		          =  -407;//route mode wrong
    
	/*
	 * 
	 * 此部份定义从ReadPkt()的返回值, 与从VNIC等待数据的返回值保持一致
	 * 
	 */

    public static final int     RD_TIME_OUT   			    = -234; 	/*等待data超时,自带失败*/

	public static final int     FREE_DROP_OK				= -242;//丢弃并自带过 free 动作成功
	public static final int     ARP_REQ_REPLY_OK	        = -243;//ARP请求生成响应成功
	public static final int     DHCP_OFFER_OK			    = -244;//得到DHCP OFFER
	public static final int     DHCP_ACK_OK				    = -245;//得到DHCP ACK
	public static final int     DHCP_NACK_OK				= -252;//得到 DHCP NACK
	
    
    public static final int     LOCAL_IP_DROP_OK			= -253;//丢弃的local ip包
    public static final int     LOCAL_ARP_DROP_OK		    = -254;//丢弃的local ARP包
    public static final int     GROUP_IP_DROP_OK		    = -255;//丢弃的组播或广播IP包
  	public static final int     NOT_IP_ARP_DROP_OK			= -256;//丢弃的非ip和非arp包（并未分门别类）

}
