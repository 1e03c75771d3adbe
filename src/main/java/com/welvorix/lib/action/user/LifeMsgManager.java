/*
 * Merges one page of life messages from the server into the in-memory list and the database for
 * the account's user and the response's oid, according to direction: new prepends, top replaces,
 * old appends. The list cached on the account is used and stored back only when the response oid
 * is the account's current one; otherwise it is read fresh from the DAO. An empty server page
 * returns null.
 */
package com.welvorix.lib.action.user;

import com.welvorix.lib.async.AsyncConnect;
import com.welvorix.lib.content.AccountCenter;
import com.welvorix.lib.content.bean.daobeans.LifeMsgBean;
import com.welvorix.lib.content.bean.jsonbeen.LifeMsgResponseBean;
import com.welvorix.lib.content.database.DbHelper;
import com.welvorix.lib.dao.LifeMsgDao;
import com.welvorix.lib.util.DpLog;

import java.util.ArrayList;

/**
 * Manager model to process object of LifeMsgBean
 */

public class LifeMsgManager {


	public static ArrayList<LifeMsgBean> doAddLifeMsg(DbHelper db, LifeMsgDao dao, AccountCenter account,
			LifeMsgResponseBean bean) {

		ArrayList<LifeMsgBean> serverList = bean.getMsg();// got from server

		ArrayList<LifeMsgBean> msgListAfterHandle = null;
		long oid = bean.getOid();
		boolean is_oid_equals = account.getOid() == bean.getOid();
		if (serverList.size() > 0) {
			if (is_oid_equals) {
				msgListAfterHandle = account.getLifeMsgList();
				if (msgListAfterHandle == null) {
					msgListAfterHandle = dao.queryLifeMsgList(db, account.getUid(), oid);
					account.setLifeMsgList(msgListAfterHandle);
				}
			} else {
				msgListAfterHandle = dao.queryLifeMsgList(db, account.getUid(), oid);
			}
			long userid = account.getUid();
			if (bean.getDirection().equals(AsyncConnect.GetMsgListParam.DIRECTION_NEW)) {

				// Comparing the newest cached msgid with the first server msgid stops the same new
				// page from being prepended twice.
				if (msgListAfterHandle.size() == 0 || msgListAfterHandle.get(0).getMsgid() != serverList.get(0).getMsgid()) {
					msgListAfterHandle.addAll(0, serverList);
					if (msgListAfterHandle.size() > 20) {
						// Only the database is trimmed, relative to the msgid now at index 20; the
						// returned list keeps every entry. With 15 cached and 10 new, index 20
						// holds the 11th cached message.
						dao.deleteLifeMsgList(db, userid, oid, msgListAfterHandle.get(20).getMsgid());
					}
					//add serverlist to DB
					for(LifeMsgBean temp : serverList) {
						dao.insertLifeMsg(db, temp);
					}
				}
			} else if (bean.getDirection().equals(AsyncConnect.GetMsgListParam.DIRECTION_TOP)) {
				if (serverList.size() >= 20) { // >= 20
					// A page of exactly 20 deletes rows relative to the first cached msgid; a
					// larger page inserts without deleting.
					if (serverList.size() == 20 && msgListAfterHandle.size() > 0) {//have more data to load
						dao.deleteLifeMsgList(db, userid, oid, msgListAfterHandle.get(0).getMsgid());
					}
					for(LifeMsgBean temp : serverList) {
						dao.insertLifeMsg(db, temp);
					}
					msgListAfterHandle = serverList;
				} else { // < 20, has loaded all data
					if (msgListAfterHandle.size() > 0) {
						dao.deleteLifeMsgList(db, userid, oid, msgListAfterHandle.get(0).getMsgid());
					}
					msgListAfterHandle = serverList;
					for(LifeMsgBean temp : serverList) {
						dao.insertLifeMsg(db, temp);
					}
				}
			} else if (bean.getDirection().equals(AsyncConnect.GetMsgListParam.DIRECTION_OLD)) {
				// Appending needs at least 20 cached entries; a shorter list is only logged, and
				// the last msgid check stops a repeated page from being appended.
				if (msgListAfterHandle.size() < 20) {
					DpLog.i("LifeMsgManager call doAddLifeMsg(DbHelper, LifeMsgDao, AccountCenter, LifeMsgResponseBean) error, msgList.size() < 20 \u8d85\u51fa\u9884\u671f\uff01");
				} else {
					if (msgListAfterHandle.get(msgListAfterHandle.size() - 1).getMsgid() != serverList.get(serverList.size() - 1).getMsgid()) {
						msgListAfterHandle.addAll(msgListAfterHandle.size(), serverList);
					}
				}
			}
			if (is_oid_equals) {
				account.setLifeMsgList(msgListAfterHandle);
			}
		}
		return msgListAfterHandle;
	}
}
