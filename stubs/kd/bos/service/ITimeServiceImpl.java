// Stand-in for the platform (absent here): the time service as views hand it out (the machine clock).
package kd.bos.service;

public class ITimeServiceImpl extends TimeService {
}
