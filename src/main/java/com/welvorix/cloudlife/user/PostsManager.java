/*
 * Process-wide singleton holding the cached post list, a PostsUserManager for post authors, and a
 * LetterHistoryManager that shares that same user manager. Each response-handling method acts only
 * when the response error is 0. On success it registers users, whose head-image values are
 * rewritten through MediaManager, and merges new posts into mPostsList. It also patches cached
 * posts in place, so callers holding those objects see the changes. updateCurrentUser also pushes
 * the current user's nickname and head-image path to a new DynamicPresenter.
 */
package com.welvorix.cloudlife.user;

import com.welvorix.cloudlife.mod.PostsMod;
import com.welvorix.cloudlife.mod.PostsReplyResponseMod;
import com.welvorix.cloudlife.mod.PostsResponseMod;
import com.welvorix.cloudlife.mod.PostsSpaceResponseMod;
import com.welvorix.cloudlife.mod.PostsUserMod;
import com.welvorix.cloudlife.presenter.dynamic.DynamicPresenter;
import com.welvorix.lib.content.AccountCenter;
import com.welvorix.lib.content.DpRunEnvironment;
import com.welvorix.lib.content.listener.annotation.Restructure;
import com.welvorix.lib.dao.MediaDao;
import com.welvorix.lib.media.MediaManager;

import java.util.ArrayList;
import java.util.List;

/**
 * 所有与动态相关的信息保存管理（单例模式）
 */
@Restructure(reason = "应该拆分，违反三层规则", version = "1.1.7")
public class PostsManager {

    /**
     * Created eagerly when the class loads, so getInstance never returns null.
     */
    private static PostsManager mInstance = new PostsManager();
    public static final String URL_HEAD_RESOURCES = DpRunEnvironment.WEB_DYNAMIC_IP + "/dfile?";
    /**
     * Stays null until addPostsInfo first runs; getPosts hides the null from readers.
     */
    private List<PostsMod> mPostsList = null;
    private final PostsUserManager mPostsUsers;
    private final LetterHistoryManager mLetterHistory;

    private PostsManager() {
        mPostsUsers = new PostsUserManager();
        mLetterHistory = new LetterHistoryManager(mPostsUsers);
    }

    public static PostsManager getInstance() {
        return mInstance;
    }

    /**
     * 更新动态获取的信息
     * 
     * @param bmpManager
     * @param response
     * @return
     */
    public List<PostsMod> UpdateDynamicInfo(MediaManager bmpManager, PostsResponseMod response,
            String sortCategory) {
        // A nonzero error leaves every cache untouched and returns the current list, which is null
        // before any posts were stored.
        if(response.getError() == 0) {
            mPostsUsers.updatePostsUser(bmpManager, response.getInfo());
            addPostsInfo(bmpManager, response.getInfo(), sortCategory);
            // 填充主用户基本信息
            updateCurrentUser(bmpManager, response.getMainuser());
        }
        return mPostsList;
    }

    /**
     * 对方的个人信息用户保存
     */
    public void UpdateRelationInfo(MediaManager bmpManager, List<PostsUserMod> postsUserList) {
        for (PostsUserMod post : postsUserList) {
            mPostsUsers.updatePostsUser(bmpManager, post);
        }
    }

    /**
     * 信息
     */
    public void UpdateLetterInfo(MediaManager bmpManager, PostsUserMod[] puserList) {
        for (PostsUserMod user : puserList) {
            mPostsUsers.updatePostsUser(bmpManager, user);
        }
    }

    /**
     * 帖子回复单签的时间更新
     */
    public void UpdateReplyInfo(MediaManager bmpManager, PostsReplyResponseMod replyResponse) {
        if(replyResponse.getError() == 0) {
            mPostsUsers.updatePostsUser(bmpManager, replyResponse.getMainuser());
            updatePostsInfo(replyResponse.getTopic());
            AccountCenter cen = AccountCenter.getInstance();
            if(replyResponse.getUsers() != null) {
                for (PostsUserMod user : replyResponse.getUsers()) {
                    // The entry whose muserid matches the dynamic uid is the current user and goes
                    // through updateCurrentUser, which also registers it.
                    if (cen.getDynamicUid().equals(user.getMuserid())) {
                        // 填充主用户头像和昵称
                        updateCurrentUser(bmpManager, user);
                    } else {// 填充对方的用户头像和昵称
                        mPostsUsers.updatePostsUser(bmpManager, user);
                    }
                }
            }
        }
    }

    /**
     * 空间更新时间
     */
    public void UpdateSpaceInfo(MediaManager bmpManager, PostsSpaceResponseMod spaceInfo) {
        if(spaceInfo.getError() == 0) {
            mPostsUsers.updatePostsUser(bmpManager, spaceInfo.getMainuser());
            // 填充动态图片
            addPostsResources(bmpManager, spaceInfo.getInfo());
            // Response entries whose tid is already cached are replaced by the cached objects,
            // after those objects are patched and given the new communityid. Example: a response
            // of [tid 7, tid 9] with only 9 cached becomes [response 7, cached 9].
            List<PostsMod> spaceList = spaceInfo.getInfo();
            if(spaceList != null) {
                int i = 0;
                for (PostsMod post : spaceList) {
                    PostsMod findPosts = findPostsModById(post.getTid());
                    if(findPosts != null) {
                    	updatePostsInfo(post);
                        findPosts.setCommunityid(post.getCommunityid());
                        spaceList.set(i, findPosts);
                    }
                    i++;
                }
            }
        }
    }

