package com.meltano.msc.mobilechinacreator;

import android.os.IInterface;

/**
 * A callback a client registers with IRemoteService. Written by hand, as the build compiles no
 * AIDL; MessageService calls nothing on it.
 */
public interface ITaskCallback extends IInterface {
}
