/*
 * Runnable that zeroes a FileListController's lastSize, adds one to its pollCount and sends the SD
 * command with its task number to the location service.
 */
package j1;

import jaltetor.datalist.FileListController;
import jp.garmerix.jaltetor.JalteTorLocationService;

/**
 * Starts an SD-card task of the receiver from a worker thread (kind 2: the file listing of a
 * FileListController). task is the SD task number sent with command 33554432.
 */
public final class SdTaskStarter implements Runnable {
    public final int task;
    public final int kind;
    public final Object target;

    public SdTaskStarter(int task, int kind, Object target) {
        this.task = task;
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void run() {
        // target is cast to FileListController whatever kind holds, so only such targets work.
        FileListController controller = (FileListController) target;
        controller.lastSize = 0;
        controller.pollCount++;
        JalteTorLocationService.sendCommand(33554432, task);
    }
}
