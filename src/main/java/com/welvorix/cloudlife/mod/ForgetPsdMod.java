package com.welvorix.cloudlife.mod;

/**
 * Reply of /sms/verify and /sms/reset: {"error","msg","success"}. error 3 means a wrong captcha.
 */
public class ForgetPsdMod {
	public int error=0;
	public String message=null;
	public boolean success=false;
	
	public int getError() {
		return error;
	}
	public void setError(int error) {
		this.error = error;
	}
	public String getMessage() {
		return message;
	}
	public void setMessage(String message) {
		this.message = message;
	}
	public boolean isSuccess() {
		return success;
	}
	public void setSuccess(boolean success) {
		this.success = success;
	}
}
