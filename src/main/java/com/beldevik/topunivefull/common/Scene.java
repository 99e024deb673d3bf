/*
 * Plain record of one scene row, filled and stored by Scenes.
 */
package com.beldevik.topunivefull.common;

public class Scene
{
	public int id;
	/**
	 * Read from a 1/0 column; stored true only when the column is 1.
	 */
	public boolean b_custom;	// 用户自定义 
	public String name;
	public int value_warm;
	public int value_cold;
	public boolean default_pic; // 缺省图片|自定义图片
}
