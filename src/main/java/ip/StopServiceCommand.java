/*
 * Tears down what StartServiceCommand set up, roughly in reverse order. It stops the forwarding
 * tasks and deletes the routes that match db.routeIso. It then removes the cable, closes the NIC,
 * restores the default route in full mode and releases the running-instance flag. Native failures
 * are only logged, so every later step still runs, and OPERATION_OK is sent at the end in all
 * cases.
 */
package ip;

import java.util.ListIterator;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;

public class StopServiceCommand extends Command
{
	public StopServiceCommand(String funName)
	{
		this.notifyFunc = funName;
	}
	
	@Override 
	public void execute()
	{
		int ret = 0;
		boolean bRet = false;
		String resId = null;
		RouteEntry re = null;

		try{
			ExecutorService threadPool = db.threadPool;
			if (null != threadPool)
			{
				threadPool.shutdownNow(); // Interrupt running tasks and stop accepting new ones

				try
				{	// Wait a while for existing tasks to terminate
					// Waits up to 10 seconds, where false means a task had not yet finished; the
					// pool reference is dropped either way.
					bRet = threadPool.awaitTermination(10, TimeUnit.SECONDS); 

				}
				catch (InterruptedException e)
				{
					bRet = false;
				}
				log.log(Level.INFO, "turnOffResource shutdownNow ret = " + bRet + ", resId = " + resId);
				db.threadPool = null;
			}
			if ("split".equals(db.routeIso))
			{
				// Each entry is removed from db.routeEntrys before its route is deleted, so the
				// list ends empty even when some deletions fail, and a later stop does not retry
				// them.
				ListIterator<RouteEntry> iter = db.routeEntrys.listIterator();
				while (iter.hasNext())
				{
					re = iter.next();
					iter.remove();

					ret = SslIfwJni.deleteAddedRoute(re.ip, re.mask, 20);
					if (0 != ret)
					{
						log.warning("deleteAddedRoute(" + re.ip + ", " + re.mask + ") failed (" + ret + ")");
					}
					else
					{
						log.info("deleteAddedRoute(" + re.ip + ", " + re.mask + ") OK");
					}
				}
			}
			else if ("full".equals(db.routeIso))
			{
				ret = SslIfwJni.deleteFullRoute(db.vpnIp);
				if (0 != ret)
				{
					log.warning("deleteFullRoute(" + db.vpnIp + ") failed (" + ret + ")");
				}
				else
				{
					log.info("deleteFullRoute(" + db.vpnIp + " OK");
				}

				ret = SslIfwJni.deleteAddedRoute("0.0.0.0", "0.0.0.0", 1);
				if (0 != ret)
				{
					log.warning("deleteAddedRoute(0.0.0.0, 0.0.0.0, 1) failed (" + ret + ")");
				}
				else
				{
					log.info("deleteAddedRoute(0.0.0.0, 0.0.0.0, 1) OK");
				}
			}
	
			ret = SslIfwJni.removeCable();
			if (0 != ret)
			{
				log.log(Level.SEVERE, "removeCable error(" + ret + ")");
			}
			else
			{
				log.info("removeCable ok");
			}
	
			ret = SslIfwJni.closeVnic();
			if (0 != ret)
			{
				log.log(Level.SEVERE, "closeVnic error(" + ret + ")");
			}
			else
			{
				log.info("closeVnic ok");
			}
	
			log.info("db.routeIso = " + db.routeIso);
			if (null != db.routeIso)
			{
				if (db.routeIso.equals("full"))
				{
					// Runs only in full mode, after the NIC is closed; routeIso then becomes
					// "split", so a repeated stop skips the full-mode route deletion and this
					// restore.
					ret = SslIfwJni.restoreDftRoute();
					if (0 != ret)
					{
						log.info("RestoreDftRoute() failed (" + ret + ")");
					}
					else
					{
						log.info("RestoreDftRoute ok");
					}
					db.routeIso = "split";
				}
			}
	
			ret = SslIfwJni.clearRunningInstanceFlag();
			if (0 != ret)
			{
				log.log(Level.SEVERE, "clearRunningInstanceFlag error(" + ret + ")");
			}
			else
			{
				log.info("clearRunningInstanceFlag ok");
			}
			
		}
		catch (Exception e){
			log.severe("stop service command got exception :"+ e);
		}
		
		// Sent outside the try, so the caller sees OPERATION_OK even when a step failed or threw.
		notifyWeb(MsgCode.OPERATION_OK);
		
	}
}
