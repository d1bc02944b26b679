/*
 * Stand-in for Flutter's platform channels, which are not served here. The messenger keeps each
 * channel's handler under the channel's name, so that the Dart side (here the start example and the
 * tests) can call a method by channel name and get the reply, or listen to an event channel.
 * Values pass as they are: no codec, no threads of its own.
 */
package io.flutter.plugin.common

class BinaryMessenger {
    private val methodHandlers = HashMap<String, MethodChannel.MethodCallHandler>()
    private val streamHandlers = HashMap<String, EventChannel.StreamHandler>()

    fun setMethodCallHandler(channel: String, handler: MethodChannel.MethodCallHandler?) {
        if (handler == null) methodHandlers.remove(channel) else methodHandlers[channel] = handler
    }

    fun setStreamHandler(channel: String, handler: EventChannel.StreamHandler?) {
        if (handler == null) streamHandlers.remove(channel) else streamHandlers[channel] = handler
    }

    /** The Dart side's call; false when nothing handles that channel. */
    fun invokeMethod(channel: String, method: String, arguments: Any?, result: MethodChannel.Result): Boolean {
        val handler = methodHandlers[channel] ?: return false
        handler.onMethodCall(MethodCall(method, arguments), result)
        return true
    }

    /** The Dart side starts listening; false when nothing handles that channel. */
    fun listen(channel: String, sink: EventChannel.EventSink): Boolean {
        val handler = streamHandlers[channel] ?: return false
        handler.onListen(null, sink)
        return true
    }
}

class MethodCall(@JvmField val method: String, @JvmField val arguments: Any?)

class MethodChannel(private val messenger: BinaryMessenger, private val name: String) {

    fun interface MethodCallHandler {
        fun onMethodCall(call: MethodCall, result: Result)
    }

    interface Result {
        fun success(result: Any?)
        fun error(errorCode: String, errorMessage: String?, errorDetails: Any?)
        fun notImplemented()
    }

    fun setMethodCallHandler(handler: MethodCallHandler?) = messenger.setMethodCallHandler(name, handler)
}

class EventChannel(private val messenger: BinaryMessenger, private val name: String) {

    interface EventSink {
        fun success(event: Any?)
    }

    interface StreamHandler {
        fun onListen(arguments: Any?, events: EventSink)
        fun onCancel(arguments: Any?)
    }

    fun setStreamHandler(handler: StreamHandler?) = messenger.setStreamHandler(name, handler)
}
