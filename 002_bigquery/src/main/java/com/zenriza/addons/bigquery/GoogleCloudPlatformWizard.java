/*
 * Extends the JDBC server wizard so a server node can be set up with a Google credential. setNode
 * hands the same node to the linker, whose bean decides in addPages whether a credentials page
 * goes before the inherited pages. When moving from that page to the server page, the chosen
 * credential is written into the node's credentials attribute and the connection bean is reloaded
 * from the node. Finish is allowed only on a complete page that has no next page. The inherited
 * authentication area is hidden once the page controls are built.
 */
package com.zenriza.addons.bigquery;

import com.zenriza.addons.google.wizard.BeanMdLinker;
import com.zenriza.addons.google.wizard.CredentialBean;
import com.zenriza.addons.google.wizard.CredentialsPage;
import com.zenriza.engine.core.module.IModuleService;
import com.zenriza.jdbc.wizard.ServerWizard;
import com.zenriza.libraries.management.util.ModuleJDBCHelper;
import com.drarara.xdi.designer.core.services.IBaseModuleProvider;
import com.stambia.md.Attribute;
import com.stambia.md.MdNode;
import com.stambia.md.MdPackage;
import com.stambia.md.util.MdFactoryHelper;

import org.eclipse.emf.edit.command.AddCommand;
import org.eclipse.emf.edit.command.SetCommand;
import org.eclipse.emf.transaction.TransactionalEditingDomain;
import org.eclipse.emf.transaction.util.TransactionUtil;
import org.eclipse.jface.wizard.IWizardContainer;
import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.PlatformUI;

public class GoogleCloudPlatformWizard extends ServerWizard
{
    private BeanMdLinker mdLinker = new BeanMdLinker();
    private CredentialsPage credentialsPage;
    private ModuleJDBCHelper jdbcHelper = new ModuleJDBCHelper(PlatformUI.getWorkbench().getService(IBaseModuleProvider.class), PlatformUI.getWorkbench().getService(IModuleService.class));

    @Override
    public void setNode(MdNode node)
    {
        super.setNode(node);
        mdLinker.setNode(node);
    }

    @Override
    public void addPages()
    {
        Object bean = mdLinker.getBean();
        // Only a CredentialBean gets the credentials page; adding it before super.addPages() puts
        // it first, and otherwise credentialsPage stays null.
        if (bean instanceof CredentialBean)
        {
            credentialsPage = new CredentialsPage(this.mdLinker);
            this.addPage(credentialsPage);
        }
        super.addPages();
    }

    @Override
    public boolean canFinish()
    {
        IWizardContainer container = getContainer();
        if(container != null)
        {
            IWizardPage currentPage = container.getCurrentPage();
            if(currentPage != null)
            {
                // The current page must be both complete and last: a complete page that can still
                // flip forward returns false, as does an incomplete last page.
                if (currentPage.isPageComplete() && !currentPage.canFlipToNextPage())
                {
                    return true;
                }else
                {
                    return false;
                }
            }
        }
        return false;
    }

    @Override
    public void createPageControls(Composite pageContainer)
    {
        super.createPageControls(pageContainer);
        // This runs after the parent has built the controls; the credential for this server comes
        // from the credentials page instead of this area.
        super.getCad().hideAuthentificationArea();
    }

    @Override
    public IWizardPage getNextPage(IWizardPage page) {
        IWizardPage nextPage = super.getNextPage(page);
        // Only the step from the credentials page to the server page updates the node; every other
        // move just returns the inherited next page.
        if(credentialsPage == this.getContainer().getCurrentPage() && nextPage == this.getServerPage()) {
            //update Server Node
            MdNode node = this.getServerPage().getNode();
            Attribute attribute = node.getAttributeByShortCode("credentials"); //$NON-NLS-1$

            TransactionalEditingDomain transactionalEditingDomain = TransactionUtil.getEditingDomain(node);

            // A missing attribute is created from the node's type plus ".credentials" and added,
            // while an existing one has its reference replaced; both changes run through the
            // editing domain's command stack.
            if(attribute == null) {
                // on ajoute l'attribut
                attribute = MdFactoryHelper.createAttribute(node.getDefType()+".credentials"); //$NON-NLS-1$
                attribute.setRef(this.mdLinker.getBean().getCredential());
                transactionalEditingDomain.getCommandStack().execute(new AddCommand(transactionalEditingDomain,node,MdPackage.eINSTANCE.getConfiguration_Attribute(), attribute));
            }else {
                transactionalEditingDomain.getCommandStack().execute(new SetCommand(transactionalEditingDomain,attribute,MdPackage.eINSTANCE.getAttribute_Ref(), this.mdLinker.getBean().getCredential()));
            }
            // Reloads the controller's bean from the updated node, so the server page works from
            // the node that now holds the new credential.
            super.getCad().getController().getBean().load(node,jdbcHelper);
        }
        return nextPage;
    }
}
