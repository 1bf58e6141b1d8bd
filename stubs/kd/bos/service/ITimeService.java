// Stand-in for the platform (absent here): the current time of the system.
package kd.bos.service;

import java.util.Date;

public interface ITimeService {

    Date getCurrentSystemTime();
}
