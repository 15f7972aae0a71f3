/*
 * Serves RunAnalysis requests by loading a YAML-like definition file named after the analysis,
 * applying it to the request and context, and then handing the data fetch to another service.
 * processDefinition fills the context's out-parameter columns and typed in-parameters, plus the
 * request's dataservice and renderservice maps. doWork then redirects the same request to the
 * service named under dataservice, with itself as caller, collects the reply and restores the
 * original caller. Finally the embedded HTML from renderservice becomes the context's renderer.
 * Only the dataservice type "service" and the render type "embedded" are accepted; anything else
 * throws.
 */
package org.lorbevel.blueprint.analysis;

import org.lorbevel.blueprint.base.BluePrintException;
import org.lorbevel.blueprint.base.Container;
import org.lorbevel.blueprint.base.OPTYPE;
import org.lorbevel.blueprint.base.Request;
import org.lorbevel.blueprint.base.Service;
import org.lorbevel.blueprint.file.FileClient;

/**
 * Registered by AnalysisContainer, which serves it under the name RunAnalysis.
 */
public class AnalysisRunService extends Service {
    public AnalysisRunService(Container owner) {
        super("RunAnalysis", owner);
    }

    @Override
    public void doWork(Request request) throws Exception {


        AnalysisRequest ar = (AnalysisRequest) request;
        AnalysisContext ac = (AnalysisContext) request.getContext(OPTYPE.ANALYSIS);
        String def = "";
        // The caller is saved before the request is redirected, because the delegation below
        // replaces it with this service and restores it afterwards.
        Service callingService = ar.getCallingService();
        try {
            // FileClient is asked for the file under "analysis"; an analysis named sales reads
            // sales.yaml.
            String filename = ar.getAnalysisName()+".yaml";
            def = new FileClient(this).readTextFile("analysis", filename,null);
        } catch (Exception e) {
            throw new BluePrintException("Could location Analysis definiion for analysis " + ar.getAnalysisName()+" error: "+e.getMessage());
        }



        // Parsing must come before dispatch, because it fills the config map whose type and name
        // choose the target service, as well as the in-parameters the query binds.
        processDefinition(def,ar,ac);

        // Now we have the config run the service

        switch (ar.getConfigParameters().getOrDefault("type", "")) {
            // The request object itself is sent on, so the target service sees the same config map
            // and context and writes its results into this context.
            case "service":
                // Change the request source to the calling service
                ar.setService(ar.getConfigParameters().get("name"));
                ar.setCallingService(this);
                // Same send-then-collect pattern as AnalysisClient, keyed by the request's ID.
                request(ar);
                response(ar.getID());
                // set back to original calling service
                ar.setCallingService(callingService);
                // The fault check comes after the caller is restored, so the request is back in
                // its original state even when this throws.
                if (ar.getStatus() == Request.Status.FAULT)
                    throw ar.getFaultException();
                break;
            default:
                throw new BluePrintException("Inavlid or missing renderer action  " + ar.getRenderParameters().get("type"));
        }

        // Rendering is settled only after the data step succeeded; for type embedded, the html
        // text is passed on unchanged.
        switch (ar.getRenderParameters().getOrDefault("type", "")) {
            case "embedded":
                ac.renderer = ar.getRenderParameters().get("html");
                break;
            default:
                throw new BluePrintException("Inavlid or missing renderer action  " + ar.getRenderParameters().get("type"));
        }
    }

