package com.bravetec.dharma.commons.util;

import com.bravetec.dharma.commons.exception.DharmaException;

/**
 * Represents the error where we are trying to resolve an expression, but have
 * some entry that is fairly looking like an expression.
 */
public class UnresolvedExpressionException extends DharmaException {
    /**
     * A fixed serial version keeps serialized instances readable after recompiling.
     */
    private static final long serialVersionUID = 2330447487648907998L;

    public UnresolvedExpressionException(Throwable root) {
        super(root);
    }

    /**
     * The friendly flag is passed unchanged to DharmaException.
     */
    public UnresolvedExpressionException(String msg, boolean friendly) {
        super(msg, friendly);
    }

    public UnresolvedExpressionException(String s) {
        super(s);
    }

    public UnresolvedExpressionException(String string, Throwable root) {
        super(string, root);
    }

    public UnresolvedExpressionException(String msg, Throwable root, boolean friendly) {
        super(msg, root, friendly);
    }
}
