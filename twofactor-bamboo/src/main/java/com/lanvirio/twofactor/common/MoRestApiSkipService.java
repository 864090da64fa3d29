/*
 * Contract for per-user IP skip windows: record an IP, ask whether it is still inside an hour
 * window, or remove a user's record.
 */
package com.lanvirio.twofactor.common;

import com.atlassian.activeobjects.tx.Transactional;

@Transactional
public interface MoRestApiSkipService {
	boolean canSkip(String userId, String userKey, String username,String ip, int durationHours);
	void add(String userId, String userKey, String username,String ip);
	void deleteUser(String userId);
}
