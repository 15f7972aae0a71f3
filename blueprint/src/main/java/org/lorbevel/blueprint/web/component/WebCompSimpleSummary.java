/*
 * Component service registered as CompSimpleSummary. When a request carries both a WebContext and
 * a WebComponentContext, it sets divReplace to fixed summary placeholder markup; otherwise
 * divReplace keeps its prior value.
 */
package org.lorbevel.blueprint.web.component;

import org.lorbevel.blueprint.base.Container;
import org.lorbevel.blueprint.base.OPTYPE;
import org.lorbevel.blueprint.base.Request;
import org.lorbevel.blueprint.base.Service;
import org.lorbevel.blueprint.web.WebContext;

public class WebCompSimpleSummary  extends Service {
  public WebCompSimpleSummary(Container a_owner) {
    super("CompSimpleSummary", a_owner);
  }

  @Override
  public void doWork(Request a_request) throws Exception {
    WebContext wc = (WebContext)a_request.getContext(OPTYPE.WEB);
    WebComponentContext wcc= (WebComponentContext)a_request.getContext(OPTYPE.WEBCOMP);
    
    if(wc!=null && wcc != null) {
      wcc.divReplace = "<div class=\"container px-4\">Simple Summary Holder</div>";
    }
  }

}
