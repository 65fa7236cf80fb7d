/*
 * Value holder for the seven results produced by IntegrityChecker.checkSecurityStatus. equals,
 * hashCode and toString each cover every field in declaration order. Only signatureSHA256 can be
 * null: equals handles it through Intrinsics.areEqual and hashCode maps it to 0.
 */
package integrity;

import kotlin.jvm.internal.Intrinsics;

/**
 * 安全检测结果数据类
 */
public final class SecurityStatus {

    /**
     * True when at least one signer was read; this is not a match against a known certificate.
     */
    public final boolean isSignatureValid;
    public final boolean isDebuggerAttached;
    public final boolean isDebuggable;
    public final boolean isRooted;
    public final boolean isEmulator;
    public final boolean isAdbEnabled;
    /**
     * Digest string from getSignatureSha256, or null when no signer could be read or the lookup
     * failed.
     */
    public final String signatureSHA256;

    /**
     * The argument order must match the call in checkSecurityStatus. Six adjacent booleans mean
     * that a swapped pair still compiles.
     */
    public SecurityStatus(
            boolean isSignatureValid,
            boolean isDebuggerAttached,
            boolean isDebuggable,
            boolean isRooted,
            boolean isEmulator,
            boolean isAdbEnabled,
            String signatureSHA256
    ) {
        this.isSignatureValid = isSignatureValid;
        this.isDebuggerAttached = isDebuggerAttached;
        this.isDebuggable = isDebuggable;
        this.isRooted = isRooted;
        this.isEmulator = isEmulator;
        this.isAdbEnabled = isAdbEnabled;
        this.signatureSHA256 = signatureSHA256;
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof SecurityStatus)) {
            return false;
        }
        SecurityStatus other = (SecurityStatus) o;
        // Fields are compared one by one and the method returns false at the first difference. The
        // nullable digest comes last and is compared with Intrinsics.areEqual, which treats two
        // nulls as equal.
        if (isSignatureValid != other.isSignatureValid) {
            return false;
        }
        if (isDebuggerAttached != other.isDebuggerAttached) {
            return false;
        }
        if (isDebuggable != other.isDebuggable) {
            return false;
        }
        if (isRooted != other.isRooted) {
            return false;
        }
        if (isEmulator != other.isEmulator) {
            return false;
        }
        if (isAdbEnabled != other.isAdbEnabled) {
            return false;
        }
        return Intrinsics.areEqual(signatureSHA256, other.signatureSHA256);
    }

    @Override
    public final int hashCode() {
        int result = Boolean.hashCode(isSignatureValid);
        result = result * 31 + Boolean.hashCode(isDebuggerAttached);
        result = result * 31 + Boolean.hashCode(isDebuggable);
        result = result * 31 + Boolean.hashCode(isRooted);
        result = result * 31 + Boolean.hashCode(isEmulator);
        result = result * 31 + Boolean.hashCode(isAdbEnabled);
        // A null digest contributes 0, which keeps the hash consistent with equals treating two
        // nulls as equal.
        result = result * 31 + (signatureSHA256 == null ? 0 : signatureSHA256.hashCode());
        return result;
    }

    @Override
    public final String toString() {
        // The output looks like "SecurityStatus(isSignatureValid=true, ...,
        // signatureSHA256=null)". The digest and the closing parenthesis are handed to
        // StringBuilders.appendAndBuild, which finishes the string.
        return StringBuilders.appendAndBuild(new StringBuilder("SecurityStatus(isSignatureValid=").append(isSignatureValid)
                .append(", isDebuggerAttached=").append(isDebuggerAttached).append(", isDebuggable=").append(isDebuggable)
                .append(", isRooted=").append(isRooted).append(", isEmulator=").append(isEmulator)
                .append(", isAdbEnabled=").append(isAdbEnabled).append(", signatureSHA256="), signatureSHA256, ")");
    }
}
