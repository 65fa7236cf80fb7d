/*
 * Holds the outcome of IntegrityChecker.buildIntegrityResult in final fields: the pass flag, the
 * issue strings and the full SecurityStatus. equals and hashCode compare all three by value.
 */
package integrity;

import java.util.ArrayList;

/**
 * 完整性校验结果
 */
public final class IntegrityResult {

    /** 是否通过 */
    public final boolean passed;
    /** 问题列表 */
    public final ArrayList issues;
    /** 安全状态 */
    public final SecurityStatus status;

    public IntegrityResult(boolean passed, ArrayList issues, SecurityStatus status) {
        this.passed = passed;
        // The list is stored by reference, not copied, so later changes made through the caller's
        // reference change this result and its hashCode.
        this.issues = issues;
        this.status = status;
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof IntegrityResult)) {
            return false;
        }
        IntegrityResult other = (IntegrityResult) o;
        return passed == other.passed && issues.equals(other.issues) && status.equals(other.status);
    }

    @Override
    public final int hashCode() {
        // The three fields are combined with the multiply-by-31 scheme over the same fields equals
        // compares, so equal results have equal hashes.
        int result = Boolean.hashCode(passed);
        result = result * 31 + issues.hashCode();
        result = result * 31 + status.hashCode();
        return result;
    }

    @Override
    public final String toString() {
        return "IntegrityResult(passed=" + passed + ", issues=" + issues + ", status=" + status + ")";
    }
}
