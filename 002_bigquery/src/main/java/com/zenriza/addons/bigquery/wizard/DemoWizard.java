/*
 * Gives the parent a sample path, a bundle looked up by its symbolic name, and a label for the
 * BigQuery sample.
 */
package com.zenriza.addons.bigquery.wizard;

import com.zenriza.ui.custom.out.demo.ImportDemoWizard;

import org.eclipse.core.runtime.Platform;
import org.eclipse.ui.INewWizard;

public class DemoWizard extends ImportDemoWizard implements INewWizard {

    public DemoWizard() {
        super("samples/Sample - BigQuery/", Platform.getBundle("com.zenriza.addons.google.bigquery"), "Sample - BigQuery"); //$NON-NLS-1$
    }

}
