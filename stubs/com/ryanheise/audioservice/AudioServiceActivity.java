/*
 * Stand-in for audio_service's AudioServiceActivity (com.ryanheise.audioservice), a Flutter plug-in
 * that no registry here serves: a FlutterActivity, without the background audio service.
 */
package com.ryanheise.audioservice;

import io.flutter.embedding.android.FlutterActivity;

public class AudioServiceActivity extends FlutterActivity {
}
