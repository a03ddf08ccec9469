// Stand-in for the designer's metadata model: an attribute of a node, with a value or a referenced object.
package com.stambia.md;

import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.impl.DynamicEObjectImpl;

public class Attribute extends DynamicEObjectImpl {

	public Attribute(String type) {
		super(MdPackage.eINSTANCE.attribute);
		eSet(MdPackage.eINSTANCE.attributeType, type);
	}

	/** The text after the last dot of the attribute's type. */
	public String getShortCode() {
		String type = (String) eGet(MdPackage.eINSTANCE.attributeType);
		return type.substring(type.lastIndexOf('.') + 1);
	}

	public String getValue() {
		return (String) eGet(MdPackage.eINSTANCE.attributeValue);
	}

	public void setValue(String value) {
		eSet(MdPackage.eINSTANCE.attributeValue, value);
	}

	public EObject getRef() {
		return (EObject) eGet(MdPackage.eINSTANCE.getAttribute_Ref());
	}

	public void setRef(EObject ref) {
		eSet(MdPackage.eINSTANCE.getAttribute_Ref(), ref);
	}
}
