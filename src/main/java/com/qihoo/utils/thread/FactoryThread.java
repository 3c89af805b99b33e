/*
 * Sets the Android thread priority from its factory's priority field, read when run starts, then
 * runs the task.
 */
package com.qihoo.utils.thread;

class FactoryThread extends Thread {
    final PriorityThreadFactory factory;

    FactoryThread(PriorityThreadFactory factory, Runnable r, String name) {
        super(r, name);
        this.factory = factory;
    }

    @Override
    public void run() {
        android.os.Process.setThreadPriority(factory.priority);
        super.run();
    }
}
