/*
 * Supplies the local machine's host name as the script result, falling back to the literal
 * localhost when the name cannot be resolved.
 */
package com.install4j.script;

import com.install4j.api.actions.InstallAction;
import com.install4j.api.context.InstallerContext;
import com.install4j.runtime.installer.helper.Script;
import com.install4j.runtime.util.PrimitiveWrapper;

import java.net.InetAddress;
import java.net.UnknownHostException;

public class I4jScript_Internal_236 extends Script {

  private static final long serialVersionUID = 1;

  private Object eval(InstallerContext context, InstallAction currentAction) throws Exception {
    // This default is kept when getLocalHost throws UnknownHostException; that failure is only
    // printed to standard output and does not propagate, so a resolution failure still yields a
    // string.
    String result = "localhost";
    try {
      result = InetAddress.getLocalHost().getHostName();
    } catch (UnknownHostException e) {
      System.out.println("Hostname can not be resolved");
    }
    return result;
  }
  @Override
  protected Object evaluate(Object[] params) throws Exception {
    return PrimitiveWrapper.wrap(eval((InstallerContext) params[0], (InstallAction) params[1]));
  }
} // I4jScript_Internal_236
