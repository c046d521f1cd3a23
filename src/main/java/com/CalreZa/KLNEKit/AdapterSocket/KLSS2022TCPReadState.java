package com.CalreZa.KLNEKit.AdapterSocket;

/**
 * state：SS2022 TCP 读取状态。
 */
enum KLSS2022TCPReadState {

    /**
     * Declaration order fixes ordinal() and compareTo(), so reordering changes both.
     */
    Salt,

    Header,

    Payload
}
