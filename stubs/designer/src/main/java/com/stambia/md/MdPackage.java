// Stand-in for the designer's metadata model: its classes built as dynamic EMF classes.
package com.stambia.md;

import org.eclipse.emf.ecore.EAttribute;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EClassifier;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.EReference;
import org.eclipse.emf.ecore.EcoreFactory;
import org.eclipse.emf.ecore.EcorePackage;

public final class MdPackage {

	public static final MdPackage eINSTANCE = new MdPackage();

	private final EPackage ePackage = EcoreFactory.eINSTANCE.createEPackage();
	final EClass configuration = eClass("Configuration");
	final EClass mdNode = eClass("MdNode");
	final EClass attribute = eClass("Attribute");
	final EAttribute nodeName = eAttribute(mdNode, "name");
	final EAttribute nodeDefType = eAttribute(mdNode, "defType");
	final EAttribute attributeType = eAttribute(attribute, "type");
	final EAttribute attributeValue = eAttribute(attribute, "value");
	private final EReference configurationAttribute = eReference(configuration, "attribute", attribute, true);
	private final EReference attributeRef = eReference(attribute, "ref", EcorePackage.Literals.EOBJECT, false);

	private MdPackage() {
		ePackage.setName("md");
		ePackage.setNsURI("urn:md");
		mdNode.getESuperTypes().add(configuration);
	}

	/** The attributes of a node, a containment list. */
	public EReference getConfiguration_Attribute() {
		return configurationAttribute;
	}

	/** The object an attribute references. */
	public EReference getAttribute_Ref() {
		return attributeRef;
	}

	private EClass eClass(String name) {
		EClass eClass = EcoreFactory.eINSTANCE.createEClass();
		eClass.setName(name);
		ePackage.getEClassifiers().add(eClass);
		return eClass;
	}

	private static EAttribute eAttribute(EClass owner, String name) {
		EAttribute eAttribute = EcoreFactory.eINSTANCE.createEAttribute();
		eAttribute.setName(name);
		eAttribute.setEType(EcorePackage.Literals.ESTRING);
		owner.getEStructuralFeatures().add(eAttribute);
		return eAttribute;
	}

	private static EReference eReference(EClass owner, String name, EClassifier type, boolean containment) {
		EReference eReference = EcoreFactory.eINSTANCE.createEReference();
		eReference.setName(name);
		eReference.setEType(type);
		eReference.setContainment(containment);
		eReference.setUpperBound(containment ? -1 : 1);
		owner.getEStructuralFeatures().add(eReference);
		return eReference;
	}
}
