/*
 * Two shared monitor objects for synchronized blocks; as interface fields they are implicitly
 * public, static and final.
 */
package com.qihoo.flexcloud.core.manager;

/**
 * 同步锁
 */
public interface SyncLocks {

    Object primaryLock = new Object();

    Object secondaryLock = new Object();

}
