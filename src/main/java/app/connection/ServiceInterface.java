package app.connection;

import android.os.IInterface;

/**
 * 远程服务接口
 */
public interface ServiceInterface extends IInterface {
}
