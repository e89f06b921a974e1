// Stand-in for the action server's part in one action run: load, build the request, execute, print the result.
package com.bravetec.webservices.extensions.java.util;

import com.bravetec.webservices.extensions.java.interfaces.IAction;
import com.bravetec.webservices.extensions.java.interfaces.IActionRegistry;
import com.bravetec.webservices.extensions.java.interfaces.ISessionContext;
import com.bravetec.webservices.extensions.java.types.ActionRequest;
import com.bravetec.webservices.extensions.java.types.ActionResult;

import java.util.HashMap;
import java.util.Map;

/**
 * Usage: {@code ActionRunner <action class> [name=value ...]}.
 */
public class ActionRunner {

    public static ActionResult run(IAction action, ActionRequest request, ISessionContext session)
            throws Exception {
        return action.execute(session, request, new IActionRegistry() {
        });
    }

    public static void main(String[] args) throws Exception {
        if (args.length == 0) {
            throw new IllegalArgumentException("usage: ActionRunner <action class> [name=value ...]");
        }
        IAction action = (IAction) Class.forName(args[0]).getDeclaredConstructor().newInstance();
        ActionRequest request = new ActionRequest();
        for (int i = 1; i < args.length; i++) {
            int eq = args[i].indexOf('=');
            if (eq < 0) {
                throw new IllegalArgumentException("not name=value: " + args[i]);
            }
            request.add(args[i].substring(0, eq), args[i].substring(eq + 1));
        }
        ActionResult result = run(action, request, new HashMap<String, Object>()::get);
        System.out.println("returnCode=" + result.getReturnCode());
        for (Map.Entry<String, Object> e : result.getParameters().entrySet()) {
            System.out.println(e.getKey() + "=" + e.getValue());
        }
        System.out.println("exception=" + result.getException());
    }
}
