/*
 * Collects app and device signals into a SecurityStatus, then into an IntegrityResult.
 * checkSecurityStatus runs each probe once: signer presence, debugger, debuggable flag, root,
 * emulator, ADB setting and signing certificate digest. buildIntegrityResult then turns some of
 * the flags into issue strings. Most probes wrap platform calls in try/catch and fall back to
 * false or null, so a failing lookup tends to give a negative result rather than an exception.
 * Nothing is cached: every call repeats the package manager queries and file probes, and isRooted
 * may also start a process.
 */
package integrity;

import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;

import kotlin.jvm.internal.Intrinsics;

import kotlin.text.Charsets;
import kotlin.text.StringsKt;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.SigningInfo;
import android.os.Build;
import android.os.Debug;
import android.provider.Settings;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * 应用完整性检测工具类
 * 
 * 检测项目：
 * - 签名完整性
 * - 调试器附加
 * - Root 检测（增强版）
 * - 模拟器检测
 * - 已知修改工具检测
 */
public abstract class IntegrityChecker {

    /**
     * 已知的 SU 路径列表
     */
    public static final List<String> SU_PATHS = CollectionsKt.listOf(
            "/system/app/Superuser.apk",
            "/sbin/su",
            "/system/bin/su",
            "/system/xbin/su",
            "/data/local/xbin/su",
            "/data/local/bin/su",
            "/system/sd/xbin/su",
            "/system/bin/failsafe/su",
            "/data/local/su",
            "/su/bin/su",
            "/su/bin",
            "/system/xbin/daemonsu",
            "/system/etc/init.d/99SuperSUDaemon",
            "/system/xbin/busybox",
            "/sbin/magisk"
    );

    /**
     * 已知的 Root 管理应用
     */
    public static final List<String> ROOT_PACKAGES = CollectionsKt.listOf(
            "com.topjohnwu.magisk",
            "eu.chainfire.supersu",
            "com.koushikdutta.superuser",
            "com.thirdparty.superuser",
            "com.noshufou.android.su",
            "com.noshufou.android.su.elite",
            "com.yellowes.su",
            "com.zachspong.temprootremovejb",
            "com.ramdroid.appquarantine",
            "com.kingroot.kinguser",
            "com.kingo.root",
            "com.smedialink.oneclickroot"
    );

    /**
     * 已知的 Xposed 框架包名
     */
    public static final List<String> XPOSED_PACKAGES = CollectionsKt.listOf(
            "de.robv.android.xposed.installer",
            "de.robv.android.xposed",
            "com.saurik.substrate",
            "io.va.exposed",
            "me.weishu.exp"
    );

    /**
     * 已知的模拟器特征文件
     */
    public static final List<String> EMULATOR_FILES = CollectionsKt.listOf(
            "/dev/socket/qemud",
            "/dev/qemu_pipe",
            "/system/lib/libc_malloc_debug_qemu.so",
            "/sys/qemu_trace",
            "/system/bin/qemu-props"
    );

    /**
     * 获取签名 SHA256
     */
    @SuppressWarnings("deprecation")
    public static String getSignatureSha256(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");

        try {
            PackageInfo packageInfo;
            // From API 28 (P) the GET_SIGNING_CERTIFICATES flag fills signingInfo, while older
            // releases fill only the deprecated signatures array, so the flag requested here and
            // the field read below must be chosen on the same SDK branch.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                packageInfo = context.getPackageManager().getPackageInfo(
                        context.getPackageName(),
                        PackageManager.GET_SIGNING_CERTIFICATES
                );
            } else {
                packageInfo = context.getPackageManager().getPackageInfo(
                        context.getPackageName(),
                        PackageManager.GET_SIGNATURES
                );
            }

            android.content.pm.Signature signature = null;

