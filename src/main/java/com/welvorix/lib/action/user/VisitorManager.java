/*
 * Merges a page of visitors from the server by direction: new prepends, top replaces and old
 * appends, with matching inserts and deletes in the visitor table. The account's cached visitor
 * list is used and updated only when the response oid is the account's current one. Otherwise a
 * list is read from the DAO, and an empty server page returns null.
 */
package com.welvorix.lib.action.user;

import com.welvorix.lib.async.AsyncConnect;
import com.welvorix.lib.content.AccountCenter;
import com.welvorix.lib.content.bean.daobeans.VisitorBean;
import com.welvorix.lib.content.bean.jsonbeen.VisitorResponseBean;
import com.welvorix.lib.content.database.DbHelper;
import com.welvorix.lib.dao.VisitorDao;
import com.welvorix.lib.util.DpLog;

import java.util.ArrayList;

/**
 * process data from table visitor and server
 * 
 * */
public class VisitorManager {

	public static ArrayList<VisitorBean> doAddVisitorList(DbHelper db, VisitorDao dao, AccountCenter account,
			VisitorResponseBean bean) {

		ArrayList<VisitorBean> serverList = bean.getList();

		ArrayList<VisitorBean> visitorListAfterHandle = null;
		long oid = bean.getOid();
		boolean is_oid_equals = account.getOid() == bean.getOid();
		if (serverList.size() > 0) {
			if (is_oid_equals) {
				visitorListAfterHandle = account.getVisitorList();
				if (visitorListAfterHandle == null) {
					visitorListAfterHandle = dao.queryVisitorList(db, account.getUid(), oid);
					account.setVisitorList(visitorListAfterHandle);
				}
			} else {
				visitorListAfterHandle = dao.queryVisitorList(db, account.getUid(), oid);
			}
			long userid = account.getUid();
			if (bean.getDirection().equals(AsyncConnect.GetMsgListParam.DIRECTION_NEW)) {

				// Entries are compared with VisitorBean.equals rather than by id, so whatever
				// equals checks decides whether the first server entry is already cached.
				if (visitorListAfterHandle.size() == 0 || !visitorListAfterHandle.get(0).equals(serverList.get(0))) {
					visitorListAfterHandle.addAll(0, serverList);
					if (visitorListAfterHandle.size() > 20) {
						// Past 20 entries the DAO deletes rows relative to the id at index 20,
						// while the in-memory list keeps them all. With 20 cached and 5 new, index
						// 20 is the 16th cached visitor.
						dao.deleteVisitorList(db, userid, oid, visitorListAfterHandle.get(20).getId());
					}
					//add serverlist to DB
					for(VisitorBean temp : serverList) {
						dao.insertVisitor(db, temp);
					}
				}
			} else if (bean.getDirection().equals(AsyncConnect.GetMsgListParam.DIRECTION_TOP)) {
				if (serverList.size() >= 20) { // >= 20
					if (serverList.size() == 20 && visitorListAfterHandle.size() > 0) {//have more data to load
						dao.deleteVisitorList(db, userid, oid, visitorListAfterHandle.get(0).getId());
					}
					for(VisitorBean temp : serverList) {
						dao.insertVisitor(db, temp);
					}
					// On top, the server page itself becomes the result; with more than 20 entries
					// no cached rows are deleted first.
					visitorListAfterHandle = serverList;
				} else { // < 20, has loaded all data
					if (visitorListAfterHandle.size() > 0) {
						dao.deleteVisitorList(db, userid, oid, visitorListAfterHandle.get(0).getId());
					}
					visitorListAfterHandle = serverList;
					for(VisitorBean temp : serverList) {
						dao.insertVisitor(db, temp);
					}
				}
			} else if (bean.getDirection().equals(AsyncConnect.GetMsgListParam.DIRECTION_OLD)) {
				// Older visitors are appended only to a list of at least 20; below that, the call
				// just logs.
				if (visitorListAfterHandle.size() < 20) {
					DpLog.i("LifeMsgManager call doAddLifeMsg(DbHelper, LifeMsgDao, AccountCenter, LifeMsgResponseBean) error, msgList.size() < 20 \u8d85\u51fa\u9884\u671f\uff01");
				} else {
					if (!visitorListAfterHandle.get(visitorListAfterHandle.size() - 1).equals(serverList.get(serverList.size() - 1))) {
						visitorListAfterHandle.addAll(visitorListAfterHandle.size(), serverList);
					}
				}
			}
			if (is_oid_equals) {
				account.setVisitorList(visitorListAfterHandle);
			}
		}
		return visitorListAfterHandle;
	}
}
