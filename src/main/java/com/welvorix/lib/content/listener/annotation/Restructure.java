package com.welvorix.lib.content.listener.annotation;

/**
 * <p>添加改变结构说明:</p>
 * <p>1.构造函数</p>
 * <p>2.添加, 删除了多少变量</p>
 * <p>每次改变结构时都需写此tag, 以便查看原注释</p>
 */
public @interface Restructure {
	
	/**
	 * Neither member has a default, so every use of the annotation must give both version and
	 * reason.
	 */
	public String version();
	
	public String reason();
}
