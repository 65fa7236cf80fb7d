/*
 * Robolectric tests of the integrity check, reached on "com.cmsapp/integrity" through
 * MainActivity's engine. Each test changes one thing the check reads through Robolectric's package
 * manager and Build shadows: the debuggable flag, the build tags, an installed package, the
 * fingerprint or the signing info. The report is a map holding passed, an issues list and a status
 * map of named flags. assertFinding holds the rule the tests share: with includeDetails true a
 * finding fails the report, names its issue and sets its flag, while with includeDetails false the
 * same device passes with no issues.
 */
package integrity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;

import com.yy.yyys.MainActivity;

import io.flutter.embedding.engine.dart.DartExecutor;

import java.util.Collections;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.util.ReflectionHelpers;

/** Through IntegrityPlugin as MainActivity's engine attaches it; checks that read the machine are never asserted false. */
@RunWith(RobolectricTestRunner.class)
@SuppressWarnings("unchecked")
public class IntegrityPluginTest {
    private static final String CHANNEL = "com.cmsapp/integrity";
    private DartExecutor dart;
    private ShadowPackageManager pm;
    private PackageInfo app;

    @Before
    public void setUp() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        dart = activity.getFlutterEngine().getDartExecutor();
        pm = shadowOf(activity.getPackageManager());
        // The live PackageInfo the shadow serves for this app, so changing its flags or
        // signingInfo alters what the next check reads without reinstalling.
        app = pm.getInternalMutablePackageInfo(activity.getPackageName());
    }

    /**
     * args may be null or a map; the reply must arrive before invokeMethod returns, and its value
     * is taken as the report map.
     */
    private Map<String, Object> check(Object args) {
        DartExecutor.Reply reply = dart.invokeMethod(CHANNEL, "checkIntegrity", args);
        assertTrue(reply.done);
        return (Map<String, Object>) reply.value;
    }

    private Map<String, Object> report(boolean details) {
        return check(Collections.singletonMap("includeDetails", details));
    }

    private void assertFinding(String issue, String flag) {
        Map<String, Object> report = report(true);
        assertEquals(false, report.get("passed"));
        // The message shows the issues actually listed when the expected one is missing.
        assertTrue(report.get("issues").toString(), ((java.util.List<?>) report.get("issues")).contains(issue));
        assertEquals(true, ((Map<String, Object>) report.get("status")).get(flag));
        // The same device without details must pass and list nothing.
        report = report(false);
        assertEquals(true, report.get("passed"));
        assertEquals(Collections.emptyList(), report.get("issues"));
    }

    @Test
    public void plainDevicePasses() {
        // Null arguments pass with no issues and a status map of exactly seven flags, and
        // checkRoot is not a method on this channel.
        Map<String, Object> report = check(null);
        assertEquals(true, report.get("passed"));
        assertEquals(Collections.emptyList(), report.get("issues"));
        assertEquals(7, ((Map<?, ?>) report.get("status")).size());
        assertTrue(dart.invokeMethod(CHANNEL, "checkRoot", null).notImplemented);
    }

    @Test
    public void debuggableApp() {
        app.applicationInfo.flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        assertFinding("调试版本", "isDebuggable");
    }

    @Test
    public void testKeysBuild() {
        // A test-keys build tag alone counts as root.
        ShadowBuild.setTags("test-keys");
        assertFinding("设备已Root", "isRooted");
    }

    @Test
    public void rootManagerInstalled() {
        PackageInfo magisk = new PackageInfo();
        magisk.packageName = "com.topjohnwu.magisk";
        // Installing a package under this name alone makes the check report root.
        pm.installPackage(magisk);
        assertFinding("设备已Root", "isRooted");
    }

    @Test
    public void emulatorFingerprint() {
        // This emulator-style fingerprint alone is enough to be flagged.
        ShadowBuild.setFingerprint("generic/sdk_gphone64/emu64:14/UE1A/1:user/release-keys");
        assertFinding("运行在模拟器", "isEmulator");
    }

    @Test
    public void signatureHash() {
        Map<String, Object> status = (Map<String, Object>) report(false).get("status");
        // With no signing info the hash is null and the signature counts as not valid.
        assertEquals(null, status.get("signatureSHA256"));
        assertEquals(false, status.get("isSignatureValid"));
        // SigningInfo is built by reflection with no arguments, then given its signatures through
        // its shadow.
        app.signingInfo = ReflectionHelpers.callConstructor(SigningInfo.class);
        shadowOf(app.signingInfo).setSignatures(new Signature[] {new Signature("abc".getBytes())});
        status = (Map<String, Object>) report(false).get("status");
        // The signature's bytes are the three bytes of "abc" and this is their SHA-256 in
        // lowercase hex, so the hash is taken over the raw signature bytes.
        assertEquals("ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad", status.get("signatureSHA256"));
        assertEquals(true, status.get("isSignatureValid"));
    }
}
