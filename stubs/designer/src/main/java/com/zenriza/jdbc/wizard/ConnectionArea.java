// Stand-in for the designer's JDBC server wizard: the connection area of the server page (URL, credential, and the
// authentication fields), showing its controller's bean.
package com.zenriza.jdbc.wizard;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

import com.stambia.md.Attribute;
import com.stambia.md.MdNode;
import com.zenriza.libraries.management.util.ModuleJDBCHelper;

public class ConnectionArea {

	private final Controller controller = new Controller();
	private Text url;
	private Label credential;
	private Composite authentication;
	private Text user;

	public Controller getController() {
		return controller;
	}

	void createControl(Composite parent) {
		new Label(parent, SWT.NONE).setText("URL:");
		url = new Text(parent, SWT.BORDER);
		url.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		new Label(parent, SWT.NONE).setText("Credential:");
		credential = new Label(parent, SWT.NONE);
		credential.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		authentication = new Composite(parent, SWT.NONE);
		authentication.setLayout(new GridLayout(2, false));
		authentication.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
		new Label(authentication, SWT.NONE).setText("User:");
		user = new Text(authentication, SWT.BORDER);
		new Label(authentication, SWT.NONE).setText("Password:");
		new Text(authentication, SWT.BORDER | SWT.PASSWORD);
		refresh();
	}

	/** Hides the user and password fields. */
	public void hideAuthentificationArea() {
		authentication.setVisible(false);
		((GridData) authentication.getLayoutData()).exclude = true;
		authentication.getParent().layout();
	}

	public boolean isAuthentificationAreaVisible() {
		return authentication.getVisible();
	}

	/** Shows the bean's values. */
	void refresh() {
		if (url != null) {
			Bean bean = controller.getBean();
			url.setText(bean.url);
			user.setText(bean.user);
			credential.setText(bean.credential == null ? "" : bean.credential.getName());
			credential.getParent().layout();
		}
	}

	public static class Controller {

		private final Bean bean = new Bean();

		public Bean getBean() {
			return bean;
		}
	}

	/** What the server page shows of the node. */
	public static class Bean {

		private String url = "";
		private String user = "";
		private MdNode credential;

		/** Reloads from the node: its url and user attributes and the credential its credentials attribute references. */
		public void load(MdNode node, ModuleJDBCHelper helper) {
			url = value(node, "url");
			user = value(node, "user");
			Attribute attribute = node.getAttributeByShortCode("credentials");
			credential = attribute == null ? null : (MdNode) attribute.getRef();
		}

		private static String value(MdNode node, String shortCode) {
			Attribute attribute = node.getAttributeByShortCode(shortCode);
			return attribute == null || attribute.getValue() == null ? "" : attribute.getValue();
		}

		public MdNode getCredential() {
			return credential;
		}
	}
}
