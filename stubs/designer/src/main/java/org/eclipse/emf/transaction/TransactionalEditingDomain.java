// Stand-in for EMF Transaction (served only as a build that needs an Eclipse runtime): the editing domain.
package org.eclipse.emf.transaction;

import org.eclipse.emf.edit.domain.EditingDomain;

public interface TransactionalEditingDomain extends EditingDomain {
}
