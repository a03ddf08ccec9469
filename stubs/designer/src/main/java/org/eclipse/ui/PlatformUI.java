// Stand-in for the designer's Eclipse workbench: no services are registered, so every look-up answers null.
package org.eclipse.ui;

public final class PlatformUI {

	private static final IWorkbench WORKBENCH = new IWorkbench() {
		@Override
		public <T> T getService(Class<T> api) {
			return null;
		}
	};

	private PlatformUI() {
	}

	public static IWorkbench getWorkbench() {
		return WORKBENCH;
	}
}
