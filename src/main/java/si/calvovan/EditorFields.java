/*
 * A list of form fields with a helper that builds and appends one field from its parts, and
 * isChanged, which is true when any field's value differs from its initial value; an empty list
 * reports false.
 */
package si.calvovan;

import java.util.ArrayList;

class EditorFields extends ArrayList<EditorField> {

	private static final long serialVersionUID = 4684049210240466745L;

	public void addField(String aName,String aCaption,int aType,String aLookup,boolean aEditable,String aInitial,String aValue) {
	   	EditorField field=new EditorField();
	   	field.fName=aName;
	   	field.fCaption=aCaption;
	   	field.fType=aType;
	   	field.fLookup=aLookup;
	   	field.fEditable=aEditable;
	   	field.fInitial=aInitial;
	   	field.fValue=aValue;
		add(field);
	}

	public boolean isChanged() {
		for (int i=0; i<size(); i++)
			if (get(i).isChanged())
				return true;
		return false;
	}
}
