// Stand-in for the designer's Eclipse workbench: the service look-up.
package org.eclipse.ui;

public interface IWorkbench {

	<T> T getService(Class<T> api);
}
