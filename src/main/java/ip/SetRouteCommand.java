/*
 * Appends one route to the shared list, which AppToSvpnFwd installs in split mode.
 */
package ip;

public class SetRouteCommand extends Command {
	private RouteEntry routeEntry = null;
	public SetRouteCommand(String ip, String mask) {
		routeEntry = new RouteEntry(ip, mask);
	}
	
	@Override
	public void execute() {
		db.routeEntrys.addLast(routeEntry);
	}
}
