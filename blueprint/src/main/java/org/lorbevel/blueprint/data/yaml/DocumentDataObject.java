/*
 * Node of the parsed document tree. Each object has a name, a parent and a dotted qualified name
 * built from its ancestors, and it records attribute values both through DataObject.setAttribute
 * and in its own ordered list. Attribute type metadata lives in a static map keyed by qualified
 * name, so every object with the same path, such as all items of one list, shares one metadata
 * list. showDoc walks the tree recursively to render it as text.
 */
package org.lorbevel.blueprint.data.yaml;

import java.util.ArrayList;
import java.util.HashMap;

import org.lorbevel.blueprint.data.DataObject;
import org.lorbevel.blueprint.data.DataObjectAttribute;

public class DocumentDataObject extends DataObject {

    /**
     * Static, so it is shared by every instance and metadata for a path stays in place for
     * documents parsed later.
     */
    private  static HashMap<String, ArrayList<DataObjectAttribute>> Metadata = new HashMap<>();
    private String name;
    private String qualName;
    private DocumentDataObject parent;

    private class AttrData {
        String name;
        Object value;
        AttrData(String a_name,Object a_Value) {name = a_name; value = a_Value;}
    }

    /**
     * Keeps attributes in the order they were set, repeats included, for showDoc.
     */
    private ArrayList<AttrData> attributeByList = new ArrayList<AttrData>();

    public DocumentDataObject(DocumentDataObject a_parent, String a_name) {
        name = a_name;
        if(a_parent != null) {
            qualName = a_parent.qualName + "." + a_name;
        } else {
            qualName = a_name;
        }
        parent = a_parent;
        // Only the first object with this path creates the shared metadata list; later ones reuse
        // it.
        if(!Metadata.containsKey(qualName)) {
            Metadata.put(qualName,new ArrayList<DataObjectAttribute>());
        }

    }

    @Override
    public DataObject CreateDataObject(String a_PBID) {
        throw new UnsupportedOperationException("Unimplemented method 'CreateDataObject'");
    }

    @Override
    public String getDomain() {
        return "document";
    }

    @Override
    public String getName() { return name; }

    @Override
    public ArrayList<DataObjectAttribute> getAttributeMetaData() {
        return Metadata.get(qualName);
    }

    public void addAttributeMetadata(DataObjectAttribute a_attr) {
        Metadata.get(qualName).add(a_attr);
    }

    /**
     * Linear search of the shared metadata for an attribute with this name.
     */
    public boolean hasMetaAttribute(String a_name) {

        ArrayList<DataObjectAttribute> l = Metadata.get(qualName);
        int i = 0;
        boolean found = false;
        while (i < l.size() && !found) {
            found = l.get(i).name.equals(a_name);
            i++;
        }
        return found;
        
    }

    public DocumentDataObject getParent() { return parent; }

    public String getQualifiedName() { return qualName; }

    @Override
    public void setAttribute(String a_name, Object a_attr) {
        super.setAttribute(a_name, a_attr);
        attributeByList.add(new AttrData(a_name,a_attr));
    }

    /**
     * Renders attributes in the order they were set, looking up each one's type in the shared
     * metadata. OBJECT attributes are lists of children, each printed with its position and then
     * recursively two spaces deeper. Other attributes print as one line with path, index, name,
     * type and value. A string-list attribute has type STRING, so its whole list prints as one
     * value.
     */
    public String showDoc(int indent, int index) {
        String ret = "";
        String indentStr = "";
        for(int i=0;i<indent;i++) indentStr += " ";
        if(ret.isEmpty()) {
            if(indent == 0) ret = "Document\n";
        } 
        for(AttrData attr : attributeByList) {
            ArrayList<DataObjectAttribute> meta = Metadata.get(qualName);
            DataObjectAttribute.DataType type = null;
            for(int i=0;i<meta.size() && type == null;i++) {
                if(meta.get(i).name.equals(attr.name)) {
                    type = meta.get(i).type;
                }
            }
            if(type == DataObjectAttribute.DataType.OBJECT) {
                ArrayList<DocumentDataObject> objs = (ArrayList<DocumentDataObject>)attr.value;
                int i = 0;
                for(DocumentDataObject obj : objs) {
                    ret +=  indentStr + obj.qualName + "[" + i + "]\n";
                    ret += obj.showDoc(indent+2,i++);
                }                
            } else {
                ret+= indentStr + qualName + "["+index + "]." + attr.name  + " {" + type.toString() + "} value = \"" + attr.value + "\"\n";
            }
        }
        return ret;
    }

    
}
