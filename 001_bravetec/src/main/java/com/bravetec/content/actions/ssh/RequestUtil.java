package com.bravetec.content.actions.ssh;

import com.hp.oo.content.commons.util.Address;
import com.bravetec.dharma.commons.util.Pair;
import com.bravetec.webservices.extensions.java.types.ActionRequest;
import com.bravetec.webservices.extensions.java.util.ActionRequestUtils;
import com.opsware.pas.content.commons.util.StringUtils;

/**
 * Reads and validates SSH action inputs from an ActionRequest, supplying defaults for anything not
 * given.
 */
public class RequestUtil {
    /**
     * 90 * 1000 = 90000 ms. getTimeout uses this when no timeout input is given.
     */
    private static final long OP_DEFAULT_TIMEOUT = 90 * 1000; // 90 seconds in milliseconds

    public final static String TIMEOUT = "timeout";

    public final static String READ_TIMEOUT = "readTimeout";
    public final static long READ_DEFAULT_TIMEOUT = 20000;
    public final static String MATCH_TIMEOUT = "matchTimeout";

    public final static long MATCH_DEFAULT_TIMEOUT = 1000;
    public final static String IDLE_SLEEP_TIME = "sleepLength";
    public final static String CHARACTER_DELAY = "characterDelay";
    public final static String NEWLINE_SEQUENCE = "newlineCharacters";
    public final static String CHARACTERSET = "characterSet";
    public static final String DEFAULT_CHARACTERSET = "UTF-8";
    public final static long IDLE_DEFAULT_SLEEP_TIME = 5;
    public final static long DEFAULT_CHARACTER_DELAY = 0;
    public static final String USERNAME = "username";
    public static final String PASSWORD = "password";
    public static final String HOST = "host";
    public static final String PORT = "port";

    /**
     * Returns the character set to use for the session. This defaults to UTF-8 if no input is
     * given.
     * 
     * @param parameters
     * @return
     */
    public static String getCharacterSet(ActionRequest parameters) {
        return StringUtils.resolve(parameters, CHARACTERSET, DEFAULT_CHARACTERSET);
    }

    /**
     * Returns the initial read timeout in ms to use for the session.
     * 
     * @param parameters
     * @return
     * @throws RuntimeException
     */
    public static long getReadTimeout(ActionRequest parameters) throws RuntimeException {
        return getPositiveInput(parameters, READ_TIMEOUT, READ_DEFAULT_TIMEOUT);
    }

    /**
     * Gets the input required to figure out how long to wait to append output before checking for a
     * match.
     * 
     * @param parameters
     * @return long matchTimeout
     */
    public static long getMatchTimeout(ActionRequest parameters) throws RuntimeException {
        return getPositiveInput(parameters, MATCH_TIMEOUT, MATCH_DEFAULT_TIMEOUT);
    }

    /**
     * Gets the input required to figure out how long to sleep between reads.
     * 
     * @param parameters
     * @return long sleepTime
     */
    public static long getSleepTime(ActionRequest parameters) throws RuntimeException {
        return getPositiveInput(parameters, IDLE_SLEEP_TIME, IDLE_DEFAULT_SLEEP_TIME);
    }

    /**
     * Gets the input required to figure out how long to sleep between writing each character.
     * 
     * @param parameters
     * @return long delayTime
     */
    public static long getCharacterDelay(ActionRequest parameters) throws RuntimeException {
        return getPositiveInput(parameters, CHARACTER_DELAY, DEFAULT_CHARACTER_DELAY);
    }

