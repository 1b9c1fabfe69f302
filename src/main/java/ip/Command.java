/*
 * Base type for operations queued on MainContrler; a subclass implements execute and may set
 * notifyFunc so that notifyWeb reports codes to the page.
 */
package ip;

import java.util.logging.Logger;

public abstract class Command {
	protected Logger log = Logger.getLogger("ifw.sslvpn.esap.huawei.www");
	protected DataBase db = DataBase.getDataBase();
	protected String notifyFunc = null;
	
	public abstract void execute();
	
	protected void notifyWeb(int msgCode) {
		if ((null == notifyFunc) || (true == notifyFunc.isEmpty())) {
			return;
		}
		String javascript = notifyFunc + "(" + msgCode + ")";
		db.window.eval(javascript);
	}
	
}
