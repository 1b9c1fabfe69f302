/*
 * StopServiceCommand run with no notify function name; nothing else differs.
 */
package ip;

public class StopServiceAndExitCommand extends StopServiceCommand
{
	public StopServiceAndExitCommand()
	{
		super(null);
	}
}