    /**
     * Gets the sequence of newline characters. The input is either a comma delimited list of
     * base-10 ASCII character codes (13,10 = \r\n and so on) or a sequence of backslash escapes
     * (\r, \n). If no input is given, a single \n is used.
     * 
     * @param parameters
     * @return char[] newlineCharacters
     */
    public static char[] getNewLineCharacter(ActionRequest parameters) throws Exception {
        // The default is the two-character escape text backslash-n, not a newline character.
        String input = StringUtils.resolve(parameters, NEWLINE_SEQUENCE, "\\n");
        char[] newlines;

        // RegEx for zero or more base10 digits or commas
        if (!input.matches("((\\d)|,)*")) {
            // user is not specifying base-10, but has backslashes for
            // newlines. Split the input at the backslashes and parse the
            // rest of the characters
            String[] perbacksplit = input.split("\\\\");
            // Text before the first backslash becomes element 0, so the array holds one fewer
            // entry. For example, "\r\n" splits into "", "r", "n" and yields \r, \n.
            newlines = new char[perbacksplit.length - 1];
            for (int i = 0; i < perbacksplit.length; i++) {
                if (i > 0 && perbacksplit[i].equalsIgnoreCase("n")) {
                    // The escape at split index i goes into slot i-1. Both n and r match in either
                    // case.
                    newlines[i - 1] = '\n';
                } else if (i > 0 && perbacksplit[i].equalsIgnoreCase("r")) {
                    newlines[i - 1] = '\r';
                } else if (perbacksplit[i].length() == 0) {
                    // this is the array element before the split so no biggie
                } else {
                    // Any escape other than n or r is rejected, as is extra text after an escape,
                    // such as "\rx".
                    throw new Exception(
                            "Unable to parse sequence of newline characters. Please specify this input as a comma"
                                    + "a delimited list of base-10 ASCII character codes.");
                }
            }
        } else {
            // Only input made entirely of digits and commas reaches this branch. For example,
            // "13,10" gives \r\n.
            String[] characters = input.split(",");
            newlines = new char[characters.length];
            for (int i = 0; i < characters.length; i++) {
                // Each entry is parsed as a base-10 code and narrowed to char. An empty middle
                // entry, as in "13,,10", throws NumberFormatException.
                newlines[i] = (char) Integer.parseInt(characters[i]);
            }
        }
        return newlines;
    }

    /**
     * Returns the timeout used for the ssh operation
     * 
     * @param parameters
     * @return
     * @throws RuntimeException
     */
    public static long getTimeout(ActionRequest parameters) throws RuntimeException {
        return getPositiveInput(parameters, TIMEOUT, OP_DEFAULT_TIMEOUT);
    }

    /**
     * Returns the username used for the SSH operation.
     * 
     * @param parameters
     * @return
     */
    public static String getUsername(ActionRequest parameters) {
        return StringUtils.resolve(parameters, USERNAME, "");
    }

    /**
     * Returns the password used for the SSH operation.
     * 
     * @param parameters
     * @return
     */
    public static String getPassword(ActionRequest parameters) {
        return StringUtils.resolve(parameters, PASSWORD, "");
    }

    /**
     * @param actionRequest
     *            List of parameters.
     * @return Pair whose left element is an the hostname and whose right is the port
     * @throws RuntimeException
     * @see #HOST, #PORT.
     * @see #getHostConfiguration(ActionRequest, int)
     */
    public static Pair<String, Integer> getHostConfiguration(ActionRequest actionRequest) throws RuntimeException {
        // Falls back to port 22 when no port input is present.
        return getHostConfiguration(actionRequest, 22);
    }

    /**
     * Utility function that validates both the host and the port and returns a pair of (host, port)
     * 
     * @param actionRequest
     *            List of parameters.
     * @param defaultPort
     *            Default port to use if none is found in <code>actionRequest</code>.
     * @return Pair whose left element is an the hostname and whose right is the port
     * @throws RuntimeException
     * @see #HOST, #PORT.
     */
    public static Pair<String, Integer> getHostConfiguration(ActionRequest actionRequest, int defaultPort) throws RuntimeException {
        String hostname = ActionRequestUtils.resolveStringParam(actionRequest, HOST);
        String portNumber = ActionRequestUtils.resolveStringParam(actionRequest, PORT);

        // The host is required, while the port is optional and defaults to defaultPort.
        if (StringUtils.isNull(hostname)) {
            throw new IllegalArgumentException("hostname not specified");
        }

        if (StringUtils.isNull(portNumber)) {
            portNumber = String.valueOf(defaultPort);
        }

        Address address = new Address(hostname, portNumber);

        return new Pair<String, Integer>(address.getBareHost(), address.getPort());
    }

    /**
     * Utility function to validate positive integral user input.
     * 
     * @param actionRequest
     *            List of parameters.
     * @param inputName
     *            Name of the user input to validate. This is the lookup key for
     *            <code>actionRequest</code>.
     * @param defaultValue
     *            Default value for the input.
     * @return the input, not incremented
     * @throws RuntimeException
     *             if unable to parse a positive <code>long</code> as the user's input.
     */
    protected static long getPositiveInput(ActionRequest actionRequest, String inputName,
            long defaultValue) throws RuntimeException {
        try {
            // Zero is accepted and only negative values are rejected, so "positive" here means
            // non-negative.
            long number = StringUtils.resolve(actionRequest, inputName, defaultValue);

            if (number < 0) {
                throw new RuntimeException(inputName + " input cannot be a negative value.");
            }

            return number;
        } catch (NumberFormatException e) {
            // Non-numeric text is rethrown as a RuntimeException that names the input.
            throw new RuntimeException(inputName + " must be a numeric value.");
        }
    }
}
