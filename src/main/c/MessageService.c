/* Native library MessageService, loaded by com.meltano.msc.mobilechinacreator.broadcast.MessageService.
 * It holds nothing: the service's one native method, startDaemon, is never called. */
#include <jni.h>
