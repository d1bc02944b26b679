/*
 * Stand-in for the Flutter engine, which is not served here: it only carries the messenger that
 * the app's channels register on. No Dart VM, no threads.
 */
package io.flutter.embedding.engine

import android.content.Context
import io.flutter.plugin.common.BinaryMessenger

class FlutterEngine(@Suppress("UNUSED_PARAMETER") context: Context) {
    val dartExecutor = DartExecutor()
}

class DartExecutor {
    val binaryMessenger = BinaryMessenger()
}
