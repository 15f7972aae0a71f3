/*
 * Carries one component's data between page and component service: the div text in, replacement
 * markup out.
 */
package org.lorbevel.blueprint.web.component;

import org.lorbevel.blueprint.base.Context;
import org.lorbevel.blueprint.base.OPTYPE;

public class WebComponentContext extends Context {
  public WebComponentContext() {
    super(OPTYPE.WEBCOMP);
  }
  public String configDiv="";
  public String headerAddition="";
  public String divReplace="";
}
