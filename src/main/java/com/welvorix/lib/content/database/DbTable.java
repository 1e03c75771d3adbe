/*
 * Central store of SQL identifiers: the names of six tables, five indexes and a delete-user
 * trigger, plus one nested holder per table that lists its column names. The DAOs build their
 * selections, orderings and ContentValues keys from these constants, so renaming one changes which
 * column every such query reads or writes. Each holder contains only constant strings and is never
 * instantiated by the code here.
 */
package com.welvorix.lib.content.database;

public class DbTable {
	public static final String TBL_USER = "tbl_user";

	public static final String TBL_VISITOR = "tbl_visitor";

	public static final String TBL_ROOM = "tbl_room";

	public static final String TBL_INTERCOM = "tbl_intercom";

	public static final String TBL_LIFEMSG = "tbl_lifemsg";

	public static final String TBL_MEDIA = "tbl_media";

	public static final String INDEX_VISITOR = "idx_uservisitor";

	public static final String INDEX_ROOM = "idx_userroom";

	public static final String INDEX_INTERCOM = "idx_userintercom";

	public static final String INDEX_LIFEMSG = "idx_usermsg";

	public static final String INDEX_MEDIA = "idx_media";

	public static final String TRIGGER_DELUSER = "trg_deluser";

	/**
	 * table:user
	 */
	public class FIELD_USER {
		/**
		 * Each table holder names its row key _id. The DAOs pass it to insert and match on it when
		 * updating or deleting a single row.
		 */
		public static final String ID = "_id";
		public static final String NAME = "user_name";
		public static final String NICKNAME = "nickname";
		public static final String PASSWORD = "password";
		public static final String PHOTO_PATH = "photo_path";
		public static final String LASTOID = "last_oid";
	}

	/**
	 * table:visitor
	 */
	public class FIELD_VISITOR {
		public static final String ID = "_id";
		public static final String VID = "vid";
		public static final String TYPE = "type";
		public static final String TIME = "time";
		public static final String TIMELEN = "timelen";
		public static final String POS = "pos";
		public static final String PIC = "pic";
		/**
		 * UID maps to the column user_id here and in the room, lifemsg and intercom holders.
		 * IntercomDao and LifeMsgDao filter their lists by it together with oid.
		 */
		public static final String UID = "user_id";
		public static final String OID = "oid";
	}

	/**
	 * table:room
	 */
	public class FIELD_ROOM {
		public static final String ID = "_id";
		public static final String CID = "cid";
		public static final String ADMIN = "admin";
		public static final String ADMINTEL = "admintel";
		public static final String COMMINITY = "community";
		public static final String AREA = "area";
		public static final String BUILD = "build";
		public static final String UNIT = "unit";
		public static final String NO = "no";
		public static final String UID = "user_id";
		public static final String OID = "oid";
	}

	/**
	 * table: lifemsg
	 */
	public class FIELD_LIFEMSG {
		public static final String ID = "_id";
		public static final String MID = "msg_id";
		public static final String UID = "user_id";
		public static final String TYPE = "type";
		public static final String TITLE = "title";
		public static final String SUMMARY = "summary";
		public static final String CONTENT = "content";
		/**
		 * TIME maps to create_time here, not to time as in the visitor table.
		 */
		public static final String TIME = "create_time";
		public static final String OID = "oid";
	}

	/**
	 * table: intercom
	 */
	public class FIELD_INTERCOM {
		public static final String ID = "_id";
		/**
		 * IntercomDao stores IntercomBean.getUser in this column and deletes single entries by it.
		 */
		public static final String NAME = "name";
		public static final String TYPE = "type";
		public static final String POS = "pos";
		public static final String UID = "user_id";
		public static final String OID = "oid";
	}

	/**
	 * table: media
	 */
	public class FIELD_MEDIA {
		public static final String ID = "_id";
		public static final String SNAME = "sname";
		public static final String FNAME = "fname";
		public static final String PATH = "path";
		public static final String TYPE = "type";
		public static final String URL = "url";
		/**
		 * Holds the MediaBean.use code. MediaDao looks rows up by sname and use together.
		 */
		public static final String USE = "use";
	}
}
