// Stand-in for the action server's extension API: the named objects the host keeps between action runs.
package com.bravetec.webservices.extensions.java.interfaces;

public interface ISessionContext {

    Object get(String name);
}
