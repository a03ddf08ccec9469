// Stand-in for the designer's sample import wizard: on Finish, copies a folder of a bundle into
// <workspace>/<project>, the workspace being the system property designer.workspace (default: ./workspace).
package com.zenriza.ui.custom.out.demo;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Enumeration;

import org.eclipse.jface.wizard.Wizard;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.osgi.framework.Bundle;

public class ImportDemoWizard extends Wizard {

	public static final String WORKSPACE_PROPERTY = "designer.workspace";

	private final String folderInBundle;
	private final Bundle bundle;
	private final String projectName;
	private final WizardPage page;

	public ImportDemoWizard(String folderInBundle, Bundle bundle, String projectName) {
		this.folderInBundle = folderInBundle;
		this.bundle = bundle;
		this.projectName = projectName;
		setWindowTitle("Import a sample project");
		page = new WizardPage("import") {
			@Override
			public void createControl(Composite parent) {
				Label label = new Label(parent, SWT.WRAP);
				label.setText("Imports the sample project '" + projectName + "' into " + projectFolder().toAbsolutePath());
				setControl(label);
			}
		};
		page.setTitle(projectName);
	}

	@Override
	public void addPages() {
		addPage(page);
	}

	private Path projectFolder() {
		return Path.of(System.getProperty(WORKSPACE_PROPERTY, "workspace"), projectName);
	}

	@Override
	public boolean performFinish() {
		try {
			copy(folderInBundle);
			return true;
		} catch (IOException e) {
			page.setErrorMessage(e.toString());
			return false;
		}
	}

	private void copy(String folder) throws IOException {
		Enumeration<String> paths = bundle.getEntryPaths(folder);
		while (paths != null && paths.hasMoreElements()) {
			String path = paths.nextElement();
			if (path.endsWith("/")) {
				copy(path);
			} else {
				Path target = projectFolder().resolve(path.substring(folderInBundle.length()));
				Files.createDirectories(target.getParent());
				try (InputStream in = bundle.getEntry(path).openStream()) {
					Files.copy(in, target, StandardCopyOption.REPLACE_EXISTING);
				}
			}
		}
	}
}
