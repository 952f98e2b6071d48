/*
 * Brackets a batch of server commands: onStart before the first, onFinish after the last.
 */
package com.netease.LSMediaCapture.serverCmd.command;

/**
 * Told when the server's commands start being carried out and when all are done.
 */
public interface ServerCmdCallback {
    void onStart();

    void onFinish();
}
