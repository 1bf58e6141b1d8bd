// Stand-in for the platform (absent here): user facts.
package kd.bos.service;

import java.util.List;
import java.util.Map;

public interface IUserService {

    Map<Long, Integer> getUserBaseTypeByIds(List<Long> userIds);
}
