package com.zenriza.addons.google.wizard;

import com.stambia.md.Attribute;
import com.stambia.md.MdNode;

/** Links a server node to the {@link CredentialBean} that its wizard pages edit. */
public class BeanMdLinker {

	private MdNode node;
	private CredentialBean bean;

	/** Links the node; its bean starts from the credential that the node's "credentials" attribute references. */
	public void setNode(MdNode node) {
		this.node = node;
		this.bean = new CredentialBean();
		Attribute attribute = node.getAttributeByShortCode("credentials"); //$NON-NLS-1$
		if (attribute != null && attribute.getRef() instanceof MdNode credential) {
			bean.setCredential(credential);
		}
	}

	public MdNode getNode() {
		return node;
	}

	/** The bean of the linked node; null before setNode. */
	public CredentialBean getBean() {
		return bean;
	}
}
