/*
 * Wraps a list of LetterHistoryDto conversations with an error code that starts at 0 and a message
 * string that starts empty.
 */
package com.welvorix.cloudlife.mod;

import java.util.ArrayList;

public class LetterHistoryResponseDto {
	public int error=0;
	public String what="";
	/**
	 * Package-private, unlike error and what, so code outside this package reaches the list only
	 * through getObjs and setObjs; it is null until set.
	 */
	ArrayList<LetterHistoryDto> objs=null;
	
	public LetterHistoryResponseDto() {
	}
	public LetterHistoryResponseDto(int error,String what,ArrayList<LetterHistoryDto> objs) {
		this.error=error;
		this.what=what;
		this.objs=objs;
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
	public ArrayList<LetterHistoryDto> getObjs() {
		return objs;
	}
	public void setObjs(ArrayList<LetterHistoryDto> objs) {
		this.objs = objs;
	}
}
