// Stand-in for the system call-log provider. See the class comment.
package stubs.providers;

/**
 * Stand-in for the system call-log provider (content://call_log/calls) with the columns of
 * CallLog.Calls that the SDK reads and writes, plus the vendor "simid" column it probes for.
 */
public class CallLogProviderStandIn extends TableProvider {

	@Override
	protected String table() {
		return "calls";
	}

	@Override
	protected String columns() {
		return "number TEXT, date INTEGER, duration INTEGER DEFAULT 0, type INTEGER, new INTEGER DEFAULT 1, "
				+ "name TEXT, numbertype INTEGER DEFAULT 0, numberlabel TEXT, simid INTEGER";
	}
}
