package com.welvorix.cloudlife.mod;

/**
 * The text fields stay null, not empty, until set. Only operateState has a default value, 0.
 */
public class OpenLockAckResponseMod {
	public int operateState=0;

	public String rawData=null;

	public String resolveData=null;

	public String returnTime=null;

	public OpenLockAckResponseMod() {
	}
	
	public OpenLockAckResponseMod(int operateState, String rawData,
			String resolveData, String returnTime) {
		// This calls Object's constructor and adds nothing beyond what Java does implicitly.
		super();
		this.operateState = operateState;
		this.rawData = rawData;
		this.resolveData = resolveData;
		this.returnTime = returnTime;
	}

	/**
	 * @return the operateState
	 */
	public int getOperateState() {
		return operateState;
	}

	/**
	 * @param operateState the operateState to set
	 */
	public void setOperateState(int operateState) {
		this.operateState = operateState;
	}

	/**
	 * @return the rawData
	 */
	public String getRawData() {
		return rawData;
	}

	/**
	 * @param rawData the rawData to set
	 */
	public void setRawData(String rawData) {
		this.rawData = rawData;
	}

	/**
	 * @return the resolveData
	 */
	public String getResolveData() {
		return resolveData;
	}

	/**
	 * @param resolveData the resolveData to set
	 */
	public void setResolveData(String resolveData) {
		this.resolveData = resolveData;
	}

	/**
	 * @return the returnTime
	 */
	public String getReturnTime() {
		return returnTime;
	}

	/**
	 * @param returnTime the returnTime to set
	 */
	public void setReturnTime(String returnTime) {
		this.returnTime = returnTime;
	}
	
}
