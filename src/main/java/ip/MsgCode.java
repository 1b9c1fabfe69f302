/*
 * Integer codes passed to the page's JavaScript callback through notifyWeb: 0 means success, and
 * each failure has its own negative value, from -1 to -12 and then -14.
 */
package ip;

public class MsgCode {
	public static final int OPERATION_OK                     = 0;
	public static final int SET_RUNNING_FLAGS_FAILED         = -1;
	public static final int GET_VNIC_VERSION_FAILED          = -2;
	public static final int INSTALL_VNIC_FAILED              = -3;
	public static final int UPDATE_VNIC_DRIVER_FAILED        = -4;
	public static final int PLUG_VER_AND_SYS_VER_MATCH_FAILED= -5;
	public static final int CREATE_SSL_SOCKET_FAILED         = -6;
	public static final int SET_DHCP_INFO_FAILED             = -7;
	public static final int OPEN_VNIC_FAILED                 = -8;
	public static final int PLUG_CABLE_FAILED                = -9;
	public static final int SSL_CONNECTION_CLOSED            = -10;
	public static final int SAVE_ROUTE_FAILED                = -11;
	public static final int START_SERVICE_FAILED             = -12;
	
	public static final int DNS_ANALYSE_FAILED             = -14;
	
}