    /**
     * 添加从服务器获取帖子信息
     * 
     * @param bmpManager
     * @param postsList
     * @param sortCategory
     */
    private void addPostsInfo(MediaManager bmpManager, List<PostsResponseMod.Info> postsList, String sortCategory) {
        // When mPostsList is null, this is a new empty list that becomes mPostsList at the end.
        List<PostsMod> currentPosts = getPosts();
        List<PostsMod> newPosts = new ArrayList<PostsMod>();
        for (PostsResponseMod.Info info : postsList) {
            newPosts.add(info.getTopic());
        }
        // With an empty cache, every new post is added whatever the category; an empty response
        // leaves a non-empty cache unchanged.
        if(currentPosts.size() > 0) {
            if(postsList.size() != 0) {
                // "5" replaces the cache. "1" prepends unless the first tids match; example: cache
                // [t3, t2] plus new [t5, t4] gives [t5, t4, t3, t2], while new [t3, ...] leaves it
                // as it is. "-1" appends unless the last tids match, and any other category
                // changes nothing.
                if(sortCategory.equals("5")) {
                    currentPosts.clear();
                    currentPosts.addAll(newPosts);
                } else if(sortCategory.equals("1")) {
                    if(!currentPosts.get(0).getTid().equals(newPosts.get(0).getTid())) {
                        currentPosts.addAll(0, newPosts);
                    }
                } else if(sortCategory.equals("-1")) {
                    if(!currentPosts.get(currentPosts.size() - 1).getTid()
                            .equals(newPosts.get(newPosts.size() - 1).getTid())) {
                        currentPosts.addAll(newPosts);
                    }
                }
            }
        } else {
            currentPosts.addAll(newPosts);
        }
        // Resources are registered for every new post, even when the category check did not merge
        // them.
        addPostsResources(bmpManager, newPosts);
        mPostsList = currentPosts;
    }

    /**
     * 更新帖子信息
     * @param post
     */
    private void updatePostsInfo(PostsMod post){
        // Patches only a post already in the cache. A null bad or good value, an empty community
        // name or a comment count of -1 leaves the cached value; the isGood flag is copied every
        // time.
        if(post != null) {
            PostsMod findPost = findPostsModById(post.getTid());
            if(findPost != null) {
                if(post.getBad() != null)
                    findPost.setBad(post.getBad());
                String communityname = post.getCommunityname();
                if(communityname != null && !communityname.equals(""))
                    findPost.setCommunityname(communityname);
                if(post.getComment() != -1)
                    findPost.setComment(post.getComment());
                if(post.getGood() != null)
                    findPost.setGood(post.getGood());
                findPost.setGood(post.isGood());
            }
        }
    } 
    /**
     * 添加动态图片
     */
    private void addPostsResources(MediaManager bmpManager, List<PostsMod> postsList) {
        if(postsList != null) {
            for (PostsMod posts : postsList) {
                // Each URL is replaced in place by the value addNetMediaResources returns; urls
                // must not be null.
                String[] urls = posts.getUrls();
                for (int i = 0; i < urls.length; i++) {
                    urls[i] = bmpManager.addNetMediaResources(urls[i], MediaDao.MediaUse.DYNAMIC_PIC_SMALL);
                }
                posts.setUrls(urls);
            }
        }
    }

    /**
     * 添加用户主页的头像和名字
     */
    public void updateCurrentUser(MediaManager bmpManager, PostsUserMod postsUser) {
        // Registering first rewrites a non-empty headimg to the value from addNetMediaResources,
        // and that value is what the path lookup below uses.
        mPostsUsers.updatePostsUser(bmpManager, postsUser);
        // 更新主用户头像
        String headimg = postsUser.getHeadimg();
        String headPath = null;
        if(headimg != null && !headimg.equals("")) {
            headPath = bmpManager.getMediaNamePath(headimg, MediaDao.MediaUse.DYNAMIC_HEAD);
        }
        // When the lookup yields no path, a path in the cache folder named after headimg with
        // ".png" is used.
        if(headPath == null) {
            headPath = DpRunEnvironment.PATH_CACHE + headimg + ".png";
        }
		
		DynamicPresenter dynamicPresenter = new DynamicPresenter();
		dynamicPresenter.onUpdateUser(postsUser.getMuserid(), postsUser.getNickname(), headPath);
    }

    public List<PostsMod> getPosts() {
        if(mPostsList == null) {
            // The empty list returned here is not stored, so additions to it are lost.
            return new ArrayList<PostsMod>();
        } else {
            return mPostsList;
        }
    }

    /**
     * 通过Id查找Post
     * 
     * @param tid
     * @return
     */
    public PostsMod findPostsModById(String tid) {
        PostsMod resultMod = null;
        // Scans an array copy and returns the first post whose tid matches, or null.
        Object[] objs = getPosts().toArray();
        for (Object obj : objs) {
            PostsMod mod = (PostsMod) obj;
            if(mod.getTid().equals(tid)) {
                resultMod = mod;
                break;
            }
        }
        return resultMod;
    }

    /**
     * 删除tid的动态
     * 
     * @param tid
     */
    public void removePostsById(String tid) {
        // mPostsList must already be set. The array copy keeps i in step with list positions, and
        // only the first match is removed.
        Object[] objs = mPostsList.toArray();
        int i = 0;
        for (Object obj : objs) {
            PostsMod mod = (PostsMod) obj;
            if(mod.getTid().equals(tid)) {
                mPostsList.remove(i);
                break;
            }
            i++;
        }
    }

    public PostsUserManager getPostsUserManager() {
        return mPostsUsers;
    }

    public LetterHistoryManager getLetterHistoryManager() {
        return mLetterHistory;
    }

    /**
     * 清除关于动态信息的内存中保存
     */
    public void clearPosts() {
        // Clears both lists in place while the managers and the user map stay as they are.
        if(mPostsList != null)
            mPostsList.clear();
        mLetterHistory.clearLetter();
    }

}
