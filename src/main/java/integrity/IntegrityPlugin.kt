/*
 * Registers on the integrity method channel when attached and keeps the application context;
 * checkIntegrity runs IntegrityChecker on the thread the call arrives on and returns the verdict,
 * the issues and each status flag as a nested map.
 */
package integrity

import android.content.Context
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

/**
 * Answers Dart's integrity check with IntegrityChecker's report.
 */
class IntegrityPlugin : FlutterPlugin, MethodChannel.MethodCallHandler {

    companion object {
        private const val METHOD_CHANNEL = "com.cmsapp/integrity"
    }

    /**
     * Both fields are set in onAttachedToEngine, which must run before any call reaches
     * onMethodCall.
     */
    private lateinit var methodChannel: MethodChannel
    private lateinit var context: Context

    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        context = binding.applicationContext
        methodChannel = MethodChannel(binding.binaryMessenger, METHOD_CHANNEL)
        methodChannel.setMethodCallHandler(this)
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        // Clearing the handler stops calls from reaching this plugin after detach.
        methodChannel.setMethodCallHandler(null)
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "checkIntegrity" -> {
                // An absent includeDetails counts as false.
                val includeDetails = call.argument<Boolean>("includeDetails") ?: false
                val report = IntegrityChecker.buildIntegrityResult(context, includeDetails)
                val status = report.status
                // The keys mirror the status fields one for one, and Dart reads them under these
                // names.
                result.success(mapOf(
                    "passed" to report.passed,
                    "issues" to report.issues,
                    "status" to mapOf(
                        "isSignatureValid" to status.isSignatureValid,
                        "isDebuggerAttached" to status.isDebuggerAttached,
                        "isDebuggable" to status.isDebuggable,
                        "isRooted" to status.isRooted,
                        "isEmulator" to status.isEmulator,
                        "isAdbEnabled" to status.isAdbEnabled,
                        "signatureSHA256" to status.signatureSHA256
                    )
                ))
            }
            else -> result.notImplemented()
        }
    }
}
