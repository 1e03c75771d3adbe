/*
 * Carries the reply for one conversation: an error code, a message string, and a LetterInfoDto
 * holding the messages and the users involved.
 */
package com.welvorix.cloudlife.mod;

import java.util.List;

public class LetterResponseDto {
	public int error=0;
	public String what="";
	public LetterInfoDto info=null;
	
	public LetterResponseDto() {
	}
	public LetterResponseDto(int error,String what,LetterInfoDto info) {
		this.error=error;
		this.what=what;
		this.info=info;
	}
	public int getError() {
		return error;
	}
	public void setError(int error) {
		this.error = error;
	}
	public String getWhat() {
		return what;
	}
	public void setWhat(String what) {
		this.what = what;
	}
	public LetterInfoDto getInfo() {
		return info;
	}
	public void setInfo(LetterInfoDto info) {
		this.info = info;
	}
	/**
	 * This is a non-static inner class, so creating one needs an enclosing LetterResponseDto, as
	 * in outer.new LetterInfoDto(). Its list and array are held by the references passed in, not
	 * copied.
	 */
	public  class LetterInfoDto{
		/**
		 * 对话响应内容
		 */
		public LetterInfoDto(){
		}
		public LetterInfoDto(List<LetterDto> datas,PostsUserMod[] userinfo){
			this.datas=datas;
			this.userinfo=userinfo;
		}
		public List<LetterDto> datas=null; //全部聊天内容
		public PostsUserMod userinfo[]=null; //聊天用户第一名为主用户
		public List<LetterDto> getDatas() {
			return datas;
		}
		public void setDatas(List<LetterDto> datas) {
			this.datas = datas;
		}
		public PostsUserMod[] getUserinfo() {
			return userinfo;
		}
		public void setUserinfo(PostsUserMod[] userinfo) {
			this.userinfo = userinfo;
		}
		
		
		
	}
}
