/*
 * Stand-in for a Flutter plug-in's pending method-channel reply (a library piece that is not here):
 * plain, with only the members WorkerTask calls.
 */
package channel;

import io.flutter.plugin.common.MethodChannel;

public class ResultCall {
    public MethodChannel.Result result;
}
