// Stand-in for the designer's Eclipse workbench: a wizard of the File > New menu.
package org.eclipse.ui;

import org.eclipse.jface.wizard.IWizard;

public interface INewWizard extends IWizard {
}
