// Stand-in for the designer's JDBC server wizard: the page of a server node, its connection area loaded from the node.
package com.zenriza.jdbc.wizard;

import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

import com.stambia.md.MdNode;

public class ServerPage extends WizardPage {

	private final MdNode node;
	private final ConnectionArea cad = new ConnectionArea();

	public ServerPage(MdNode node) {
		super("server");
		this.node = node;
		setTitle("Server");
		setDescription("The server " + node.getName());
		cad.getController().getBean().load(node, null);
	}

	public MdNode getNode() {
		return node;
	}

	public ConnectionArea getCad() {
		return cad;
	}

	@Override
	public void createControl(Composite parent) {
		Composite composite = new Composite(parent, SWT.NONE);
		composite.setLayout(new GridLayout(2, false));
		new Label(composite, SWT.NONE).setText("Name:");
		new Label(composite, SWT.NONE).setText(node.getName());
		cad.createControl(composite);
		setControl(composite);
	}

	@Override
	public void setVisible(boolean visible) {
		if (visible) {
			cad.refresh();
		}
		super.setVisible(visible);
	}
}
