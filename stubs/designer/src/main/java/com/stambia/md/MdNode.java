// Stand-in for the designer's metadata model: a node (server, credential...) with its attributes.
package com.stambia.md;

import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.impl.DynamicEObjectImpl;

public class MdNode extends DynamicEObjectImpl {

	public MdNode(String name, String defType) {
		super(MdPackage.eINSTANCE.mdNode);
		eSet(MdPackage.eINSTANCE.nodeName, name);
		eSet(MdPackage.eINSTANCE.nodeDefType, defType);
	}

	public String getName() {
		return (String) eGet(MdPackage.eINSTANCE.nodeName);
	}

	/** The node's definition type, such as "google.bigquery.server". */
	public String getDefType() {
		return (String) eGet(MdPackage.eINSTANCE.nodeDefType);
	}

	@SuppressWarnings("unchecked")
	public EList<Attribute> getAttributes() {
		return (EList<Attribute>) eGet(MdPackage.eINSTANCE.getConfiguration_Attribute());
	}

	public Attribute getAttributeByShortCode(String shortCode) {
		for (Attribute attribute : getAttributes()) {
			if (shortCode.equals(attribute.getShortCode())) {
				return attribute;
			}
		}
		return null;
	}
}
