/*
 * Timer task that, per kind, either hands work from the timer thread to a handler or updates SD
 * logger flags. Kind 0 posts the activity's deferredTask to its UI handler, kind 1 (used by the
 * SdCardLogger constructor) updates the logger's flags, and other kinds post an ActionRunnable to
 * the file list's handler.
 */
package app.ui2;

import java.util.TimerTask;

import androidx.activity.ActionRunnable;

import app.config.SdCardLogger;

import jaltetor.datalist.FileListController;

import jp.garmerix.jaltetor.MainActivity;

public final class ScheduledTask extends TimerTask {

    public final Object target;
    public int kind;
    public ScheduledTask(int k, Object obj){
        kind = k;
        target = obj;
    }
    public ScheduledTask(SdCardLogger scl){
        this(1,scl);
    }

    @Override
    public final void run(){
        Object obj = target;
        switch(kind){
            case 0:
                ((MainActivity) obj).uiHandler.post(((MainActivity) obj).deferredTask);
                break;
            case 1:
                SdCardLogger sc = ((SdCardLogger) obj);
                // While the logger is not flushing, a tick with no write since the previous tick
                // sets flushing. Each such tick clears writing, and this task never clears
                // flushing.
                if(sc.flushing == false){
                    sc.flushing = !sc.writing;
                    sc.writing = false;
                }
                break;
            default:
                FileListController fl = (FileListController) obj;
                fl.handler.post(new ActionRunnable(23, this));
        }
    }
}
