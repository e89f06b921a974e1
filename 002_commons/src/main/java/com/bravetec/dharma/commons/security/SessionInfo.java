package com.bravetec.dharma.commons.security;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

/**
 * Represents session-specific information about a user.
 */
public class SessionInfo implements Serializable
{
  /*################################################################
   Constants
   ################################################################*/
  private static final long serialVersionUID = -4670681445596672930L;


  /*################################################################
   Members
   ################################################################*/
  private final Set<String> httpCookies = new HashSet<String>();


  /*################################################################
   Methods
   ################################################################*/
  /**
   * Adds a new cookie.
   * 
   * @param value the cookie to add.
   */
  public void addCookie(String value)
  {
    // Because this is a set, adding a cookie string that is already present has no effect.
    httpCookies.add(value);
  }

  /**
   * Get the set of cookies.
   * 
   * @return the cookies.
   */
  public Set<String> getCookies()
  {
    // Returns the live internal set, not a copy, so changes made through it alter this session's
    // cookies.
    return httpCookies;
  }
}
