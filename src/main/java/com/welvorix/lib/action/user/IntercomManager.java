/*
 * Brings the stored intercom rows of one user and oid in line with a new list. New items found in
 * the stored list by equals are updated, the rest are inserted, and stored rows that nothing
 * matched are deleted. Each match is removed from oldList, so what remains after the first loop is
 * the stale set.
 */
package com.welvorix.lib.action.user;

import com.welvorix.lib.content.bean.daobeans.IntercomBean;
import com.welvorix.lib.content.database.DbHelper;
import com.welvorix.lib.dao.IntercomDao;

import java.util.Iterator;
import java.util.List;

public class IntercomManager {
	public static void doUpdateIntercom(DbHelper db, IntercomDao dao, List<IntercomBean> newList,
			long userId, long oid) {
		List<IntercomBean> oldList = dao.queryIntercomList(db, userId, oid);
		Iterator<IntercomBean> iterator = newList.iterator();
		while (iterator.hasNext()) {
			IntercomBean intercom = iterator.next();
			int index = oldList.indexOf(intercom);
			if (index < 0) {
				// insert
				dao.insertIntercom(db, intercom);
			} else {
				// update
				IntercomBean storedIntercom = oldList.remove(index);
				// Stored keys overwrite the incoming ones so that the update addresses the
				// existing row.
				intercom.setId(storedIntercom.getId());
				intercom.setOid(storedIntercom.getOid());
				intercom.setUserid(storedIntercom.getUserid());
				dao.updateIntercom(db, intercom);
			}
		}
		iterator = oldList.iterator();
		while (iterator.hasNext()) {
			IntercomBean staleIntercom = iterator.next();
			// delete
			dao.deleteIntercom(db, staleIntercom, userId, oid);
		}
	}

}
