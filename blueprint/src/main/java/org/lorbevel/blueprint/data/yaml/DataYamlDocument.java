/*
 * Turns a list of YAML-style text lines into a tree of DocumentDataObject instances, rooted at the
 * object created by a line starting with "---". evaluateLine classifies each line into a LineEval
 * holding its indent, item marker, map name, key, typed value and comment. parseDoc walks the
 * lines in order and looks one line ahead after each map name to decide whether it opens a string
 * list, an object list or a single nested object. The parser position lives in the fields and
 * carries over from line to line. The "---" line has to come before any key or map line, since
 * until then there is no current object. parseDocToEval returns the raw per-line evaluations
 * instead of building a tree.
 */
package org.lorbevel.blueprint.data.yaml;

import java.util.ArrayList;
import java.util.HashMap;

import org.lorbevel.blueprint.base.BluePrintException;
import org.lorbevel.blueprint.base.Logger;
import org.lorbevel.blueprint.data.DataObjectAttribute;

public class DataYamlDocument {

    /**
     * Root object, created by the "---" line and returned by getDocument; it stays null if no such
     * line was parsed.
     */
    private DocumentDataObject document;
    /**
     * Maps an indentation level to the object that was current there, so a dedent can return to
     * it; entries are only overwritten, never removed.
     */
    private HashMap<Integer, DocumentDataObject> previous;
    /**
     * Object that receives key/value lines; it is replaced by a new sub-object on each list item
     * and on each nested map.
     */
    private DocumentDataObject currentObject;
    /**
     * List that new item objects are appended to; it stays null until the first object list or
     * nested map is opened.
     */
    private ArrayList<DocumentDataObject> currentList;
    /**
     * Indent of the map line that opened the current object list or nested map.
     */
    private int currentIndent = 0;
    /**
     * Owner of currentList; new item objects are created as its children, so their qualified name
     * is the parent's name plus currentName.
     */
    private DocumentDataObject parent = null;
    private String currentName;
    private Logger logger;
    
    public DataYamlDocument(Logger a_logger) {
        logger = a_logger;
        previous = new HashMap<>();
    }

    public DocumentDataObject getDocument() { return document; }

    
    /**
     * Result of classifying one line in evaluateLine; fields keep their defaults when a part is
     * absent, so an empty mapName or key means the line has none, and map-name lines leave value
     * null.
     */
    public class LineEval {

        String line = "";
        boolean isEmpty = true;
        String comment = "";
        int indent = 0;
        String mapName = "";
        boolean isItem = false;
        String key = "";
        Object value = null;
        boolean isDocStart = false;
        DataObjectAttribute.DataType dataType;
        
        /**
         * Builds a one-line debug description; dataType is read only when value is set, because
         * map-name lines leave both unset.
         */
        public String print() {
            String ret="";
            if(isEmpty) {
                ret+="Empty";
            } else if(isDocStart) {
                ret+="Document Start";
            } else {
                ret+=" Indent = " + indent;
                if (isItem) ret += " Is Item ";
                ret+=" MapName = " + mapName + " key = " + key;
                if (value != null) {
                    ret += " value[" + dataType.toString() + "] = " + value.toString();
                    
                }

            }
            return ret;
        }
    }
    

