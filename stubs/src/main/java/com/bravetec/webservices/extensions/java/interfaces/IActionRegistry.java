// Stand-in for the action server's extension API: the host's registry of actions (no member is called).
package com.bravetec.webservices.extensions.java.interfaces;

public interface IActionRegistry {
}
