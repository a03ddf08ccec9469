// Stand-in for the designer: does its part for one wizard. Usage: DesignerRunner <wizard class>. Builds an in-memory
// metadata workspace (a BigQuery server node and two Google credential nodes under one editing domain), opens the
// wizard in a WizardDialog (a ServerWizard gets the server node) and, after Finish, prints the server node's
// attributes or the files of the workspace folder.
package com.zenriza.designer.runner;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.impl.ResourceImpl;
import org.eclipse.emf.transaction.impl.TransactionalEditingDomainImpl;
import org.eclipse.jface.window.Window;
import org.eclipse.jface.wizard.IWizard;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

import com.stambia.md.Attribute;
import com.stambia.md.MdNode;
import com.stambia.md.util.MdFactoryHelper;
import com.zenriza.jdbc.wizard.ServerWizard;
import com.zenriza.ui.custom.out.demo.ImportDemoWizard;

public final class DesignerRunner {

	public static final String CREDENTIAL_TYPE = "google.credential";

	private DesignerRunner() {
	}

	/** A metadata workspace under a new editing domain; returns its server node. */
	public static MdNode createServerNode() {
		TransactionalEditingDomainImpl domain = new TransactionalEditingDomainImpl();
		Resource resource = new ResourceImpl(URI.createURI("memory:/metadata.md"));
		domain.getResourceSet().getResources().add(resource);
		MdNode server = new MdNode("BigQuery", "google.bigquery.server");
		Attribute url = MdFactoryHelper.createAttribute("google.bigquery.server.url");
		url.setValue("jdbc:bigquery:ProjectId=sample");
		server.getAttributes().add(url);
		resource.getContents().add(server);
		resource.getContents().add(new MdNode("Google - Analytics account", CREDENTIAL_TYPE));
		resource.getContents().add(new MdNode("Google - Service account", CREDENTIAL_TYPE));
		return server;
	}

	public static void main(String[] args) throws Exception {
		Display display = new Display();
		IWizard wizard = (IWizard) Class.forName(args[0]).getDeclaredConstructor().newInstance();
		MdNode server = createServerNode();
		if (wizard instanceof ServerWizard serverWizard) {
			serverWizard.setNode(server);
		}
		int code = new WizardDialog(new Shell(display), wizard).open();
		display.dispose();
		if (code != Window.OK) {
			System.out.println("Cancelled");
		} else if (wizard instanceof ServerWizard) {
			System.out.println("Server node " + server.getName());
			for (Attribute attribute : server.getAttributes()) {
				System.out.println("  " + attribute.getShortCode() + " = " + (attribute.getRef() instanceof MdNode ref
						? "-> " + ref.getName() : attribute.getValue()));
			}
		} else {
			Path workspace = Path.of(System.getProperty(ImportDemoWizard.WORKSPACE_PROPERTY, "workspace"));
			try (Stream<Path> files = Files.walk(workspace)) {
				files.filter(Files::isRegularFile).forEach(file -> System.out.println("Imported " + file));
			}
		}
	}
}