    /**
     * Hand-written line parser for a small YAML subset. Content starts after the first line
     * beginning with ---, each key is the text before the first colon, and nested sections end by
     * indentation or by a blank line. The keys name, out_parameters, in_parameters, dataservice
     * and renderservice fill the request and context; description and any other key are skipped.
     */
    private void processDefinition(String def, AnalysisRequest ar, AnalysisContext ac) throws BluePrintException {
        int indent = 0;
        int lastindent = 0;
        int l = 0;
        int i;
        String token = "";
        String value;
        String[] lines = def.split("\n");
        // get first line this must be the start of document marker
        for (; (l < lines.length) && (!lines[l].startsWith("---")); l++)
            ;
        // Lines before the first --- line are skipped, and a file without such a line is rejected.
        if (l < lines.length && lines[l].startsWith("---"))
            l++;
        else
            throw new BluePrintException("Def file missing start of doc marker");

        // parse the contents

        for (; l < lines.length; l++) {
            // skip empty lines or comments
            if (lines[l].isEmpty() || lines[l].isBlank() || lines[l].trim().startsWith("#"))
                continue;

            // get the indentation count

            lastindent = indent;
            // Indentation counts only leading spaces; lines that are entirely blank were skipped
            // above, so this scan stops inside the line.
            for (indent = 0; lines[l].charAt(indent) == ' '; indent++)
                ;
            token = "";
            // Each non-comment line must hold a colon; for example, "  type: string" gives the
            // token type and the value string.
            for (i = indent; lines[l].charAt(i) != ':'; i++)
                token += lines[l].charAt(i);
            token = token.trim();
            // The value is everything after the first colon, so any later colons stay in the
            // value.
            value = lines[l].substring(i + 1).trim();
            System.out.println(" Parse yaml token = " + token + " value = " + value);
            switch (token) {
                case "name":
                    // A definition whose name differs from the requested analysis name is
                    // rejected.
                    if (!value.equals(ar.getAnalysisName()))
                        throw new BluePrintException("Def name does not equal " + ar.getAnalysisName());
                    break;
                case "description":
                    break;
                // Reads entries of the form "- pname" followed by a "type: t" line and creates one
                // empty column per entry in the context map; a repeated name replaces the earlier
                // column. For example, "  - total" then "    type: integer" gives an INTEGER
                // column total.
                case "out_parameters":
                    // The section key's indent is the stop mark: the loop ends at a blank line or
                    // at a line that returns to this indent.
                    lastindent = indent;
                    do {
                        l++;
                        if (lines[l].isEmpty() || lines[l].isBlank())
                            continue;
                        // Get the indent for the entry
                        for (indent = 0; lines[l].charAt(indent) == ' '; indent++)
                            ;
                        // check for start of new entry
                        if (lines[l].charAt(indent) == '-') {
                            // The entry name is the text after the dash, and the line right after
                            // it must hold the type.
                            String pname = lines[l].substring(indent + 1).trim();
                            // get the type field
                            l++;
                            for (indent = 0; lines[l].charAt(indent) == ' '; indent++) ;
                            token = "";
                            for (i = indent; lines[l].charAt(i) != ':'; i++)
                                token += lines[l].charAt(i);
                            token = token.trim();
                            value = lines[l].substring(i + 1).trim();
                            if (!token.equals("type")) {
                                // There should a type def but we have something else
                                throw new BluePrintException("Expecting 'type' in for out_parameter but got " + token);
                            } else {
                                // Build the new out parameter context add to the list
                                System.out.println("out_parameter: " + pname + " of type " + value);
                                // Type words must be lower case and match exactly; anything else
                                // is rejected.
                                switch (value) {
                                    case "string":
                                        ac.analysisData.put(pname, new AnalysisData(pname, AnalysisData.DataType.STRING));
                                        break;
                                    case "integer":
                                        ac.analysisData.put(pname, new AnalysisData(pname, AnalysisData.DataType.INTEGER));
                                        break;
                                    case "float":
                                        ac.analysisData.put(pname, new AnalysisData(pname, AnalysisData.DataType.FLOAT));
                                        break;
                                    case "date":
                                        ac.analysisData.put(pname, new AnalysisData(pname, AnalysisData.DataType.DATE));
                                        break;
                                    case "time":
                                        ac.analysisData.put(pname, new AnalysisData(pname, AnalysisData.DataType.TIME));
                                        break;
                                    case "timestamp":
                                        ac.analysisData.put(pname, new AnalysisData(pname, AnalysisData.DataType.TIMESTAMP));
                                        break;
                                    default:
                                        throw new BluePrintException("Invalid Data Type " + value + " for out_paramter " + pname);
                                }
                            }
                        }
                    } while (!(lines[l].isEmpty() || lines[l].isBlank() || (indent == lastindent)));
                    // a next key straight after the section is left for the outer loop
                    if (indent == lastindent)
                        l--;
                    break;
                // Parsed like out_parameters, but each entry becomes an AnalysisData appended to
                // the context's list, holding the caller's value of the same name. List order is
                // the binding order, so entries must follow the order of the placeholders in the
                // SQL.
                case "in_parameters":
                    lastindent = indent;
                    do {
                        l++;
                        if (lines[l].isEmpty() || lines[l].isBlank())
                            continue;
                        // Get the indent for the entry
                        for (indent = 0; lines[l].charAt(indent) == ' '; indent++)
                            ;
                        // check for start of new entry
                        AnalysisData.DataType dt;
                        if (lines[l].charAt(indent) == '-') {
                            String pname = lines[l].substring(indent + 1).trim();
                            // get the type field
                            l++;
                            for (indent = 0; lines[l].charAt(indent) == ' '; indent++) ;
                            token = "";
                            for (i = indent; lines[l].charAt(i) != ':'; i++)
                                token += lines[l].charAt(i);
                            token = token.trim();
                            value = lines[l].substring(i + 1).trim();
                            if (!token.equals("type")) {
                                // There should a type def but we have something else
                                throw new BluePrintException("Expecting 'type' in for out_parameter but got " + token);
                            } else {
                                // Build the new in parameter and add it to the list
                                System.out.println("in_parameter: " + pname + " of type " + value);
                                switch (value) {
                                    case "string":
                                        dt = AnalysisData.DataType.STRING;
                                        break;
                                    case "integer":
                                        dt = AnalysisData.DataType.INTEGER;
                                        break;
                                    case "float":
                                        dt = AnalysisData.DataType.FLOAT;
                                        break;
                                    case "date":
                                        dt = AnalysisData.DataType.DATE;
                                        break;
                                    case "time":
                                        dt = AnalysisData.DataType.TIME;
                                        break;
                                    case "timestamp":
                                        dt = AnalysisData.DataType.TIMESTAMP;
                                        break;
                                    default:
                                        throw new BluePrintException("Invalid Data Type " + value + " for out_paramter " + pname);
                                }
                            }
                            AnalysisData ad = new AnalysisData(pname, dt);
                            // If the caller's map has no entry for the name, null is added as the
                            // value.
                            ad.values.add(ar.getInParameters().get(pname));
                            ac.inParameters.add(ad);
                        }
                    } while (!(lines[l].isEmpty() || lines[l].isBlank() || (indent == lastindent)));
                    // a next key straight after the section is left for the outer loop
                    if (indent == lastindent)
                        l--;
                    break;
                // Stores the name, type and sql entries in the request's config map; doWork uses
                // type and name to pick the target service. Other keys only print a warning.
                case "dataservice":
                    lastindent = indent;
                    do {
                        l++;
                        if (lines[l].isEmpty() || lines[l].isBlank())
                            continue;
                        // Get the indent for the entry
                        for (indent = 0; lines[l].charAt(indent) == ' '; indent++) ;
                        token = "";
                        for (i = indent; lines[l].charAt(i) != ':'; i++)
                            token += lines[l].charAt(i);
                        token = token.trim();
                        switch (token) {
                            case "name", "type":
                                value = lines[l].substring(i + 1).trim();
                                ar.setConfigParameter(token, value);
                                System.out.println(" dataservice param  = " + token + " value = " + value);
                                break;
                            case "sql":
                                // The sql value is collected raw, up to a line whose trimmed text
                                // ends with a double quote, and the outer quotes are then
                                // stripped. For example, 'sql: "select a' followed by '  from t"'
                                // gives 'select a  from t'. The first line gets no newline of its
                                // own, so the continuation's leading spaces keep the words apart.
                                value = lines[l].substring(i + 1);
                                while (!lines[l].trim().endsWith("\"")) {
                                    l++;
                                    value += (lines[l] + "\n");
                                }
                                ar.setConfigParameter(token, value.trim().substring(1, value.trim().length() - 1));
                                System.out.println(" dataservice param  = " + token + " value = " + value);
                                break;
                            default:
                                System.err.println("Invalid paramerter " + token + " for dataservice");
                        }
                    } while (!(lines[l].isEmpty() || lines[l].isBlank() || (indent == lastindent)));
                    // a next key straight after the section is left for the outer loop
                    if (indent == lastindent)
                        l--;
                    break;
                // Unlike the other sections, no start indent is recorded: the loop runs until a
                // blank line or the end of the file. A key that follows without a blank line in
                // between is read as part of this section; the keys handled are type and html.
                case "renderservice":
                    do {
                        l++;
                        // Past the last line, continue jumps to the loop test, which then stops
                        // the loop.
                        if (l >= lines.length)
                            continue;
                        if (lines[l].isEmpty() || lines[l].isBlank())
                            continue;
                        // Get the indent for the entry
                        for (indent = 0; lines[l].charAt(indent) == ' '; indent++) ;
                        token = "";
                        for (i = indent; lines[l].charAt(i) != ':'; i++)
                            token += lines[l].charAt(i);
                        token = token.trim();
                        switch (token) {
                            case "type":
                                value = lines[l].substring(i + 1).trim();
                                ar.setRenderParameter(token, value);
                                System.out.println(" dataservice param  = " + token + " value = " + value);
                                break;
                            // html is gathered the same way as sql, and doWork later copies it
                            // into the context's renderer.
                            case "html":
                                value = lines[l].substring(i + 1);
                                while (!lines[l].trim().endsWith("\"")) {
                                    l++;
                                    value += (lines[l] + "\n");
                                }
                                ar.setRenderParameter(token, value.trim().substring(1, value.trim().length() - 1));
                                System.out.println(" renderservice param  = " + token + " value = " + value);
                                break;
                            default:
                                System.err.println("Invalid paramerter " + token + " for renderservice");
                        }
                    } while (!(l >= lines.length || lines[l].isEmpty() || lines[l].isBlank()));
                    break;
                default:
                    break;
            }
        }
    }
}
