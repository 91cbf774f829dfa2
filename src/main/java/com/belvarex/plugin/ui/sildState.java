/*
 * Two constants, APPEAR and DISAPPEAR, which callers can switch on.
 */
package com.belvarex.plugin.ui;

/**
 * 显示状态：出现或消失
 */
public enum sildState {
	APPEAR,DISAPPEAR
}
