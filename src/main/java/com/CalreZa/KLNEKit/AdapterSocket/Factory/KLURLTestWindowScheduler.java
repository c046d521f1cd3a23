package com.CalreZa.KLNEKit.AdapterSocket.Factory;

public interface KLURLTestWindowScheduler {
    /**
     * This interface fixes no unit for delay, so implementations define it.
     */
    void schedule(long delay, ci.a_2 block);
}
