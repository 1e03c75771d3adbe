package com.welvorix.cloudlife.mod;

/**
 * operateTime is kept as text and never parsed here. It stays null until set, while operateNo
 * defaults to 0.
 */
public class OperateResponseMod {
	public int operateNo=0;

	public String operateTime=null;

	public OperateResponseMod() {
	}
	
	public OperateResponseMod(int operateNo, String operateTime) {
		super();
		this.operateNo = operateNo;
		this.operateTime = operateTime;
	}

	/**
	 * @return the operateNo
	 */
	public int getOperateNo() {
		return operateNo;
	}

	/**
	 * @param operateNo the operateNo to set
	 */
	public void setOperateNo(int operateNo) {
		this.operateNo = operateNo;
	}

	/**
	 * @return the operateTime
	 */
	public String getOperateTime() {
		return operateTime;
	}

	/**
	 * @param operateTime the operateTime to set
	 */
	public void setOperateTime(String operateTime) {
		this.operateTime = operateTime;
	}
	
}
