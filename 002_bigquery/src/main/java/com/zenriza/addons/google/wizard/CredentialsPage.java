package com.zenriza.addons.google.wizard;

import java.util.ArrayList;

import org.eclipse.emf.ecore.resource.ResourceSet;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.List;

import com.stambia.md.MdNode;

/** Lists the Google credential nodes beside the server node; choosing one sets it on the bean. */
public class CredentialsPage extends WizardPage {

	static final String CREDENTIAL_TYPE = "google.credential"; //$NON-NLS-1$

	private final BeanMdLinker linker;
	private final java.util.List<MdNode> credentials = new ArrayList<>();

	public CredentialsPage(BeanMdLinker linker) {
		super("credentials"); //$NON-NLS-1$
		this.linker = linker;
		setTitle("Google credentials");
		setDescription("Choose the credential the server connects with.");
		setPageComplete(linker.getBean().getCredential() != null);
	}

	@Override
	public void createControl(Composite parent) {
		List list = new List(parent, SWT.BORDER | SWT.SINGLE);
		ResourceSet resourceSet = linker.getNode().eResource().getResourceSet();
		resourceSet.getAllContents().forEachRemaining(object -> {
			if (object instanceof MdNode node && CREDENTIAL_TYPE.equals(node.getDefType())) {
				credentials.add(node);
				list.add(node.getName());
			}
		});
		list.select(credentials.indexOf(linker.getBean().getCredential()));
		list.addListener(SWT.Selection, event -> {
			linker.getBean().setCredential(credentials.get(list.getSelectionIndex()));
			setPageComplete(true);
		});
		setControl(list);
	}

	/**
	 * The server page always follows. Asking the wizard for it, as the default does on each button refresh, would
	 * store the credential in the node before Next is pressed.
	 */
	@Override
	public boolean canFlipToNextPage() {
		return isPageComplete();
	}
}
