/*
 * Stand-in for the file_picker Flutter plug-in's result wrapper, which no registry here serves:
 * plain, with only the members WorkerTask calls.
 */
package com.mr.flutter.plugin.filepicker;

import io.flutter.plugin.common.MethodChannel;

public class j {
    public MethodChannel.Result a;
}
