package com.bravetec.dharma.commons.util.xml;

import com.bravetec.dharma.commons.exception.DharmaException;

/**
 * Thrown when a stored XML document cannot be parsed.
 */
public class ImportError extends DharmaException {

    private static final long serialVersionUID = -4160353064921364742L;

    public ImportError(String msg, Throwable root) {
        super(msg, root);
    }
}
