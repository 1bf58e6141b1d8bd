// Stand-in for the platform (absent here): an operation log entry as read back from JSON.
package kd.bos.log.api;

public class OpLogAppInfo extends AppLogInfo {
}
