package com.belvarex.plugin.ui.newcall.redenevlope.widget;

/**
 * 同时代表位置和方向的向量
 */
public class NonoVector {
    /**
     * Fields are package-private so bodies in this package read and write them directly.
     */
    float x;
    float y;

    /**
     * @param x —— 向量x轴坐标；
     * @param y —— 向量y轴坐标；
     */
    public NonoVector(float x,float y){
        this.x = x;
        this.y = y;
    }
}
