/*
 * Contract for a moving visible object: draw renders it, go advances it one step, isCollision
 * reports a hit, and BodyCollisionListener receives the colliding body.
 */
package com.belvarex.plugin.ui.newcall.redenevlope.widget;

import android.graphics.Canvas;
import android.graphics.Paint;

/**
 * 表示一个可见对象的接口
 */
public interface IBody {
    void draw(Canvas canvas, Paint paint);

    /**
     * 移动一次
     */
    void go();

    /**
     * 碰撞检测
     */
    boolean isCollision();

    /**
     * 检测到碰撞的时候通知
     */
    interface BodyCollisionListener{
        void onCollision(IBody body);
    }
}
