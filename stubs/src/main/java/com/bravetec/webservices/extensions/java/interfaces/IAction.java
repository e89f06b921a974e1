// Stand-in for the action server's extension API: an action the host loads and runs.
package com.bravetec.webservices.extensions.java.interfaces;

import com.bravetec.webservices.extensions.java.types.ActionRequest;
import com.bravetec.webservices.extensions.java.types.ActionResult;
import com.bravetec.webservices.extensions.java.types.ActionTemplate;

public interface IAction {

    ActionTemplate getActionTemplate();

    ActionResult execute(ISessionContext sessionContext, ActionRequest actionRequest,
            IActionRegistry actionRegistry) throws Exception;
}
