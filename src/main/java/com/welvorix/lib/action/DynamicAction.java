/*
 * Sends the posts feature's requests to the server (user info, nickname and head-photo upload,
 * publishing, deleting, following, shielding, liking, loading a user's space posts) and handles
 * every reply in onHttpResponse. Requests leave in one of two ways: excuteHttpConnect with this
 * object as listener and a flag, or a Runnable on AsyncManager's custom connect that posts the
 * result back through a caller's Handler, which then calls onHttpResponse on that handler's
 * thread. State is shared through AccountCenter: busy markers for publish, delete and like, where
 * delete and like store the caller's listFrom so the reply can find the right post list. Each
 * handled reply updates local data, then hands a Message, or null, to callback with a per-request
 * code.
 */
package com.welvorix.lib.action;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;

import com.welvorix.cloudlife.activity.DynamicActivity;
import com.welvorix.cloudlife.mod.PostsMod;
import com.welvorix.cloudlife.mod.PostsSpaceResponseMod;
import com.welvorix.cloudlife.mod.PostsUserMod;
import com.welvorix.cloudlife.presenter.listview.PostsListObserver.Direction;
import com.welvorix.cloudlife.user.PostsManager;
import com.welvorix.cloudlife.util.JsonUtil;
import com.welvorix.lib.async.AsyncManager;
import com.welvorix.lib.async.HttpConnectionClient.HttpErrorCode;
import com.welvorix.lib.async.HttpConnectionClient.HttpMethod;
import com.welvorix.lib.async.HttpConnectionClient.OnHttpResponseListener;
import com.welvorix.lib.content.AccountCenter;
import com.welvorix.lib.content.DpRunEnvironment;
import com.welvorix.lib.content.bean.daobeans.UserBean;
import com.welvorix.lib.content.bean.jsonbeen.ReportResponseBean;
import com.welvorix.lib.content.bean.jsonbeen.UserInfoResponseBean;
import com.welvorix.lib.content.database.DbHelper;
import com.welvorix.lib.content.protocol.ProtocolTable;
import com.welvorix.lib.dao.UserDao;
import com.welvorix.lib.media.MediaManager;
import com.welvorix.lib.util.HttpUtil;
import com.google.gson.FieldNamingStrategy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DynamicAction extends BaseAction implements OnHttpResponseListener {

	// 不连续，无效的msg
	public static final int MSG_INT_UNUSE 			= -2;

    /**
     * Request flags passed with each request and switched on in onHttpResponse to tell which reply
     * has arrived; each request type uses its own value.
     */
    private final int FLAG_DYNAMIC_USERINFO          = 0x1001;

	private final int FLAG_DYNAMIC_NICKNAME 			= 0x1002;
	private final int FLAG_DYNAMIC_HEADPHOTO 		= 0x1003;
	private final int FLAG_DYNAMIC_SENDPOSTS 		= 0x1004;
	private final int FLAG_DYNAMIC_DELETEPOSTS		= 0x1005;
	private final int FLAG_DYNAMIC_FOLLOW 			= 0x1006;
	private final int FLAG_DYNAMIC_SHIELD 			= 0x1007;
	private final int FLAG_DYNAMIC_GOOD 				= 0x1008;
	private final int FLAG_DYNAMIC_TOPSPACE 			= 0x1009;
	private final int FLAG_DYNAMIC_OLDSPACE 			= 0x1010;
	
	private final String FLAG_DYNAMIC_NEWHEADIMG = "new_head_img";
	
	/**
	 * Categories registered by bindAction as the local broadcast filter.
	 */
	private String[] categories = {FLAG_DYNAMIC_NEWHEADIMG}; //广播事件过滤

	public void bindAction(Context context) {
		this.setContext(context);
		//注册广播事件过滤
		registerLocalReceiver(categories);
	}
	
	/**
	 * Writes the user to the database, then rebuilds AccountCenter's login info with the current
	 * room, message list and visitor list, so only the user part changes.
	 */
	public void doUpdateUser(UserBean user) {
		AccountCenter accountCenter = AccountCenter.getInstance();
		UserDao userDao = new UserDao();
		userDao.updateUser(DbHelper.getInstance(), user);
		
		accountCenter.setLoginInfo(user, accountCenter.getRoom(), 
				accountCenter.getLifeMsgList(), accountCenter.getVisitorList());
	}
	
	public void doPostUserNickname(Handler hander, String nickName) {
		postUserInfo(hander, FLAG_DYNAMIC_NICKNAME, nickName, null, null);
	}
	
	public void doPostUserHeadPhoto(Handler hander, Bitmap[] bitmaps, String[] headPhotoNames) {
		postUserInfo(hander, FLAG_DYNAMIC_HEADPHOTO, null, bitmaps, headPhotoNames);
	}
	
	/**
	 * Shared by the nickname and head-photo calls: "id" is always the account user name, and
	 * "name" is added only when a nickname is given; bitmaps and their names go with the multipart
	 * post.
	 */
	private void postUserInfo(Handler hander, final int flag, String nickName, 
			final Bitmap[] bitmaps, final String[] headPhotoNames) {
		AccountCenter accountCenter = AccountCenter.getInstance();
		final Map<String, String> requestParams = new HashMap<String, String>();
		requestParams.put("id", accountCenter.getUserName());
		
		if(nickName != null) {
			requestParams.put("name", nickName);
		}
		
		// Held weakly so a pending upload does not keep the handler alive; if it has been
		// collected when the upload ends, the reply is dropped and onHttpResponse never runs.
		final WeakReference<Handler> weakHander = new WeakReference<Handler>(hander);
		
		AsyncManager.getInstance().excuteCustomConnect(new Runnable() {
			
			public void run() {
				final String response = HttpUtil.httpPost(DpRunEnvironment.WEB_DYNAMIC_IP + "/upd/opUInfo", 
						requestParams, bitmaps, headPhotoNames);
				
				Handler handler = weakHander.get();
				if(handler != null) {
					handler.post(new Runnable() {
						
						public void run() {
							// A null response from HttpUtil is reported as FAIL, any other string
							// as SUCCESS, and the request params travel along so the reply branch
							// can read the sent nickname.
							onHttpResponse(flag, (response != null) ? HttpErrorCode.SUCCESS : HttpErrorCode.FAIL, 
									response, requestParams);
						}
					});
				}
			}
		});
	}

    /**
     * Reply arrives through onHttpResponse with FLAG_DYNAMIC_USERINFO; the encrypted password is
     * turned into a string by concatenation.
     */
    public void doHttpPostUserInfo() {
        AccountCenter accountCenter = AccountCenter.getInstance();
        Map<String, String> requestParams = new HashMap<String, String>();
        requestParams.put("un", accountCenter.getUserName());
        requestParams.put("pwd", "" + accountCenter.getEncryptedPwd());
        AsyncManager.getInstance().excuteHttpConnect(ProtocolTable.DynamicProtocol.PROTOCOL_DYNAMIC_USERINFO,
                requestParams, HttpMethod.POST, FLAG_DYNAMIC_USERINFO, this);
    }

	/**
	 * Allows one publish at a time: returns false while AccountCenter says a post is being sent,
	 * otherwise marks it busy and returns true. The marker is cleared in the SENDPOSTS reply
	 * branch, or right after the upload when the handler is gone.
	 */
	public boolean doHttpSendUserPost(Handler handler, final PostsMod post, final String[] fileNames) {
		AccountCenter accountCenter = AccountCenter.getInstance();
		if(accountCenter.isOnSendPosts()) {
			return false;
		}
		
		// Set before queuing the upload, so a second call during the upload returns false without
		// sending.
		accountCenter.setOnSendPosts(true);
		
		final Map<String, String> requestParams = new HashMap<String, String>();
		requestParams.put("content", post.getContent());
		requestParams.put("cid", accountCenter.getCid() + "");
		requestParams.put("uid", accountCenter.getUserName());
		requestParams.put("id", accountCenter.getDynamicUid());

		final WeakReference<Handler> ref = new WeakReference<Handler>(handler);
		AsyncManager.getInstance().excuteCustomConnect(new Runnable() {

			public void run() {
				final String response = HttpUtil.httpPost(DpRunEnvironment.WEB_DYNAMIC_IP + "/upd/publish",
						requestParams, fileNames, post.getUrls());
				
				Handler handler = ref.get();
				if(handler != null) {
					handler.post(new Runnable() {
						
						public void run() {
							onHttpResponse(FLAG_DYNAMIC_SENDPOSTS,
									(response != null) ? HttpErrorCode.SUCCESS : HttpErrorCode.FAIL, response,
									requestParams);
						}
					});
				} else { // no screen waits for the answer, but the next post may go
					AccountCenter.getInstance().setOnSendPosts(false);
				}
			}
		});
		// Sent as soon as the upload is queued, before any reply, on DynamicActivity's static
		// handler.
		DynamicActivity.getHandler().sendEmptyMessage(DynamicActivity.DYNAMIC_REQUEST_PROGRESSON);
		return true;
	}

	/**
	 * Returns false without a request while a delete is pending or when the post has an empty
	 * community id. Otherwise queues the request and stores listFrom in AccountCenter; the reply
	 * reads it back to choose the list to remove from and then resets it to 0.
	 */
	public boolean doDeletePosts(PostsMod post, int listFrom) {
		AccountCenter accountCenter = AccountCenter.getInstance();
		if(accountCenter.isOnSendDelete()) {
			return false;
		}
		
		String communityid = post.getCommunityid();
		if(communityid.equals("")) {
			return false;
		} else {
			final Map<String, String> requestParams = new HashMap<String, String>();
			requestParams.put("uid", accountCenter.getDynamicUid() + "");
			requestParams.put("cid", communityid + "");
			requestParams.put("tid", post.getTid() + "");
			
			AsyncManager.getInstance().excuteHttpConnect(DpRunEnvironment.WEB_DYNAMIC_IP + "/delTopic",
					requestParams, HttpMethod.POST, FLAG_DYNAMIC_DELETEPOSTS, this);
			accountCenter.setOnSendDelete(listFrom);
			return true;
		}
	}

	/**
	 * No busy guard and always returns true; the local follow state is toggled only when a
	 * successful reply arrives.
	 */
	public boolean doFollowUser(String uuid) {
		AccountCenter accountCenter = AccountCenter.getInstance();
		final Map<String, String> requestParams = new HashMap<String, String>();
		requestParams.put("uuid", uuid);
		requestParams.put("id", accountCenter.getDynamicUid() + "");
		AsyncManager.getInstance().excuteHttpConnect(DpRunEnvironment.WEB_DYNAMIC_IP + "/focusu",
				requestParams, HttpMethod.POST, FLAG_DYNAMIC_FOLLOW, this);
		
		return true;
	}

	/**
	 * Same shape as doFollowUser; the local shield state is toggled on a successful reply.
	 */
	public boolean doShieldUser(String uuid) {
		AccountCenter accountCenter = AccountCenter.getInstance();
		final Map<String, String> requestParams = new HashMap<String, String>();
		requestParams.put("uuid", uuid);
		requestParams.put("id", accountCenter.getDynamicUid() + "");
		AsyncManager.getInstance().excuteHttpConnect(DpRunEnvironment.WEB_DYNAMIC_IP + "/shieldu",
				requestParams, HttpMethod.POST, FLAG_DYNAMIC_SHIELD, this);
		
		return true;
	}

	/**
	 * Returns false while a like request is pending. Type 1 asks to add the current user's like
	 * and type 0 to remove it, chosen from post.isGood(): a post already liked sends "0". listFrom
	 * is stored like in doDeletePosts.
	 */
	public boolean doGoodUser(PostsMod post, int listFrom) {
		AccountCenter accountCenter = AccountCenter.getInstance();
		if(accountCenter.isOnSendGood()) {
			return false;
		}
		
		String uid = accountCenter.getDynamicUid();
		final Map<String, String> requestParams = new HashMap<String, String>();
		requestParams.put("uid", uid + "");
		requestParams.put("tid", post.getTid() + "");
		requestParams.put("type", "1");
		if(post.isGood()) {
			requestParams.put("type", "0");
		} else {
			requestParams.put("type", "1");
		}
		AsyncManager.getInstance().excuteHttpConnect(DpRunEnvironment.WEB_DYNAMIC_IP + "/good",
				requestParams, HttpMethod.POST, FLAG_DYNAMIC_GOOD, this);
		accountCenter.setOnSendGood(listFrom);
		return true;
	}

	/**
	 * Only TOP and OLD send a request; any other direction returns with nothing sent. The flag
	 * picks which Direction the reply message carries, and "page" is always "10".
	 */
	public void doGetSpacePosts(Direction direction, String uid, String newid, String sort) {
		int flag = 0;
		switch(direction) {
			case TOP:
				flag = FLAG_DYNAMIC_TOPSPACE;
				break;
			case OLD:
				flag = FLAG_DYNAMIC_OLDSPACE;
				break;
			default:
				return;
		}
		
		AccountCenter accountCenter = AccountCenter.getInstance();
		final Map<String, String> requestParams = new HashMap<String, String>();
		requestParams.put("id", accountCenter.getDynamicUid() + "");
		requestParams.put("uid", uid + "");
		requestParams.put("newid", newid);
		requestParams.put("sort", sort);
		requestParams.put("page", "10");
		AsyncManager.getInstance().excuteHttpConnect(DpRunEnvironment.WEB_DYNAMIC_IP + "/msg/myinfo",
				requestParams, HttpMethod.POST, flag, this);
	}

	/**
	 * Single entry for listener replies and handler-posted upload results. When the account is not
	 * logged in it returns at once, so none of the branches below run, including the ones that
	 * reset the busy markers. In most branches msg stays null when the request failed, and
	 * callback receives that null.
	 */
	public void onHttpResponse(final int flag, HttpErrorCode error, String response,
			Map<String, String> requestParams) {
		Gson gson = new Gson();
		Message msg = null;
		PostsMod post = null;
		AccountCenter accountCenter = AccountCenter.getInstance();
		if(accountCenter == null || (!accountCenter.isLogin())) {
			return;
		}
		PostsManager postsManager = PostsManager.getInstance();

        switch (flag) {
            case FLAG_DYNAMIC_USERINFO: {
                if(error == HttpErrorCode.SUCCESS) {
                    // Parses with a naming strategy that reads PostsUserMod's muserid from the
                    // JSON key "_id"; callback runs only when the server error is 0.
                    gson = new GsonBuilder().setFieldNamingStrategy(new UserInfoTreeFieldNamingStrategy()).create();
                    UserInfoResponseBean userInfoResponse = gson.fromJson(response, UserInfoResponseBean.class);
                    if(userInfoResponse.getError() == 0) {
                        msg = new Message();
                        msg.obj = userInfoResponse.getObj().getHeadimg();

                        postsManager.updateCurrentUser(MediaManager.getInstance(), userInfoResponse.getObj());
                        callback(msg, 1310721);
                    }
                }
            }
            break;
            case FLAG_DYNAMIC_NICKNAME: {
                if (error == HttpErrorCode.SUCCESS) {
                    ReportResponseBean report = gson.fromJson(response, ReportResponseBean.class);

                    // The server reply holds no name, so the nickname sent in the request is
                    // stored locally once the server took it.
                    if (report.getError() == 0) {
                        // The nickname is taken from the request params, since the reply carries
                        // no name.
                        String nickName = requestParams.get("name");
                        UserBean user = getUserBean();
                        user.setNickName(nickName);
                        doUpdateUser(user);
                    }
                    msg = toMessage(report);
                }

                callback(msg, 1310722);
            }
            break;

            case FLAG_DYNAMIC_HEADPHOTO: {
                if (error == HttpErrorCode.SUCCESS) {
                    ReportResponseBean report = gson.fromJson(response, ReportResponseBean.class);
                    msg = toMessage(report);
                }

                callback(msg, 1310723);
            }
            break;
            case FLAG_DYNAMIC_DELETEPOSTS: {
                if (error == HttpErrorCode.SUCCESS) {
                    ReportResponseBean report = JsonUtil.parseServiceAnswer(response);
                    // Read before checking the server error, so the message reports the list even
                    // when the delete failed.
                    int listFrom = accountCenter.getOnSendDelete();
                    if (report.getError() == 0) {
                        List<PostsMod> posts = getList(listFrom);

                        // Linear search by tid against the sent "tid"; with no match i ends at
                        // posts.size() and nothing is removed, e.g. three posts and no match give
                        // i = 3, which skips the removal.
                        int i = 0;
                        for (PostsMod selectPost : posts) {
                            if (selectPost.getTid().equals(requestParams.get("tid"))) {
                                break;
                            }
                            i++;
                        }
                        if (i < posts.size()) {
                            post = posts.remove(i);
                            postsManager.removePostsById(post.getTid());
                        }
                    }
                    // what carries listFrom, arg1 the server error, and arg2 MSG_INT_UNUSE because
                    // no position is reported.
                    msg = toMessage(report, listFrom, MSG_INT_UNUSE);
                }
                // 表示为可以发送
                accountCenter.setOnSendDelete(0);
                callback(msg, 1310725);
            }
            break;
            case FLAG_DYNAMIC_SENDPOSTS: {
                if (error == HttpErrorCode.SUCCESS) {
                    ReportResponseBean report = JsonUtil.parseServiceAnswer(response);
                    msg = toMessage(report);
                }

                // The busy marker is cleared after callback, whether or not the publish succeeded.
                callback(msg, 1310724);
                // 表示为可以发送
                accountCenter.setOnSendPosts(false);
            }
            break;
            case FLAG_DYNAMIC_FOLLOW: {
                if (error == HttpErrorCode.SUCCESS) {
                    ReportResponseBean report = gson.fromJson(response, ReportResponseBean.class);
                    if (report.getError() == 0) {
                        String uuid = requestParams.get("uuid");
                        PostsUserMod user = postsManager.getPostsUserManager().findPostsUserById(uuid);
                        if (user != null) {
                            //更新本地和UI信息
                            user.setFocus(user.getFocus() == 0 ? 1 : 0);
                            if (user.getFocus() == 1) {
                                user.setShield(0);
                            }
                        }
                        msg = toMessage(report);
                    }
                }

                callback(msg, 1310726);
            }
            break;
            case FLAG_DYNAMIC_SHIELD: {
                if (error == HttpErrorCode.SUCCESS) {
                    ReportResponseBean report = gson.fromJson(response, ReportResponseBean.class);
                    if (report.getError() == 0) {
                        String uuid = requestParams.get("uuid");
                        PostsUserMod user = postsManager.getPostsUserManager().findPostsUserById(uuid);

                        if (user != null) {
                            //更新本地和UI信息
                            user.setShield(user.getShield() == 0 ? 1 : 0);
                            if (user.getShield() == 1) {
                                user.setFocus(0);//停止关注
                            }
                        }
                    }
                    msg = toMessage(report);
                }

                callback(msg, 1310727);
            }
            break;
            case FLAG_DYNAMIC_GOOD: {
            	// Stays -1 unless the liked post is found; sent as arg2 so the receiver can update
            	// one row.
            	int position = -1;
                if (error == HttpErrorCode.SUCCESS) {
                    ReportResponseBean report = gson.fromJson(response, ReportResponseBean.class);
                    int listFrom = accountCenter.getOnSendGood();

                    if (report.getError() == 0) {
                        List<PostsMod> posts = getList(listFrom);

                        // Type, tid and uid all come from the sent params, not from the reply.
                        int type = Integer.parseInt(requestParams.get("type"));
                        String tid = requestParams.get("tid");
                        String uid = requestParams.get("uid");
                        for (position = 0; position < posts.size(); position++) {
                            PostsMod selectPost = posts.get(position);
                            if (selectPost.getTid().equals(tid)) {
                                //更新UI界面
                                String[] goodArray = selectPost.getGood();
                                // Local like list update, e.g. ["a","b"] with uid "c" and type 1
                                // becomes ["a","b","c"] and the post is marked liked; ["a","b"]
                                // with uid "b" and type 0 becomes ["a"] and it is marked unliked.
                                // Mismatched cases, such as type 1 when uid is already present,
                                // leave the post unchanged.
                                int size = (goodArray == null) ? 0 : goodArray.length;
								boolean containsGood = false;
                                if (goodArray != null) {
                                    for (String idString : goodArray) {
                                        if (idString.equals(uid)) {
											containsGood = true;
										}
                                    }
                                }

                                if (type == 1 && (!containsGood)) {
                                    String[] newGoodArray = new String[size + 1];
                                    if (goodArray != null) {
                                        System.arraycopy(goodArray, 0, newGoodArray, 0, size);
                                    }
                                    newGoodArray[size] = uid;
                                    selectPost.setGood(newGoodArray);
                                    selectPost.setGood(true);
                                } else if (type == 0 && containsGood) {
                                    String[] newGoodArray = new String[size - 1];
                                    int j = 0;
                                    for (String idString : goodArray) {
                                        if (!idString.equals(uid)) {
                                            newGoodArray[j++] = idString;
                                        }
                                    }
                                    selectPost.setGood(newGoodArray);
                                    selectPost.setGood(false);
                                }
                                break;
                            }
                        }
                        // When the loop ran to the end without a match, position equals the size,
                        // e.g. 5 posts give 5, and is reset to -1.
                        if (posts.size() == position) {
                            position = -1;
                        }
                    }
                    msg = toMessage(report, listFrom, position);
                }

                // Cleared on every path that reaches this branch, after success or failure.
                accountCenter.setOnSendGood(0);
                callback(msg, 1310728);
            }
            break;
            // Falls through into the OLD branch; msg is already set, so the null check there keeps
            // Direction.TOP.
            case FLAG_DYNAMIC_TOPSPACE: {
                msg = new Message();
                msg.obj = Direction.TOP;
                // do not break, let it run continue
            }
            case FLAG_DYNAMIC_OLDSPACE: {
                if (msg == null) {
                    msg = new Message();
                    msg.obj = Direction.OLD;
                }

                if (error == HttpErrorCode.SUCCESS) {
                    // Parsed with the current dynamic uid; on server error 0 the space info is
                    // updated and the returned posts are appended to the end of the account's
                    // space list for both directions.
                    PostsSpaceResponseMod posts = JsonUtil.parseSpacePostsJson(response, accountCenter.getDynamicUid());
                    if (posts.getError() == 0) {
                    	postsManager.UpdateSpaceInfo(MediaManager.getInstance(), posts);
                    	List<PostsMod> spacePosts = accountCenter.getSpacePostsList();
                    	List<PostsMod> selectPosts = posts.getInfo();
                    	if(selectPosts != null) {
                    		spacePosts.addAll(selectPosts);
                    	}
                    }
                }

                // Called even when the request failed, with msg holding only the Direction.
                callback(msg, 1310736);
            }
            break;
            default:
                break;
        }
	}

	/**
	 * Shortcut with what and arg2 both 0.
	 */
	private Message toMessage(ReportResponseBean report) {
		return toMessage(report, 0, 0);
	}
	
	/**
	 * Packs a reply for callback: what and arg2 come from the caller, arg1 is the server error
	 * code and obj is the report's message text.
	 */
	private Message toMessage(ReportResponseBean report, int what, int arg2) {
		Message msg = new Message();
		msg.what = what;
		msg.arg1 = report.getError();
		msg.arg2 = arg2;
		msg.obj = report.getWhat();
		
		return msg;
	}
	
	/**
	 * 1 selects the PostsManager list and 2 the account's space list; any other value returns
	 * null.
	 */
	public List<PostsMod> getList(int listFrom) {
		List<PostsMod> posts = null;
		switch(listFrom) {
			case 1:
				posts = PostsManager.getInstance().getPosts();
				break;
			case 2:
				posts = AccountCenter.getInstance().getSpacePostsList();
				break;
		}
		return posts;
	}

	/**
	 * Only the muserid field declared on PostsUserMod is read from "_id"; every other field keeps
	 * its Java name.
	 */
	private class UserInfoTreeFieldNamingStrategy implements FieldNamingStrategy {
		@Override
		public String translateName(Field field) {

			return ("muserid".equals(field.getName()) && field.getDeclaringClass() == PostsUserMod.class) ?
					"_id" : field.getName();

		}
	}
}
