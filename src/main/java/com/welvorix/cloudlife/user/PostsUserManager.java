/*
 * Caches post users by muserid and keeps one stored object per id current. Both update paths first
 * replace a non-empty headimg with the value MediaManager returns, then store the incoming object.
 * When a different object was already stored under that id, the old object takes the new non-empty
 * values and is put back. References to the old object held elsewhere therefore stay current, and
 * the map keeps pointing at it.
 */
package com.welvorix.cloudlife.user;

import com.welvorix.cloudlife.mod.PostsResponseMod;
import com.welvorix.cloudlife.mod.PostsUserMod;
import com.welvorix.lib.dao.MediaDao;
import com.welvorix.lib.media.MediaManager;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 所有与动态相关的用户信息保存管理
 */
public class PostsUserManager {

    private Map<String, PostsUserMod> mPostsUserMap = new HashMap<String, PostsUserMod>();

    /**
     * 更换好友列表信息
     * 
     * @param bmpManager
     * @param postsUserList
     */
    public void updatePostsUser(MediaManager bmpManager, List<PostsResponseMod.Info> postsUserList) {
        // Iterates over an array copy of the response list, reading each entry's user.
        for (Object obj : postsUserList.toArray()) {
            PostsUserMod post = ((PostsResponseMod.Info) obj).getUser();
            addPostsResources(bmpManager, post);
            // put returns the previous object for this id; identity is checked so that passing the
            // same instance again skips the merge.
            PostsUserMod oldUser = mPostsUserMap.put(post.getMuserid(), post);
            if(oldUser != null && oldUser != post) {
                updateOldPostsUser(post, oldUser);
            }
        }
    }

    /**
     * 单个用户更新
     * 
     * @param bmpManager
     * @param postsUser
     */
    public void updatePostsUser(MediaManager bmpManager, PostsUserMod postsUser) {
        // A null user is ignored.
        if(postsUser != null) {
            addPostsResources(bmpManager, postsUser);
            PostsUserMod oldUser = mPostsUserMap.put(postsUser.getMuserid(), postsUser);
            if(oldUser != null && oldUser != postsUser){
            	updateOldPostsUser(postsUser, oldUser);
            }
        }
    }

    /**
     * 添加用户头像
     */
    private void addPostsResources(MediaManager bmpManager, PostsUserMod post) {
        String headimg = post.getHeadimg();
        if(headimg != null && !headimg.equals("")) {
            // The stored headimg becomes the identifier returned for the DYNAMIC_HEAD resource.
            String headid = bmpManager.addNetMediaResources(post.getHeadimg(), MediaDao.MediaUse.DYNAMIC_HEAD);
            post.setHeadimg(headid);
        }
    }
    
    /**老用户信息更新新的信息*/
    private void updateOldPostsUser(PostsUserMod newPost,PostsUserMod oldPost) {
        // An empty nickname or headimg, or -1 for focus or shield, means the field was not sent
        // and the old value is kept. Example: old nickname "A" and focus 1, new nickname "", focus
        // -1 and shield 0, leaves "A", focus 1 and shield 0.
        if(oldPost != null){
        	String nickname = newPost.getNickname();
        	if(nickname!=null && !nickname.equals(""))
        		oldPost.setNickname(nickname);
        	String headimg = newPost.getHeadimg();
        	if(headimg!=null && !headimg.equals(""))
                oldPost.setHeadimg(headimg);
        	int nfocus = newPost.getFocus();
        	if(nfocus !=-1)
        		oldPost.setFocus(nfocus);
        	int nshield = newPost.getShield();
        	if(nshield != -1)
        		oldPost.setShield(nshield);
            // Puts the old object back, overwriting the new one that was just stored under the
            // same id.
            mPostsUserMap.put(oldPost.getMuserid(), oldPost);
        }
    }
    

    /**
     * 通过用户id查找用户
     * 
     * @param muserid
     * @return
     */
    public PostsUserMod findPostsUserById(String muserid) {
        // Returns null for an id that was never stored.
        return mPostsUserMap.get(muserid);
    }

}
