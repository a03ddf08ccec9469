/*
 * Opens the Google Cloud Platform wizard on a server node in a non-blocking WizardDialog and
 * drives it as a user would. The test chooses a list entry by firing Selection events and presses
 * Next through nextPressed. It then checks that only Next writes the chosen credential into the
 * node's single "credentials" attribute, through the editing domain's undoable command stack. A
 * last test runs the demo wizard against a temporary workspace named by a system property.
 */
package com.zenriza.addons.bigquery;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.eclipse.emf.transaction.util.TransactionUtil;
import org.eclipse.jface.wizard.IWizard;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.List;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.stambia.md.Attribute;
import com.stambia.md.MdNode;
import com.stambia.md.util.MdFactoryHelper;
import com.zenriza.addons.bigquery.wizard.DemoWizard;
import com.zenriza.addons.google.wizard.CredentialsPage;
import com.zenriza.designer.runner.DesignerRunner;
import com.zenriza.ui.custom.out.demo.ImportDemoWizard;

/** The add-on's wizards in a real WizardDialog of the designer's stand-in (run under Xvfb). */
class BigQueryWizardsTest {

	/** Wizards take their images from the display's resources, as in the designer. */
	private static final Display DISPLAY = Display.getDefault();

	/** A dialog whose Next button the test presses. */
	private static final class Dialog extends WizardDialog {
		/**
		 * With blocking off, open returns at once, so the test keeps control and can press buttons
		 * on the open dialog.
		 */
		Dialog(IWizard wizard) {
			super(new Shell(DISPLAY), wizard);
			setBlockOnOpen(false);
			open();
		}

		void next() {
			nextPressed();
		}

		/** Chooses a credential in the list as a click does. */
		void choose(int index) {
			// The credentials page's control is the SWT List itself.
			List list = (List) getCurrentPage().getControl();
			list.select(index);
			// In SWT, select on its own sends no Selection event, so the listener that updates the
			// bean is triggered by hand.
			list.notifyListeners(SWT.Selection, new Event());
		}
	}

	private static MdNode credential(MdNode server, int index) {
		// This assumes the server node comes first in its resource and the credential nodes follow
		// it in order, so credential i sits at position i + 1.
		return (MdNode) server.eResource().getContents().get(index + 1);
	}

	private static long credentialsAttributes(MdNode server) {
		// Counting by short code, instead of looking one up, exposes a duplicate attribute as a
		// count above 1.
		return server.getAttributes().stream().filter(a -> a.getShortCode().equals("credentials")).count();
	}

	@Test
	void credentialsPageComesFirstAndNextStoresTheChoice() {
		MdNode server = DesignerRunner.createServerNode();
		GoogleCloudPlatformWizard wizard = new GoogleCloudPlatformWizard();
		wizard.setNode(server);
		Dialog dialog = new Dialog(wizard);
		assertInstanceOf(CredentialsPage.class, dialog.getCurrentPage());
		assertFalse(wizard.canFinish());

		dialog.choose(1);
		// Choosing a credential completes the page but neither finishes the wizard nor touches the
		// node; only Next stores it.
		assertFalse(wizard.canFinish());
		assertNull(server.getAttributeByShortCode("credentials"));
		dialog.next();
		assertSame(wizard.getServerPage(), dialog.getCurrentPage());
		assertSame(credential(server, 1), server.getAttributeByShortCode("credentials").getRef());
		assertEquals(1, credentialsAttributes(server));
		assertSame(credential(server, 1), wizard.getCad().getController().getBean().getCredential());
		assertFalse(wizard.getCad().isAuthentificationAreaVisible());
		assertTrue(wizard.canFinish());
		dialog.close();
	}

	@Test
	void nextReplacesTheReferencedCredential() {
		MdNode server = DesignerRunner.createServerNode();
		// The short code is the text after the last dot, so this attribute is found as
		// "credentials".
		Attribute attribute = MdFactoryHelper.createAttribute("google.bigquery.server.credentials");
		attribute.setRef(credential(server, 0));
		server.getAttributes().add(attribute);
		GoogleCloudPlatformWizard wizard = new GoogleCloudPlatformWizard();
		wizard.setNode(server);
		Dialog dialog = new Dialog(wizard);

		dialog.choose(1);
		dialog.next();
		// Next re-points the existing attribute instead of adding a second one, and the change
		// lands on the command stack, so it can be undone.
		assertSame(credential(server, 1), attribute.getRef());
		assertEquals(1, credentialsAttributes(server));
		assertTrue(TransactionUtil.getEditingDomain(server).getCommandStack().canUndo());
		dialog.close();
	}

	@Test
	void demoWizardImportsTheSampleProject(@TempDir Path workspace) throws Exception {
		// The property sends the import to the temporary folder; the finally block clears it so
		// later tests are unaffected.
		System.setProperty(ImportDemoWizard.WORKSPACE_PROPERTY, workspace.toString());
		try {
			assertTrue(new DemoWizard().performFinish());
		} finally {
			System.clearProperty(ImportDemoWizard.WORKSPACE_PROPERTY);
		}
		assertTrue(Files.readString(workspace.resolve("Sample - BigQuery/.project"))
				.contains("<name>Sample - BigQuery</name>"));
	}
}