            // Only the first signer is hashed, so with several APK content signers the digest
            // covers signers[0] alone. A null signingInfo or an empty array leaves signature null,
            // and the method then returns null.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                SigningInfo signingInfo = packageInfo.signingInfo;
                if (signingInfo != null) {
                    android.content.pm.Signature[] signers = signingInfo.getApkContentsSigners();
                    if (signers != null && signers.length != 0) {
                        signature = signers[0];
                    }
                }
            } else {
                android.content.pm.Signature[] signatures = packageInfo.signatures;
                if (signatures != null && signatures.length != 0) {
                    signature = signatures[0];
                }
            }

            if (signature != null) {
                byte[] sigBytes = signature.toByteArray();
                Intrinsics.checkNotNullExpressionValue(sigBytes, "toByteArray(...)");
                // The SHA-256 digest is taken over the certificate's encoded bytes from
                // toByteArray and is always 32 bytes long.
                MessageDigest digest = MessageDigest.getInstance("SHA-256");
                byte[] hash = digest.digest(sigBytes);
                Intrinsics.checkNotNull(hash);

                // In Kotlin joinToString, a negative limit joins every element, so the "..."
                // marker never appears. Each of the 32 bytes goes through HexFormatter, and the
                // results are joined with no separator, prefix or postfix.
                return ArraysKt.joinToString(
                        hash,
                        "",
                        "", "", -1, "...",
                        new HexFormatter(1)
                );
            }
        } catch (Exception ignored) {
        }

        // The method returns null when no signer was found or when any step threw, for example
        // NameNotFoundException or NoSuchAlgorithmException. SecurityStatus stores that null as
        // is.
        return null;
    }
    /**
     * 执行完整安全检测
     */
    public static SecurityStatus checkSecurityStatus(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");

        // Arguments are evaluated left to right, so the probes run in this order. The debugger
        // flag is true if a debugger is attached now or the app is waiting for one.
        // getSignatureSha256 repeats the package lookup that isSignatureValid has just made.
        return new SecurityStatus(
                isSignatureValid(context),
                Debug.isDebuggerConnected() || Debug.waitingForDebugger(),
                isDebuggable(context),
                isRooted(context),
                isEmulator(),
                isAdbEnabled(context),
                getSignatureSha256(context)
        );
    }

    /**
     * 检查是否存在签名
     */
    @SuppressWarnings("deprecation")
    public static boolean isSignatureValid(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");

        try {
            PackageInfo packageInfo;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                packageInfo = context.getPackageManager().getPackageInfo(
                        context.getPackageName(),
                        PackageManager.GET_SIGNING_CERTIFICATES
                );
            } else {
                packageInfo = context.getPackageManager().getPackageInfo(
                        context.getPackageName(),
                        PackageManager.GET_SIGNATURES
                );
            }

            android.content.pm.Signature[] signatures;

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                SigningInfo signingInfo = packageInfo.signingInfo;
                // On P and later, signingInfo may be null; that case is treated the same as having
                // no signers.
                signatures = signingInfo != null ? signingInfo.getApkContentsSigners() : null;
            } else {
                signatures = packageInfo.signatures;
            }

            // Only presence is tested here: any non-empty signer array gives true, and nothing is
            // compared with an expected certificate or digest.
            return signatures != null && signatures.length != 0;
        } catch (Exception ignored) {
            // Any exception, including the own package not being found, gives false.
            return false;
        }
    }

    /**
     * 检查是否为可调试版本
     */
    public static boolean isDebuggable(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");

        try {
            ApplicationInfo appInfo = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), 0);
            Intrinsics.checkNotNullExpressionValue(appInfo, "getApplicationInfo(...)");
            // The flag is tested with a bitmask because ApplicationInfo.flags packs many booleans.
            // A lookup failure falls through to false.
            if ((appInfo.flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
                return true;
            }
        } catch (Exception ignored) {
        }

        return false;
    }

    /**
     * 检查是否 Root（增强版）
     */
    public static boolean isRooted(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");

        // 方法1: 检查 SU 文件
        boolean rooted = false;
        // The loop stops at the first existing path. File.exists is also true for a directory such
        // as /su/bin, not only for a binary.
        for (String path : SU_PATHS) {
            File file = new File(path);
            if (file.exists()) {
                rooted = true;
                break;
            }
        }

        // 方法2: 执行 which su
        if (!rooted) {
            try {
                // This runs which su through the process PATH, and only the first output line is
                // read; any non-empty line counts as root. If which is absent, exec throws and
                // rooted stays false.
                Process process = Runtime.getRuntime().exec(
                        new String[]{"which", "su"});
                InputStream is = process.getInputStream();
                Intrinsics.checkNotNullExpressionValue(is, "getInputStream(...)");
                BufferedReader reader = new BufferedReader(new java.io.InputStreamReader(is, Charsets.UTF_8));
                String line = "";
                String firstLine = reader.readLine();
                if (firstLine != null){
                    line = firstLine;
                }
                reader.close();
                process.destroy();
                // Example: output "/system/bin/su" has length 14, so rooted becomes true. With no
                // output, readLine returns null, line stays "" and rooted stays false.
                rooted = line.length() != 0;
            } catch (Exception ignored) {
            }
        }

        // 方法3: 检查 test-keys
        if (!rooted) {
            String tags = Build.TAGS;
            // The match is case-sensitive because ignoreCase is false, so only the lowercase
            // "test-keys" tag counts.
            if (tags != null && StringsKt.contains(tags, "test-keys", false)) {
                rooted = true;
            }
        }

        // 方法4: 检查已知 Root 应用
        if (!rooted) {
            PackageManager pm = context.getPackageManager();
            for (String pkg : ROOT_PACKAGES) {
                try {
                    // getPackageInfo returns for an installed package and throws
                    // NameNotFoundException otherwise, so reaching the next line means the package
                    // exists.
                    pm.getPackageInfo(pkg, 0);
                    rooted = true;
                    break;
                } catch (PackageManager.NameNotFoundException ignored) {
                }
            }
        }

        // 方法5: 检查 Xposed
        if (!rooted) {
            PackageManager pm = context.getPackageManager();
            for (String pkg : XPOSED_PACKAGES) {
                try {
                    pm.getPackageInfo(pkg, 0);
                    rooted = true;
                    break;
                } catch (PackageManager.NameNotFoundException ignored) {
                }
            }
            if (!rooted) {
                try {
                    // The lookup succeeds only if the class can be loaded through this class's own
                    // loader. Otherwise ClassNotFoundException leaves rooted false.
                    Class.forName("de.robv.android.xposed.XposedBridge");
                    rooted = true;
                } catch (ClassNotFoundException ignored) {
                }
            }
        }

        // 方法6: 再次检查 test-keys
        if (!rooted) {
            String tags = Build.TAGS;
            if (tags != null && StringsKt.contains(tags, "test-keys", false)) {
                rooted = true;
            }
        }

        // Each method runs only while rooted is still false, so the result is true as soon as any
        // one method matches, and later methods are skipped.
        return rooted;
    }

    /**
     * 检查是否在模拟器上运行
     */
    public static boolean isEmulator() {
        // The first match returns true. Checks run in this order: Build string fields, then file
        // probes, then /proc/cpuinfo. safeStartsWith and safeContains are case-sensitive, so
        // "Emulator" in MODEL does not match "emulator".
        if (safeStartsWith(Build.BRAND, "generic") && safeStartsWith(Build.DEVICE, "generic")) return true;
        if (safeStartsWith(Build.FINGERPRINT, "generic")) return true;
        if (safeStartsWith(Build.FINGERPRINT, "unknown")) return true;
        if (safeContains(Build.HARDWARE, "goldfish")) return true;
        if (safeContains(Build.HARDWARE, "ranchu")) return true;
        if (safeContains(Build.MODEL, "google_sdk")) return true;
        if (safeContains(Build.MODEL, "Emulator")) return true;
        if (safeContains(Build.MODEL, "Android SDK built for x86")) return true;
        if (safeContains(Build.MANUFACTURER, "Genymotion")) return true;
        if (safeContains(Build.PRODUCT, "sdk_google")) return true;
        if (safeContains(Build.PRODUCT, "google_sdk")) return true;
        // This test matches any PRODUCT that contains "sdk" as a substring, including values such
        // as "sdk_x86" or "sdk_google_phone".
        if (safeContains(Build.PRODUCT, "sdk")) return true;
        if (safeContains(Build.PRODUCT, "sdk_x86")) return true;
        if (safeContains(Build.PRODUCT, "vbox86p")) return true;
        if (safeContains(Build.PRODUCT, "emulator")) return true;
        if (safeContains(Build.PRODUCT, "simulator")) return true;

        // A single existing file from EMULATOR_FILES is enough.
        for (String path : EMULATOR_FILES) {
            File file = new File(path);
            if (file.exists()) return true;
        }

        String hardware = Build.HARDWARE;
        // Unlike the safe helpers above, this check throws if HARDWARE is null.
        Intrinsics.checkNotNullExpressionValue(hardware, "HARDWARE");
        // Lowercasing with Locale.ROOT avoids locale-specific case rules. It lets mixed-case
        // values such as "Goldfish", which the case-sensitive checks above miss, match here.
        String lower = hardware.toLowerCase(Locale.ROOT);
        Intrinsics.checkNotNullExpressionValue(lower, "toLowerCase(...)");

        // "unknown" must equal the whole lowercased value, whereas the other three words may
        // appear anywhere in it.
        if (StringsKt.contains(lower, "goldfish", false) ||
                StringsKt.contains(lower, "ranchu", false) ||
                StringsKt.contains(lower, "vbox", false) ||
                lower.equals("unknown")) {
            return true;
        }

        try {
            // Each line of /proc/cpuinfo is lowercased and searched for "qemu" or "hypervisor". If
            // the file cannot be read, the exception is ignored and the method returns false.
            BufferedReader reader = new BufferedReader(new FileReader("/proc/cpuinfo"));
            String line;
            while ((line = reader.readLine()) != null) {
                String lowerLine = line.toLowerCase(Locale.ROOT);
                if (StringsKt.contains(lowerLine, "qemu", false) || StringsKt.contains(lowerLine, "hypervisor", false)) {
                    reader.close();
                    return true;
                }
            }
            reader.close();
        } catch (Exception ignored) {
        }

        return false;
    }

    /**
     * Both helpers tolerate null, so a null Build field never matches. Matching is case-sensitive
     * because ignoreCase is false.
     */
    private static boolean safeStartsWith(String value, String prefix) {
        return value != null && StringsKt.startsWith(value, prefix, false);
    }

    private static boolean safeContains(String value, String keyword) {
        return value != null && StringsKt.contains(value, keyword, false);
    }

    /**
     * 检查 ADB 是否开启
     */
    private static boolean isAdbEnabled(Context context) {
        try {
            // This reads the global ADB_ENABLED setting, with default 0 when it is absent. Only
            // exactly 1 counts as enabled.
            int adbEnabled = Settings.Global.getInt(
                    context.getContentResolver(),
                    Settings.Global.ADB_ENABLED,
                    0
            );
            return adbEnabled == 1;
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * 生成完整性校验报告
     */
    public static IntegrityResult buildIntegrityResult(Context context, boolean includeDetails) {
        Intrinsics.checkNotNullParameter(context, "context");

        // Every probe runs here, but only four flags become issues. The signature, ADB and digest
        // results reach the caller only through status.
        SecurityStatus status = checkSecurityStatus(context);
        ArrayList issues = new ArrayList();

        // A debugger is always reported. The debuggable, rooted and emulator issues are added only
        // when includeDetails is true, so with includeDetails false a rooted emulator still
        // passes.
        if (status.isDebuggerAttached) issues.add("检测到调试器");
        if (includeDetails) {
            if (status.isDebuggable) issues.add("调试版本");
            if (status.isRooted) issues.add("设备已Root");
            if (status.isEmulator) issues.add("运行在模拟器");
        }

        // passed is true exactly when no issue was added. Example: with includeDetails true on a
        // rooted, non-debuggable real device, issues is ["设备已Root"] and passed is false.
        return new IntegrityResult(
                issues.isEmpty(),
                issues,
                status
        );
    }
}
