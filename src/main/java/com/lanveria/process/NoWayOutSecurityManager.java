/*
 * Once installed as the security manager, it turns a System.exit call into a SecurityException the
 * caller can catch, while the empty permission checks let every other operation go ahead.
 */
package com.lanveria.process;

import java.security.Permission;

/**
 * Refuses System.exit by throwing a SecurityException, so a command's main that ends with exit
 * returns to its caller; everything else is permitted.
 */
public class NoWayOutSecurityManager extends SecurityManager {

  @Override
  public void checkExit(int status) {
    throw new SecurityException("exit refused: " + status);
  }

  @Override
  public void checkPermission(Permission perm) {
  }

  @Override
  public void checkPermission(Permission perm, Object context) {
  }
}
