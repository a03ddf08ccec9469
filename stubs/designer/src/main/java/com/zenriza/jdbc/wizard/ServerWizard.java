// Stand-in for the designer's JDBC server wizard: one server page showing a server node.
package com.zenriza.jdbc.wizard;

import org.eclipse.jface.wizard.Wizard;

import com.stambia.md.MdNode;

public class ServerWizard extends Wizard {

	private MdNode node;
	private ServerPage serverPage;

	public void setNode(MdNode node) {
		this.node = node;
	}

	@Override
	public void addPages() {
		serverPage = new ServerPage(node);
		addPage(serverPage);
	}

	public ServerPage getServerPage() {
		return serverPage;
	}

	/** The server page's connection area. */
	public ConnectionArea getCad() {
		return serverPage.getCad();
	}

	@Override
	public boolean performFinish() {
		return true;
	}
}
