/*
 * Supplies the shared push service base with this class's name and MainActivity.
 */
package tw.com.synerix.uguard;

import com.torsavio.partial.IOTCPushMessageService2;

public class GCMService extends IOTCPushMessageService2
{
	public GCMService()
	{
		super(GCMService.class.getName(), MainActivity.class);
	}
}
