// Stand-in for a service of the designer (none is registered in the stand-in).
package com.drarara.xdi.designer.core.services;

public interface IBaseModuleProvider {
}
