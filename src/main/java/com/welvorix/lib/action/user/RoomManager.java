package com.welvorix.lib.action.user;

import com.welvorix.lib.content.bean.daobeans.RoomBean;
import com.welvorix.lib.content.bean.daobeans.UserBean;
import com.welvorix.lib.content.database.DbHelper;
import com.welvorix.lib.dao.LifeMsgDao;
import com.welvorix.lib.dao.RoomDao;

import java.util.Iterator;
import java.util.List;

/***
 * get data from server, control data in table Room 		
 * */
public class RoomManager {

	/***
	 * get data from server, control data in table Room 		
	 * */
	public static RoomBean doUpdateRoom(DbHelper db, RoomDao dao, LifeMsgDao msgDao,
			List<RoomBean> serverList, UserBean userBean) {
		// Syncs the user's rooms with serverList and returns the room to select. That is the one
		// matching last_oid, else a fallback; a null or empty serverList yields null with last_oid
		// set to -1.
		RoomBean result = null;
		final List<RoomBean> oldList = dao.queryRoomList(db, userBean.getId());
		final long oid = userBean.last_oid;
		boolean is_pre_oid_right = oid >= 0;

		boolean is_get_new_oid_right = false;
		if (serverList != null && serverList.size() > 0) {/*get Data correct from server*/
			for (RoomBean bean : serverList) {
				bean.setUserid(userBean.getId());
				// Records whether any server room carries the previously selected oid.
				is_get_new_oid_right |= bean.getOid() == oid;
				int index = oldList.indexOf(bean);
				if (index == -1) {
					dao.insertRoom(db, bean);
				} else {
					RoomBean storedRoom = oldList.remove(index);
					bean.setId(storedRoom.getId());
					dao.updateRoom(db, bean);
				}
				if (bean.getOid() == oid) {
					result = bean;
				}
			}
			//if preset oid is not in serverList, set first one as default
			if (is_pre_oid_right && !is_get_new_oid_right) {	
				// Falls back to the first server room only when a previous oid was set (>= 0). A
				// negative last_oid with several rooms leaves result null and last_oid unchanged.
				if (serverList.size() > 0) {
					result = serverList.get(0);
					userBean.last_oid = result.getOid();
				} else {
					result = null;
					userBean.last_oid = -1;
				}
			}
			// A single server room is always selected, overriding any earlier match or fallback.
			if (serverList.size() == 1) {
				result = serverList.get(0);
				userBean.last_oid = result.getOid();
			}
		} else { //get null data from server
			result = null;
			userBean.last_oid = -1;
		}
		
		//delete data not existed in server list, delete this data
		Iterator<RoomBean> iterator = oldList.iterator();
		// oldList now holds only rooms absent from serverList, and each is deleted by oid. With
		// null or empty server data every stored room is deleted.
		while (iterator.hasNext()) {
			RoomBean staleRoom = iterator.next();
			dao.deleteRoom(db, userBean.getId(), staleRoom.getOid());
		}
		return result;
	}
}
