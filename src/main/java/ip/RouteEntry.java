/*
 * Destination network and mask, stored as strings for native route calls.
 */
package ip;

public class RouteEntry {
	public String ip     = null;
	public String mask   = null;
	public RouteEntry(String ip, String mask) {
		this.ip   = ip;
		this.mask = mask;
	}
}