    /**
     * Builds the document tree from the lines in order. For example, "---", "server:", "  port:
     * 80" gives doc a list attribute server holding one object doc.server, whose port is INTEGER
     * 80. Throws BluePrintException for an item line with no open list or for an unterminated
     * quoted value.
     */
    public void parseDoc(ArrayList<String> a_doc) throws BluePrintException {

        int index = 0;
        int lastIndent = 0;
        logger.log("Start parse document");
        while (index < a_doc.size()) {
            LineEval eval = evaluateLine(a_doc.get(index));
            if(!eval.isEmpty) {
                if(eval.isDocStart) {
                    document = new DocumentDataObject(null, "doc");      
                    currentObject = document;
                    previous.put(eval.indent, currentObject);
                    logger.log("Adding default object to document");
                } else {
                    // On a dedent, go back to the object recorded for that indent; an equal or
                    // deeper indent keeps adding to the current object.
                    if(eval.indent < lastIndent) {
                        currentObject = previous.get(eval.indent);
                    }
                    lastIndent = eval.indent;
                    if(!eval.mapName.isEmpty()) {
                        // A map at indent 0 always attaches to the root, whatever nesting came
                        // before it.
                        if(eval.indent == 0) { currentObject = document; currentIndent = 0; currentName = "";}
                        // One line of look-ahead decides the kind of map; at the end of input an
                        // empty LineEval counts as no item.
                        LineEval next = index + 1 < a_doc.size() ? evaluateLine(a_doc.get(index+1)) : new LineEval();
                        if (next.isItem) {
                            // Items with no key, such as "- a", form a plain string list that is
                            // stored directly as the attribute value.
                            if (next.key.isEmpty()) {
                                currentObject.addAttributeMetadata(new DataObjectAttribute(eval.mapName,
                                        DataObjectAttribute.DataType.STRING, 0));
                                ArrayList<String> items = new ArrayList<String>();
                                index++;
                                // Consume item lines until one has a key or is not an item; next
                                // then holds the first line that is not part of the list.
                                while (index < a_doc.size() && next.isItem && next.key.isEmpty()) {
                                    if (next.isItem)
                                        items.add(next.value.toString());
                                    index++;
                                    if (index < a_doc.size())
                                        next = evaluateLine(a_doc.get(index));
                                }
                                currentObject.setAttribute(eval.mapName, items);
                                String values = "[";
                                for (String s : items)
                                    values += s + ",";
                                values += "]";
                                // Step back so the outer index++ lands on that first non-list line
                                // instead of skipping it.
                                index--;
                                if (currentList == null) {
                                    logger.log("Adding String Arrary attribute " + eval.mapName + " with values "
                                            + values + "  to object " + currentObject.getQualifiedName());
                                } else {
                                    logger.log("Adding String Arrary attribute " + eval.mapName + " with values "
                                            + values + "  to object " + currentObject.getQualifiedName() + "["
                                            + currentList.size() + "]");
                                }
                            } else {
                                // Items with a key open a list of objects; the objects themselves
                                // are created later, one per "- " line, in the item branch below.
                                currentList = new ArrayList<DocumentDataObject>();
                                currentObject.setAttribute(eval.mapName, currentList);
                                currentObject.addAttributeMetadata(
                                        new DataObjectAttribute(eval.mapName, DataObjectAttribute.DataType.OBJECT, 0));
                                parent = currentObject;
                                currentName = eval.mapName;

                                // Records the object that was current before this map under the
                                // previous indent, so a later dedent to that level can return to
                                // it.
                                previous.put(currentIndent, currentObject);
                                currentIndent = eval.indent;
                                logger.log("Adding Object Arrary attribute " + eval.mapName + "  to object "
                                        + parent.getQualifiedName());
                                
                                
                            }
                        } else {
                            // A map followed by an ordinary line becomes a one-element object list
                            // whose sub-object becomes current, so the indented keys after it land
                            // there; map "server" under the root yields object "doc.server".
                            if(!eval.isItem) {
                                currentList = new ArrayList<DocumentDataObject>();
                                currentObject.setAttribute(eval.mapName,currentList);
                                currentObject.addAttributeMetadata(new DataObjectAttribute(eval.mapName,DataObjectAttribute.DataType.OBJECT,0));
                                parent = currentObject;
                                currentName = eval.mapName;
                                currentIndent = eval.indent;
                                previous.put(currentIndent, currentObject);
                                logger.log("Adding Object Arrary attribute " + eval.mapName + "  to object " + parent.getQualifiedName());
                                currentObject = new DocumentDataObject(parent,currentName);
                                currentList.add(currentObject);  
                                logger.log("Adding sub-object " + currentName + "[" + currentList.size() + "] to " + parent.getQualifiedName());                              
                            }
                        }
                    } else {
                        // Each "- key: value" line starts a new object in currentList and sets its
                        // first attribute; deeper non-item lines that follow add more attributes
                        // to that same object.
                        if(eval.isItem) {
                            if(currentList == null)
                                throw new BluePrintException("List item without a list to add it to in line " + eval.line);
                            // Each item starts a new sub-object in the current list
                            currentObject = new DocumentDataObject(parent,currentName);
                            currentList.add(currentObject); 
                            logger.log("Adding sub-object " + currentName + "[" + currentList.size() + "] to " + parent.getQualifiedName()); 
                            // Metadata is shared by qualified name, so only the first item of a
                            // list registers each key, and later siblings find it already present.
                            if (!currentObject.hasMetaAttribute(eval.key)) {
                                currentObject.addAttributeMetadata(
                                        new DataObjectAttribute(eval.key, eval.dataType, 0));
                                logger.log("Adding attribute metadata " + eval.key + " of type "
                                        + eval.dataType.toString() + " to object "
                                        + currentObject.getQualifiedName());
                            }
                            currentObject.setAttribute(eval.key, eval.value);
                            if(currentList != null) {
                                logger.log("Adding attribute " + eval.key + " with values \"" + eval.value + "\"  to object " + currentObject.getQualifiedName() + "[" + currentList.size() + "]");
                            } else {
                                logger.log("Adding attribute " + eval.key + " with values \"" + eval.value + "\"  to object " + currentObject.getQualifiedName());
                            }
                        } else {
                            // A plain "key: value" line sets the value on the current object; a
                            // line with neither key nor map name, such as one left blank after its
                            // comment is removed, changes nothing.
                            if(!eval.key.isEmpty()) {
                                if (!currentObject.hasMetaAttribute(eval.key)) {
                                    currentObject.addAttributeMetadata(
                                            new DataObjectAttribute(eval.key, eval.dataType, 0));
                                    logger.log("Adding attribute metadata " + eval.key + " of type "
                                            + eval.dataType.toString() + " to object "
                                            + currentObject.getQualifiedName());
                                }
                                currentObject.setAttribute(eval.key, eval.value);  
                                if(currentList != null) {
                                    logger.log("Adding attribute " + eval.key + " with value \"" + eval.value + "\"  to object " + currentObject.getQualifiedName() + "[" + currentList.size() + "]");  
                                } else {
                                    logger.log("Adding attribute " + eval.key + " with value \"" + eval.value + "\"  to object " + currentObject.getQualifiedName());
                                }
                            }
                        }
                    }
                }
            }
            index++;
        }
        logger.log("End parse document");
        
    }


