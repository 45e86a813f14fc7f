/*
 * A string-to-string-array map that also carries an operator; isAnd reports whether it equals
 * "AND" and throws if the operator was never set.
 */
package jp.evvetro.android.notification.conditions;

import java.util.HashMap;

public final class ConditionMap extends HashMap<String, String[]> {
    private static final long serialVersionUID = -4063542677961169413L;
    private String operator;

    public void setOperator(final String op) {
        this.operator = op;
    }

    public boolean isAnd() {
        return operator.equals("AND");
    }
}
