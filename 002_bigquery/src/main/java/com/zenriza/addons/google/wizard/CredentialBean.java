package com.zenriza.addons.google.wizard;

import com.stambia.md.MdNode;

/** The Google credential chosen for a server node. */
public class CredentialBean {

	private MdNode credential;

	/** The credential node, or null while none is chosen. */
	public MdNode getCredential() {
		return credential;
	}

	public void setCredential(MdNode credential) {
		this.credential = credential;
	}
}