    /**
     * Returns the LineEval for every line in order, without building a tree. When a_skipBlanks is
     * set it leaves out blank lines and lines with '#' in their first column, because evaluateLine
     * marks both as empty.
     */
    public ArrayList<LineEval> parseDocToEval(ArrayList<String> a_doc, boolean a_consolidateStrings, boolean a_skipBlanks, boolean a_skipComments) throws BluePrintException {

        int index = 0;
        ArrayList<LineEval> ret = new ArrayList<>();
        logger.log("Start parse document");
        while (index < a_doc.size()) {
            LineEval eval = evaluateLine(a_doc.get(index));
            if(eval.isEmpty) {
                if(!a_skipBlanks){
                    ret.add(eval);
                }
                index++;
            } else {
               if(!eval.comment.isEmpty() && eval.indent == 0 && !a_skipComments) {
                    ret.add(eval);
                    index++;
               } else {

                   ret.add(eval);
                index++;
               }
            }
        }
        logger.log(index + " lines parsed");
        return ret;
    }

    /**
     * Classifies one line as blank, as a "---" document start, or as content. Content is split
     * into a comment, an indent, an item marker, a map name or key, and a value typed as BOOLEAN,
     * INTEGER, FLOAT or STRING.
     */
    private LineEval evaluateLine(String a_line) throws BluePrintException {

        LineEval ret = new LineEval();
        int index;
        String line = a_line;
        String svalue = "";
        ret.line = a_line;
        ret.isEmpty = a_line.trim().isEmpty();
        if (ret.isEmpty)
            return ret;
        ret.isDocStart = line.startsWith("---");
        if(ret.isDocStart) return ret;
        // Remove any comment, but not a # in a quoted value
        char quote = 0;
        // Scans to the first '#' outside quotes. A quote opens only at the start of the line or
        // after a space, so the apostrophe in don't opens nothing, and a backslash skips the next
        // character.
        for (index = 0; index < line.length() && (quote != 0 || line.charAt(index) != '#'); index++) {
            if (line.charAt(index) == '\\')
                index++;
            else if (quote == 0 && (line.charAt(index) == '"' || line.charAt(index) == '\'') && (index == 0 || line.charAt(index - 1) == ' '))
                quote = line.charAt(index);
            else if (line.charAt(index) == quote)
                quote = 0;
        }
        if (index < line.length() && line.charAt(index) == '#') {
            ret.comment = line.substring(index + 1);
            // A '#' in the first column makes the whole line a comment, so it is marked empty; an
            // indented comment keeps its leading spaces and is not marked empty.
            if (index > 0) {
                line = line.substring(0, index);
            } else {
                line = "";
                ret.isEmpty = true;
            }
        }
        // Remove spaces and count indentation
        index = 0;
        while (index < line.length() && line.charAt(index) == ' ') {
            index++;
            ret.indent++;
        }
        // Any leading space adds one extra to the count, so two spaces give indent 3 and four give
        // indent 5.
        if(ret.indent > 0) ret.indent++;
        line = line.trim();

        ret.isItem = line.startsWith("- ");
        if(ret.isItem) {
            line = line.substring(2);
            // Splits on ": " to find a key; a quoted item is kept whole, as a STRING that still
            // includes its quotes, because its text may contain ": ".
            String[] parts = line.split(": ");
            if(line.charAt(0) != '"' && line.charAt(0)!= '\'') {  // Might contain ": " in the string
                if(parts.length != 1) {
                    ret.key = parts[0];
                    // The value is what remains after removing "key: ", so "- port: 80" gives key
                    // port and svalue "80".
                    svalue = line.replace(parts[0] + ": ", "");
                } else {
                    ret.value = line;
                    ret.dataType = DataObjectAttribute.DataType.STRING;
                }
            } else {
                ret.value = line;
                ret.dataType = DataObjectAttribute.DataType.STRING;
            }
        } else {
            // Is the line a map name ?
            if (line.trim().endsWith(":")) {

                // A line ending in ':' names a map; every ':' in it is removed to form the name.
                ret.mapName = line.replace(":", "");

            } else {
                String[] parts = line.split(": ");
                ret.key = parts[0];
                svalue = line.replace(parts[0] + ": ", "");
            }
        }
        // The value is typed in this order: exact "true"/"false", then integer, then floating
        // point, then quoted or plain string. So "80" becomes INTEGER 80 and "8.5" becomes FLOAT
        // 8.5, while "True" stays STRING.
        if(!svalue.isEmpty()) {
            if(svalue.equals("|") || svalue.equals(">")) {

            }

            if(svalue.equals("true")||svalue.equals("false")) {
                ret.dataType = DataObjectAttribute.DataType.BOOLEAN;
                ret.value = svalue.equals("true");
            } else {
                try {
                    ret.value = Integer.parseInt(svalue);
                    ret.dataType = DataObjectAttribute.DataType.INTEGER;
                } catch (Exception e) {
                    try {
                        ret.value = Double.parseDouble(svalue);
                        ret.dataType = DataObjectAttribute.DataType.FLOAT;
                    } catch (Exception e1) {
                        // Quotes are stripped only when the same kind closes the value; an opening
                        // quote without a matching end throws BluePrintException.
                        if(svalue.startsWith("\"")) {  // A quoted string must be terminated
                            if(svalue.endsWith("\"")) {
                                ret.value = svalue.substring(1,svalue.length()-1);
                                ret.dataType = DataObjectAttribute.DataType.STRING;
                            } else throw new BluePrintException("Expecting string terminator in line " + ret.line);
                        } else {
                            if(svalue.startsWith("'")) {
                                if(svalue.endsWith("'")) {
                                    ret.value = svalue.substring(1,svalue.length()-1);
                                    ret.dataType = DataObjectAttribute.DataType.STRING;
                                } else throw new BluePrintException("Expecting string terminator in line " + ret.line);
                            } else {
                                ret.dataType = DataObjectAttribute.DataType.STRING;
                                ret.value = svalue;
                            }
                        }

                    }
                }
            }

        }

        return ret;

    }
    
}
